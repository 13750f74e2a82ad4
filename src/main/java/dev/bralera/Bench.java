/*
 * Runs a load benchmark from inside the server tick loop. When a player count is set, start
 * forceloads an area and clears old outputs. After that, onStartTick and onEndTick walk a phase
 * machine from IDLE through WAIT_CLIENTS, WARMUP and MEASURE to DONE, and each step is triggered
 * by the time spent in the current phase. Virtual players are registered with the native voice
 * server only after the idle baseline; they then drift each tick through tickPlayers and are
 * resolved by UUID through locate. Tick durations and the Bralera time gathered by braleraTime
 * fill sample buffers, which report turns into a Markdown table and a properties file before the
 * server halts.
 */
package dev.bralera;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Benchmark: carga el servidor con N jugadores virtuales en posiciones reales y
 * mide lo que Bralera le cuesta al tick, la CPU del relé de voz y la del proceso.
 *
 * Se activa con la property {@code -Dbralera.bench=N}. Las claves de sesión de los
 * jugadores virtuales se escriben en {@code bralera-bench/keys.txt} para que los
 * clientes puedan conectarse.
 *
 * Variables útiles: {@code bralera.bench.seconds} (duración de la medición),
 * {@code bralera.bench.talking} (porcentaje que habla),
 * {@code bralera.bench.layout}:
 *  * {@code spread} (por defecto) = clusters de 5;
 *  * {@code crowd} = rejilla apretada de 2 bloques, peor caso.
 */
final class Bench {

    /** Jugadores virtuales que hay que conectar; 0 = modo benchmark desactivado. */
    static final int PLAYERS = Integer.getInteger("bralera.bench", 0);
    /**
     * Measurement length in seconds, compared against time in MEASURE and also written into the
     * measure_start marker so readers know the window length.
     */
    private static final int SECONDS = Integer.getInteger("bralera.bench.seconds", 60);
    /**
     * Any value other than "crowd" falls back to the clustered layout, both for the forceload
     * radius and for player positions.
     */
    private static final String LAYOUT = System.getProperty("bralera.bench.layout", "spread");
    /** Porcentaje de jugadores que hablan a la vez. */
    private static final int TALKING = Integer.getInteger("bralera.bench.talking", 20);
    /** Servidor en reposo antes de registrar a nadie: línea base sin voz. */
    private static final int IDLE_SECONDS = 20;
    /** Tiempo máximo de espera a que se conecten los clientes. */
    private static final int CONNECT_TIMEOUT_SECONDS = 180;
    /** Descarte de estabilización antes de empezar a medir. */
    private static final int WARMUP_SECONDS = 10;

    /**
     * Relative to the working directory; every output and its temporary live here, so renames stay
     * within one directory.
     */
    private static final Path DIR = Path.of("bralera-bench");

    /**
     * Phases only move forward, at most one step per onEndTick; a null phase means start has not
     * run, and every hook then returns early.
     */
    private enum Phase { IDLE, WAIT_CLIENTS, WARMUP, MEASURE, DONE }
    private static Phase phase;
    /**
     * Reset by next on each transition; time in phase is counted from here.
     */
    private static long phaseStart;
    /** Instante (System.nanoTime) de inicio del tick que está transcurriendo. */
    private static long tickStart;

    /**
     * Home coordinates are fixed at registration and bound the drift; y never changes after the
     * surface lookup.
     */
    private static final class Virtual {
        final UUID id;
        final double homeX, homeZ;
        double x, y, z;
        Virtual(UUID id, double x, double y, double z) {
            this.id = id; this.homeX = x; this.homeZ = z; this.x = x; this.y = y; this.z = z;
        }
    }

    /**
     * Kept in registration order, so index i matches the i used for layout, talking flag and group
     * pairing.
     */
    private static final List<Virtual> players = new ArrayList<>();
    /**
     * Holds the same objects as players, indexed by UUID for locate.
     */
    private static final Map<UUID, Virtual> byId = new HashMap<>();
    private static ServerLevel level;
    /**
     * Hash of the overworld's dimension key, sent unchanged with every position update, so all
     * virtual players share one dimension value.
     */
    private static int dimension;
    /**
     * A fixed seed makes the drift sequence repeat from run to run.
     */
    private static final Random random = new Random(42);

    /** Tiempo de Bralera acumulado en el tick actual. */
    private static long pendingBraleraNs;

    private static int ticks;
    /**
     * Tick durations recorded only during IDLE, which form the baseline column of the report.
     */
    private static final Samples idleTicks = new Samples();
    private static final Samples measureTicks = new Samples();
    /**
     * Bralera time per MEASURE tick, drained from pendingBraleraNs at each tick end.
     */
    private static final Samples measureBralera = new Samples();

    /** Instantáneas de inicio de medición (CPU del relé y del proceso entero). */
    private static long[] status0;
    /**
     * Process CPU time at measurement start, or -1 when the JVM bean does not provide it.
     */
    private static long cpu0;
    private static long relayCpu0;
    /**
     * nanoTime at measurement start; every per-second and per-core figure in the report divides by
     * the time elapsed since this value.
     */
    private static long wall0;
    /** RSS y heap en reposo: la línea base sin jugadores virtuales. */
    private static long idleHeap;
    private static long idleRss;

    private Bench() {}

    static boolean enabled() {
        return PLAYERS > 0;
    }

    static void start(MinecraftServer srv) {
        // Without a positive player count nothing is set up and phase stays null.
        if (!enabled()) return;
        level = srv.overworld();
        dimension = level.dimension().toString().hashCode();
        // The crowd grid needs only a small square; the first 25 spread clusters reach at most 92
        // blocks from the origin on x, so 112 leaves a margin.
        int radius = LAYOUT.equals("crowd")
                ? 32 : 112;
        // Mantiene cargados los chunks de la zona donde estarán los jugadores virtuales.
        srv.getCommands().performPrefixedCommand(srv.createCommandSourceStack(),
                "forceload add " + (-radius) + " " + (-radius) + " " + radius + " " + radius);
        // Converts block radius to chunk indexes: -112 >> 4 = -7 and 112 >> 4 = 7, so 15 by 15
        // chunks are loaded here before surface reads blocks from them.
        for (int cx = (-radius) >> 4; cx <= radius >> 4; cx++) {
            for (int cz = (-radius) >> 4; cz <= radius >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
        // Removes a previous run's outputs so stale markers or reports are not mistaken for this
        // run; a failure is only logged and setup continues.
        try {
            Files.createDirectories(DIR);
            for (String f : new String[] {
                    "keys.txt", "measure_start", "measure_end", "report.md", "result.properties"}) {
                Files.deleteIfExists(DIR.resolve(f));
            }
        } catch (IOException e) {
            Bralera.LOG.error("[bench] cannot write to {}", DIR.toAbsolutePath(), e);
        }
        // The watchdog starts before phase is set; its loop runs while phase is not DONE, and a
        // null phase only suppresses the warning.
        warnIfServerPauses();
        startWatchdog();
        phase = Phase.IDLE;
        phaseStart = System.nanoTime();
        Bralera.LOG.info(
                "[bench] {} virtual players, layout {}, {}% talking, {} s measurement. Idle {} s…",
                PLAYERS, LAYOUT, TALKING, SECONDS, IDLE_SECONDS);
    }

    /**
     * Avisa si {@code pause-when-empty-seconds} en server.properties hará que el
     * servidor se pause sin jugadores reales: el benchmark no terminaría nunca.
     */
    private static void warnIfServerPauses() {
        try {
            Properties p = new Properties();
            try (BufferedReader r = Files.newBufferedReader(Path.of("server.properties"))) {
                p.load(r);
            }
            // A missing key counts as 60, so an absent setting also warns; a non-numeric value
            // throws NumberFormatException, caught below as a RuntimeException.
            String v = p.getProperty("pause-when-empty-seconds", "60").trim();
            if (Integer.parseInt(v) > 0) {
                Bralera.LOG.error(
                        "[bench] pause-when-empty-seconds={} in server.properties: the server will PAUSE "
                                + "after {} s without real players and the benchmark will never finish. "
                                + "Set pause-when-empty-seconds=0.",
                        v, v);
            }
        } catch (IOException | RuntimeException ignore) {
            // server.properties ilegible: no podemos diagnosticarlo, seguimos.
        }
    }

    /** Inicio del último tick del servidor (System.nanoTime), vigilado por el watchdog. */
    private static volatile long lastTickNanos = System.nanoTime();

    /** Vigila que el servidor siga tickeando, no que la fase avance.
     *
     * Avisa una sola vez por parada, para no inundar el log. */
    private static void startWatchdog() {
        Thread t = new Thread(() -> {
            boolean warned = false;
            while (phase != Phase.DONE) {
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                // Checks every 2 s whether the last tick began more than 10 s ago.
                boolean stalled = System.nanoTime() - lastTickNanos > 10_000_000_000L;
                if (stalled && !warned && phase != null) {
                    Bralera.LOG.error(
                            "[bench] the server has not ticked for over 10 s (phase {}). "
                                    + "Did it pause because it is empty? Set pause-when-empty-seconds=0 in server.properties.",
                            phase);
                }
                // Assigning stalled instead of true re-arms the warning once ticks resume, so each
                // separate stall logs once.
                warned = stalled;
            }
        }, "bralera-bench-watchdog");
        t.setDaemon(true);
        t.start();
    }

    /** Al empezar el tick: marca su inicio. */
    static void onStartTick() {
        // Stamped on every tick, even before start, so the watchdog sees a live server; tickStart
        // only matters once a phase exists.
        lastTickNanos = System.nanoTime();
        if (phase != null) tickStart = System.nanoTime();
    }

    /** Suma trabajo de Bralera al tick actual. */
    static void braleraTime(long nanos) {
        // Accumulates across calls within one tick; onEndTick reads and zeroes it, so the total
        // belongs to the tick that ends next.
        pendingBraleraNs += nanos;
    }

    static boolean active() {
        // True in WAIT_CLIENTS, WARMUP and MEASURE, the phases in which virtual players exist and
        // must keep moving.
        return phase != null && phase != Phase.IDLE && phase != Phase.DONE;
    }

    /**
     * Mueve a los jugadores virtuales un paso. Se mantienen a menos de 6 bloques de
     * su "casa" para no dispersarse ni salir de la zona cargada.
     */
    static void tickPlayers(long voiceServer, boolean refreshPermissions) {
        if (!active()) return;
        for (Virtual v : players) {
            // Each step adds a uniform offset in [-0.1, 0.1) blocks and then clamps to the
            // 12-block square around home; with home x 10, a position of 15.95 plus 0.08 gives
            // 16.03, clamped to 16.
            v.x = clamp(v.x + (random.nextDouble() - 0.5) * 0.2, v.homeX - 6, v.homeX + 6);
            v.z = clamp(v.z + (random.nextDouble() - 0.5) * 0.2, v.homeZ - 6, v.homeZ + 6);
            BraleraNative.serverUpdatePlayer(voiceServer,
                    v.id.getMostSignificantBits(), v.id.getLeastSignificantBits(),
                    v.x, v.y, v.z, dimension, false, BraleraNative.ROLE_ALIVE);
            // Permissions are resent only when the caller asks, with both flags true as at
            // registration.
            if (refreshPermissions) {
                BraleraNative.serverSetPermissions(voiceServer,
                        v.id.getMostSignificantBits(), v.id.getLeastSignificantBits(),
                        true, true);
            }
        }
    }

    /** Posición de un jugador virtual, o null si el UUID no es de uno. */
    static Bralera.Located locate(UUID id) {
        // Only UUIDs added by registerPlayers are in the map; any other UUID yields null.
        Virtual v = byId.get(id);
        return v == null ? null : new Bralera.Located(level, v.x, v.y, v.z);
    }

    /** Llamar al final de cada tick del servidor. */
    static void onEndTick(MinecraftServer srv, long voiceServer) {
        // Returns before start and after DONE, so nothing more is recorded once the report exists.
        if (phase == null || phase == Phase.DONE) return;

        long now = System.nanoTime();
        // Duración del tick que termina.
        long tick = now - tickStart;
        long braleraNs = pendingBraleraNs;
        // Cleared on every tick, including phases that discard the value, so MEASURE samples never
        // carry work from WARMUP.
        pendingBraleraNs = 0;
        ticks++;

        // Seconds since the phase began; a phase ends on the first tick at or past its threshold,
        // so it lasts slightly longer than configured.
        double inPhase = (now - phaseStart) / 1e9;
        switch (phase) {
            case IDLE -> {
                idleTicks.add(tick);
                if (inPhase >= IDLE_SECONDS) {
                    // Línea base de memoria antes de registrar a los jugadores virtuales.
                    idleHeap = heapAfterGc();
                    idleRss = rssKb();
                    registerPlayers(voiceServer);
                    next(Phase.WAIT_CLIENTS);
                    Bralera.LOG.info("[bench] keys written to {}; waiting for clients…",
                            DIR.resolve("keys.txt").toAbsolutePath());
                }
            }
            case WAIT_CLIENTS -> {
                int connected = BraleraNative.serverConnectedCount(voiceServer);
                // Advances when every client has connected or the timeout passes, whichever comes
                // first; with fewer connected, the log shows the shortfall and measurement still
                // goes ahead.
                if (connected >= PLAYERS || inPhase >= CONNECT_TIMEOUT_SECONDS) {
                    Bralera.LOG.info("[bench] {} of {} clients connected; warming up {} s",
                            connected, PLAYERS, WARMUP_SECONDS);
                    next(Phase.WARMUP);
                }
            }
            case WARMUP -> {
                if (inPhase >= WARMUP_SECONDS) {
                    // Snapshots of cumulative counters; report subtracts them so only the
                    // measurement window counts.
                    status0 = BraleraNative.serverStatus(voiceServer);
                    cpu0 = processCpuNs();
                    relayCpu0 = relayCpuNs(status0);
                    wall0 = System.nanoTime();
                    // Marca el inicio de la ventana de medición.
                    writeAtomically("measure_start", Integer.toString(SECONDS));
                    next(Phase.MEASURE);
                    Bralera.LOG.info("[bench] measuring {} s…", SECONDS);
                }
            }
            case MEASURE -> {
                measureTicks.add(tick);
                measureBralera.add(braleraNs);
                if (inPhase >= SECONDS) {
                    // Marca el cierre de la ventana de medición.
                    touch("measure_end");
                    // report runs while phase is still MEASURE; next(DONE) afterwards also ends
                    // the watchdog loop.
                    report(voiceServer);
                    next(Phase.DONE);
                    Bralera.LOG.info("[bench] done: {}", DIR.resolve("report.md").toAbsolutePath());
                    // Con el informe escrito, se detiene el servidor.
                    srv.halt(false);
                }
            }
            default -> { }
        }
    }

    /**
     * Every transition resets phaseStart, so each threshold counts from the start of its own
     * phase.
     */
    private static void next(Phase p) {
        phase = p;
        phaseStart = System.nanoTime();
    }

    /** Registra a los jugadores virtuales en el servidor de voz, les fija posición y escribe sus claves. */
    private static void registerPlayers(long voiceServer) {
        StringBuilder keys = new StringBuilder();
        keys.append("port ").append(boundPort()).append('\n');
        // Turns a percentage into a stride: 20 gives round(5.0) = 5, so players 0, 5, 10 and so on
        // talk; 30 gives round(3.33) = 3, about 33 %; 0 is raised to 1, which gives a stride of
        // 100.
        int talkEvery = Math.max(1, Math.round(100f / Math.max(1, TALKING)));
        for (int i = 0; i < PLAYERS; i++) {
            // Clusters de 5, o una rejilla apretada.
            double x, z;
            // Crowd layout: ten per row, 2 blocks apart, starting at -10; player 23 sits at x =
            // 3*2-10 = -4, z = 2*2-10 = -6.
            if (LAYOUT.equals("crowd")) {
                x = (i % 10) * 2.0 - 10.0;
                z = (i / 10) * 2.0 - 10.0;
            } else {
                // Spread layout: five players 3 blocks apart per cluster and five clusters per row
                // 40 blocks apart, starting at -80; player 7 is in cluster 1 at x = 40-80+6 = -34,
                // z = -80.
                int cluster = i / 5;
                x = (cluster % 5) * 40.0 - 80.0 + (i % 5) * 3.0;
                z = (cluster / 5) * 40.0 - 80.0;
            }
            // A la altura de los ojos sobre el terreno real.
            double y = surface((int) Math.floor(x), (int) Math.floor(z)) + 1.62;
            // UUIDs con prefijo propio para reconocerlos.
            UUID id = new UUID(0xFE0000000000L | i, 0xBE4C40000000L | i);
            Virtual v = new Virtual(id, x, y, z);
            players.add(v);
            byId.put(id, v);

            // The returned key is the player's session key, written to keys.txt as hex so a client
            // can connect as this player.
            byte[] key = BraleraNative.serverAddPlayer(voiceServer,
                    id.getMostSignificantBits(), id.getLeastSignificantBits());
            BraleraNative.serverUpdatePlayer(voiceServer,
                    id.getMostSignificantBits(), id.getLeastSignificantBits(),
                    x, y, z, dimension, false, BraleraNative.ROLE_ALIVE);
            BraleraNative.serverSetPermissions(voiceServer,
                    id.getMostSignificantBits(), id.getLeastSignificantBits(), true, true);

            // The talking flag goes only into keys.txt; nothing about it is sent to the voice
            // server.
            boolean talking = i % talkEvery == 0;
            keys.append(String.format(Locale.ROOT, "%016x%016x %s %d%n",
                    id.getMostSignificantBits(), id.getLeastSignificantBits(),
                    hex(key), talking ? 1 : 0));
        }

        // Cada 20 jugadores, una pareja forma un grupo.
        for (int i = 0; i + 1 < PLAYERS; i += 20) {
            // Pairs players 0-1, 20-21, 40-41 and so on: the first creates group "bench"+i and the
            // second joins it by that name; with a single player the loop does not run.
            UUID a = players.get(i).id;
            UUID b = players.get(i + 1).id;
            BraleraNative.serverCreateGroup(voiceServer,
                    a.getMostSignificantBits(), a.getLeastSignificantBits(),
                    "bench" + i, null);
            BraleraNative.serverJoinGroup(voiceServer,
                    b.getMostSignificantBits(), b.getLeastSignificantBits(),
                    "bench" + i, null);
        }

        // Written after all registrations, so a reader of keys.txt finds every player already
        // known to the voice server.
        writeAtomically("keys.txt", keys.toString());
    }

    /**
     * Altura del terreno real: encima del primer bloque sólido bajando desde Y=200,
     * o 64 si no hay ninguno.
     */
    private static int surface(int x, int z) {
        // Scans down from 200 to -59 and returns one above the first solid-render block; on ground
        // at 70 the feet stand at 71 and the eyes at 72.62.
        for (int y = 200; y > -60; y--) {
            if (level.getBlockState(new BlockPos(x, y, z)).isSolidRender()) return y + 1;
        }
        return 64;
    }

    private static int boundPort() {
        // Reports the configured port rather than one read from a socket.
        return Bralera.config().port;
    }

    // ---------- informe ----------

    /** Acumulador de muestras en nanosegundos, con los percentiles habituales. */
    private static final class Samples {
        /**
         * Grows by doubling from 4096 samples, which is about 200 s at 20 ticks per second.
         */
        private long[] values = new long[4096];
        private int n;
        void add(long x) {
            if (n == values.length) values = Arrays.copyOf(values, n * 2);
            values[n++] = x;
        }
        double avgMs() {
            long sum = 0;
            for (int i = 0; i < n; i++) sum += values[i];
            // The sum stays in nanoseconds and is converted to ms before averaging; an empty
            // buffer gives 0.
            return n == 0 ? 0 : (sum / 1e6) / n;
        }
        double pctMs(double p) {
            if (n == 0) return 0;
            // Sorts a copy so the stored order is untouched; each call sorts again.
            long[] s = Arrays.copyOf(values, n);
            Arrays.sort(s);
            // Nearest-rank percentile: with 100 samples, p95 picks index ceil(95)-1 = 94 and p100
            // picks the maximum at index 99; min keeps the index inside the array.
            return s[Math.min(n - 1, (int) Math.ceil(p / 100.0 * n) - 1)] / 1e6;
        }
        int count() {
            return n;
        }
    }

    /** CPU consumida por todo el proceso, o -1 si la JVM no lo expone. */
    private static long processCpuNs() {
        // getProcessCpuTime exists only on the com.sun.management extension of the bean.
        return ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os
                ? os.getProcessCpuTime()
                : -1L;
    }

    /**
     * CPU consumida por los hilos nativos del relé (sólo los del servidor de voz y
     * sus reenviadores).
     */
    private static long relayCpuNs(long[] status) {
        long total = 0;
        boolean found = false;
        // Linux-only: each entry of /proc/self/task is a thread of this process, with its name in
        // comm.
        try (Stream<Path> tasks = Files.list(Path.of("/proc/self/task"))) {
            for (Path t : (Iterable<Path>) tasks::iterator) {
                // A thread that ends between the listing and these reads is skipped, not the rest.
                try {
                    String name = Files.readString(t.resolve("comm")).trim();
                    // Filters by thread name, so JVM and game threads are excluded from the relay
                    // figure.
                    if (!name.equals("bralera-server") && !name.startsWith("bralera-fanout")) continue;
                    String stat = Files.readString(t.resolve("stat"));
                    // Splits after the last ')' because the name inside the parentheses may contain
                    // spaces; the rest starts at the state field, so indexes 11 and 12 are utime and
                    // stime.
                    String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                    // utime + stime en tics de 10 ms.
                    total += (Long.parseLong(f[11]) + Long.parseLong(f[12])) * 10_000_000L;
                    found = true;
                } catch (IOException gone) { }
            }
        } catch (IOException | RuntimeException ignored) { }
        // Read or parse failures are swallowed; if no matching thread was read, the status
        // fallback applies.
        if (found) return total;
        // Sin /proc, se usa la CPU del relé que da el estado del servidor de voz.
        return status.length >= 9 ? status[8] : -1L;
    }

    /** Memoria Java en uso tras un GC, en bytes. */
    private static long heapAfterGc() {
        // System.gc is only a request, so the result approximates the live heap.
        System.gc();
        Runtime r = Runtime.getRuntime();
        return r.totalMemory() - r.freeMemory();
    }

    /** RSS del proceso desde /proc, en kB, o -1 si no se puede leer. */
    private static long rssKb() {
        try {
            for (String line : Files.readAllLines(Path.of("/proc/self/status"))) {
                if (line.startsWith("VmRSS:")) {
                    // Strips every non-digit, turning "VmRSS:   123456 kB" into 123456.
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (IOException | RuntimeException ignored) { }
        return -1;
    }

    private static void report(long voiceServer) {
        // Indexes 3, 4, 5 and 7 are used as cumulative received, sent, rejected and limited packet
        // totals, matching the report's labels.
        long[] st = BraleraNative.serverStatus(voiceServer);
        double wall = (System.nanoTime() - wall0) / 1e9;
        // CPU times are cumulative, so the differences cover only the measurement window.
        long cpu = processCpuNs() - cpu0;
        long relay = relayCpuNs(st) - relayCpu0;
        long heap = heapAfterGc();
        long rss = rssKb();
        int cores = Runtime.getRuntime().availableProcessors();

        // Rates are the counter delta over wall seconds: 60000 packets in 60 s gives 1000 per
        // second.
        double pin = (st[3] - status0[3]) / wall;
        double pout = (st[4] - status0[4]) / wall;
        // Ticks per second, from the samples recorded during MEASURE.
        double tps = measureTicks.count() / wall;

        // CPU share of one core is ns / 1e9 / wall * 100, so 3e9 ns over 60 s gives 5 %, and
        // values above 100 mean more than one core; pctMs(100) gives the maximum.
        String r = String.format(Locale.ROOT,
                """
                # Benchmark de Bralera en un servidor de %s

                %d jugadores virtuales (%s), %d %% hablando, %d s de medición. Máquina: %d núcleos, Java %s.

                | | Reposo (sin voz) | Con Bralera |
                |---|---|---|
                | Tick medio | %.2f ms | %.2f ms |
                | Tick p95 / p99 | %.2f / %.2f ms | %.2f / %.2f ms |
                | Tick máximo | %.2f ms | %.2f ms |
                | TPS | | %.1f |

                **Lo que Bralera añade al tick** (posiciones, permisos, avisos, paredes): media **%.3f ms**, p95 %.3f ms, p99 %.3f ms, máximo %.3f ms (de 50 ms por tick).

                | Recurso | Valor |
                |---|---|
                | CPU del relé de voz (sus hilos) | %.1f %% de un núcleo |
                | CPU de todo el proceso del servidor | %.1f %% de un núcleo |
                | Paquetes de voz recibidos / enviados por segundo | %.0f / %.0f |
                | Rechazados / limitados durante la medición | %d / %d |
                | Memoria Java (tras GC) | %.1f MB → %.1f MB |
                | Memoria del proceso (RSS) | %s |
                """,
                Bralera.platform().name(), PLAYERS, LAYOUT, TALKING, SECONDS, cores, System.getProperty("java.version"),
                idleTicks.avgMs(), measureTicks.avgMs(),
                idleTicks.pctMs(95), idleTicks.pctMs(99),
                measureTicks.pctMs(95), measureTicks.pctMs(99),
                idleTicks.pctMs(100), measureTicks.pctMs(100),
                tps,
                measureBralera.avgMs(), measureBralera.pctMs(95),
                measureBralera.pctMs(99), measureBralera.pctMs(100),
                relay < 0 ? -1 : 100.0 * relay / 1e9 / wall,
                cpu < 0 ? -1 : 100.0 * cpu / 1e9 / wall,
                pin, pout,
                st[5] - status0[5], st[7] - status0[7],
                idleHeap / 1048576.0, heap / 1048576.0,
                idleRss < 0 ? "n/d"
                        : String.format(Locale.ROOT, "%.0f MB → %.0f MB", idleRss / 1024.0, rss / 1024.0));

        writeAtomically("report.md", r);

        // Resultados en pares clave=valor.
        String props = String.format(Locale.ROOT,
                "players=%d\nlayout=%s\nbralera_tick_avg_ms=%.4f\nbralera_tick_p99_ms=%.4f\n"
                        + "tick_idle_avg_ms=%.3f\ntick_avg_ms=%.3f\ntick_p95_ms=%.3f\n"
                        + "relay_cpu_percent=%.2f\npackets_out=%d\n",
                PLAYERS, LAYOUT, measureBralera.avgMs(), measureBralera.pctMs(99),
                idleTicks.avgMs(), measureTicks.avgMs(), measureTicks.pctMs(95),
                relay < 0 ? -1 : 100.0 * relay / 1e9 / wall, st[4] - status0[4]);
        writeAtomically("result.properties", props);
    }

    /** Crea una marca con la hora actual en milisegundos. */
    private static void touch(String name) {
        // Holds epoch milliseconds, unlike measure_start, which holds the window length in
        // seconds.
        writeAtomically(name, Long.toString(System.currentTimeMillis()));
    }

    /** Escribe en un temporal y lo renombra, para que nadie lea un archivo a medio formar. */
    private static void writeAtomically(String name, String content) {
        try {
            // The temporary sits in the same directory; where the file system cannot rename
            // atomically, ATOMIC_MOVE fails with an IOException that is only logged.
            Path tmp = DIR.resolve(name + ".tmp");
            Files.writeString(tmp, content);
            Files.move(tmp, DIR.resolve(name),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Bralera.LOG.error("[bench] could not write {}", name, e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Two lowercase hex digits per byte, so a byte of -1 becomes "ff".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static double clamp(double v, double lo, double hi) {
        // Values below lo return lo and values above hi return hi.
        return Math.max(lo, Math.min(hi, v));
    }
}
