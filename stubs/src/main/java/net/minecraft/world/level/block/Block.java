// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final Identifier id;
    private final boolean solidRender;
    private final boolean collision;
    private final SoundType soundType;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    /**
     * Minecraft's Block takes block properties. Here the traits are plain arguments, and the tag
     * set is fixed rather than bound from data packs.
     */
    public Block(Identifier id, boolean solidRender, boolean collision, SoundType soundType, Set<TagKey<Block>> tags,
                 boolean openable) {
        this.id = id;
        this.solidRender = solidRender;
        this.collision = collision;
        this.soundType = soundType;
        this.tags = tags;
        this.defaultState = new BlockState(this, openable ? Map.<Property<?>, Comparable<?>>of(BlockStateProperties.OPEN, false) : Map.of());
    }

    public BlockState defaultBlockState() { return defaultState; }

    public boolean solidRender() { return solidRender; }
    public boolean hasCollision() { return collision; }
    public SoundType getSoundType() { return soundType; }
    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }

    @Override public String toString() { return "Block{" + id + "}"; }
}
