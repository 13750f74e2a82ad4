package dev.bralera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class WallTracerTest {

    /** Chunks with cx >= 0 are loaded; reading a block anywhere else fails the test. */
    private static WallTracer.BlockProbe world(Set<Integer> wallsAtX) {
        return new WallTracer.BlockProbe() {
            public boolean isChunkLoaded(int cx, int cz) {
                return cx >= 0;
            }

            public boolean isSolid(int x, int y, int z) {
                if (x < 0) throw new AssertionError("read a block in an unloaded chunk at x=" + x);
                return wallsAtX.contains(x);
            }
        };
    }

    @Test
    void wallsBetweenCountAndUnloadedChunksGiveNoAnswer() {
        assertEquals(0f, WallTracer.occlusion(world(Set.of()), 0.5, 64.5, 0.5, 20.5, 64.5, 0.5));
        assertEquals(2f / 3f, WallTracer.occlusion(world(Set.of(5, 18)), 0.5, 64.5, 0.5, 20.5, 64.5, 0.5), 1e-6);
        // The blocks the two ends stand in are not walls between them.
        assertEquals(0f, WallTracer.occlusion(world(Set.of(0, 20)), 0.5, 64.5, 0.5, 20.5, 64.5, 0.5));
        // x = -3 lies in chunk -1, not chunk 0.
        assertEquals(-1f, WallTracer.occlusion(world(Set.of(5)), 10.5, 64.5, 0.5, -3.5, 64.5, 0.5));
    }
}
