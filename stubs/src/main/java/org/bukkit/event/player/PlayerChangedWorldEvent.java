// Stand-in for Bukkit's PlayerChangedWorldEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    /**
     * No from world here; Bukkit's event takes it and offers getFrom().
     */
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
