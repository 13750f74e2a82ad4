/*
 * Loads the native voice core at most once per process and declares its JNI entry points for the
 * server, client, replay, preview and proxy sides. Start functions return a long handle that the
 * matching calls take as their first argument, and UUIDs cross JNI split into their most and least
 * significant halves. load must have succeeded before any native method is called, since until
 * then the JVM has no bound implementation and throws an UnsatisfiedLinkError. The loaded and
 * failed flags are written only inside the synchronized load, so concurrent first calls make a
 * single attempt.
 */
package dev.bralera;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * JNI bindings to the Bralera native core, used by both the server and the client side.
 *
 * <p>The libraries are bundled under `/natives/<os>-<arch>/`; a dedicated server prefers the
 * `bralera_server` build and falls back to `bralera`.
 */
public final class BraleraNative {
    /**
     * Set only after the library loads and answers version().
     */
    private static boolean loaded;
    /**
     * Set before each attempt and cleared only on success, so any exception or early return leaves
     * it set and later calls return false without retrying.
     */
    private static boolean failed;

    /**
     * Values Bralera.roleOf sends to serverUpdatePlayer.
     */
    public static final int ROLE_ALIVE = 0;
    public static final int ROLE_SPECTATOR = 1;
    public static final int ROLE_DEAD = 2;

    /**
     * Distinct bits, so states combine with OR: 0x05 means muted and connected.
     */
    public static final int PEER_MUTED = 0x01;
    public static final int PEER_DEAFENED = 0x02;
    public static final int PEER_CONNECTED = 0x04;

    public static final int TALK_NORMAL = 0;
    public static final int TALK_WHISPER = 1;
    public static final int TALK_SHOUT = 2;

    private BraleraNative() {}

    /** Loads the library on first call: returns `false` (and logs why) instead of crashing the game
     * when it cannot be loaded. */
    public static boolean load() {
        // Whether this is a dedicated server is decided by reflection, so the class loads under
        // any loader.
        return load(isDedicatedServer());
    }

    /**
     * `dedicatedServer` makes the loader try the `bralera_server` library before `bralera`.
     * A failed attempt is not retried.
     */
    public static synchronized boolean load(boolean dedicatedServer) {
        if (loaded) return true;
        if (failed) return false;
        failed = true;
        try {
            // The `bralera.native.path` system property overrides the bundled library; otherwise the
            // bundled one is copied to a temporary directory and loaded from there.
            String override = System.getProperty("bralera.native.path");
            if (override == null) {
                // A dedicated server tries the server build first and falls back to the general
                // one.
                String[] candidates = dedicatedServer
                        ? new String[]{"bralera_server", "bralera"}
                        : new String[]{"bralera"};
                String file = null;
                InputStream found = null;
                // The first name with a bundled resource wins, and `file` then holds that name's
                // platform file name, such as libbralera.so on Linux.
                for (String name : candidates) {
                    file = System.mapLibraryName(name);
                    found = BraleraNative.class.getResourceAsStream("/natives/" + platform() + "/" + file);
                    if (found != null) break;
                }
                // try-with-resources accepts a null resource, so the stream is closed only when
                // one was found.
                try (InputStream in = found) {
                    if (in == null) {
                        BraleraLog.LOG.warn("Bralera has no native library for {}: the game works, but without voice chat. " +
                                "Supported platforms: windows-x86_64, linux-x86_64, linux-aarch64, macos-aarch64, macos-x86_64.", platform());
                        return false;
                    }
                    // A fresh temporary directory per load keeps separate processes from
                    // overwriting each other's copy.
                    Path dir = Files.createTempDirectory("bralera-");
                    Path lib = dir.resolve(file);
                    Files.copy(in, lib, StandardCopyOption.REPLACE_EXISTING);
                    // Files registered with deleteOnExit are deleted in reverse order of
                    // registration, so the directory is registered first: the library goes before
                    // it, and the directory is then empty.
                    dir.toFile().deleteOnExit();
                    lib.toFile().deleteOnExit();
                    // System.load requires an absolute path, hence toAbsolutePath.
                    System.load(lib.toAbsolutePath().toString());
                }
            } else {
                // A relative override path is resolved against the working directory.
                System.load(Path.of(override).toAbsolutePath().toString());
            }
            // Calling a native method before setting loaded means a library missing this symbol
            // throws a LinkageError, which is caught as a failed load.
            String nativeVersion = version();
            loaded = true;
            failed = false;
            BraleraLog.LOG.info("Bralera native core loaded (v{}, {})", nativeVersion, platform());
            return true;
        } catch (IOException | LinkageError | SecurityException e) {
            BraleraLog.LOG.warn("Could not load the Bralera native core on {}: the game works, but without voice chat",
                    platform(), e);
            return false;
        }
    }

    /**
     * Asks Fabric, then NeoForge, then Forge (by reflection) whether this is a dedicated server;
     * `false` when none of them answers.
     */
    private static boolean isDedicatedServer() {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object env = loader.getMethod("getEnvironmentType").invoke(instance);
            // String.valueOf on the environment enum yields its constant name, which is compared
            // to "SERVER".
            return "SERVER".equals(String.valueOf(env));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Not Fabric: try NeoForge next.
        }
        try {
            Object dist = Class.forName("net.neoforged.fml.loading.FMLEnvironment").getMethod("getDist").invoke(null);
            return "DEDICATED_SERVER".equals(String.valueOf(dist));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Not NeoForge: try Forge next.
        }
        try {
            // Forge exposes the side as a static field, not a method, so getField is used here.
            Object dist = Class.forName("net.minecraftforge.fml.loading.FMLEnvironment").getField("dist").get(null);
            return "DEDICATED_SERVER".equals(String.valueOf(dist));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // No known loader answered, so the client library list is used.
            return false;
        }
    }

    public static boolean isLoaded() { return loaded; }

    /** E.g. `windows-x86_64`: the folder under `/natives/` to look for the library. */
    public static String platform() {
        // Unknown operating systems count as linux. An unknown architecture passes through
        // unchanged, so its folder will usually be absent and load reports no library.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        String osKey = os.contains("win") ? "windows" : os.contains("mac") ? "macos" : "linux";
        String archKey = arch.equals("amd64") || arch.equals("x86_64") ? "x86_64"
                : arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : arch;
        // For example, os.name "Windows 11" with os.arch "amd64" gives "windows-x86_64".
        return osKey + "-" + archKey;
    }

    public static native String version();

    /**
     * Bralera treats a 0 return as failure to open the UDP port.
     */
    public static native long serverStart(String bindHost, int port, float maxDistance);

    /**
     * Bralera calls this once per handle, after zeroing its own copy.
     */
    public static native void serverStop(long handle);

    /**
     * The returned bytes are the player's key, passed on in the setup packet; Bralera treats null
     * as refusal and registers nothing.
     */
    public static native byte[] serverAddPlayer(long handle, long uuidHi, long uuidLo);

    public static native void serverRemovePlayer(long handle, long uuidHi, long uuidLo);

    /**
     * Bralera passes the eye height as y, the dimension key's hash as dimensionId, and a ROLE_*
     * value as role.
     */
    public static native void serverUpdatePlayer(long handle, long uuidHi, long uuidLo, double x, double y, double z,
                                                  int dimensionId, boolean underwater, int role);

    /** How spectators and the dead are treated; see `BraleraConfig`'s `RULE_*`. */
    public static native void serverSetRoleRules(long handle, int spectators, int dead);

    public static native void serverSetMuted(long handle, long uuidHi, long uuidLo, boolean muted);

    public static native void serverSetMaxDistance(long handle, float maxDistance);

    public static native int serverConnectedCount(long handle);

    /**
     * Returns the handle that every client* method takes as its first argument.
     */
    public static native long clientStart(String host, int port, long uuidHi, long uuidLo, byte[] key, float fadeDistance, int transport);

    public static native void clientStop(long handle);

    public static native void clientTick(long handle, float yaw, float pitch, boolean talk, int talkMode);

    public static native void clientSetHrtf(long handle, boolean enabled);

    public static native void clientSetGroupVolume(long handle, float volume);

    public static native long[] clientPeerStates(long handle);

    public static native void clientSetRecording(long handle, boolean recording);

    public static native byte[][] clientPollRecorded(long handle);

    /**
     * The returned value is the `replay` handle taken by replayFeed, replaySetPosition and
     * replayRender.
     */
    public static native long replayStart();

    public static native boolean replayFeed(long replay, byte[] packet);

    public static native void replaySetPosition(long replay, long uuidHi, long uuidLo, float x, float y, float z);

    /**
     * frameCount sets how many frames are asked for, and samples come back as floats.
     */
    public static native float[] replayRender(long replay, int frameCount);

    public static native void clientSetMode(long handle, int mode);

    public static native int clientGetMode(long handle);

    public static native void clientSetMuted(long handle, boolean muted);

    public static native void clientSetDeafened(long handle, boolean deafened);

    public static native void clientSetVolume(long handle, float volume);

    public static native void clientSetMicGain(long handle, float gain);

    public static native void clientSetVadThreshold(long handle, float threshold);

    public static native boolean clientIsTalking(long handle);

    public static native boolean clientIsConnected(long handle);

    public static native float clientMicLevel(long handle);

    public static native boolean clientMicSilent(long handle);

    public static native long[] clientSpeakingPlayers(long handle);

    public static native long previewStart();

    /**
     * Device names come back as strings; clientSetDevices takes one input and one output name.
     */
    public static native String[] listInputDevices();

    public static native String[] listOutputDevices();

    public static native void clientSetDevices(long handle, String input, String output);

    public static native int clientAudioStatus(long handle);

    public static native void clientSetMonitor(long handle, boolean enabled);

    public static native void clientSetNoiseSuppression(long handle, boolean enabled);

    public static native void clientSetPlayerVolume(long handle, long uuidHi, long uuidLo, float volume);

    public static native void clientSetOcclusion(long handle, long uuidHi, long uuidLo, float occlusion);

    public static native void clientSetEnvironment(long handle, float wetness, float levelDb);

    public static native void clientSetUnderwater(long handle, boolean underwater);

    public static native void clientSetAcoustics(long handle, float wet, float room,
            float damp, float[] reflections);

    public static native void clientSetSoundPath(long handle, long uuidHi, long uuidLo, boolean configured,
            float dirX, float dirY, float dirZ, float length, int corners);

    public static native float[] clientNetStats(long handle);

    /** Pushes one tunnelled packet into the client core. */
    public static native void clientHandleTunnel(long handle, byte[] packet);

    /** Drains the packets the client core wants sent through the tunnel. */
    public static native byte[][] clientPollTunnel(long handle);

    /** Pushes one tunnelled packet into the core for the player identified by `uuidHi`/`uuidLo`. */
    public static native void serverHandleTunnel(long handle, long uuidHi, long uuidLo, byte[] packet);

    /** Drains what the core has ready to be sent through the tunnel to this player. */
    public static native byte[][] serverPollTunnel(long handle, long uuidHi, long uuidLo);

    /**
     * Bralera calls this right after serverStart with the three configured distances.
     */
    public static native void serverSetRanges(long handle, float normal, float whisper, float shout);

    /**
     * Bralera sends the results of the "speak" and "shout" permission nodes.
     */
    public static native void serverSetPermissions(long handle, long uuidHi, long uuidLo, boolean speak, boolean shout);

    public static native boolean serverIsMuted(long handle, long uuidHi, long uuidLo);

    public static native long[] serverStatus(long handle);

    public static native int serverLossPercent(long handle, long uuidHi, long uuidLo);

    public static native int serverCreateGroup(long handle, long uuidHi, long uuidLo, String name, String password);

    public static native int serverJoinGroup(long handle, long uuidHi, long uuidLo, String name, String password);

    public static native boolean serverLeaveGroup(long handle, long uuidHi, long uuidLo);

    public static native String serverGroupOf(long handle, long uuidHi, long uuidLo);

    public static native String[] serverListGroups(long handle);

    /**
     * Bralera passes the absolute path of bralera-data.txt from the config directory.
     */
    public static native boolean serverSetDataFile(long handle, String path);

    /**
     * Takes two split UUIDs, the acting player's and the target's.
     */
    public static native int serverKickFromGroup(long handle, long actorHi, long actorLo, long targetHi, long targetLo, boolean admin);

    public static native int serverSetGroupPersistent(long handle, long uuidHi, long uuidLo, boolean persistent, boolean admin);

    public static native int serverDeleteGroup(long handle, long uuidHi, long uuidLo, String name, boolean admin);

    public static native long[] serverGroupOwner(long handle, String name);

    public static native long[] serverGroupMembers(long handle, String name);

    /**
     * Returns a batch of event strings per call.
     */
    public static native String[] serverPollEvents(long handle);

    /** Every speaker/listener pair that can currently hear each other, as interleaved
     * `[speakerHi, speakerLo, listenerHi, listenerLo, ...]` longs. */
    public static native long[] serverActivePairs(long handle);

    /** The occlusion between one speaker and one listener (see {@link #serverActivePairs}). */
    public static native void serverSetOcclusion(long handle, long speakerHi, long speakerLo, long listenerHi, long listenerLo, float occlusion);

    public static native void clientSetCaveEcho(long handle, boolean enabled);

    public static native void clientSetUnderwaterEffect(long handle, boolean enabled);

    public static native void clientSetMicProcessing(long handle, boolean echoCancel, boolean autoGain);

    public static native void clientGoodbye(long handle);

    /**
     * Returns the handle taken as `proxy` by the other proxy* methods.
     */
    public static native long proxyStart(String host, int port);

    public static native void proxyStop(long proxy);

    public static native boolean proxyRoute(long proxy, long uuidHi, long uuidLo, byte[] key, String host, int port);

    public static native void proxyRemove(long proxy, long uuidHi, long uuidLo);

    /**
     * members holds split UUIDs as longs, with names alongside.
     */
    public static native void proxySetNetGroup(long proxy, int groupId, String name, long ownerHi, long ownerLo,
            long[] members, String[] names);

    public static native long[] proxyStatus(long proxy);

    /**
     * These take the client handle, named `client` here rather than `handle`.
     */
    public static native String clientGroupName(long client);

    public static native String clientMemberName(long client, long uuidHi, long uuidLo);

    public static native int clientGroupFlags(long client);
}
