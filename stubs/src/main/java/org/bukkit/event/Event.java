// Stand-in for Bukkit's Event (only what Bralera calls).
package org.bukkit.event;

public abstract class Event {
}
