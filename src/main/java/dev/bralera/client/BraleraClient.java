/*
 * Drives the voice engine from the game client. Loader callbacks feed it handshake payloads,
 * tunnel bytes and ticks, and it starts, configures and stops a native engine whose handle is held
 * in client. A setup payload connects the engine, restores the saved settings and starts a daemon
 * thread that pumps outgoing control packets to the loader. Each tick reads the keys, sends pose
 * and talk state, and collects speaking players for the HUD. During replay playback a second
 * handle renders recorded frames instead. All state is static, and init must run before the other
 * callbacks.
 */
package dev.bralera.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.bralera.BraleraNative;
import dev.bralera.Protocol;
import dev.bralera.ReplayVoicePayload;
import dev.bralera.VersionPayload;
import dev.bralera.VoiceSetupPayload;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Loader-agnostic client. Owns the native client handle, the hotkeys and the control-tunnel sender;
 * the loader-specific parts are reached through {@link Platform}.
 */
public final class BraleraClient {
    /** Key-binding category, shown as its own section in the controls screen. */
    public static final Identifier CATEGORY_ID = Identifier.fromNamespaceAndPath("bralera", "voice");

    /** HUD element id. */
    public static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("bralera", "hud");

    /**
     * Set by init and used by the tunnel sender, the legacy channel check and the goodbye drain.
     */
    private static Platform platform;

    /**
     * Every binding created by key, in creation order. It stays empty when the native library
     * fails to load, because init returns before creating any.
     */
    private static final List<KeyMapping> keys = new ArrayList<>();
    private static KeyMapping pushToTalk;
    private static KeyMapping whisper;
    private static KeyMapping shout;
    private static KeyMapping toggleMode;
    private static KeyMapping toggleMute;
    private static KeyMapping toggleDeafen;
    private static KeyMapping openSettings;

    /** Persisted settings; non-null once {@link #init} has run with the native library loaded. */
    private static ClientConfig config;

    /**
     * Engine handle, or 0 when not connected. It is volatile because the tunnel-sender thread
     * reads it to decide when to stop.
     */
    private static volatile long client;
    /**
     * Live mute and deafen flags, kept only in memory; connect re-applies them to each new engine.
     */
    private static boolean muted;
    private static boolean deafened;
    private static int talkMode; // 0 normal, 1 whisper, 2 shout
    /**
     * Speaking players last reported by the engine, never null. It is reset to an empty array on
     * disconnect and when a replay stops.
     */
    private static long[] speaking = new long[0];

    /** World-dependent audio state, ticked with the engine handle each client tick. */
    private static final WorldSensor sensor = new WorldSensor();

    /** Ticks after joining before checking whether the server lacks the current handshake. */
    private static final int LEGACY_CHECK_TICKS = 100;

    private static boolean nativeLoaded;
    /**
     * The value -1 disables the notice checks until onJoinServer arms them with 0. The counter
     * then climbs to LEGACY_CHECK_TICKS and stays there.
     */
    private static int ticksSinceJoin = -1;

    // Handshake state for the HUD / notices. `serverVersion` is filled by the VersionPayload;
    // `setupReceived` tells us the voice handshake completed; `lastSetup` keeps the connect
    // parameters so the external disable toggle can reconnect.
    private static volatile VersionPayload serverVersion;
    private static volatile boolean setupReceived;
    private static volatile VoiceSetupPayload lastSetup;
    /**
     * Set once and never cleared in this class, so each of these notices appears at most once per
     * run.
     */
    private static boolean nativeWarned;
    private static boolean micWarned;
    /** Translation key for the reason we're offline, or null when fine/not applicable. */
    private static volatile String problem;
    /** Replay engine handle, or 0 when no replay is playing. */
    private static long replay;

    private BraleraClient() {}

    public static void init(Platform plat, Function<Identifier, KeyMapping.Category> category) {
        platform = plat;
        // Everything below needs the native library. Without it, config stays null and no keys
        // exist, which is why the other paths check nativeLoaded first.
        nativeLoaded = BraleraNative.load();
        if (!nativeLoaded) {
            // No native engine: voice stays off on this client.
            return;
        }
        config = ClientConfig.load(plat.configDir());
        KeyMapping.Category cat = category.apply(CATEGORY_ID);
        pushToTalk = key("push_to_talk", 86, cat);
        whisper = key("whisper", 66, cat);
        shout = key("shout", 71, cat);
        toggleMode = key("toggle_mode", -1, cat);
        toggleMute = key("toggle_mute", 77, cat);
        toggleDeafen = key("toggle_deafen", -1, cat);
        openSettings = key("open_settings", 74, cat);
    }

    private static KeyMapping key(String name, int defaultKey, KeyMapping.Category category) {
        // Translation keys take the form key.bralera.<name>, and every binding is a keyboard
        // binding.
        KeyMapping k = new KeyMapping("key.bralera." + name, InputConstants.Type.KEYBOARD, defaultKey, category);
        keys.add(k);
        return k;
    }

    /** The key bindings for the loader to register. */
    public static List<KeyMapping> keyMappings() {
        return keys;
    }

    // ---------------- platform callbacks (from the loader's payload receivers + the tick) ----------------

    public static void onSetup(VoiceSetupPayload payload) {
        // Setup packets met during replay playback are ignored, so a replay never opens a live
        // connection.
        if (ReplayCompat.inReplay()) {
            return;
        }
        setupReceived = true;
        lastSetup = payload;
        if (nativeLoaded && !config.voiceDisabled) {
            connect(payload, Minecraft.getInstance());
        }
        // If voice is disabled locally, remember the parameters but stay disconnected.
    }

    /** True when the user opted out of voice here although the server offered a voice room. */
    static boolean voiceOffHere() {
        return nativeLoaded && config.voiceDisabled && lastSetup != null;
    }

    /**
     * The external "no voice chat" switch. Off disconnects and says goodbye to the server; back on
     * reconnects from the last handshake while still on a server. Persisted either way.
     */
    static void setVoiceEnabled(boolean enabled) {
        // Returns at once when the engine is absent or the flag already matches. For example,
        // setVoiceEnabled(true) while voiceDisabled is false does nothing.
        if (!nativeLoaded || config.voiceDisabled == !enabled) {
            return;
        }
        config.voiceDisabled = !enabled;
        config.save();
        if (!enabled) {
            // Passes true so the leave frame is drained through the tunnel before the engine
            // stops.
            disconnect(true);
        } else if (lastSetup != null && Minecraft.getInstance().getConnection() != null) {
            connect(lastSetup, Minecraft.getInstance());
        }
        // Re-enabling while disconnected simply arms the next handshake.
    }

    public static void onTunnel(byte[] packet) {
        // Reads the volatile handle once, so the check and the native call use the same value.
        long h = client;
        if (h != 0 && packet != null) {
            BraleraNative.clientHandleTunnel(h, packet);
        }
    }

    public static void onVersion(VersionPayload payload) {
        if (ReplayCompat.inReplay()) {
            return;
        }
        onServerVersion(payload, Minecraft.getInstance());
    }

    // ---------------- replay recording and playback ----------------

    /** Audio output for replay playback. */
    private static final ReplayAudioOut replayOut = new ReplayAudioOut();
    /** UUIDs heard recently in the replay, so their positions stream in. */
    private static final Map<UUID, Long> replaySpeakers = new HashMap<>();
    private static boolean recordingNow;

    /** Frames rendered from the replay engine per render call. */
    private static final int REPLAY_TICK_FRAMES = 2400;

    /** Last peer states reported by the engine. */
    private static volatile long[] peerStates;

    /** Background thread sending the engine's control-tunnel packets. */
    private static volatile Thread tunnelSender;

    /**
     * A recorded voice frame during replay playback. It is fed to a separate replay engine, started on
     * the first frame; the first 16 bytes carry the speaker's UUID.
     */
    public static void onReplayVoice(ReplayVoicePayload payload) {
        if (!nativeLoaded || !ReplayCompat.inReplay()) {
            return;
        }
        byte[] frame = payload.frame();
        // A frame shorter than 16 bytes cannot hold the speaker UUID, so it is dropped.
        if (frame == null || frame.length < 16) {
            return;
        }
        if (replay == 0) {
            // Started lazily on the first frame. If the start returns 0, this frame is dropped and
            // the next frame tries again.
            replay = BraleraNative.replayStart();
            if (replay == 0) {
                return;
            }
            config.applyTo(replay); // saved devices, volumes and effects
        }
        if (BraleraNative.replayFeed(replay, frame)) {
            // ByteBuffer reads big-endian, so bytes 0-7 are the most significant half and bytes
            // 8-15 the least. The timestamp, set only for frames the engine accepted, marks the
            // speaker as recent for replayTick.
            ByteBuffer id = ByteBuffer.wrap(frame, 0, 16);
            replaySpeakers.put(new UUID(id.getLong(), id.getLong()), System.currentTimeMillis());
        }
    }

    /** Per replay client tick: listener pose, speaker positions, and rendering the replay mix. */
    private static void replayTick(Minecraft mc) {
        if (replay == 0 || mc.level == null) {
            return;
        }
        // Hearing follows the camera entity, falling back to the player.
        Entity camera = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        if (camera == null) {
            return;
        }
        Vec3 eye = camera.getEyePosition();
        // The replay listener never transmits: the talk flag is false and the talk mode normal.
        BraleraNative.clientTick(replay, camera.getYRot(), camera.getXRot(), false, BraleraNative.TALK_NORMAL);
        // Stream positions only for UUIDs heard in the last three seconds.
        long now = System.currentTimeMillis();
        // Drops speakers not heard for more than 3000 ms. A frame at t=10000 keeps its speaker
        // until now passes 13000.
        replaySpeakers.values().removeIf(t -> now - t > 3_000L);
        for (UUID id : replaySpeakers.keySet()) {
            // Scans the loaded players for each recent speaker; a speaker not found in the level
            // gets no position update.
            for (Player p : mc.level.players()) {
                if (p.getUUID().equals(id)) {
                    Vec3 speakerEye = p.getEyePosition();
                    // Positions are relative to the listener's eyes.
                    BraleraNative.replaySetPosition(
                            replay,
                            id.getMostSignificantBits(),
                            id.getLeastSignificantBits(),
                            (float) (speakerEye.x - eye.x),
                            (float) (speakerEye.y - eye.y),
                            (float) (speakerEye.z - eye.z));
                }
            }
        }
        // Who we hear, for the HUD.
        long[] who = BraleraNative.clientSpeakingPlayers(replay);
        speaking = who == null ? new long[0] : who;
        sensor.tick(mc, replay, speaking, eye, camera);
        // Render an extra block while the output wants prebuffering.
        if (replayOut.wantsPrebuffer()) {
            replayOut.push(BraleraNative.replayRender(replay, REPLAY_TICK_FRAMES));
        }
        replayOut.push(BraleraNative.replayRender(replay, REPLAY_TICK_FRAMES));
    }

    /** Tears the replay engine down on leaving / ending the replay. */
    private static void stopReplay() {
        if (replay != 0) {
            // The replay handle is stopped with the same native call as a live client.
            BraleraNative.clientStop(replay);
            replay = 0;
            replayOut.close();
            replaySpeakers.clear();
            speaking = new long[0];
        }
    }

    /**
     * Per-tick record control: switches engine recording to follow {@link ReplayCompat#recording()} and
     * hands recorded voice frames to {@link ReplayCompat} for embedding in the replay.
     */
    private static void recordTick() {
        boolean rec = ReplayCompat.recording();
        // Calls the engine only when the state changes, so the native switch is made once per
        // start or stop of recording. Here client is non-zero, because tick runs this only with a
        // live engine.
        if (rec != recordingNow) {
            BraleraNative.clientSetRecording(client, rec);
            recordingNow = rec;
        }
        if (!rec) {
            return;
        }
        // Recorded frames are drained each tick, and only while recording.
        byte[][] frames = BraleraNative.clientPollRecorded(client);
        if (frames == null) {
            return;
        }
        for (byte[] f : frames) {
            // Each frame is wrapped as a clientbound custom payload of the same type that
            // onReplayVoice consumes during playback.
            ReplayCompat.record(new ClientboundCustomPayloadPacket(ReplayVoicePayload.of(f)));
        }
    }

    public static void onJoin() {
        onJoinServer(Minecraft.getInstance());
    }

    public static void onDisconnect() {
        // Clears the handshake state so none of it carries into the next server. Notices stay off
        // until the next join arms ticksSinceJoin again.
        ticksSinceJoin = -1;
        serverVersion = null;
        setupReceived = false;
        lastSetup = null;
        problem = null;
        if (nativeLoaded) {
            disconnect();
            // Both handles are released: the live engine and any replay engine.
            stopReplay();
        }
    }

    public static void onTick(Minecraft mc) {
        // Notices run even without the native library, so the missing-engine state can still be
        // reported.
        noticeTick(mc);
        if (nativeLoaded) {
            tick(mc);
        }
    }

    /** True on macOS, which gets its own blocked-microphone notice. */
    static boolean isMac() {
        // Matches any os.name that contains mac after lower-casing, such as Mac OS X.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /** Why we are offline, for the HUD, as a translation key. */
    static String problem() {
        return problem;
    }

    // ---------------- connection lifecycle ----------------

    private static void onJoinServer(Minecraft mc) {
        // Drops any engine left from a previous server before resetting the handshake state.
        if (nativeLoaded) {
            disconnect();
        }
        serverVersion = null;
        setupReceived = false;
        lastSetup = null;
        problem = null;
        ticksSinceJoin = 0; // arm the notice checks for this server
        // One-time hint when the client natives are missing for this platform.
        if (!nativeLoaded && !nativeWarned) {
            nativeWarned = true;
            chat(
                    mc,
                    Component.translatable("bralera.notice.native_missing", BraleraNative.platform()));
        }
        if (!nativeLoaded) {
            // No audio engine at all.
            problem = "bralera.hud.unavailable";
        }
    }

    private static void onServerVersion(VersionPayload v, Minecraft mc) {
        serverVersion = v;
        // The server announced its protocol, so the incompatibility we report is exact.
        String mine = Protocol.modVersion();
        // This build's protocol is the only one accepted here. A higher value picks the
        // server-newer notice and a lower one the server-older notice, each with the server's
        // version string and the local mod version.
        if (v.protocol() != Protocol.PROTOCOL) {
            problem = "bralera.hud.incompatible";
            chat(
                    mc,
                    Component.translatable(
                            v.protocol() > Protocol.PROTOCOL
                                    ? "bralera.notice.server_newer"
                                    : "bralera.notice.server_older",
                            v.version(),
                            mine));
        } else if (!v.voiceAvailable()) {
            problem = "bralera.hud.server_down";
            chat(mc, Component.translatable("bralera.notice.server_no_voice"));
        }
    }

    /** Client-tick work: the one-shot check after {@link #LEGACY_CHECK_TICKS} and the silent-mic warning. */
    private static void noticeTick(Minecraft mc) {
        if (ticksSinceJoin < 0 || mc.player == null || ReplayCompat.inReplay()) {
            return;
        }
        // Increments only below the limit, so checkLegacyServer runs exactly once, on the tick the
        // counter reaches 100. Ticks 1 to 99 just count; after that the condition stays false.
        if (ticksSinceJoin < LEGACY_CHECK_TICKS && ++ticksSinceJoin == LEGACY_CHECK_TICKS) {
            checkLegacyServer(mc);
        }
        long h = client;
        // Checked every tick until the warning fires once.
        if (h != 0 && !micWarned && BraleraNative.clientMicSilent(h)) {
            // The engine reports a silent microphone, usually blocked access.
            micWarned = true;
            chat(
                    mc,
                    Component.translatable(isMac() ? "bralera.notice.mic_blocked_mac" : "bralera.notice.mic_blocked"));
        }
    }

    /**
     * Tells the player when the server is not running this protocol, for servers that sent neither a
     * voice setup nor a version packet. The server's protocol is read from its registered channels.
     */
    private static void checkLegacyServer(Minecraft mc) {
        if (setupReceived || serverVersion != null) {
            return; // voice set up, or a version packet arrived: the server announced itself
        }
        Set<String> channels;
        try {
            channels = platform.serverChannels();
        } catch (IllegalStateException e) {
            return; // no connection handle; prefer silence to a wrong claim
        }
        // A non-positive result gets no notice; only a positive value other than ours is reported.
        int theirs = Protocol.protocolOf(channels);
        if (theirs > 0 && theirs != Protocol.PROTOCOL) {
            problem = "bralera.hud.incompatible";
            chat(
                    mc,
                    Component.translatable(
                            theirs > Protocol.PROTOCOL
                                    ? "bralera.notice.server_newer_legacy"
                                    : "bralera.notice.server_older_legacy",
                            theirs,
                            Protocol.modVersion()));
        }
    }

    private static void chat(Minecraft mc, Component message) {
        // Prefixes every message with a gold [Bralera] tag and adds it to chat as a client-only
        // system message.
        mc.gui
                .hud
                .getChat()
                .addClientSystemMessage(Component.literal("[Bralera] ")
                        .withStyle(ChatFormatting.GOLD)
                        .append(message));
    }

    // ---------------- engine access for the HUD + screens ----------------

    static ClientConfig config() {
        return config;
    }

    static long handle() {
        return client;
    }

    static boolean isMuted() {
        return muted;
    }

    static boolean isDeafened() {
        return deafened;
    }

    static int talkMode() {
        return talkMode;
    }

    static long[] peerStates() {
        return peerStates;
    }

    static long[] speaking() {
        return speaking;
    }

    // ---------------- engine lifecycle ----------------

    private static void connect(VoiceSetupPayload payload, Minecraft mc) {
        // Always tears down the previous engine first, so only one live handle and one tunnel
        // thread exist at a time.
        disconnect();
        // An empty host in the setup means the voice server shares the game server's address.
        String host = payload.host().isEmpty() ? gameServerHost(mc) : payload.host();
        client = BraleraNative.clientStart(host, payload.port(), payload.idMsb(), payload.idLsb(), payload.key(), 48f, payload.transport());
        // A result of 0 means the start failed; the client then stays disconnected, with no tunnel
        // thread and no settings pushed.
        if (client != 0) {
            startTunnelSender(client);
            // Restore the persisted settings into the fresh engine, then the live mute/deafen flags.
            config.applyTo(client);
            BraleraNative.clientSetMuted(client, muted);
            BraleraNative.clientSetDeafened(client, deafened);
        }
    }

    private static String gameServerHost(Minecraft mc) {
        if (mc.getConnection() != null) {
            SocketAddress addr = mc.getConnection().getConnection().getRemoteAddress();
            if (addr instanceof InetSocketAddress inet) {
                // getHostString returns the literal host name or IP without a reverse lookup.
                return inet.getHostString();
            }
        }
        // Fallback when there is no connection or the remote address is not an InetSocketAddress.
        return "127.0.0.1";
    }

    private static void disconnect() {
        disconnect(false);
    }

    /**
     * @param goodbye send the engine's leave frame first and flush it through the tunnel, so the
     *     server learns right away that we left.
     */
    private static void disconnect(boolean goodbye) {
        // Stops the pump thread first so it cannot poll the handle while the engine stops. The
        // goodbye drain below sends on this thread instead.
        stopTunnelSender();
        // Forces recordTick to send the recording state again to the next engine.
        recordingNow = false;
        if (client != 0) {
            if (goodbye) {
                BraleraNative.clientGoodbye(client);
                // One last drain, best effort.
                byte[][] pending = BraleraNative.clientPollTunnel(client);
                if (pending != null) {
                    for (byte[] packet : pending) {
                        try {
                            platform.sendTunnel(packet);
                        } catch (IllegalStateException e) {
                            break; // mid-teardown; the frame is dropped
                        }
                    }
                }
            }
            BraleraNative.clientStop(client);
            // Zeroing the handle also ends a tunnel loop that outlived the 200 ms join, because
            // that loop compares client with its own handle.
            client = 0;
        }
        speaking = new long[0];
        peerStates = null;
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        // The settings key works even without a voice connection.
        while (openSettings.consumeClick()) {
            mc.gui.setScreen(new VoiceSettingsScreen(null));
        }
        if (client == 0) {
            // No live engine: drive replay playback instead, if any.
            replayTick(mc);
            return;
        }

        // Recording follows ReplayCompat each tick, before the talk state is sent.
        recordTick();

        boolean whispering = whisper.isDown();
        boolean shouting = shout.isDown();
        // Whisper wins when both modifier keys are held.
        talkMode = whispering ? BraleraNative.TALK_WHISPER
                : (shouting ? BraleraNative.TALK_SHOUT : BraleraNative.TALK_NORMAL);
        // Transmits while push-to-talk or either modifier is held, so whisper and shout also act
        // as talk keys. Yaw and pitch give the listener's orientation.
        BraleraNative.clientTick(
                client, mc.player.getYRot(), mc.player.getXRot(), pushToTalk.isDown() || whispering || shouting, talkMode);
        BraleraNative.clientSetUnderwater(client, mc.player.isUnderWater());
        long[] who = BraleraNative.clientSpeakingPlayers(client);
        speaking = who == null ? new long[0] : who;
        peerStates = BraleraNative.clientPeerStates(client);
        // The sensor gets the player's eye position as the listener point.
        sensor.tick(mc, client, speaking, mc.player.getEyePosition(), mc.player);

        // Handle toggle key presses.
        while (toggleMode.consumeClick()) {
            // The new mode is derived from the engine's current mode, not from config, and is then
            // saved.
            int mode = BraleraNative.clientGetMode(client) == 0 ? 1 : 0;
            BraleraNative.clientSetMode(client, mode);
            config.mode = mode;
            config.save();
            notify(mc, mode == 1 ? "bralera.mode.voice_activation" : "bralera.mode.push_to_talk");
        }
        while (toggleMute.consumeClick()) {
            // Mute and deafen change only the live flags and are never saved to the config.
            muted = !muted;
            BraleraNative.clientSetMuted(client, muted);
            notify(mc, muted ? "bralera.muted" : "bralera.unmuted");
        }
        while (toggleDeafen.consumeClick()) {
            deafened = !deafened;
            BraleraNative.clientSetDeafened(client, deafened);
            notify(mc, deafened ? "bralera.deafened" : "bralera.undeafened");
        }
    }

    /**
     * Polls the engine's outgoing control packets every 5 ms on a daemon thread and hands them to the
     * loader to send. {@code IllegalStateException} from the loader means the connection is gone.
     */
    private static void startTunnelSender(long handle) {
        stopTunnelSender();
        // The loop ends when the thread is interrupted, when client no longer equals this handle,
        // or when the loader throws IllegalStateException.
        Thread t = new Thread(
                () -> {
                    while (!Thread.currentThread().isInterrupted() && client == handle) {
                        byte[][] outgoing = BraleraNative.clientPollTunnel(handle);
                        if (outgoing != null) {
                            for (byte[] packet : outgoing) {
                                try {
                                    platform.sendTunnel(packet);
                                } catch (IllegalStateException e) {
                                    return; // the connection is gone
                                }
                            }
                        }
                        try {
                            // Pauses 5 ms between polls; an interrupt during the sleep ends the
                            // thread.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                },
                "bralera-tunnel-client");
        // A daemon thread, so it never keeps the JVM alive at exit.
        t.setDaemon(true);
        tunnelSender = t;
        t.start();
    }

    private static void stopTunnelSender() {
        // Clears the field before joining, so a new sender can be installed right after.
        Thread t = tunnelSender;
        tunnelSender = null;
        if (t != null) {
            t.interrupt();
            try {
                // Waits at most 200 ms. A thread still running after that stops on its own once
                // client no longer matches its handle.
                t.join(200);
            } catch (InterruptedException ignored) {
                // Restores the caller's interrupt flag, which the catch would otherwise lose.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void notify(Minecraft mc, String key) {
        // Shown as the overlay message rather than in chat.
        mc.gui.hud.setOverlayMessage(Component.translatable(key), false);
    }

    /** The services the shared client needs from its loader. */
    public interface Platform {
        /** Send raw control-tunnel bytes to the server. */
        void sendTunnel(byte[] packet);

        /** Channels the connected server has registered. */
        Set<String> serverChannels();

        /** The loader's config directory (the {@code bralera-client.properties} home). */
        Path configDir();
    }

}
