package dev.bralera.proxy;

import static org.junit.jupiter.api.Assertions.*;

import dev.bralera.BraleraNative;
import dev.bralera.Messages;
import dev.bralera.SetupMessage;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ProxyCore as the Bungee and Velocity glue drive it, over the real native relay on loopback. */
class ProxyCoreTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final InetSocketAddress GAME = new InetSocketAddress("127.0.0.1", 25565);

    ProxyCore core;
    int port;
    final Map<UUID, Player> online = new HashMap<>();
    final List<AutoCloseable> open = new ArrayList<>();

    /** A proxied player that keeps what it was told. */
    record Player(UUID id, String name, boolean isAdmin, List<String> told) implements ProxyCore.NetPlayer {
        public String locale() { return "en"; }
        public void tell(String msg) { told.add(msg); }
        String last() { return told.get(told.size() - 1); }
    }

    /** Tiny wire-format client: packets start with type, uuid, key. */
    record Peer(DatagramSocket socket, int port, UUID id, byte[] key) implements AutoCloseable {
        Peer(int port, UUID id, byte[] key) throws Exception {
            this(new DatagramSocket(0, LOOPBACK), port, id, key);
        }
        void send(int type, byte... body) throws Exception {
            var b = ByteBuffer.allocate(33 + body.length).put((byte) type)
                    .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).put(key).put(body);
            socket.send(new DatagramPacket(b.array(), b.capacity(), LOOPBACK, port));
        }
        ByteBuffer await(int type, Predicate<ByteBuffer> match) throws Exception {
            socket.setSoTimeout(200);
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                var p = new DatagramPacket(new byte[4096], 4096);
                try { socket.receive(p); } catch (SocketTimeoutException e) { continue; }
                var b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                if ((b.get() & 0xFF) == type && match.test(b.duplicate())) return b;
            }
            return null;
        }
        public void close() { socket.close(); }
    }

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        assertTrue(BraleraNative.load(true));
        port = freePort();
        Files.writeString(dir.resolve("bralera-proxy.properties"),
                "port=" + port + "\nbind_host=127.0.0.1\npublic_host=voice.example.net\n");
        core = new ProxyCore("Test");
        core.setPlayers(new ProxyCore.Players() {
            public ProxyCore.NetPlayer byName(String name) {
                return online.values().stream().filter(p -> p.name().equalsIgnoreCase(name)).findFirst().orElse(null);
            }
            public ProxyCore.NetPlayer byId(UUID id) { return online.get(id); }
        });
        assertTrue(core.start(dir));
    }

    @AfterEach
    void stop() throws Exception {
        core.stop();
        for (var c : open) c.close();
    }

    static int freePort() throws Exception {
        try (var s = new DatagramSocket(0, LOOPBACK)) { return s.getLocalPort(); }
    }

    Player player(String name, boolean admin) {
        var p = new Player(UUID.randomUUID(), name, admin, new ArrayList<>());
        online.put(p.id(), p);
        return p;
    }

    static String tr(String key, Object... args) { return Messages.prefixed("en", key, args); }

    /** A fake backend voice server: only receives. */
    DatagramSocket backend() throws Exception {
        var s = new DatagramSocket(0, LOOPBACK);
        s.setSoTimeout(500);
        open.add(s::close);
        return s;
    }

    byte[] receive(DatagramSocket s) throws Exception {
        var p = new DatagramPacket(new byte[4096], 4096);
        try { s.receive(p); } catch (SocketTimeoutException e) { return null; }
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test
    void setupIsRewrittenAndTheClientTalksToItsBackendThroughTheProxy() throws Exception {
        int backendPort = freePort();
        long srv = BraleraNative.serverStart("127.0.0.1", backendPort, 48f);
        assertNotEquals(0, srv);
        open.add(() -> BraleraNative.serverStop(srv));
        var player = UUID.randomUUID();
        var voice = UUID.randomUUID();
        byte[] key = BraleraNative.serverAddPlayer(srv, voice.getMostSignificantBits(), voice.getLeastSignificantBits());

        // An empty host in the backend's message means the backend's own address.
        var s = SetupMessage.decodeSetup(core.onSetup(player, "lobby", GAME,
                SetupMessage.encode("", backendPort, key, 1, voice)));
        assertEquals("voice.example.net", s.host());
        assertEquals(port, s.port());
        assertArrayEquals(key, s.key());
        assertEquals(1, s.transport());
        assertEquals(voice, new UUID(s.idMsb(), s.idLsb()));

        try (var c = new Peer(port, voice, key)) {
            c.send(0x01);
            assertNotNull(c.await(0x81, b -> true), "WELCOME through the proxy");
            c.send(0x04, ByteBuffer.allocate(8).putLong(42).array());
            assertNotNull(c.await(0x85, b -> b.getLong() == 42), "PONG through the proxy");
        }
        assertEquals(1, BraleraNative.serverConnectedCount(srv));
        long[] st = core.status();
        assertEquals(1, st[0]);
        assertTrue(st[1] >= 2 && st[2] >= 2, Arrays.toString(st));
    }

    @Test
    void tunnelSetupsAndSetupsWhileTheRelayIsDownPassUnchanged() {
        var voice = UUID.randomUUID();
        byte[] tunnel = SetupMessage.encode("", 24455, new byte[16], 2, voice);
        assertSame(tunnel, core.onSetup(UUID.randomUUID(), "lobby", GAME, tunnel));
        byte[] udp = SetupMessage.encode("", 24455, new byte[16], 0, voice);
        assertSame(udp, new ProxyCore("Test").onSetup(UUID.randomUUID(), "lobby", GAME, udp));
        assertEquals(0, core.status()[0]);
    }

    @Test
    void serverSwitchAndDisconnectDropTheRoute() throws Exception {
        var lobby = backend();
        var survival = backend();
        var player = UUID.randomUUID();
        var voice = UUID.randomUUID();
        byte[] key = new byte[16];
        key[0] = 7;
        core.onSetup(player, "lobby", GAME, SetupMessage.encode("127.0.0.1", lobby.getLocalPort(), key, 0, voice));
        core.onServerConnected(player, "lobby");
        try (var c = new Peer(port, voice, key)) {
            c.send(0x01);
            assertArrayEquals(new byte[]{1}, Arrays.copyOf(receive(lobby), 1));
            // A wrong key does not pass.
            new Peer(c.socket(), port, voice, new byte[16]).send(0x01);
            assertNull(receive(lobby));

            // Switching with a new voice id replaces the route; joining the same server keeps it.
            var voice2 = UUID.randomUUID();
            core.onSetup(player, "survival", GAME,
                    SetupMessage.encode("127.0.0.1", survival.getLocalPort(), key, 0, voice2));
            core.onServerConnected(player, "survival");
            assertEquals(1, core.status()[0]);
            c.send(0x01);
            assertNull(receive(lobby), "the old route is gone");
            new Peer(c.socket(), port, voice2, key).send(0x01);
            assertNotNull(receive(survival));

            // Reaching another server without a new setup drops the stale route.
            core.onServerConnected(player, "hub");
            assertEquals(0, core.status()[0]);
            core.onSetup(player, "hub", GAME, SetupMessage.encode("127.0.0.1", lobby.getLocalPort(), key, 0, voice));
            assertEquals(1, core.status()[0]);
            core.onDisconnect(player);
            assertEquals(0, core.status()[0]);
        }
    }

    @Test
    void netCommands() {
        var alice = player("alice", false);
        var bob = player("bob", false);
        var carol = player("carol", false);
        // The console gets help and list; anything else needs a player.
        core.command(null, new String[]{"help"});
        core.command(null, new String[]{"list"});
        core.command(null, new String[]{"create", "Console"});
        core.command(alice, new String[]{"list"});
        assertEquals(tr("net.list_empty"), alice.last());

        core.command(alice, new String[]{"create", "Team", "secret"});
        assertEquals(tr("net.created_locked", "Team"), alice.last());
        core.command(bob, new String[]{"join", "team"});
        assertEquals(tr("net.wrong_password"), bob.last());
        core.command(bob, new String[]{"join", "team", "secret"});
        assertEquals(tr("net.joined", "Team"), bob.last());
        assertEquals(tr("net.member_joined", "bob"), alice.last());
        core.command(carol, new String[]{"crear", "alpha"});
        core.command(carol, new String[]{"create", "TEAM"});
        assertEquals(tr("net.exists", "TEAM"), carol.last());
        assertEquals(2, core.status()[3]);

        core.command(carol, new String[]{"list"});
        assertEquals(List.of(tr("net.list_header"), tr("net.list_entry", "alpha", 1),
                tr("net.list_entry_locked", "Team", 2)), carol.told().subList(carol.told().size() - 3, carol.told().size()));

        core.command(bob, new String[]{"kick", "alice"});
        assertEquals(tr("net.not_owner"), bob.last());
        core.command(alice, new String[]{"kick", "bob"});
        assertEquals(tr("net.kicked", "bob", "Team"), alice.last());
        assertEquals(tr("net.you_were_kicked", "Team"), bob.last());
        assertNull(core.netGroupOf(bob.id()));

        core.command(carol, new String[]{"delete", "Team"});
        assertEquals(tr("net.not_owner"), carol.last());
        core.command(alice, new String[]{"delete", "Team"});
        assertEquals(tr("net.deleted", "Team"), alice.last());
        assertNull(core.netGroupOf(alice.id()));

        // The last member leaving deletes the group.
        core.command(carol, new String[]{"leave"});
        assertEquals(tr("net.left", "alpha"), carol.last());
        core.command(carol, new String[]{"list"});
        assertEquals(tr("net.list_empty"), carol.last());
        assertEquals(0, core.status()[3]);
    }

    @Test
    void netGroupMembersHearEachOtherAcrossServers() throws Exception {
        var lobby = backend();
        var survival = backend();
        var alice = player("alice", false);
        var bob = player("bob", false);
        var va = UUID.randomUUID();
        var vb = UUID.randomUUID();
        byte[] ka = new byte[16], kb = new byte[16];
        ka[0] = 1;
        kb[0] = 2;
        core.onSetup(alice.id(), "lobby", GAME, SetupMessage.encode("127.0.0.1", lobby.getLocalPort(), ka, 0, va));
        core.onSetup(bob.id(), "survival", GAME, SetupMessage.encode("127.0.0.1", survival.getLocalPort(), kb, 0, vb));
        try (var ca = new Peer(port, va, ka); var cb = new Peer(port, vb, kb)) {
            ca.send(0x01);
            cb.send(0x01);
            assertNotNull(receive(lobby));
            assertNotNull(receive(survival));
            core.command(alice, new String[]{"create", "Team"});
            core.command(bob, new String[]{"join", "Team"});

            // GROUP: flags (4 network, 1 owner), name, then each member with its name.
            Predicate<ByteBuffer> team = b -> { b.get(); return "Team".equals(string(b)) && b.getShort() == 2; };
            for (var c : List.of(ca, cb)) {
                var g = c.await(0x84, team);
                assertNotNull(g);
                assertEquals(c == ca ? 5 : 4, g.get());
                assertEquals("Team", string(g));
                assertEquals(2, g.getShort());
                assertEquals(va, new UUID(g.getLong(), g.getLong()));
                assertEquals("alice", string(g));
                assertEquals(vb, new UUID(g.getLong(), g.getLong()));
                assertEquals("bob", string(g));
            }

            ca.send(0x02, new byte[]{0, 7, 0, 11, 22, 33, 44});
            var v = cb.await(0x82, b -> true);
            assertNotNull(v, "network group voice");
            assertEquals(va, new UUID(v.getLong(), v.getLong()));
            assertEquals(7, v.getShort());
            assertEquals(1 | 8, v.get());
            assertEquals(0f, v.getFloat());
            assertEquals(0f, v.getFloat());
            assertEquals(0f, v.getFloat());
            v.get();
            assertEquals(List.of(11, 22, 33, 44), List.of((int) v.get(), (int) v.get(), (int) v.get(), (int) v.get()));
            assertNotNull(receive(lobby), "the backend still gets the voice");

            core.command(bob, new String[]{"leave"});
            assertNotNull(cb.await(0x84, b -> { b.get(); return string(b).isEmpty(); }), "GROUP without a name on leaving");
        }
    }

    static String string(ByteBuffer b) {
        byte[] s = new byte[b.getShort() & 0xFFFF];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }
}
