// Stand-in for the Flashback replay mod (reached by reflection): a recorder keeping packets, and the replay flag.
package com.moulberry.flashback;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;

public final class Flashback {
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
    }
}
