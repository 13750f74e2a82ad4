// Stand-in for Bukkit's Plugin (only what Bralera calls).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();
}
