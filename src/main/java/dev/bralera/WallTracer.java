/*
 * Server-side wall occlusion between a speaker and a listener, on top of SoundGeometry.occlusion:
 * a block either is a wall (1) or is not (0). The server must not read blocks of a chunk that is
 * not loaded (the read would load or generate it on the game thread), so such a segment gives no
 * answer and the core keeps the occlusion it had.
 */
package dev.bralera;

/** Wall fraction between two points, read through a {@link BlockProbe}. */
public final class WallTracer {
    private WallTracer() {}

    /** The world as the server sees it. */
    public interface BlockProbe {
        boolean isChunkLoaded(int cx, int cz);

        boolean isSolid(int x, int y, int z);
    }

    /**
     * The wall fraction in [0, 1] between the two points, or -1 when a cell on the way lies in a
     * chunk that is not loaded.
     */
    public static float occlusion(BlockProbe probe, double x0, double y0, double z0,
                                  double x1, double y1, double z1) {
        boolean[] unloaded = {false};
        float occ = SoundGeometry.occlusion(new SoundGeometry.Blocks() {
            @Override
            public float wall(int x, int y, int z) {
                if (!probe.isChunkLoaded(x >> 4, z >> 4)) {
                    unloaded[0] = true;
                    // A saturating wall ends the march: nothing past this cell is read.
                    return SoundGeometry.BLOCKS_FOR_FULL;
                }
                return probe.isSolid(x, y, z) ? 1f : 0f;
            }

            @Override
            public float absorption(int x, int y, int z) {
                return 0f; // occlusion never asks
            }
        }, x0, y0, z0, x1, y1, z1);
        return unloaded[0] ? -1f : occ;
    }
}
