// Stand-in for Forge's EventNetworkChannel: a named channel whose messages travel as bytes to a settable sink.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class EventNetworkChannel {
    private static final Map<Identifier, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<Connection, Set<Identifier>> REMOTE = new ConcurrentHashMap<>();
    private static volatile Sink sink = (channel, target, bytes) -> {};

    private final Identifier name;
    private final List<Consumer<CustomPayloadEvent>> listeners = new CopyOnWriteArrayList<>();

    private EventNetworkChannel(Identifier name) {
        this.name = name;
    }

    static EventNetworkChannel create(Identifier name) {
        EventNetworkChannel channel = new EventNetworkChannel(name);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Network channel " + name + " already registered");
        return channel;
    }

    public EventNetworkChannel addListener(Consumer<CustomPayloadEvent> listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * The bytes go to the static sink, which discards them by default; Forge instead sends a
     * custom payload packet on the target's connection.
     */
    public void send(FriendlyByteBuf buf, PacketDistributor.PacketTarget target) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        sink.send(name, target, bytes);
    }

    /**
     * This is answered only from the sets passed to setRemoteChannels, so an unknown connection
     * gives false; Forge reads the channels negotiated on the connection.
     */
    public boolean isRemotePresent(Connection connection) {
        return REMOTE.getOrDefault(connection, Set.of()).contains(name);
    }

    // --- for the stand-in programs ---

    public Identifier getName() {
        return name;
    }

    public boolean deliver(byte[] bytes, CustomPayloadEvent.Context context) {
        CustomPayloadEvent event = new CustomPayloadEvent(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)), context);
        for (Consumer<CustomPayloadEvent> l : listeners) l.accept(event);
        return context.getPacketHandled();
    }

    public static EventNetworkChannel get(Identifier name) {
        return CHANNELS.get(name);
    }

    public static Collection<EventNetworkChannel> all() {
        return List.copyOf(CHANNELS.values());
    }

    public static void setRemoteChannels(Connection connection, Set<Identifier> channels) {
        if (channels == null) REMOTE.remove(connection);
        else REMOTE.put(connection, Set.copyOf(channels));
    }

    public static void setSink(Sink newSink) {
        sink = newSink;
    }

    public static Sink getSink() {
        return sink;
    }

    @FunctionalInterface
    public interface Sink {
        void send(Identifier channel, PacketDistributor.PacketTarget target, byte[] bytes);
    }
}
