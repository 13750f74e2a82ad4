// Stand-in for Minecraft's Entity: a position, rotation and a few flags.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    public double xo;
    public double yo;
    public double zo;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    protected float eyeHeight = 1.62f;
    protected float bbHeight = 1.8f;
    private boolean invisible;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public abstract Component getName();

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + eyeHeight; }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public float getBbHeight() { return bbHeight; }

    /**
     * Only stores the coordinates here; the game's version also moves the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies only the position here; the game's version also saves the old rotations.
     */
    public void setOldPosAndRot() {
        xo = x;
        yo = y;
        zo = z;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /** The eyes are in a water block (the game keeps this from its last tick; here it is asked now). */
    public boolean isUnderWater() {
        BlockPos eye = new BlockPos((int) Math.floor(x), (int) Math.floor(getEyeY()), (int) Math.floor(z));
        return level.getBlockState(eye).is(Blocks.WATER);
    }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
}
