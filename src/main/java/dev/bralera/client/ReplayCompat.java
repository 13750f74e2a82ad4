/*
 * Mirrors packets into up to two optional replay recorders and asks them whether a replay is
 * playing, all through reflection. flashback() and replayMod() look up their classes and members
 * once and cache them in static fields. A missing class turns the hook off silently, while any
 * other linkage failure goes through disable*, which logs a warning and turns it off. The public
 * methods get the live recorder or listener through the helper getters. Any reflective or runtime
 * failure during a call also disables that hook for the rest of the run, so one hook failing never
 * affects the other.
 */
package dev.bralera.client;

import dev.bralera.Bralera;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/**
 * Soft-depends on the Flashback and Replay Mod recorders when present, reflectively and version-guarded:
 * any link failure disables that hook instead of crashing.
 */
final class ReplayCompat {
    private ReplayCompat() {
    }

    /**
     * The off flags never clear, so once set there is no more lookup or call for that hook.
     */
    private static boolean flashbackOff;
    /**
     * A non-null fbRecorder also marks a finished lookup; disableFlashback nulls it so the cached
     * path ends.
     */
    private static Field fbRecorder;
    private static Method fbReady;
    private static Method fbWrite;
    private static Method fbInReplay;
    private static boolean replayModOff;
    /**
     * Singleton instances read from static "instance" fields during lookup; rmHandler is the
     * second hook's finished-lookup marker.
     */
    private static Object rmRecording;
    private static Object rmReplay;
    private static Method rmHandler;
    private static Method rmListener;
    private static Method rmGetReplayHandler;
    private static Method rmSave;

    private static boolean flashback() {
        if (flashbackOff) {
            return false;
        }
        if (fbRecorder != null) {
            return true;
        }
        // fbRecorder is assigned early, but a failure later in this block goes through
        // disableFlashback, which nulls it again, so a half-done lookup is never cached.
        try {
            Class<?> fb = Class.forName("com.moulberry.flashback.Flashback");
            fbRecorder = fb.getField("RECORDER");
            fbInReplay = fb.getMethod("isInReplay");
            Class<?> recorder = fbRecorder.getType();
            fbReady = recorder.getMethod("readyToWrite");
            fbWrite = recorder.getMethod("writePacketAsync", Packet.class, ConnectionProtocol.class);
            Bralera.LOG.info("Bralera: Flashback found, voice will be saved in its replays");
            return true;
        } catch (ClassNotFoundException e) {
            flashbackOff = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            disableFlashback(e);
        }
        return false;
    }

    private static boolean replayMod() {
        if (replayModOff) {
            return false;
        }
        if (rmHandler != null) {
            return true;
        }
        try {
            Class<?> recording = Class.forName("com.replaymod.recording.ReplayModRecording");
            rmRecording = recording.getField("instance").get(null);
            rmHandler = recording.getMethod("getConnectionEventHandler");
            rmListener = rmHandler.getReturnType().getMethod("getPacketListener");
            // The save method is found by scanning rather than by exact signature: any
            // one-argument save whose parameter accepts a custom payload packet is taken, and the
            // last match wins.
            for (Method m : rmListener.getReturnType().getMethods()) {
                if (m.getName().equals("save") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isAssignableFrom(ClientboundCustomPayloadPacket.class)) {
                    rmSave = m;
                }
            }
            // Throwing here routes the failure through disableReplayMod so it is logged.
            if (rmSave == null) {
                throw new NoSuchMethodException("PacketListener.save(Packet)");
            }
            Class<?> replay = Class.forName("com.replaymod.replay.ReplayModReplay");
            rmReplay = replay.getField("instance").get(null);
            rmGetReplayHandler = replay.getMethod("getReplayHandler");
            Bralera.LOG.info("Bralera: Replay Mod found, voice will be saved in its replays");
            return true;
        } catch (ClassNotFoundException e) {
            // This also catches a missing replay class after the recording class was found,
            // turning the whole hook off silently.
            replayModOff = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            disableReplayMod(e);
        }
        return false;
    }

    private static void disableFlashback(Throwable e) {
        flashbackOff = true;
        fbRecorder = null;
        Bralera.LOG.warn("Bralera: could not hook into this Flashback version; voice won't be saved in its replays", e);
    }

    private static void disableReplayMod(Throwable e) {
        replayModOff = true;
        rmHandler = null;
        Bralera.LOG.warn("Bralera: could not hook into this Replay Mod version; voice won't be saved in its replays", e);
    }

    /** The Flashback recorder when it is currently capturing, else null. */
    private static Object flashbackRecorder() {
        if (!flashback()) {
            return null;
        }
        try {
            Object r = fbRecorder.get(null);
            // The recorder only counts while readyToWrite returns true; a null static field also
            // means not recording.
            return r != null && (boolean) fbReady.invoke(r) ? r : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            disableFlashback(e);
            return null;
        }
    }

    /** The Replay Mod recording listener when it is currently capturing, else null. */
    private static Object replayModListener() {
        // A null singleton yields no listener even after a successful lookup.
        if (!replayMod() || rmRecording == null) {
            return null;
        }
        try {
            Object handler = rmHandler.invoke(rmRecording);
            // With no connection handler there is nothing to record into, so the result is null.
            return handler != null ? rmListener.invoke(handler) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            disableReplayMod(e);
            return null;
        }
    }

    /** Whether any replay recorder is currently capturing. */
    static boolean recording() {
        // Short-circuits: when the first recorder is capturing, the second is not queried.
        return flashbackRecorder() != null || replayModListener() != null;
    }

    /** Mirrors one packet into every active replay recorder. */
    static void record(Packet<?> packet) {
        // When both recorders are capturing, each receives the packet, and a failure in one
        // disables only that hook.
        Object fb = flashbackRecorder();
        if (fb != null) {
            try {
                // Packets are always written as PLAY-protocol packets.
                fbWrite.invoke(fb, packet, ConnectionProtocol.PLAY);
            } catch (ReflectiveOperationException | RuntimeException e) {
                disableFlashback(e);
            }
        }
        Object rm = replayModListener();
        if (rm != null) {
            try {
                rmSave.invoke(rm, packet);
            } catch (ReflectiveOperationException | RuntimeException e) {
                disableReplayMod(e);
            }
        }
    }

    /** Whether a replay (Flashback or Replay Mod) is currently being watched. */
    static boolean inReplay() {
        if (flashback()) {
            try {
                // isInReplay is static, so it is invoked with a null target. A false result falls
                // through to check the second hook.
                if ((boolean) fbInReplay.invoke(null)) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                disableFlashback(e);
            }
        }
        if (replayMod() && rmReplay != null) {
            try {
                // A replay counts as being watched whenever the replay handler is non-null.
                return rmGetReplayHandler.invoke(rmReplay) != null;
            } catch (ReflectiveOperationException | RuntimeException e) {
                disableReplayMod(e);
            }
        }
        return false;
    }
}
