// Stand-in for Bukkit's GameMode (only what Bralera calls).
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
