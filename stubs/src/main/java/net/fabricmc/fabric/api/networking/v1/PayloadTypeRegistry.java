// Stand-in for Fabric API's PayloadTypeRegistry: payload types by id with their codecs.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry("clientbound");
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry("serverbound");

    private final String direction;
    private final Map<Identifier, TypeAndCodec<?>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> TypeAndCodec<T> register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        TypeAndCodec<T> entry = new TypeAndCodec<>(type, codec);
        if (types.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered (" + direction + ")");
        }
        return entry;
    }

    public TypeAndCodec<?> get(Identifier id) {
        return types.get(id);
    }

    /**
     * encode and decode have no counterpart in Fabric API; they run the registered codec over a
     * fresh buffer, and decode also rejects bytes the codec leaves unread.
     */
    public byte[] encode(CustomPacketPayload payload) {
        return entry(payload.type().id()).encode(payload);
    }

    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        return entry(id).decode(bytes);
    }

    private TypeAndCodec<?> entry(Identifier id) {
        TypeAndCodec<?> entry = types.get(id);
        if (entry == null) throw new IllegalArgumentException("Payload type " + id + " is not registered (" + direction + ")");
        return entry;
    }

    public record TypeAndCodec<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        @SuppressWarnings("unchecked")
        byte[] encode(CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, (T) payload);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        }

        T decode(byte[] bytes) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            T payload = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalArgumentException(buf.readableBytes() + " bytes left over after " + type.id());
            }
            return payload;
        }
    }
}
