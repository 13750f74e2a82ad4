package dev.bralera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Configuration payload from the server: the voice server's address and port, the session
 * key, the chosen transport and an id split into two longs — what the client needs to
 * connect to the voice server.
 */
public record VoiceSetupPayload(
        String host,
        int port,
        byte[] key,
        int transport,
        long idMsb,
        long idLsb
) implements CustomPacketPayload {

    /** Protocol version. */
    public static final int PROTOCOL = 4;

    public static final Identifier ID = Identifier.fromNamespaceAndPath("bralera", "setup_v4");
    public static final Type<VoiceSetupPayload> TYPE = new Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceSetupPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, VoiceSetupPayload::host,
            ByteBufCodecs.VAR_INT, VoiceSetupPayload::port,
            ByteBufCodecs.BYTE_ARRAY, VoiceSetupPayload::key,
            ByteBufCodecs.VAR_INT, VoiceSetupPayload::transport,
            ByteBufCodecs.LONG, VoiceSetupPayload::idMsb,
            ByteBufCodecs.LONG, VoiceSetupPayload::idLsb,
            VoiceSetupPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
