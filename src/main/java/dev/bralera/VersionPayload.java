/*
 * Carries the handshake exchanged on the bralera:version channel: a protocol number, the mod
 * version string and a voice-availability flag. CODEC writes and reads the three fields in a fixed
 * order, and current builds the payload for the running side.
 */
package dev.bralera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Version handshake payload: the advertised protocol number, the mod version, and whether
 * the sender has voice available.
 */
public record VersionPayload(int protocol, String version, boolean voiceAvailable) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("bralera", "version");

    public static final CustomPacketPayload.Type<VersionPayload> TYPE = new CustomPacketPayload.Type<>(ID);

    /**
     * Wire order is a VarInt protocol, a UTF-8 version string and a boolean flag; both ends must
     * encode and decode in this same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VersionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, VersionPayload::protocol,
            ByteBufCodecs.STRING_UTF8, VersionPayload::version,
            ByteBufCodecs.BOOL, VersionPayload::voiceAvailable,
            VersionPayload::new
    );

    /** The payload for this build: its protocol and the running mod version. */
    public static VersionPayload current(boolean voiceAvailable) {
        // Only the availability flag varies by caller.
        return new VersionPayload(Protocol.PROTOCOL, Protocol.modVersion(), voiceAvailable);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Returning TYPE ties every instance to the bralera:version identifier used to route it.
        return TYPE;
    }
}
