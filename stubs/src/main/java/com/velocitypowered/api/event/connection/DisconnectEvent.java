// Stand-in for Velocity's DisconnectEvent.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * It carries no login status, unlike Velocity's.
 */
public final class DisconnectEvent {
    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
