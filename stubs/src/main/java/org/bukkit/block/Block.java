// Stand-in for Bukkit's Block: a position in a World.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        // No physics runs here, unlike Bukkit's setType, which applies physics by default.
        world.setBlockData(x, y, z, type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }
}
