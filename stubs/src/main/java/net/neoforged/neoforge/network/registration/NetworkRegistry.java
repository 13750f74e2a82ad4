// Stand-in for NeoForge's NetworkRegistry: play payloads with codec and handlers, each connection's remote channels, a send sink.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<Identifier, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();
    private static final Map<Connection, Set<Identifier>> CHANNELS = new ConcurrentHashMap<>();
    /**
     * By default the sink discards every payload until setSink replaces it, so send has no effect
     * until then.
     */
    private static volatile Sink sink = (target, channel, bytes) -> {};

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler, HandlerThread thread, String version, boolean optional) {
        Registration<T> r = new Registration<>(type, codec, serverHandler, clientHandler, thread, version, optional);
        if (PAYLOADS.putIfAbsent(type.id(), r) != null) throw new IllegalStateException("Duplicate payload registration " + type.id());
    }

    public static boolean hasChannel(ICommonPacketListener listener, Identifier channel) {
        // This is answered only from the sets given to setChannels, so an unknown connection gives
        // false; NeoForge reads the payload channels negotiated on the connection.
        return CHANNELS.getOrDefault(listener.getConnection(), Set.of()).contains(channel);
    }

    public static void send(ServerPlayer target, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        Registration<?> r = registration(id);
        if ((target == null ? r.serverHandler() : r.clientHandler()) == null) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the " + (target == null ? "server" : "client"));
        }
        // The payload is encoded and its bytes are handed to the sink; NeoForge instead sends a
        // packet on the target's connection, or the server connection when the target is null.
        sink.send(target, id, r.encode(payload));
    }

    // --- for the stand-in programs ---

    public static Map<Identifier, Registration<?>> payloads() {
        return Collections.unmodifiableMap(PAYLOADS);
    }

    public static void setChannels(Connection connection, Set<Identifier> channels) {
        if (channels == null) CHANNELS.remove(connection);
        else CHANNELS.put(connection, Set.copyOf(channels));
    }

    public static void setSink(Sink newSink) {
        sink = newSink;
    }

    public static Sink getSink() {
        return sink;
    }

    public static boolean receive(Identifier channel, byte[] bytes, boolean serverSide, IPayloadContext context,
            Executor mainThread) {
        Registration<?> r = PAYLOADS.get(channel);
        if (r == null || (serverSide ? r.serverHandler() : r.clientHandler()) == null) return false;
        Runnable handle = r.handle(bytes, serverSide, context);
        if (r.thread() == HandlerThread.MAIN) mainThread.execute(handle);
        else handle.run();
        return true;
    }

    private static Registration<?> registration(Identifier id) {
        Registration<?> r = PAYLOADS.get(id);
        if (r == null) throw new UnsupportedOperationException("Payload " + id + " is not registered");
        return r;
    }

    @FunctionalInterface
    public interface Sink {
        void send(ServerPlayer target, Identifier channel, byte[] bytes);
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler, HandlerThread thread, String version, boolean optional) {
        @SuppressWarnings("unchecked")
        byte[] encode(CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, (T) payload);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        }

        // Decoded here, on the receiving thread, as NeoForge does before it hands the payload on.
        Runnable handle(byte[] bytes, boolean serverSide, IPayloadContext context) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            T payload = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalArgumentException(buf.readableBytes() + " bytes left over after " + type.id());
            }
            IPayloadHandler<T> handler = serverSide ? serverHandler : clientHandler;
            return () -> handler.handle(payload, context);
        }
    }
}
