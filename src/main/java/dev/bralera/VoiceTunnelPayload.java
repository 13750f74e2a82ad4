/*
 * Wraps an opaque byte array as a custom packet payload for the bralera:voice_v4 channel. CODEC
 * writes and reads it as one byte-array field, and type() ties every instance to that channel's
 * identifier.
 */
package dev.bralera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Paquete de voz por el canal de plugin {@code bralera:voice_v4}: lleva los
 * bytes tal cual.
 */
public record VoiceTunnelPayload(byte[] data) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("bralera", "voice_v4");

    public static final Type<VoiceTunnelPayload> TYPE = new Type<>(ID);

    /**
     * Decoding builds a new record straight from the array that was read, with no further checks
     * on its content.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceTunnelPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE_ARRAY, VoiceTunnelPayload::data, VoiceTunnelPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
