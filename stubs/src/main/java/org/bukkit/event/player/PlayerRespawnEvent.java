// Stand-in for Bukkit's PlayerRespawnEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    /**
     * No respawn location here; Bukkit's event carries a settable one.
     */
    public PlayerRespawnEvent(Player player) {
        super(player);
    }
}
