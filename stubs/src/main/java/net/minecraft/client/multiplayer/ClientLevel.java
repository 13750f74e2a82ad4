// Stand-in for Minecraft's ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Player> players = new CopyOnWriteArrayList<>();

    /**
     * The game's constructor also needs the connection, level data and dimension type.
     */
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension); }

    public List<Player> players() { return players; }
}
