// Stand-in for Minecraft's VoxelShape.
package net.minecraft.world.phys.shapes;

/**
 * A single empty flag, not a real shape.
 */
public final class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
}
