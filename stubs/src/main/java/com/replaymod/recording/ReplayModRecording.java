// Stand-in for Replay Mod's recording module (reached by reflection): while it records, its connection
// handler's packet listener keeps every packet saved to it.
package com.replaymod.recording;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public final class ReplayModRecording {
    public static final ReplayModRecording instance = new ReplayModRecording();
    private volatile ConnectionEventHandler handler;

    private ReplayModRecording() {}

    /** Null unless a recording runs, as Replay Mod has no handler outside a recorded connection. */
    public ConnectionEventHandler getConnectionEventHandler() {
        return handler;
    }

    // --- for the stand-in client ---

    public void startRecording() {
        handler = new ConnectionEventHandler();
    }

    public PacketListener stopRecording() {
        ConnectionEventHandler h = handler;
        handler = null;
        return h != null ? h.listener : null;
    }

    public static final class ConnectionEventHandler {
        private final PacketListener listener = new PacketListener();

        public PacketListener getPacketListener() {
            return listener;
        }
    }

    public static final class PacketListener {
        public record Entry(long at, Packet<?> packet) {}

        private final long start = System.nanoTime();
        private final List<Entry> entries = new ArrayList<>();

        // Replay Mod writes the packet into the replay file; the stand-in keeps it in memory.
        public void save(Packet<?> packet) {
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
