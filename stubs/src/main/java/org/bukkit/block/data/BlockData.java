// Stand-in for Bukkit's BlockData (only what Bralera calls).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
