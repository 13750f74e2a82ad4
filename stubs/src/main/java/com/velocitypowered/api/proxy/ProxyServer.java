// Stand-in for Velocity's ProxyServer: the online players and the proxy's managers.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * It has no server list or scheduler, unlike Velocity's ProxyServer.
 */
public class ProxyServer {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final ChannelRegistrar channels = new ChannelRegistrar();
    private final CommandManager commands = new CommandManager();
    private final EventManager events = new EventManager();

    public void addPlayer(Player p) {
        players.put(p.getUniqueId(), p);
    }

    public void removePlayer(Player p) {
        players.remove(p.getUniqueId(), p);
    }

    public Optional<Player> getPlayer(UUID id) {
        return Optional.ofNullable(players.get(id));
    }

    public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    public ChannelRegistrar getChannelRegistrar() {
        return channels;
    }

    public CommandManager getCommandManager() {
        return commands;
    }

    public EventManager getEventManager() {
        return events;
    }
}
