/*
 * The bytes of the setup, tunnel and version payloads without Minecraft's codecs, for the glue that
 * only sees raw plug-in message bytes (Bukkit, Forge's event channels, the proxies). They must be
 * exactly what VoiceSetupPayload.CODEC, VoiceTunnelPayload.CODEC and VersionPayload.CODEC write,
 * because a Paper server talks to a Fabric client: VarInt ints, strings and byte arrays as a VarInt
 * length and the bytes, longs as 8 bytes big-endian, booleans as one byte.
 */
package dev.bralera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Encodes and decodes the three Bralera payloads; a decode of malformed bytes gives null. */
public final class SetupMessage {
    private SetupMessage() {}

    /** A decoded setup payload: the fields of {@link VoiceSetupPayload}. */
    public record Setup(String host, int port, byte[] key, int transport, long idMsb, long idLsb) {}

    /** A decoded version payload: the fields of {@link VersionPayload}. */
    public record Version(int protocol, String version, boolean voiceAvailable) {}

    public static byte[] encode(String host, int port, byte[] key, int transport, UUID id) {
        Out out = new Out();
        out.string(host);
        out.varInt(port);
        out.bytes(key);
        out.varInt(transport);
        out.longBE(id.getMostSignificantBits());
        out.longBE(id.getLeastSignificantBits());
        return out.toByteArray();
    }

    public static Setup decodeSetup(byte[] data) {
        try {
            In in = new In(data);
            Setup s = new Setup(in.string(), in.varInt(), in.bytes(), in.varInt(), in.longBE(), in.longBE());
            return in.done() ? s : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] encodeTunnel(byte[] packet) {
        Out out = new Out();
        out.bytes(packet);
        return out.toByteArray();
    }

    public static byte[] decodeTunnel(byte[] data) {
        try {
            In in = new In(data);
            byte[] packet = in.bytes();
            return in.done() ? packet : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] encodeVersion(int protocol, String version, boolean voice) {
        Out out = new Out();
        out.varInt(protocol);
        out.string(version);
        out.write(voice ? 1 : 0);
        return out.toByteArray();
    }

    public static Version decodeVersion(byte[] data) {
        try {
            In in = new In(data);
            Version v = new Version(in.varInt(), in.string(), in.bool());
            return in.done() ? v : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static final class Out extends ByteArrayOutputStream {
        void varInt(int v) {
            // Seven bits a byte, low bits first, the high bit set while more follow.
            while ((v & ~0x7F) != 0) {
                write((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            write(v);
        }

        void bytes(byte[] b) {
            varInt(b.length);
            write(b, 0, b.length);
        }

        void string(String s) {
            bytes(s.getBytes(StandardCharsets.UTF_8));
        }

        void longBE(long v) {
            for (int shift = 56; shift >= 0; shift -= 8) write((int) (v >>> shift));
        }
    }

    /** Reads in order; any overrun or bad field throws IllegalArgumentException. */
    private static final class In {
        private final byte[] data;
        private int pos;

        In(byte[] data) {
            if (data == null) throw new IllegalArgumentException("no data");
            this.data = data;
        }

        private int next() {
            if (pos >= data.length) throw new IllegalArgumentException("truncated");
            return data[pos++] & 0xFF;
        }

        int varInt() {
            int v = 0;
            // A VarInt is at most 5 bytes; a longer run is not one.
            for (int i = 0; i < 5; i++) {
                int b = next();
                v |= (b & 0x7F) << (7 * i);
                if ((b & 0x80) == 0) return v;
            }
            throw new IllegalArgumentException("VarInt too long");
        }

        byte[] bytes() {
            int n = varInt();
            if (n < 0 || n > data.length - pos) throw new IllegalArgumentException("bad length " + n);
            byte[] b = new byte[n];
            System.arraycopy(data, pos, b, 0, n);
            pos += n;
            return b;
        }

        String string() {
            try {
                // Strict decoding, so invalid UTF-8 counts as malformed rather than turning into �.
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes())).toString();
            } catch (CharacterCodingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        long longBE() {
            long v = 0;
            for (int i = 0; i < 8; i++) v = (v << 8) | next();
            return v;
        }

        boolean bool() {
            return next() != 0;
        }

        /** True when every byte was read: trailing bytes mean it was not this payload. */
        boolean done() {
            return pos == data.length;
        }
    }
}
