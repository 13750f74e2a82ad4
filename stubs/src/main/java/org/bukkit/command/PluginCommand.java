// Stand-in for Bukkit's PluginCommand: a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String permission) {
        super(name);
        this.owner = owner;
        this.permission = permission;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in gives false here, where Bukkit throws a CommandException; a false
        // executor result sends no usage message either.
        if (!owner.isEnabled() || executor == null) {
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        return executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null || (permission != null && !sender.hasPermission(permission))) {
            return List.of();
        }
        List<String> result = completer.onTabComplete(sender, this, alias, args);
        return result != null ? result : List.of();
    }
}
