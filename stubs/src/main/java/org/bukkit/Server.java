// Stand-in for Bukkit's Server: holds the players, plug-in manager, scheduler, messenger and commands.
package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private volatile Thread primaryThread = Thread.currentThread();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public void addPlayer(Player p) {
        players.put(p.getUniqueId(), p);
        seen.put(p.getUniqueId(), p.getName());
    }

    public void removePlayer(Player p) {
        if (players.remove(p.getUniqueId(), p)) {
            p.getScheduler().retire();
        }
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player p : players.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = players.get(id);
        if (p != null) {
            return p;
        }
        String name = seen.get(id);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    public void tick() {
        // The primary thread is whichever thread last ran tick, or the constructing thread before
        // the first tick.
        primaryThread = Thread.currentThread();
        scheduler.tick();
        for (Player p : players.values()) {
            p.getScheduler().tick();
        }
    }

    public void registerCommand(PluginCommand command, String... aliases) {
        commands.put(command.getName().toLowerCase(), command);
        for (String alias : aliases) {
            commands.putIfAbsent(alias.toLowerCase(), command);
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            return false;
        }
        String[] args = parts.length == 1 ? new String[0] : Arrays.copyOfRange(parts, 1, parts.length);
        // Exceptions from the command pass through unwrapped; Bukkit's dispatch wraps them in a
        // CommandException.
        return command.execute(sender, parts[0], args);
    }
}
