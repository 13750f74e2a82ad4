package dev.bralera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One voice frame recorded into a replay on {@code bralera:replay_voice}: the speaker's UUID in
 * its first 16 bytes, then what the engine needs to play it back. The server never sends it; the
 * replay recorder stores it and plays it back to the client.
 */
public record ReplayVoicePayload(byte[] frame) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("bralera", "replay_voice");

    public static final Type<ReplayVoicePayload> TYPE = new Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, ReplayVoicePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE_ARRAY, ReplayVoicePayload::frame, ReplayVoicePayload::new);

    public static ReplayVoicePayload of(byte[] frame) {
        return new ReplayVoicePayload(frame);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
