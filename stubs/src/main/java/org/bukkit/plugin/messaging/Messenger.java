// Stand-in for Bukkit's Messenger: plug-in channels and their incoming listeners.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names go unchecked; Bukkit's messenger rejects invalid or reserved names with
        // IllegalArgumentException.
        outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> channels = outgoing.get(plugin);
        return channels != null && channels.contains(channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterAll(Plugin plugin) {
        outgoing.remove(plugin);
        incoming.removeIf(i -> i.plugin == plugin);
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming i : incoming) {
            if (!i.channel.equals(channel)) {
                continue;
            }
            try {
                i.listener.onPluginMessageReceived(channel, source, message);
            } catch (RuntimeException e) {
                i.plugin.getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to "
                        + i.plugin.getName(), e);
            }
        }
    }
}
