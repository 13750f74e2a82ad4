// Stand-in for Minecraft's LevelChunk (only what Bralera calls).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public record LevelChunk(Level level, int x, int z) {
}
