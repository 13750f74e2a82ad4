/*
 * Checks that SetupMessage's byte encoding of the setup, version and tunnel messages matches byte
 * for byte what the payload StreamCodecs write, and that each encoded message decodes back to the
 * same values. Malformed input (truncated, with a trailing byte, with a length that overruns, with
 * an over-long VarInt or with invalid UTF-8) must decode to null rather than throw.
 */
package dev.bralera;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class SetupMessageTest {
    /**
     * Each half has distinct bytes and the low half is negative as a long, so a swapped or mangled
     * half shows in the comparison.
     */
    private static final UUID ID = new UUID(0x0102030405060708L, 0xF1F2F3F4F5F6F7F8L);

    @Test
    void bytesAreThoseOfThePayloadCodecs() {
        // A two-byte UTF-8 host and a port that takes a 3-byte VarInt.
        byte[] key = {9, 8, 7};
        // "voz-ñ" is 5 characters but 6 UTF-8 bytes, and 24454 is above 16383, the most a two-byte
        // VarInt of 7 bits per byte can hold, so the VarInt takes three bytes.
        byte[] setup = SetupMessage.encode("voz-ñ", 24454, key, 1, ID);
        assertArrayEquals(write(VoiceSetupPayload.CODEC,
                new VoiceSetupPayload("voz-ñ", 24454, key, 1, ID.getMostSignificantBits(), ID.getLeastSignificantBits())), setup);
        VoiceSetupPayload p = read(VoiceSetupPayload.CODEC, setup);
        SetupMessage.Setup s = SetupMessage.decodeSetup(setup);
        // The values are compared as one concatenated string because record equals compares the
        // key array by reference.
        assertEquals(p.host() + p.port() + Arrays.toString(p.key()) + p.transport() + p.idMsb() + p.idLsb(),
                s.host() + s.port() + Arrays.toString(s.key()) + s.transport() + s.idMsb() + s.idLsb());

        byte[] version = SetupMessage.encodeVersion(4, "1.0.0", true);
        assertArrayEquals(write(VersionPayload.CODEC, new VersionPayload(4, "1.0.0", true)), version);
        // Version has no array field, so record equality compares it by value.
        assertEquals(new SetupMessage.Version(4, "1.0.0", true), SetupMessage.decodeVersion(version));

        // 300 is above 127, so the length prefix needs a two-byte VarInt.
        byte[] frame = new byte[300];
        Arrays.fill(frame, (byte) 5);
        byte[] tunnel = SetupMessage.encodeTunnel(frame);
        assertArrayEquals(write(VoiceTunnelPayload.CODEC, new VoiceTunnelPayload(frame)), tunnel);
        assertArrayEquals(frame, SetupMessage.decodeTunnel(tunnel));
    }

    @Test
    void malformedBytesDecodeToNull() {
        byte[] setup = SetupMessage.encode("host", 24454, new byte[16], 0, ID);
        assertNull(SetupMessage.decodeSetup(Arrays.copyOf(setup, setup.length - 1)));   // truncated
        // A trailing byte is rejected too, so decoding must use up the input exactly.
        assertNull(SetupMessage.decodeSetup(Arrays.copyOf(setup, setup.length + 1)));   // trailing byte
        assertNull(SetupMessage.decodeTunnel(bytes(5, 1, 2)));                          // length overruns
        assertNull(SetupMessage.decodeTunnel(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01))); // 6-byte VarInt
        assertNull(SetupMessage.decodeVersion(bytes(4, 1, 0xFF, 1)));                   // not UTF-8
        assertNull(SetupMessage.decodeTunnel(null));
    }

    private static <V> byte[] write(StreamCodec<RegistryFriendlyByteBuf, V> codec, V value) {
        // ByteBufUtil.getBytes copies the readable bytes that the codec wrote.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        return ByteBufUtil.getBytes(buf);
    }

    private static <V> V read(StreamCodec<RegistryFriendlyByteBuf, V> codec, byte[] data) {
        return codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data)));
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // The ints are narrowed so that values such as 0xFF can be written without casts.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
