// Stand-in for the Flashback replay mod (only what Bralera reaches by reflection): the recorder that keeps the
// packets written to it while a recording runs, and whether a replay is being watched.
package com.moulberry.flashback;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;

public final class Flashback {
    /** The running recording, or null when none runs. */
    public static volatile Recorder RECORDER;
    private static volatile boolean inReplay;

    private Flashback() {}

    public static boolean isInReplay() {
        return inReplay;
    }

    // --- for the stand-in client ---

    public static Recorder startRecording() {
        RECORDER = new Recorder();
        return RECORDER;
    }

    /** Ends the recording and returns it, or null when none ran. */
    public static Recorder finishRecording() {
        Recorder r = RECORDER;
        RECORDER = null;
        if (r != null) r.finished = true;
        return r;
    }

    public static void setInReplay(boolean replaying) {
        inReplay = replaying;
    }

    public static final class Recorder {
        /** A packet and when it was written, in nanoseconds since the recording started. */
        public record Entry(long at, Packet<?> packet) {}

        private final long start = System.nanoTime();
        private final List<Entry> entries = new ArrayList<>();
        private volatile boolean finished;

        public boolean readyToWrite() {
            return !finished;
        }

        // Flashback writes on its own thread; the stand-in keeps the packet in memory.
        public void writePacketAsync(Packet<?> packet, ConnectionProtocol protocol) {
            if (finished || protocol != ConnectionProtocol.PLAY) return;
            synchronized (entries) {
                entries.add(new Entry(System.nanoTime() - start, packet));
            }
        }

        public List<Entry> entries() {
            synchronized (entries) {
                return List.copyOf(entries);
            }
        }

        /** When the last packet was written, in nanoseconds since the start. */
        public long length() {
            List<Entry> all = entries();
            return all.isEmpty() ? 0 : all.get(all.size() - 1).at();
        }
    }
}
