// Stand-in for Fabric API's ClientPlayNetworking: receivers by payload id, encoded sends to a settable sink.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Set<Identifier> sendable = Set.of();
    private static volatile BiConsumer<Identifier, byte[]> sink = (channel, bytes) -> {};

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler for unregistered payload type " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * This stub passes the encoded bytes to the sink without checking for a connection, while
     * Fabric throws when the client is not in game.
     */
    public static void send(CustomPacketPayload payload) {
        sink.accept(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    public static Set<Identifier> getSendable() {
        return sendable;
    }

    // --- for the stand-in client ---

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static void setSendable(Set<Identifier> channels) {
        sendable = Set.copyOf(channels);
    }

    public static void setSink(BiConsumer<Identifier, byte[]> newSink) {
        sink = newSink;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(Identifier channel, byte[] bytes) {
        PlayPayloadHandler handler = RECEIVERS.get(channel);
        if (handler == null) return false;
        // This stub calls the handler on the caller's thread, while Fabric runs play payload
        // handlers on the client thread.
        handler.receive(PayloadTypeRegistry.clientboundPlay().decode(channel, bytes), new Context(Minecraft.getInstance()));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This context holds only the client, while Fabric's also exposes the player and a response
     * sender.
     */
    public record Context(Minecraft client) {}
}
