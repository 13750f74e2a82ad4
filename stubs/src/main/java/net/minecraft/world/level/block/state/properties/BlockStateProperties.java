// Stand-in for Minecraft's BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

/**
 * Declares only OPEN, while Minecraft declares many properties.
 */
public final class BlockStateProperties {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    private BlockStateProperties() {}
}
