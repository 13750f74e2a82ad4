/*
 * Called once per client tick with the call handle, the speaking list, the listener's eye position
 * and the listener's own entity. Every 10 ticks it measures reverb around the eye; every 2 ticks
 * it recomputes occlusion for each speaker that is not part of a group cast and rebuilds the list
 * of occluded speakers; and on every tick it traces one diffraction path for the next speaker on
 * that list. All block queries go through a LevelBlocks cache that is created fresh each tick, and
 * all results go straight to the native engine through the handle.
 */
package dev.bralera.client;

import dev.bralera.BraleraNative;
import dev.bralera.SoundGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Watches the world for the call: it feeds the engine occlusion per speaker, reverb measured around
 * the listener, and a diffraction path around the blocks in front of occluded speakers. The geometry
 * itself is computed by {@link SoundGeometry}.
 */
final class WorldSensor {
    private static final int OCCLUSION_EVERY = 2;   // ticks between per-speaker occlusion pushes
    private static final int ACOUSTICS_EVERY = 10;  // ticks between listener re-measurement
    private static final int PATH_NODES = 2000;     // node budget per diffraction search
    /**
     * The longest diffraction path findPath may return, in the same world units as the eye
     * positions.
     */
    private static final double PATH_MAX_LENGTH = 64.0;

    /**
     * Drives both cadences, and only counts ticks that have a level and a handle.
     */
    private int ticks;

    /** Speakers occluded at the last check; diffraction paths are traced for these. */
    private final List<UUID> occluded = new ArrayList<>();
    private int nextPath; // round-robin index over occluded

    /**
     * One client tick's worth of world sensing; {@code speaking} holds most/least significant id bits and
     * a group flag per speaker, or is null.
     */
    void tick(Minecraft mc, long handle, long[] speaking, Vec3 eye, Entity self) {
        ClientLevel level = mc.level;
        // With no level or no call, nothing is counted and nothing is sent.
        if (level == null || handle == 0) {
            return;
        }
        ticks++;
        // A new cache every tick means a changed block is read fresh on the next tick.
        LevelBlocks blocks = new LevelBlocks(level);

        // Acoustics are measured even when nobody is speaking, because this runs before the null
        // check.
        if (ticks % ACOUSTICS_EVERY == 0) {
            SoundGeometry.Acoustics a = SoundGeometry.measure(blocks, eye.x, eye.y, eye.z);
            BraleraNative.clientSetAcoustics(handle, a.wet(), a.room(), a.damp(), a.reflections());
        }

        if (speaking == null) {
            return;
        }
        if (ticks % OCCLUSION_EVERY == 0) {
            // The list is rebuilt only on occlusion ticks; on the ticks in between, the previous
            // list keeps feeding path tracing.
            occluded.clear();
            // Entries come in threes, and a trailing incomplete group is ignored; for example, 7
            // longs yield two speakers.
            for (int i = 0; i + 2 < speaking.length; i += 3) {
                UUID id = new UUID(speaking[i], speaking[i + 1]);
                boolean groupCast = speaking[i + 2] != 0;
                Player player = find(level, id);
                // Skipped speakers get no occlusion or path update and never join the occluded
                // list.
                if (player == null || player == self || groupCast) {
                    continue; // not loaded, ourselves, or a group cast
                }
                Vec3 p = player.getEyePosition();
                float occ = SoundGeometry.occlusion(blocks, eye.x, eye.y, eye.z, p.x, p.y, p.z);
                BraleraNative.clientSetOcclusion(handle, speaking[i], speaking[i + 1], occ);
                // Occlusion above 0.05 counts as blocked and queues the speaker for diffraction
                // tracing.
                if (occ > 0.05f) {
                    occluded.add(id);
                } else {
                    // Line of sight is back: retract any path so the real direction is used again.
                    BraleraNative.clientSetSoundPath(handle, speaking[i], speaking[i + 1], false, 0, 0, 0, 0, 0);
                }
            }
        }

        // One diffraction trace per tick, round-robin over the occluded speakers.
        if (!occluded.isEmpty()) {
            // nextPath keeps growing and is reduced modulo the current size, so the index stays
            // valid when the list shrinks.
            UUID id = occluded.get(nextPath++ % occluded.size());
            Player player = find(level, id);
            // A speaker who is no longer loaded is skipped for this tick.
            if (player != null) {
                Vec3 p = player.getEyePosition();
                SoundGeometry.Path path = SoundGeometry.findPath(blocks, eye.x, eye.y, eye.z, p.x, p.y, p.z,
                        PATH_NODES, PATH_MAX_LENGTH);
                long msb = id.getMostSignificantBits(), lsb = id.getLeastSignificantBits();
                // When no path is found, the path is retracted so the engine uses the direct
                // direction.
                if (path != null) {
                    BraleraNative.clientSetSoundPath(handle, msb, lsb, true,
                            (float) path.dirX(), (float) path.dirY(), (float) path.dirZ(),
                            (float) path.length(), path.corners());
                } else {
                    BraleraNative.clientSetSoundPath(handle, msb, lsb, false, 0, 0, 0, 0, 0);
                }
            }
        }
    }

    private static Player find(ClientLevel level, UUID id) {
        // Linear scan over the loaded players; it returns null when the id is not among them.
        for (Player p : level.players()) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Block lookups for {@link SoundGeometry}, cached for one tick; each entry holds the wall value and
     * the absorption of a block.
     */
    private static final class LevelBlocks implements SoundGeometry.Blocks {
        private final Level level;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private final Map<Long, float[]> cache = new HashMap<>();

        LevelBlocks(Level level) {
            this.level = level;
        }

        private float[] info(int x, int y, int z) {
            // Coordinates are packed into one long key with BlockPos.asLong.
            long key = BlockPos.asLong(x, y, z);
            float[] v = cache.get(key);
            if (v == null) {
                // pos is set here before wall(s) runs, and wall reads pos for the collision shape,
                // so the two must stay in this order.
                BlockState s = level.getBlockState(pos.set(x, y, z));
                v = new float[] { wall(s), absorption(s) };
                cache.put(key, v);
            }
            return v;
        }

        private float wall(BlockState s) {
            if (s.isAir()) {
                return 0f;
            }
            // This check comes before isSolidRender so that closed doors, trapdoors and gates
            // always count as half a wall (0.5).
            if (s.hasProperty(BlockStateProperties.OPEN)) {
                return s.getValue(BlockStateProperties.OPEN) ? 0f : 0.5f; // open doors, trapdoors, gates pass sound
            }
            if (s.isSolidRender()) {
                return 1f;
            }
            // Among the remaining non-solid blocks, leaves and blocks without collision pass
            // sound, and anything else counts as half a wall.
            if (s.is(BlockTags.LEAVES) || s.getCollisionShape(level, pos).isEmpty()) {
                return 0f; // leaves and blocks without collision let sound through
            }
            return 0.5f;
        }

        private static float absorption(BlockState s) {
            // Sound types are compared by reference against the SoundType constants, and any type
            // not listed falls through to 0.05.
            var type = s.getSoundType();
            if (type == SoundType.WOOL) {
                return 0.7f;
            }
            if (type == SoundType.SNOW) {
                return 0.55f;
            }
            if (type == SoundType.MOSS || type == SoundType.MOSS_CARPET) {
                return 0.5f;
            }
            if (type == SoundType.GRASS) {
                return 0.35f;
            }
            if (type == SoundType.SAND || type == SoundType.GRAVEL) {
                return 0.25f;
            }
            if (type == SoundType.WOOD) {
                return 0.15f;
            }
            if (type == SoundType.GLASS || type == SoundType.METAL) {
                return 0.03f;
            }
            return 0.05f;     // everything else, e.g. stone
        }

        @Override public float wall(int x, int y, int z) { return info(x, y, z)[0]; }

        @Override public float absorption(int x, int y, int z) { return info(x, y, z)[1]; }
    }
}
