// Stand-in for Bukkit's Listener (only what Bralera calls).
package org.bukkit.event;

public interface Listener {
}
