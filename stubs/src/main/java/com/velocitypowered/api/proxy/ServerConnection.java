// Stand-in for Velocity's ServerConnection: a player's link to a backend server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.function.BiConsumer;

/**
 * It has no getServer accessor, unlike Velocity's, only getServerInfo.
 */
public class ServerConnection implements ChannelMessageSource, ChannelMessageSink {
    private final RegisteredServer server;
    private final Player player;
    private final BiConsumer<String, byte[]> sink;

    public ServerConnection(RegisteredServer server, Player player, BiConsumer<String, byte[]> sink) {
        this.server = server;
        this.player = player;
        this.sink = sink;
    }

    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        sink.accept(identifier.getId(), data);
        // This stub always reports success, while Velocity returns whether the message could be
        // sent.
        return true;
    }
}
