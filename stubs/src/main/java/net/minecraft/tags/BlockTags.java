// Stand-in for Minecraft's BlockTags.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Holds only the leaves tag, while Minecraft's BlockTags declares many.
 */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>(Identifier.withDefaultNamespace("leaves"));

    private BlockTags() {}
}
