// Stand-in for Velocity's CommandManager: registered commands, run by alias.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        for (String alias : meta.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /**
     * This stub runs the command on the calling thread and returns whether an alias matched, while
     * Velocity's CommandManager runs commands asynchronously and returns a future.
     */
    public boolean execute(CommandSource source, String line) {
        String[] parts = line.trim().split(" +");
        SimpleCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        command.execute(new Invocation(source, Arrays.copyOfRange(parts, 1, parts.length)));
        return true;
    }
}
