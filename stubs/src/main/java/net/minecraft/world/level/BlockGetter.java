// Stand-in for Minecraft's BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has only getBlockState, while Minecraft's BlockGetter has more, such as getFluidState.
 */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
}
