// Stand-in for Bukkit's Material: the few blocks the stand-in worlds hold.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;

public enum Material {
    AIR(false, false),
    STONE(true, false),
    WHITE_WOOL(true, false),
    OAK_LEAVES(false, true),
    OAK_DOOR(false, false),
    WATER(false, false),
    BUBBLE_COLUMN(false, false),
    KELP(false, false),
    KELP_PLANT(false, false),
    SEAGRASS(false, false),
    TALL_SEAGRASS(false, false);

    private final boolean occluding;
    private final boolean waterloggable;

    Material(boolean occluding, boolean waterloggable) {
        this.occluding = occluding;
        this.waterloggable = waterloggable;
    }

    public boolean isOccluding() {
        return occluding;
    }

    public BlockData createBlockData() {
        // Only OAK_LEAVES gets Waterlogged data, fixed dry; Bukkit also gives OAK_DOOR a Door and
        // WATER a Levelled.
        if (!waterloggable) {
            return () -> this;
        }
        Material m = this;
        return new Waterlogged() {
            @Override
            public Material getMaterial() {
                return m;
            }

            @Override
            public boolean isWaterlogged() {
                return false;
            }
        };
    }
}
