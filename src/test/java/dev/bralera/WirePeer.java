/*
 * A voice client for tests: speaks the wire format (type, uuid, key, then the body) over UDP on
 * loopback to a voice server or proxy, and reads what comes back.
 */
package dev.bralera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class WirePeer implements AutoCloseable {
    public static final int HELLO = 0x01, VOICE = 0x02, STATE = 0x03, PING = 0x04, BYE = 0x05;
    public static final int WELCOME = 0x81, VOICE_OUT = 0x82, STATES = 0x83, GROUP = 0x84, PONG = 0x85;

    /** A UDP port free on loopback right now, for a voice server or relay under test. */
    public static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    final UUID id;
    final byte[] key;
    private final DatagramSocket socket;
    private final InetSocketAddress target;
    private long pings;

    public WirePeer(UUID id, byte[] key, int port) throws IOException {
        this.id = id;
        this.key = key;
        this.socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        this.target = new InetSocketAddress("127.0.0.1", port);
    }

    /** A client packet: type, uuid, key, body. */
    public static byte[] packet(int type, UUID id, byte[] key, byte[] body) {
        return ByteBuffer.allocate(33 + body.length).put((byte) type)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .put(key, 0, 16).put(body).array();
    }

    public byte[] hello() { return packet(HELLO, id, key, new byte[0]); }

    public byte[] voice(int seq, int mode, byte[] pcm) {
        return packet(VOICE, id, key, ByteBuffer.allocate(3 + pcm.length).putShort((short) seq).put((byte) mode).put(pcm).array());
    }

    byte[] state(int flags) { return packet(STATE, id, key, new byte[]{(byte) flags}); }

    byte[] ping(long time) { return packet(PING, id, key, ByteBuffer.allocate(8).putLong(time).array()); }

    byte[] bye() { return packet(BYE, id, key, new byte[0]); }

    public void send(byte[] packet) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, target));
    }

    /** Sends HELLO and waits for WELCOME. */
    public WirePeer connect() throws IOException {
        send(hello());
        if (next(WELCOME, 2000) == null) throw new IOException("no WELCOME for " + id);
        return this;
    }

    /** The next packet of that type (others are skipped), or null after timeoutMs. */
    public byte[] next(int type, int timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[65536];
        while (true) {
            int left = (int) (end - System.currentTimeMillis());
            if (left <= 0) return null;
            socket.setSoTimeout(left);
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            if ((buf[0] & 0xFF) == type) return Arrays.copyOf(buf, p.getLength());
        }
    }

    /**
     * Every packet that arrives before the answer to a PING sent now. The server takes packets in
     * order, so that is all it sent this peer for what was sent before.
     */
    public List<byte[]> sync() throws IOException {
        long mark = ++pings;
        send(ping(mark));
        List<byte[]> got = new ArrayList<>();
        long end = System.currentTimeMillis() + 2000;
        byte[] buf = new byte[65536];
        while (System.currentTimeMillis() < end) {
            socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                break;
            }
            byte[] data = Arrays.copyOf(buf, p.getLength());
            if ((data[0] & 0xFF) == PONG && ByteBuffer.wrap(data, 1, 8).getLong() == mark) return got;
            got.add(data);
        }
        throw new IOException("no PONG for " + id);
    }

    /** The packets of one type among those sync returns. */
    List<byte[]> sync(int type) throws IOException {
        List<byte[]> got = sync();
        got.removeIf(p -> (p[0] & 0xFF) != type);
        return got;
    }

    static UUID uuidAt(byte[] p, int offset) {
        ByteBuffer b = ByteBuffer.wrap(p, offset, 16);
        return new UUID(b.getLong(), b.getLong());
    }

    @Override
    public void close() { socket.close(); }
}
