/*
 * Runs proximity voice chat alongside the Minecraft server through a native core. init loads the
 * core and the config; onServerStarted opens the core's UDP server and keeps its handle in
 * `server`. Every later entry point does nothing while that handle is 0. Players whose client
 * takes the setup channel get a key from the core and go into `registered`, which gates tunnel
 * traffic, per-tick updates and wall occlusion. onTick pushes player state every tick, permissions
 * every 100 ticks and walls every 4th tick; onServerStopping closes the tunnel before the core is
 * stopped.
 */
package dev.bralera;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * Entry point shared by every loader: Minecraft-side actions that differ per loader go through
 * {@link Platform}.
 */
public final class Bralera {
    public static final String MOD_ID = "bralera";
    public static final Logger LOG = BraleraLog.LOG;

    /**
     * Permissions are pushed once on join and then re-read on every tick count divisible by this,
     * about every five seconds at the normal 20 ticks per second.
     */
    private static final int PERMISSION_REFRESH_TICKS = 100;

    /** Recompute the occlusion of every active pair this often rather than every tick: walking blocks is costly. */
    private static final int WALLS_EVERY_TICKS = 4;

    private static Platform platform;
    /**
     * Stays false when the core failed to load; init then skips the config and onServerStarted
     * returns at once, so voice stays off for the whole run.
     */
    private static boolean nativeLoaded;
    /**
     * Null whenever the core did not load; onServerStarted reads it only after checking
     * nativeLoaded.
     */
    private static BraleraConfig config;
    private static Path dataFile;
    /**
     * Core handle, 0 while no voice server runs. It is volatile so a reader on another thread sees
     * either the handle set on start or the 0 stored on stop; methods copy it into a local once so
     * a single call uses one value throughout.
     */
    private static volatile long server;
    /**
     * Only players the core accepted, keyed by UUID; the tunnel callback, onTunnel, onTick and
     * locate all skip anyone missing here.
     */
    private static final Map<UUID, ServerPlayer> registered = new ConcurrentHashMap<>();
    private static TunnelPump tunnel;
    private static VoiceCommands.Host host;
    /**
     * Counts only ticks with a running core and drives the modulo schedules in onTick.
     */
    private static int ticks;

    private Bralera() {}

    /** Called from each loader's entrypoint, with their own implementation of {@link Platform}. */
    public static void init(Platform hostPlatform) {
        // Stored before loading the core, so onJoin still announces the protocol version even when
        // the core is missing.
        platform = hostPlatform;
        // On failure, load has already logged why; the game carries on without voice.
        nativeLoaded = BraleraNative.load();
        if (!nativeLoaded) return;

        Path configDir = hostPlatform.configDir();
        // load also rewrites the file with every key filled in.
        config = BraleraConfig.load(configDir.resolve("bralera.properties"));
        dataFile = configDir.resolve("bralera-data.txt");

        if (Bench.enabled()) {
            LOG.warn("Bralera in BENCHMARK mode ({} virtual players): the server will shut itself down when done", Bench.PLAYERS);
        }
    }

    static Platform platform() { return platform; }

    static BraleraConfig config() { return config; }

    static long voiceServer() { return server; }

    /** Called once the game server is up: opens the UDP socket that will carry all of Bralera's audio. */
    public static void onServerStarted(MinecraftServer srv) {
        if (!nativeLoaded) return;
        // A 0 handle means the socket could not be opened, and every later hook then stays
        // inactive.
        server = BraleraNative.serverStart(config.bindHost, config.port, config.maxDistance);
        if (server == 0L) {
            LOG.error("Bralera: could not open UDP port {}. Is it in use?", config.port);
            return;
        }
        // The core gets all three ranges after starting, even though serverStart already took
        // maxDistance.
        BraleraNative.serverSetRanges(server, config.maxDistance, config.whisperDistance, config.shoutDistance);
        BraleraNative.serverSetRoleRules(server, config.spectators, config.dead);
        BraleraNative.serverSetDataFile(server, dataFile.toAbsolutePath().toString());
        // Suppliers rather than values, so commands and the pump always read the current handle
        // and config, including the 0 set on stop.
        host = VanillaVoiceCommands.host(srv, () -> server, () -> config);
        // A packet for a player who left since it was queued is dropped, because the lookup in
        // registered returns null.
        tunnel = new TunnelPump(() -> server, (id, packet) -> {
            ServerPlayer p = registered.get(id);
            if (p != null) platform.sendTunnel(p, packet);
        });
        LOG.info("Bralera: voice chat running ({})", platform.name());
        Bench.start(srv);
    }

    public static void onServerStopping() {
        // The pump is closed before the handle is cleared, and the handle is zeroed before
        // serverStop, so code that checks for 0 stops using it before the core is freed.
        if (tunnel != null) {
            tunnel.close();
            tunnel = null;
        }
        long s = server;
        server = 0L;
        if (s != 0L) BraleraNative.serverStop(s);
        // Clearing the map prevents players from this run from counting as registered after a
        // later restart.
        registered.clear();
    }

    /**
     * Tells a joining client which protocol this server speaks. A client without the version channel
     * gets a chat notice instead when its Bralera channels show a different protocol.
     */
    private static void announceVersion(ServerPlayer player) {
        // Clients are told whether voice is running, and this happens even when it is not.
        boolean voice = server != 0L;
        if (platform.canSend(player, "bralera:version")) {
            platform.sendVersion(player, VersionPayload.current(voice));
            // A client that understands the version channel gets only the payload and no chat
            // notice.
            return;
        }
        Set<String> channels = platform.clientChannels(player);
        Protocol.ClientKind kind = Protocol.classify(channels);
        // legacyNotice returns null when the client's channels need no warning, and then nothing
        // is sent.
        String notice = Protocol.legacyNotice(kind, VanillaVoiceCommands.localeOf(player));
        if (notice != null) {
            player.sendSystemMessage(Component.literal(notice));
            // The server's protocol matches the `_v4` channel names used in onJoin.
            LOG.info("{} has a Bralera version with a different protocol ({}, the server uses {}); they have been told",
                    player.getName().getString(), Protocol.protocolOf(channels), Protocol.PROTOCOL);
        }
    }

    /**
     * Called when a player joins the play phase: if the client can receive the setup channel, registers
     * the player with the core and sends their setup packet. Skipped otherwise.
     */
    public static void onJoin(ServerPlayer player) {
        // Null platform means init never ran for this loader.
        if (platform == null) return;
        announceVersion(player);
        // The version goes out before this check, so clients hear about the protocol even when no
        // voice server is running.
        if (server == 0L) return;
        if (!platform.canSend(player, "bralera:setup_v4")) {
            LOG.info("{} joined without voice chat (no Bralera, or not compatible with protocol {})",
                    player.getName().getString(), Protocol.PROTOCOL);
            return;
        }

        UUID id = player.getUUID();
        // The UUID is split into two longs for JNI; a null key means the core refused the player,
        // who is then neither registered nor sent a setup packet.
        byte[] key = BraleraNative.serverAddPlayer(server, id.getMostSignificantBits(), id.getLeastSignificantBits());
        if (key == null) return;
        // Registered before tunnel.add, so the tunnel callback can already find this player when
        // the first packet comes back.
        registered.put(id, player);

        // Permissions reach the core before the client receives its setup packet and can connect.
        syncPermissions(player);
        // Only clients that also take the voice channel are added to the tunnel; others can use
        // UDP only.
        if (platform.canSend(player, "bralera:voice_v4") && tunnel != null) {
            tunnel.add(id);
        }

        platform.sendSetup(player, new VoiceSetupPayload(config.publicHost, config.port, key, config.transport,
                id.getMostSignificantBits(), id.getLeastSignificantBits()));
    }

    public static void onLeave(ServerPlayer player) {
        UUID id = player.getUUID();
        // Removed from the tunnel unconditionally, since tunnel.add happened only for some
        // registered players.
        if (tunnel != null) tunnel.remove(id);
        // Only players who were registered are removed from the core; after onServerStopping the
        // map is empty, so a late leave makes no native call.
        if (registered.remove(id) != null && server != 0L) {
            BraleraNative.serverRemovePlayer(server, id.getMostSignificantBits(), id.getLeastSignificantBits());
        }
    }

    /** Routes one packet received on the `bralera:voice_v4` channel to the core for this player. */
    public static void onTunnel(ServerPlayer player, byte[] packet) {
        UUID id = player.getUUID();
        long s = server;
        // Packets arriving before registration, after leaving, or while the core is stopped are
        // silently dropped.
        if (s == 0L || packet == null || !registered.containsKey(id)) return;
        BraleraNative.serverHandleTunnel(s, id.getMostSignificantBits(), id.getLeastSignificantBits(), packet);
    }

    /** Registers Bralera's commands; every loader forwards here. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Passed as suppliers, since commands can be registered before the server starts and the
        // handle exists.
        VanillaVoiceCommands.register(dispatcher, () -> server, () -> config);
    }

    /**
     * Uses the field directly; both callers reach this only after confirming the handle is
     * non-zero.
     */
    private static void syncPermissions(ServerPlayer player) {
        UUID id = player.getUUID();
        BraleraNative.serverSetPermissions(server, id.getMostSignificantBits(), id.getLeastSignificantBits(),
                platform.hasPermission(player, "speak"), platform.hasPermission(player, "shout"));
    }

    /** Runs at the start of every server tick; see {@link Bench}. */
    public static void onStartTick() {
        Bench.onStartTick();
    }

    /**
     * Once per server tick: pushes each registered player's position, dimension, underwater state and
     * role to the core, refreshes permissions periodically, dispatches core events and updates walls.
     */
    public static void onTick(MinecraftServer srv) {
        long s = server;
        if (s == 0L) return;
        long started = System.nanoTime();
        ticks++;
        // Computed once so real players and Bench dummies refresh permissions on the same tick.
        boolean refreshPermissions = ticks % PERMISSION_REFRESH_TICKS == 0;

        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            // Players without voice, such as those lacking the setup channel, are skipped. A respawn
            // gives the player a new object, so the entry is pointed at the current one.
            if (registered.replace(id, p) == null) continue;
            // The dimension is sent as the hash of its key's text, so the same dimension always
            // gives the same int on every tick.
            int dimension = p.level().dimension().toString().hashCode();
            BraleraNative.serverUpdatePlayer(s, id.getMostSignificantBits(), id.getLeastSignificantBits(),
                    p.getX(), p.getEyeY(), p.getZ(), dimension, p.isUnderWater(), roleOf(p));
            if (refreshPermissions) syncPermissions(p);
        }
        if (host != null) VoiceCommands.dispatchEvents(host);
        Bench.tickPlayers(s, refreshPermissions);
        // Walls are traced only on every 4th counted tick; the core holds the last occlusion value
        // between updates.
        if (ticks % WALLS_EVERY_TICKS == 0) updateWalls(s);
        // The time measured covers Bralera's own work and is taken before Bench.onEndTick runs.
        Bench.braleraTime(System.nanoTime() - started);
        Bench.onEndTick(srv, s);
    }

    private static int roleOf(ServerPlayer player) {
        // The spectator check comes first, so a spectator is never reported as dead.
        if (player.isSpectator()) return BraleraNative.ROLE_SPECTATOR;
        if (player.isDeadOrDying()) return BraleraNative.ROLE_DEAD;
        return BraleraNative.ROLE_ALIVE;
    }

    /** Where to read a player's position from: a real player on this server, or a Bench dummy. */
    record Located(Level level, double x, double y, double z) {}

    /**
     * Real players win; an id not registered is looked up among Bench dummies, and null comes back
     * when neither knows it.
     */
    private static Located locate(UUID id) {
        ServerPlayer p = registered.get(id);
        if (p != null) return new Located(p.level(), p.getX(), p.getEyeY(), p.getZ());
        return Bench.locate(id);
    }

    /**
     * The walls between every pair that can hear each other right now, pushed to the core as an
     * occlusion value. Blocks are read server-side.
     */
    private static void updateWalls(long s) {
        // Each pair takes four longs: speaker hi and lo, then listener hi and lo. An array of 8
        // yields i = 0 and 4, a trailing group shorter than four is ignored, and null gives no
        // iterations.
        long[] pairs = BraleraNative.serverActivePairs(s);
        for (int i = 0; pairs != null && i + 3 < pairs.length; i += 4) {
            Located speaker = locate(new UUID(pairs[i], pairs[i + 1]));
            Located listener = locate(new UUID(pairs[i + 2], pairs[i + 3]));
            // Pairs with an unknown end or split across dimensions get no new occlusion value.
            if (speaker == null || listener == null || speaker.level() != listener.level()) continue;
            Level level = speaker.level();
            float occ = WallTracer.occlusion(new WallTracer.BlockProbe() {
                public boolean isChunkLoaded(int cx, int cz) {
                    // Shifting left by 4 turns chunk coordinates into the block coordinates of
                    // that chunk's corner, for example chunk 3 giving block 48.
                    return level.hasChunkAt(new BlockPos(cx << 4, 64, cz << 4));
                }
                public boolean isSolid(int x, int y, int z) {
                    // Only blocks whose state reports isSolidRender count as walls.
                    return level.getBlockState(new BlockPos(x, y, z)).isSolidRender();
                }
            }, speaker.x(), speaker.y(), speaker.z(), listener.x(), listener.y(), listener.z());
            // -1 is the tracer's no-result value; the core then keeps whatever occlusion it
            // already has for that pair.
            if (occ != -1) {
                BraleraNative.serverSetOcclusion(s, pairs[i], pairs[i + 1], pairs[i + 2], pairs[i + 3], occ);
            }
        }
    }

    /** What each loader must provide: the Minecraft-side operations Bralera can't reach by itself. */
    public interface Platform {
        /** The loader's name, for the log. */
        String name();

        /** Where `bralera.properties` and the data file live. */
        Path configDir();

        /** Whether the given player can currently receive packets on the given channel. */
        boolean canSend(ServerPlayer player, String channel);

        /** Sends the setup packet, encoded for the current loader. */
        void sendSetup(ServerPlayer player, VoiceSetupPayload payload);

        /** Sends one tunnelled voice packet to a given player. */
        void sendTunnel(ServerPlayer player, byte[] packet);

        /** Announces this server's protocol to a joining player. */
        void sendVersion(ServerPlayer player, VersionPayload payload);

        /** The channels this player's client has registered, for {@link Protocol#classify}. */
        Set<String> clientChannels(ServerPlayer player);

        /** A Bralera permission node for a player. */
        boolean hasPermission(ServerPlayer player, String node);

        /** The same node for any command source, the console included. */
        boolean hasPermission(CommandSourceStack source, String node);
    }
}
