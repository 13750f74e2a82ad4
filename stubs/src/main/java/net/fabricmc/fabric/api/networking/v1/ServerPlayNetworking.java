// Stand-in for Fabric API's ServerPlayNetworking: receivers by payload id, encoded sends to a settable sink.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, Set<Identifier>> SENDABLE = new ConcurrentHashMap<>();
    /**
     * Sends go nowhere until setSink installs a sink, unlike Fabric API, which writes the payload
     * to the player's connection.
     */
    private static volatile Sink sink = (player, channel, bytes) -> {};

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler for unregistered payload type " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * A channel counts as sendable only after setSendable listed it for that player, not from what
     * the client announced as in Fabric API.
     */
    public static boolean canSend(ServerPlayer player, Identifier channel) {
        return getSendable(player).contains(channel);
    }

    public static Set<Identifier> getSendable(ServerPlayer player) {
        return SENDABLE.getOrDefault(player, Set.of());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        sink.send(player, payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    // --- for the stand-in server ---

    public static void setSendable(ServerPlayer player, Set<Identifier> channels) {
        if (channels == null) SENDABLE.remove(player);
        else SENDABLE.put(player, Set.copyOf(channels));
    }

    public static void setSink(Sink newSink) {
        sink = newSink;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(ServerPlayer player, Identifier channel, byte[] bytes) {
        PlayPayloadHandler handler = RECEIVERS.get(channel);
        if (handler == null) return false;
        handler.receive(PayloadTypeRegistry.serverboundPlay().decode(channel, bytes), new Context(player));
        return true;
    }

    @FunctionalInterface
    public interface Sink {
        void send(ServerPlayer player, Identifier channel, byte[] bytes);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {}
}
