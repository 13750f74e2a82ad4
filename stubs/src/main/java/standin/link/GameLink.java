// Stand-in for the Minecraft network protocol between a game client and a server (and the proxies
// between them): one small TCP link every stand-in program shares. Frames are `u8 type, u32 length,
// body`; the records below are the typed bodies.
package standin.link;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class GameLink implements Closeable {
    public static final int LOGIN = 1, CUSTOM = 2, COMMAND = 3, CHAT = 4, MOVE = 5, PLAYERS = 6, BLOCK = 7;

    /** A frame larger than this is a broken peer, not a packet. */
    private static final int MAX_BODY = 1 << 24;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public GameLink(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public static GameLink connect(String host, int port) throws IOException {
        return new GameLink(new Socket(host, port));
    }

    /** One frame as read: its type and raw body. */
    public record Frame(int type, byte[] body) {}

    /** A typed body: knows its frame type and writes itself. */
    public interface Message {
        int type();
        void write(DataOutputStream out) throws IOException;

        default byte[] body() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                write(new DataOutputStream(b));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return b.toByteArray();
        }
    }

    /** Sends one frame; safe from several threads (tick loop, tunnel pump, console). */
    public synchronized void send(int type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    public void send(Message m) throws IOException {
        send(m.type(), m.body());
    }

    public void send(Frame f) throws IOException {
        send(f.type(), f.body());
    }

    /** The next frame, or null when the peer closed the link. Call from one reader thread. */
    public Frame read() throws IOException {
        int type = in.read();
        if (type < 0) return null;
        int length = in.readInt();
        if (length < 0 || length > MAX_BODY) throw new IOException("bad frame length " + length);
        byte[] body = new byte[length];
        try {
            in.readFully(body);
        } catch (EOFException e) {
            return null;
        }
        return new Frame(type, body);
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static DataInputStream of(byte[] body) {
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    private static void writeId(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readId(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /** Client to server: who joins, the channels its client takes and its language ("en_us", "es_es"...). */
    public record Login(String name, UUID id, List<String> channels, String language) implements Message {
        public int type() { return LOGIN; }

        public void write(DataOutputStream out) throws IOException {
            out.writeUTF(name);
            writeId(out, id);
            out.writeShort(channels.size());
            for (String c : channels) out.writeUTF(c);
            out.writeUTF(language);
        }

        public static Login of(byte[] body) throws IOException {
            DataInputStream in = GameLink.of(body);
            String name = in.readUTF();
            UUID id = readId(in);
            List<String> channels = new ArrayList<>();
            for (int i = in.readUnsignedShort(); i > 0; i--) channels.add(in.readUTF());
            return new Login(name, id, channels, in.readUTF());
        }
    }

    /** Both ways: one custom payload (or plug-in message) on a channel. */
    public record Custom(String channel, byte[] data) implements Message {
        public int type() { return CUSTOM; }

        public void write(DataOutputStream out) throws IOException {
            out.writeUTF(channel);
            out.writeInt(data.length);
            out.write(data);
        }

        public static Custom of(byte[] body) throws IOException {
            DataInputStream in = GameLink.of(body);
            String channel = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Custom(channel, data);
        }
    }

    /** Client to server: a command line without the slash. */
    public record Command(String line) implements Message {
        public int type() { return COMMAND; }

        public void write(DataOutputStream out) throws IOException { out.writeUTF(line); }

        public static Command of(byte[] body) throws IOException { return new Command(GameLink.of(body).readUTF()); }
    }

    /** Server to client: a system message (legacy § codes), in chat or as the overlay line. */
    public record Chat(String text, boolean overlay) implements Message {
        public int type() { return CHAT; }

        public void write(DataOutputStream out) throws IOException {
            out.writeUTF(text);
            out.writeBoolean(overlay);
        }

        public static Chat of(byte[] body) throws IOException {
            DataInputStream in = GameLink.of(body);
            return new Chat(in.readUTF(), in.readBoolean());
        }
    }

    /** Client to server: where the player now stands and looks. */
    public record Move(double x, double y, double z, float yaw, float pitch) implements Message {
        public int type() { return MOVE; }

        public void write(DataOutputStream out) throws IOException {
            out.writeDouble(x);
            out.writeDouble(y);
            out.writeDouble(z);
            out.writeFloat(yaw);
            out.writeFloat(pitch);
        }

        public static Move of(byte[] body) throws IOException {
            DataInputStream in = GameLink.of(body);
            return new Move(in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
        }
    }

    /** One player as the server shows it to clients. */
    public record PlayerInfo(String name, UUID id, double x, double y, double z, float yaw,
                             boolean spectator, boolean dead) {}

    /** Server to client, every tick: everyone online. */
    public record Players(List<PlayerInfo> players) implements Message {
        public int type() { return PLAYERS; }

        public void write(DataOutputStream out) throws IOException {
            out.writeShort(players.size());
            for (PlayerInfo p : players) {
                out.writeUTF(p.name());
                writeId(out, p.id());
                out.writeDouble(p.x());
                out.writeDouble(p.y());
                out.writeDouble(p.z());
                out.writeFloat(p.yaw());
                out.writeBoolean(p.spectator());
                out.writeBoolean(p.dead());
            }
        }

        public static Players of(byte[] body) throws IOException {
            DataInputStream in = GameLink.of(body);
            List<PlayerInfo> list = new ArrayList<>();
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                list.add(new PlayerInfo(in.readUTF(), readId(in), in.readDouble(), in.readDouble(), in.readDouble(),
                        in.readFloat(), in.readBoolean(), in.readBoolean()));
            }
            return new Players(list);
        }
    }

    /** Server to client: one block changed (block id such as "stone", "air", "oak_door_open"). */
    public record Block(int x, int y, int z, String block) implements Message {
        public int type() { return BLOCK; }

        public void write(DataOutputStream out) throws IOException {
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);
            out.writeUTF(block);
        }

        public static Block of(byte[] body) throws IOException {
            DataInputStream in = GameLink.of(body);
            return new Block(in.readInt(), in.readInt(), in.readInt(), in.readUTF());
        }
    }
}
