// Stand-in for Velocity's CommandManager (only what Bralera calls): registered commands, run and completed by alias.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.List;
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

    public boolean hasCommand(String alias) {
        return commands.containsKey(alias.toLowerCase(Locale.ROOT));
    }

    // Runs a command line without '/'; false if no command has that alias.
    public boolean execute(CommandSource source, String line) {
        String[] parts = line.trim().split(" +");
        SimpleCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        command.execute(new Invocation(source, Arrays.copyOfRange(parts, 1, parts.length)));
        return true;
    }

    // Suggestions for the last word of a partly typed line; a trailing space starts an empty word.
    public List<String> offerSuggestions(CommandSource source, String line) {
        String[] parts = line.split(" ", -1);
        SimpleCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || parts.length == 1) {
            return List.of();
        }
        return command.suggest(new Invocation(source, Arrays.copyOfRange(parts, 1, parts.length)));
    }
}
