// Stand-in for Velocity's ServerConnectedEvent.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * It has no previous server, unlike Velocity's event.
 */
public final class ServerConnectedEvent {
    private final Player player;
    private final RegisteredServer server;

    public ServerConnectedEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }
}
