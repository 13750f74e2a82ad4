// Stand-in for Bukkit's PlayerRegisterChannelEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Extends PlayerEvent directly, not Bukkit's PlayerChannelEvent.
 */
public class PlayerRegisterChannelEvent extends PlayerEvent {
    private final String channel;

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
