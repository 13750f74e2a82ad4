/*
 * Runs one daemon thread, started by the constructor, that repeatedly reads the voice-server
 * handle, asks BraleraNative for each registered player's pending tunnel frames and hands every
 * frame to the Sink, sleeping INTERVAL_MS between passes. add and remove change the shared
 * concurrent player set while that thread iterates it. close stops the loop through the volatile
 * running flag and an interrupt.
 */
package dev.bralera;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * The outbound tunnel pump.
 *
 * <p>A daemon thread that, every {@link #INTERVAL_MS} milliseconds, polls the native voice
 * server for packets pending for each registered player and hands them to the {@link Sink}.
 *
 * <p>Thread-safe: add/remove and {@link #close} may race the pump. {@code close}
 * clears the set but cannot interrupt a send already in flight.
 */
public final class TunnelPump implements AutoCloseable {

    /** Pause between polling passes, in milliseconds. */
    public static final int INTERVAL_MS = 5;

    public interface Sink {
        /** Deliver one pulled packet to its player. */
        void send(UUID player, byte[] datagram);
    }

    private final Set<UUID> players = ConcurrentHashMap.newKeySet();
    private final LongSupplier server; // read each pass; 0 means no voice server
    private final Sink sink;
    private final Thread thread;
    private volatile boolean running = true;

    public TunnelPump(LongSupplier server, Sink sink) {
        this.server = server;
        this.sink = sink;
        // Pumping starts inside the constructor; there is no separate start call.
        this.thread = new Thread(this::run, "bralera-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    /** Start pulling tunnel packets for this player. */
    public void add(UUID player) { players.add(player); }

    public void remove(UUID player) { players.remove(player); }

    private void run() {
        while (running) {
            long srv = server.getAsLong();
            if (srv != 0) {
                // The concurrent key set's iterator is weakly consistent, so a player added or
                // removed mid-pass may or may not be polled in that pass.
                for (UUID id : players) {
                    // The UUID is passed to the native call as its two 64-bit halves.
                    byte[][] pending = BraleraNative.serverPollTunnel(srv,
                            id.getMostSignificantBits(), id.getLeastSignificantBits());
                    if (pending == null) continue;
                    for (byte[] frame : pending) {
                        // A failing send loses only that frame; catching RuntimeException keeps
                        // the thread alive for the remaining frames and players.
                        try { sink.send(id, frame); } catch (RuntimeException ignored) {}
                    }
                }
            }
            // An interrupt during the sleep ends the thread at once; otherwise running is
            // rechecked at the top of the loop.
            try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { return; }
        }
    }

    @Override
    public void close() {
        running = false;
        thread.interrupt(); // breaks the sleep promptly; a send already in flight runs on
        players.clear();
    }
}
