// Stand-in for Minecraft's GameType (the game modes the stand-in server switches between).
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public static GameType byName(String name) { return valueOf(name.toUpperCase(Locale.ROOT)); }
}
