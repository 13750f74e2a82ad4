// Stand-in for Minecraft's Blocks: the few blocks the stand-in world is built from.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block(Identifier.withDefaultNamespace("air"), false, false, SoundType.STONE, Set.of(), false);
    public static final Block STONE = new Block(Identifier.withDefaultNamespace("stone"), true, true, SoundType.STONE, Set.of(), false);
    public static final Block WHITE_WOOL = new Block(Identifier.withDefaultNamespace("white_wool"), true, true, SoundType.WOOL, Set.of(), false);
    public static final Block OAK_LEAVES = new Block(Identifier.withDefaultNamespace("oak_leaves"), false, true, SoundType.GRASS, Set.of(BlockTags.LEAVES), false);
    public static final Block WATER = new Block(Identifier.withDefaultNamespace("water"), false, false, SoundType.STONE, Set.of(), false);
    /**
     * This door's states carry only the open property; the game's door also has facing, half,
     * hinge and powered.
     */
    public static final Block OAK_DOOR = new Block(Identifier.withDefaultNamespace("oak_door"), false, true, SoundType.WOOD, Set.of(), true);

    private Blocks() {}
}
