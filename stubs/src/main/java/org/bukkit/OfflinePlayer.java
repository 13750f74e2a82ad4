// Stand-in for Bukkit's OfflinePlayer (only what Bralera calls).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    // null for a player this server never saw
    String getName();

    UUID getUniqueId();
}
