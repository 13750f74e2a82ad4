/*
 * Samples a block grid through the Blocks callback to answer sound questions about a voice: how
 * much wall lies between two points, whether a straight line crosses only open cells, a detour
 * route when it does not, and reverb plus early reflections for the room around a point. occlusion
 * and clear both march sample points along a segment and skip repeats of the previous cell.
 * findPath calls clear once before searching and again while straightening its A* route. measure
 * casts rays from sphere and packs its results into Acoustics. key and center convert cell
 * coordinates to and from the long used by the search maps and the cell-repeat checks, and no
 * state is kept between calls.
 */
package dev.bralera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Sound-propagation geometry sampled from a voxel world.
 *
 * <p>Pure arithmetic over a {@link Blocks} callback: wall-thickness occlusion along a segment,
 * line-of-sight tests, a route search around obstacles, and a room measurement that yields
 * reverb parameters and early reflection taps.
 *
 * <p>Sample points are turned into cells with {@code floor()}, so a point never interpolates
 * between two blocks' values, only sits inside one; and {@link #occlusion} measures only the
 * cells strictly between its endpoints, never the ones it starts or ends in.
 */
public final class SoundGeometry {

    /** A 3D block grid, queried in world coordinates. */
    public interface Blocks {
        /** Occluding thickness traversed: {@code 1.0} a full opaque block, less for partial ones. */
        float wall(int x, int y, int z);

        /** Acoustic absorption in {@code [0,1]}: {@code 0} fully reflective, {@code 1} fully absorbing. */
        float absorption(int x, int y, int z);
    }

    private SoundGeometry() {}

    /** Wall-steps at which {@link #occlusion} saturates. */
    public static final float BLOCKS_FOR_FULL = 3.0f;

    /**
     * Wall-thickness traversed, saturating at {@link #BLOCKS_FOR_FULL}, normalised to {@code
     * [0,1]}. Segments shorter than one block are never occluded.
     *
     * <p>Both endpoints are skipped: only cells the segment passes through in between count,
     * each distinct cell once per consecutive run.
     */
    public static float occlusion(Blocks blocks, double x0, double y0, double z0,
                                  double x1, double y1, double z1) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The method returns before any wall query, so a source and listener closer than one block
        // are never muffled.
        if (length < 1) return 0f;

        // Sub-block step so a segment can't skip past a cell.
        int steps = (int) Math.ceil(length / 0.4);
        // last holds the previous sample's cell key, so consecutive samples in the same cell add
        // that cell's wall only once. It starts at the first endpoint's cell and the other endpoint's
        // cell is passed over, so the blocks the endpoints stand in never count.
        long last = key(floor(x0), floor(y0), floor(z0));
        long end = key(floor(x1), floor(y1), floor(z1));
        float occluding = 0f;
        // i runs from 1 to steps-1, so t stays strictly between 0 and 1 and the endpoints
        // themselves are never sampled; e.g. length 2.0 gives steps 5 and samples at t = 0.2, 0.4,
        // 0.6 and 0.8.
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            int bx = floor(x0 + dx * t), by = floor(y0 + dy * t), bz = floor(z0 + dz * t);
            long cell = key(bx, by, bz);
            if (cell == last || cell == end) continue;
            last = cell;

            occluding += blocks.wall(bx, by, bz);
            // Stops early once saturated, because further walls cannot raise the clamped result.
            if (occluding >= BLOCKS_FOR_FULL) break;
        }
        // Worked numbers: three full blocks reach 3.0 and return 1.0, two give 2/3 ≈ 0.667, and
        // one half block gives 0.5/3 ≈ 0.167.
        return Math.min(1f, occluding / BLOCKS_FOR_FULL);
    }

    /** {@code true} when a sightline walks only open cells. */
    public static boolean clear(Blocks blocks, double x0, double y0, double z0,
                                double x1, double y1, double z1) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The 0.25 step is finer than occlusion's 0.4. The max(1, …) keeps steps positive; for a
        // segment shorter than 0.25, steps is 1, the loop body never runs and the result is true.
        int steps = Math.max(1, (int) Math.ceil(length / 0.25));

        long last = Long.MIN_VALUE;
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            int bx = floor(x0 + dx * t), by = floor(y0 + dy * t), bz = floor(z0 + dz * t);
            long cell = key(bx, by, bz);
            if (cell == last) continue;
            last = cell;
            // Any occluding block at all breaks the sightline.
            if (blocks.wall(bx, by, bz) > 0) return false;
        }
        // Reached only when every sampled intermediate cell had wall 0; the endpoint cells are not
        // checked here, so findPath tests them separately.
        return true;
    }

    /**
     * A* through open cells, then string-pulled to the fewest straight segments.
     *
     * @param maxNodes expansion cap; guards the search against pathological terrain
     * @param maxLength longest route accepted, in blocks
     * @return the route, or {@code null} when the sightline is clear or no route exists
     *         within the budget
     */
    public static Path findPath(Blocks blocks, double lx, double ly, double lz,
                                double sx, double sy, double sz, int maxNodes, double maxLength) {
        // Clear sight needs no search.
        if (clear(blocks, lx, ly, lz, sx, sy, sz)) return null;

        // The search runs on integer cells; exact listener and source positions come back only
        // when the route is rebuilt.
        int[] start = {floor(lx), floor(ly), floor(lz)};
        int[] goal  = {floor(sx), floor(sy), floor(sz)};
        // Either end inside a wall: no route.
        if (blocks.wall(start[0], start[1], start[2]) > 0
                || blocks.wall(goal[0], goal[1], goal[2]) > 0) return null;

        // parent maps each reached cell key to the key it was reached from, and gScore holds the
        // fewest steps found so far to each cell.
        Map<Long, Long> parent = new HashMap<>();
        Map<Long, Integer> gScore = new HashMap<>();
        record Node(int x, int y, int z, int g, int f) {}
        // Orders by f and, among equal f, prefers the larger g, the node further from the start,
        // which tends to reach the goal with fewer expansions.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) ->
                a.f != b.f ? Integer.compare(a.f, b.f) : Integer.compare(b.g, a.g));

        long startKey = key(start[0], start[1], start[2]);
        long goalKey = key(goal[0], goal[1], goal[2]);
        gScore.put(startKey, 0);
        // f = g + 2·h with a Manhattan h; weighting h by 2 makes the search greedier, so the route
        // found can be longer than the shortest one.
        open.add(new Node(start[0], start[1], start[2], 0, HEURISTIC_WEIGHT * manhattan(start, goal)));

        int expanded = 0;
        boolean found = false;
        int[][] neighbours = { {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1} };
        // Ends when the queue empties or maxNodes cells have been expanded; found then decides
        // whether a route exists.
        while (!open.isEmpty() && expanded < maxNodes) {
            Node n = open.poll();
            long nk = key(n.x, n.y, n.z);
            // A cell can be queued several times as its gScore improves; entries with a worse g
            // than the recorded one are dropped without counting as expansions.
            if (n.g > gScore.getOrDefault(nk, Integer.MAX_VALUE)) continue; // stale queue entry
            // The goal is tested when it is polled, not when it is queued, so its g is final at
            // that point.
            if (nk == goalKey) { found = true; break; }
            expanded++;
            // Cells already more than maxLength steps from the start are not expanded; the
            // straightened route's real length is checked again after the search.
            if (n.g > maxLength) continue;

            for (int[] d : neighbours) {
                int nx = n.x + d[0], ny = n.y + d[1], nz = n.z + d[2];
                // Six face neighbours only; any cell with wall above 0, even a partial one, is
                // impassable.
                if (blocks.wall(nx, ny, nz) > 0) continue;
                long nnk = key(nx, ny, nz);
                int ng = n.g + 1;
                // Relaxes only on a strict improvement, so an equal-cost alternative keeps its
                // first parent.
                if (ng >= gScore.getOrDefault(nnk, Integer.MAX_VALUE)) continue;
                gScore.put(nnk, ng);
                parent.put(nnk, nk);
                int h = Math.abs(nx - goal[0]) + Math.abs(ny - goal[1]) + Math.abs(nz - goal[2]);
                open.add(new Node(nx, ny, nz, ng, ng + HEURISTIC_WEIGHT * h));
            }
        }
        if (!found) return null;

        // Reconstruct, then pull the route tight by jumping to the farthest cell in clear sight.
        List<double[]> raw = new ArrayList<>();
        // Walks parent links back from the goal, inserting at the front, so raw runs start to goal
        // as cell centres; the loop ends at startKey, which has no parent entry.
        for (long k = goalKey; ; k = parent.get(k)) {
            raw.add(0, center(k));
            if (k == startKey) break;
        }
        // The end cells' centres are replaced by the exact listener and source positions, so
        // straightening and the length are measured from the real points.
        raw.set(0, new double[] { lx, ly, lz });
        raw.set(raw.size() - 1, new double[] { sx, sy, sz });

        List<double[]> path = new ArrayList<>();
        path.add(raw.get(0));
        // Greedy string-pulling: from point i, scan from the far end back toward i+2 for the first
        // point in clear sight and jump there, else step to i+1. E.g. raw A,B,C,D,E where A sees D
        // but not E gives A,D, and then D,E.
        for (int i = 0; i < raw.size() - 1; ) {
            double[] a = raw.get(i);
            int far = i + 1;
            for (int k = raw.size() - 1; k > i + 1; k--) {
                double[] b = raw.get(k);
                if (clear(blocks, a[0], a[1], a[2], b[0], b[1], b[2])) { far = k; break; }
            }
            path.add(raw.get(far));
            i = far;
        }

        // Sum of Euclidean segment lengths of the straightened route, in blocks, compared against
        // maxLength.
        double routeLength = 0;
        for (int i = 1; i < path.size(); i++) routeLength += dist(path.get(i - 1), path.get(i));
        if (routeLength > maxLength) return null;

        // path.get(1) is the first waypoint after the listener, so the returned direction points
        // from the listener toward that corner.
        double[] next = path.get(1);
        double vx = next[0] - lx, vy = next[1] - ly, vz = next[2] - lz;
        double hyp = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Guards the division below when the first waypoint coincides with the listener.
        if (hyp < 1e-6) return null;
        // corners counts interior waypoints, path.size()-2, floored at 1; e.g. listener, two
        // corners and source give 2, and a two-point path still reports 1.
        return new Path(vx / hyp, vy / hyp, vz / hyp, routeLength, Math.max(1, path.size() - 2));
    }

    /** Route from listener to source: unit direction to the first waypoint, total length and corner count. */
    public record Path(double dirX, double dirY, double dirZ, double length, int corners) {}

    private static final int RAYS = 42;            // Fibonacci-sphere sample of the room
    private static final int RAY_LENGTH = 32;      // blocks; a ray that finds nothing is open sky
    private static final int MAX_REFLECTIONS = 8;  // most early reflection taps kept
    // A* heuristic weight: above 1 trades route optimality for fewer expanded nodes.
    private static final int HEURISTIC_WEIGHT = 2;
    /** Minimum difference in hit distance between two chosen reflections, in blocks. */
    private static final double MIN_DISTANCE_APART = 0.5;
    /** Cap on the total energy of the early reflection taps. */
    private static final double MAX_EARLY_ENERGY = 0.25;

    /**
     * Sabine-style estimate: RT60 grows with the mean free path and shrinks with the mean
     * absorption, which is floored so open surroundings don't blow the estimate up.
     */
    private static final double SABINE_K = 0.034;
    private static final double MIN_ALPHA = 0.1;           // floor on the mean absorption

    /**
     * What the sampler learns about where a voice sits: the wet fraction, the normalised
     * {@code room} size, the {@code damp} factor, RT60 in seconds, and the early reflection
     * taps packed five floats each (direction x, y, z, delay in seconds, gain).
     */
    public record Acoustics(float wet, float room, float damp, float rt60,
                            float[] reflections) {}

    /** Normalised {@code room} → RT60 in seconds (inverse of {@code roomForRt60}). */
    public static float rt60ForRoom(float room) {
        // Linear map: room 0 gives 0.25 s, 1 gives 3.5 s and 0.5 gives 1.875 s; room is clamped
        // first, so the result stays in the same [0.25, 3.5] range that measure clamps rt60 to.
        return 0.25f + 3.25f * Math.max(0f, Math.min(1f, room));
    }

    /** RT60 seconds → normalised {@code room} (clamped to [0, 1]). */
    public static float roomForRt60(float rt60) {
        // 3.5 s maps to 1 and 0.25 s to 0, so roomForRt60(rt60ForRoom(r)) returns r for every r in
        // [0, 1].
        return Math.max(0f, Math.min(1f, (rt60 - 0.25f) / 3.25f));
    }

    /**
     * Sample the room around a voice with rays and derive reverb and early reflections from
     * the hit distances and the absorption of the blocks hit.
     */
    public static Acoustics measure(Blocks blocks, double x, double y, double z) {
        // hits counts rays that met a wall; skyRays and skyHits do the same for steep upward rays;
        // alphaAll averages absorption over all rays, alphaHit over hits only.
        int hits = 0, skyRays = 0, skyHits = 0;
        double distSum = 0;
        double alphaAll = 0, alphaHit = 0;
        double[][] rays = sphere(RAYS);
        double[] dist = new double[RAYS];
        float[] alphaRay = new float[RAYS];
        for (int r = 0; r < RAYS; r++) {
            double[] d = rays[r];
            dist[r] = -1;
            // Marches in half-block steps from 0.5 to RAY_LENGTH; the first cell with wall at
            // least 0.5 stops the ray and records its distance and clamped absorption, while a ray
            // that escapes keeps dist -1.
            for (double t = 0.5; t <= RAY_LENGTH; t += 0.5) {
                int bx = floor(x + d[0] * t), by = floor(y + d[1] * t), bz = floor(z + d[2] * t);
                if (blocks.wall(bx, by, bz) >= 0.5f) {
                    dist[r] = t;
                    alphaRay[r] = Math.max(0f, Math.min(1f, blocks.absorption(bx, by, bz)));
                    break;
                }
            }
            // d[1] > 0.7 selects rays within roughly 45° of straight up; their hit fraction later
            // measures how closed the roof is.
            if (d[1] > 0.7) {
                skyRays++;
                if (dist[r] > 0) skyHits++;
            }
            if (dist[r] > 0) {
                hits++;
                distSum += dist[r];
                alphaAll += alphaRay[r];
                alphaHit += alphaRay[r];
            } else {
                alphaAll += 1;                // a ray that escapes counts as fully absorbed
            }
        }
        // When no ray hit anything, the result is dry, with the smallest room, damp 0.3, the
        // shortest RT60 and no reflections.
        if (hits == 0) return new Acoustics(0f, 0f, 0.3f, 0.25f, new float[0]);

        // enclosure is the fraction of rays that hit; the mean free path averages over hits only.
        double enclosure = hits / (double) RAYS;
        double meanFreePath = distSum / hits;
        // Escaped rays count as absorption 1, so open surroundings raise meanAlpha and shorten
        // RT60; e.g. meanFreePath 4 and meanAlpha 0.2 give 0.034·4/0.2 = 0.68 s, inside the [0.25,
        // 3.5] clamp.
        double meanAlpha = Math.max(MIN_ALPHA, alphaAll / RAYS);
        float rt60 = (float) Math.max(0.25, Math.min(3.5,
                SABINE_K * Math.max(1.0, meanFreePath) / meanAlpha));

        // Wetness needs enough enclosing surfaces, a room bigger than a desk and a closed roof.
        double t = Math.max(0, Math.min(1, (enclosure - 0.55) / 0.4));
        // size ramps from 0.3, for a mean free path of 1.5 blocks or less, to 1 at 5 blocks or
        // more.
        double size = Math.max(0.3, Math.min(1, meanFreePath / 5.0));
        // The fraction of upward rays that hit is mapped 0.5→0 and 0.9→1; with no upward rays roof
        // is 0 and the result stays dry.
        double roof = skyRays == 0 ? 0 : Math.max(0, Math.min(1, (skyHits / (double) skyRays - 0.5) / 0.4));
        roof = roof * roof * (3 - 2 * roof);
        // t passes through the same smoothstep as roof. wet peaks at 0.45: enclosure 0.95, a mean
        // free path of 5 and every upward ray hitting give 1·0.45·1·1.
        float wet = (float) (t * t * (3 - 2 * t) * 0.45 * size * roof);

        // Uses the mean absorption of hit surfaces only; e.g. 0.25 gives 0.15 + 0.3 = 0.45,
        // clamped to [0.1, 0.85].
        float damp = (float) Math.max(0.1, Math.min(0.85, 0.15 + 1.2 * alphaHit / hits));

        // Keep the strongest hits, distinct in direction and distance, up to MAX_REFLECTIONS;
        // their total energy is then capped at MAX_EARLY_ENERGY.
        Integer[] order = new Integer[RAYS];
        double[] gain = new double[RAYS];
        for (int r = 0; r < RAYS; r++) {
            order[r] = r;
            // Gain falls with absorption and distance: a hit at 4 blocks with absorption 0.2 gives
            // 0.8/(1+1) = 0.4; hits nearer than one block and escaped rays get 0.
            gain[r] = dist[r] >= 1 ? (1 - alphaRay[r]) / (1 + dist[r] / 4.0) : 0;
        }
        // Sorts ray indices by gain, highest first; boxed Integer is needed for a comparator sort.
        Arrays.sort(order, (a, b) -> Double.compare(gain[b], gain[a]));

        List<Integer> chosen = new ArrayList<>();
        for (int r : order) {
            // Because order is descending, the first gain of 0.02 or less ends the scan.
            if (gain[r] <= 0.02) break;
            if (chosen.size() >= MAX_REFLECTIONS) break;
            boolean apart = true;
            for (int prev : chosen) {
                double[] a = rays[r], b = rays[prev];
                // Rejects a ray within 40° of one already chosen (dot product above cos 40° ≈
                // 0.766) or whose hit distance lies within MIN_DISTANCE_APART of it.
                if (a[0] * b[0] + a[1] * b[1] + a[2] * b[2] > Math.cos(Math.toRadians(40))
                        || Math.abs(dist[r] - dist[prev]) < MIN_DISTANCE_APART) { apart = false; break; }
            }
            if (apart) chosen.add(r);
        }

        double energy = 0;
        // Each tap's amplitude is gain·(0.3 + 0.7·enclosure); energy sums the squares of these
        // amplitudes.
        for (int r : chosen) energy += gain[r] * gain[r] * (0.3 + 0.7 * enclosure) * (0.3 + 0.7 * enclosure);
        // norm scales amplitudes so the energy drops to MAX_EARLY_ENERGY; e.g. energy 1.0 gives
        // norm √0.25 = 0.5, whose square restores 0.25.
        double norm = energy > MAX_EARLY_ENERGY ? Math.sqrt(MAX_EARLY_ENERGY / energy) : 1;
        float[] taps = new float[5 * chosen.size()];
        for (int i = 0; i < chosen.size(); i++) {
            int r = chosen.get(i);
            taps[5 * i] = (float) rays[r][0];
            taps[5 * i + 1] = (float) rays[r][1];
            taps[5 * i + 2] = (float) rays[r][2];
            // E.g. a wall 4 blocks away gives 8/343 ≈ 0.0233 s.
            taps[5 * i + 3] = (float) (2 * dist[r] / SPEED_OF_SOUND); // out AND back
            taps[5 * i + 4] = (float) (gain[r] * (0.3 + 0.7 * enclosure) * norm);
        }

        // room is derived from rt60, so the two fields always agree through rt60ForRoom.
        return new Acoustics(wet, roomForRt60(rt60), damp, rt60, taps);
    }

    /**
     * Used as blocks per second when tap distances become delays.
     */
    public static final double SPEED_OF_SOUND = 343.0;

    /** Fibonacci sphere — even coverage with no pole bias. */
    static double[][] sphere(int n) {
        double[][] out = new double[n][];
        // The golden angle, π(3−√5) ≈ 2.4 rad, rotates each successive point around the vertical
        // axis.
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < n; i++) {
            // y is evenly spaced from 1−1/n down to −1+1/n and never reaches ±1 exactly, so radius
            // stays above 0.
            double y = 1 - 2 * (i + 0.5) / n;
            double radius = Math.sqrt(1 - y * y);
            double phi = golden * i;
            out[i] = new double[] { Math.cos(phi) * radius, y, Math.sin(phi) * radius };
        }
        return out;
    }

    /**
     * Math.floor before the cast makes negatives round down: −0.5 gives −1, where a plain cast
     * would give 0.
     */
    private static int floor(double v) { return (int) Math.floor(v); }

    private static int manhattan(int[] a, int[] b) {
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]);
    }

    private static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Pack a block coordinate to one long — the node-table key. Y keeps only 12 bits. */
    static long key(int x, int y, int z) {
        // x and z keep their low 26 bits and y its low 12, at bit offsets 38, 26 and 0; keys are
        // distinct only within those two's-complement ranges, for y −2048 to 2047.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }

    /** Centre of the block cell packed in {@code k}. */
    private static double[] center(long k) {
        // The shift-left-then-right pairs below restore each field's sign; e.g. a y field of 0xFFF
        // becomes −1, whose centre is −0.5.
        int x = (int) (k >> 38);
        int y = (int) ((k >> 26) & 0xFFF);
        int z = (int) (k & 0x3FFFFFF);
        x = (x << 6) >> 6;     // sign-extend the packed fields
        y = (y << 20) >> 20;
        z = (z << 6) >> 6;
        return new double[] { x + 0.5, y + 0.5, z + 0.5 };
    }
}
