/*
 * Tests ProxyCore end to end on loopback against the real native relay. Each test starts a core
 * from a temporary properties file that sets the relay port, bind host and public host. It then
 * feeds the core setup messages as a backend would send them, and drives traffic through WirePeer
 * clients or the native client. Finally it checks what reaches fake DatagramSocket backends or a
 * native backend server. The online map backs the Players lookup the core uses, and player() fills
 * it. Sockets and native handles a test opens go into open, which stop() closes only after the
 * core has stopped.
 */
package dev.bralera.proxy;

import static org.junit.jupiter.api.Assertions.*;

import dev.bralera.BraleraNative;
import dev.bralera.Messages;
import dev.bralera.SetupMessage;
import dev.bralera.WirePeer;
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
    /**
     * Passed to every onSetup as the player's game address; no test here listens on it.
     */
    static final InetSocketAddress GAME = new InetSocketAddress("127.0.0.1", 25565);

    ProxyCore core;
    int port;
    /**
     * Filled only by player() and never emptied; JUnit builds a new test instance per test method,
     * so each test starts with an empty map.
     */
    final Map<UUID, Player> online = new HashMap<>();
    /**
     * Closed in insertion order by stop(), after core.stop().
     */
    final List<AutoCloseable> open = new ArrayList<>();

    /** A proxied player that keeps what it was told. */
    record Player(UUID id, String name, boolean isAdmin, List<String> told) implements ProxyCore.NetPlayer {
        /**
         * Fixed to "en" so that tr(), which also formats in "en", yields exactly the strings the
         * core tells this player.
         */
        public String locale() { return "en"; }
        public void tell(String msg) { told.add(msg); }
        /**
         * Throws when nothing has been told yet, so callers use it only after a command that
         * replies.
         */
        String last() { return told.get(told.size() - 1); }
    }

    /** The body (after the type) of the next packet of that type that matches, or null after 10 s. */
    static ByteBuffer await(WirePeer c, int type, Predicate<ByteBuffer> match) throws Exception {
        // Polls in 200 ms slices until a 10 s deadline; packets of the right type that fail the
        // predicate are consumed and dropped.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            byte[] p = c.next(type, 200);
            // Wrapping from offset 1 skips the type byte. The body is wrapped again for the
            // return, so whatever the predicate read does not move the returned buffer's position.
            if (p != null && match.test(ByteBuffer.wrap(p, 1, p.length - 1))) return ByteBuffer.wrap(p, 1, p.length - 1);
        }
        return null;
    }

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        // Without the native library there is no relay, so every test fails here rather than
        // later.
        assertTrue(BraleraNative.load(true));
        port = WirePeer.freePort();
        // public_host is what rewritten setups carry back to the client, and port is the relay
        // port they point at, as the first test asserts.
        Files.writeString(dir.resolve("bralera-proxy.properties"),
                "port=" + port + "\nbind_host=127.0.0.1\npublic_host=voice.example.net\n");
        core = new ProxyCore("Test");
        core.setPlayers(new ProxyCore.Players() {
            public ProxyCore.NetPlayer byName(String name) {
                // Case-insensitive name match that returns the first hit, or null when no online
                // player has that name.
                return online.values().stream().filter(p -> p.name().equalsIgnoreCase(name)).findFirst().orElse(null);
            }
            public ProxyCore.NetPlayer byId(UUID id) { return online.get(id); }
        });
        // start reads the properties from dir and must report true, or no relay is listening on
        // port.
        assertTrue(core.start(dir));
    }

    @AfterEach
    void stop() throws Exception {
        // The core stops before the test's sockets and native servers close.
        core.stop();
        for (var c : open) c.close();
    }

    Player player(String name, boolean admin) {
        // A random id per call, so two players with the same name still get separate map entries.
        var p = new Player(UUID.randomUUID(), name, admin, new ArrayList<>());
        online.put(p.id(), p);
        return p;
    }

    static String tr(String key, Object... args) { return Messages.prefixed("en", key, args); }

    /** A fake backend voice server: only receives. */
    DatagramSocket backend() throws Exception {
        var s = new DatagramSocket(0, LOOPBACK);
        // The 500 ms timeout lets receive() report silence as null instead of blocking the test.
        s.setSoTimeout(500);
        open.add(s::close);
        return s;
    }

    byte[] receive(DatagramSocket s) throws Exception {
        var p = new DatagramPacket(new byte[4096], 4096);
        // A timeout means nothing was forwarded, which the tests assert with assertNull.
        try { s.receive(p); } catch (SocketTimeoutException e) { return null; }
        // Trimmed to the received length, so callers see only the datagram and not the rest of the
        // 4096-byte buffer.
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test
    void setupIsRewrittenAndTheClientTalksToItsBackendThroughTheProxy() throws Exception {
        int backendPort = WirePeer.freePort();
        long srv = BraleraNative.serverStart("127.0.0.1", backendPort, 48f);
        // A zero handle means the native server did not start.
        assertNotEquals(0, srv);
        open.add(() -> BraleraNative.serverStop(srv));
        var player = UUID.randomUUID();
        var voice = UUID.randomUUID();
        // The key comes from the backend, so only a client holding it is accepted there through
        // the proxy.
        byte[] key = BraleraNative.serverAddPlayer(srv, voice.getMostSignificantBits(), voice.getLeastSignificantBits());

        // An empty host in the backend's message means the backend's own address.
        var s = SetupMessage.decodeSetup(core.onSetup(player, "lobby", GAME,
                SetupMessage.encode("", backendPort, key, 1, voice)));
        // The rewrite replaces host and port with the proxy's public host and relay port, and
        // carries the key, transport and voice id unchanged.
        assertEquals("voice.example.net", s.host());
        assertEquals(port, s.port());
        assertArrayEquals(key, s.key());
        assertEquals(1, s.transport());
        assertEquals(voice, new UUID(s.idMsb(), s.idLsb()));

        try (var c = new WirePeer(voice, key, port)) {
            // The WELCOME from the native backend returns over the proxy route, which shows the
            // forward path works.
            c.connect(); // WELCOME through the proxy
            c.sync(); // PONG through the proxy
        }
        // The backend counts exactly one client, which is the one reached through the proxy.
        assertEquals(1, BraleraNative.serverConnectedCount(srv));
        long[] st = core.status();
        assertEquals(1, st[0]);
        // After one route, entries 1 and 2 must each have reached at least 2, covering the connect
        // and sync exchanges; the array is printed on failure.
        assertTrue(st[1] >= 2 && st[2] >= 2, Arrays.toString(st));
    }

    @Test
    void tunnelSetupsAndSetupsWhileTheRelayIsDownPassUnchanged() {
        var voice = UUID.randomUUID();
        // Transport 2 is not rewritten; assertSame shows the very same array comes back.
        byte[] tunnel = SetupMessage.encode("", 24455, new byte[16], 2, voice);
        assertSame(tunnel, core.onSetup(UUID.randomUUID(), "lobby", GAME, tunnel));
        byte[] udp = SetupMessage.encode("", 24455, new byte[16], 0, voice);
        // A core that was never started also returns the setup array itself.
        assertSame(udp, new ProxyCore("Test").onSetup(UUID.randomUUID(), "lobby", GAME, udp));
        // Neither setup recorded a route.
        assertEquals(0, core.status()[0]);
    }

    @Test
    void serverSwitchAndDisconnectDropTheRoute() throws Exception {
        var lobby = backend();
        var survival = backend();
        var player = UUID.randomUUID();
        var voice = UUID.randomUUID();
        byte[] key = new byte[16];
        // Setting one byte makes this key differ from the fresh array sent below as the wrong key.
        key[0] = 7;
        core.onSetup(player, "lobby", GAME, SetupMessage.encode("127.0.0.1", lobby.getLocalPort(), key, 0, voice));
        core.onServerConnected(player, "lobby");
        try (var c = new WirePeer(voice, key, port)) {
            c.send(c.hello());
            // Only the first byte of what the backend receives is compared.
            assertArrayEquals(new byte[]{1}, Arrays.copyOf(receive(lobby), 1));
            // A wrong key does not pass.
            c.send(WirePeer.packet(WirePeer.HELLO, voice, new byte[16], new byte[0]));
            // The packet is dropped, so the backend times out after 500 ms.
            assertNull(receive(lobby));

            // Switching with a new voice id replaces the route; joining the same server keeps it.
            var voice2 = UUID.randomUUID();
            core.onSetup(player, "survival", GAME,
                    SetupMessage.encode("127.0.0.1", survival.getLocalPort(), key, 0, voice2));
            core.onServerConnected(player, "survival");
            // Still one route: the survival setup replaced the lobby route rather than adding a
            // second.
            assertEquals(1, core.status()[0]);
            c.send(c.hello());
            // A HELLO under the old voice id no longer reaches the lobby backend.
            assertNull(receive(lobby), "the old route is gone");
            c.send(WirePeer.packet(WirePeer.HELLO, voice2, key, new byte[0]));
            assertNotNull(receive(survival));

            // Reaching another server without a new setup drops the stale route.
            core.onServerConnected(player, "hub");
            assertEquals(0, core.status()[0]);
            // A setup that arrives after the server switch creates the route again.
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
        // The console gets help and list in the log (colour codes stripped); anything else needs a player.
        var err = System.err;
        var logged = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            core.command(null, new String[]{"help"});
            core.command(null, new String[]{"list"});
            core.command(null, new String[]{"create", "Console"});
        } finally {
            System.setErr(err);
        }
        var console = logged.toString(StandardCharsets.UTF_8);
        for (String key : List.of("net.help1", "net.help2", "net.list_empty", "net.players_only"))
            assertTrue(console.contains(tr(key).replaceAll("§.", "")), key + " in " + console);
        // The console's create made no group, because it needs a player.
        assertEquals(0, core.status()[3]);
        core.command(alice, new String[]{"list"});
        assertEquals(tr("net.list_empty"), alice.last());

        // Giving a password creates a locked group, and bob's join without it is refused.
        core.command(alice, new String[]{"create", "Team", "secret"});
        assertEquals(tr("net.created_locked", "Team"), alice.last());
        core.command(bob, new String[]{"join", "team"});
        assertEquals(tr("net.wrong_password"), bob.last());
        core.command(bob, new String[]{"join", "team", "secret"});
        assertEquals(tr("net.joined", "Team"), bob.last());
        // The owner is told when a member joins.
        assertEquals(tr("net.member_joined", "bob"), alice.last());
        // "crear" also creates a group, which is why alpha appears in the list and the count below
        // reaches 2.
        core.command(carol, new String[]{"crear", "alpha"});
        // The name clash with "Team" is found case-insensitively, and the reply echoes the name as
        // typed.
        core.command(carol, new String[]{"create", "TEAM"});
        assertEquals(tr("net.exists", "TEAM"), carol.last());
        assertEquals(2, core.status()[3]);

        core.command(carol, new String[]{"list"});
        // The last three lines carry the header, then alpha with 1 member, then the locked Team
        // with 2 members, in that order.
        assertEquals(List.of(tr("net.list_header"), tr("net.list_entry", "alpha", 1),
                tr("net.list_entry_locked", "Team", 2)), carol.told().subList(carol.told().size() - 3, carol.told().size()));

        core.command(bob, new String[]{"kick", "alice"});
        assertEquals(tr("net.not_owner"), bob.last());
        core.command(alice, new String[]{"kick", "bob"});
        assertEquals(tr("net.kicked", "bob", "Team"), alice.last());
        assertEquals(tr("net.you_were_kicked", "Team"), bob.last());
        // A kicked member has no network group afterwards.
        assertNull(core.netGroupOf(bob.id()));

        core.command(carol, new String[]{"delete", "Team"});
        // Only the owner may delete, so carol's attempt is refused and Team survives until alice
        // deletes it.
        assertEquals(tr("net.not_owner"), carol.last());
        core.command(alice, new String[]{"delete", "Team"});
        assertEquals(tr("net.deleted", "Team"), alice.last());
        assertNull(core.netGroupOf(alice.id()));

        // The last member leaving deletes the group.
        core.command(carol, new String[]{"leave"});
        assertEquals(tr("net.left", "alpha"), carol.last());
        core.command(carol, new String[]{"list"});
        assertEquals(tr("net.list_empty"), carol.last());
        // carol was alpha's only member, so leaving left no groups.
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
        // Distinct keys keep the two peers' routes separate.
        kb[0] = 2;
        core.onSetup(alice.id(), "lobby", GAME, SetupMessage.encode("127.0.0.1", lobby.getLocalPort(), ka, 0, va));
        core.onSetup(bob.id(), "survival", GAME, SetupMessage.encode("127.0.0.1", survival.getLocalPort(), kb, 0, vb));
        try (var ca = new WirePeer(va, ka, port); var cb = new WirePeer(vb, kb, port)) {
            ca.send(ca.hello());
            cb.send(cb.hello());
            // Each HELLO crossing to its own backend shows both routes exist before the group is
            // formed.
            assertNotNull(receive(lobby));
            assertNotNull(receive(survival));
            core.command(alice, new String[]{"create", "Team"});
            core.command(bob, new String[]{"join", "Team"});

            // GROUP: flags (4 network, 1 owner), name, then each member with its name.
            Predicate<ByteBuffer> team = b -> { b.get(); return "Team".equals(string(b)) && b.getShort() == 2; };
            for (var c : List.of(ca, cb)) {
                var g = await(c, WirePeer.GROUP, team);
                assertNotNull(g);
                // The owner's flags are 5, which is 4 | 1; bob, who is not the owner, gets 4.
                assertEquals(c == ca ? 5 : 4, g.get());
                assertEquals("Team", string(g));
                assertEquals(2, g.getShort());
                // Members are listed by voice id, owner first, each followed by its name.
                assertEquals(va, new UUID(g.getLong(), g.getLong()));
                assertEquals("alice", string(g));
                assertEquals(vb, new UUID(g.getLong(), g.getLong()));
                assertEquals("bob", string(g));
            }

            ca.send(ca.voice(7, 0, new byte[]{11, 22, 33, 44}));
            var v = await(cb, WirePeer.VOICE_OUT, b -> true);
            assertNotNull(v, "network group voice");
            // VOICE_OUT carries the speaker's voice id, the sequence 7, a flags byte of 1 | 8,
            // three zero floats, one more byte, and then the payload untouched.
            assertEquals(va, new UUID(v.getLong(), v.getLong()));
            assertEquals(7, v.getShort());
            assertEquals(1 | 8, v.get());
            assertEquals(0f, v.getFloat());
            assertEquals(0f, v.getFloat());
            assertEquals(0f, v.getFloat());
            v.get();
            assertEquals(List.of(11, 22, 33, 44), List.of((int) v.get(), (int) v.get(), (int) v.get(), (int) v.get()));
            assertNotNull(receive(lobby), "the backend still gets the voice");

            // A new voice id on another server is sent to the relay's group too.
            var va2 = UUID.randomUUID();
            // alice's new voice id on survival reuses the same key ka, as this setup passes it.
            core.onSetup(alice.id(), "survival", GAME, SetupMessage.encode("127.0.0.1", survival.getLocalPort(), ka, 0, va2));
            ca.send(WirePeer.packet(WirePeer.VOICE, va2, ka, new byte[]{0, 8, 0, 1}));
            assertNotNull(await(cb, WirePeer.VOICE_OUT, b -> true), "group voice after a switch");

            core.command(bob, new String[]{"leave"});
            // After bob leaves, he receives a GROUP packet whose name string is empty.
            assertNotNull(await(cb, WirePeer.GROUP, b -> { b.get(); return string(b).isEmpty(); }), "GROUP without a name on leaving");
        }
    }

    @Test
    void aNetworkGroupMemberBesideTheSpeakerTakesEachFrameOnceAlsoAfterARestart() throws Exception {
        int backendPort = WirePeer.freePort();
        long srv = BraleraNative.serverStart("127.0.0.1", backendPort, 48f);
        open.add(() -> BraleraNative.serverStop(srv));
        var alice = player("alice", false);
        var bob = player("bob", false);
        var va = UUID.randomUUID();
        var vb = UUID.randomUUID();
        // Both keys are issued by the native backend, so the proxy routes reach a real server.
        byte[] ka = BraleraNative.serverAddPlayer(srv, va.getMostSignificantBits(), va.getLeastSignificantBits());
        byte[] kb = BraleraNative.serverAddPlayer(srv, vb.getMostSignificantBits(), vb.getLeastSignificantBits());
        // Both players are registered as alive with the backend, so it forwards alice's frames to
        // bob by proximity, as the later comment relies on.
        BraleraNative.serverUpdatePlayer(srv, va.getMostSignificantBits(), va.getLeastSignificantBits(), 0, 64, 0, 0, false, BraleraNative.ROLE_ALIVE);
        BraleraNative.serverUpdatePlayer(srv, vb.getMostSignificantBits(), vb.getLeastSignificantBits(), 2, 64, 0, 0, false, BraleraNative.ROLE_ALIVE);
        core.onSetup(alice.id(), "lobby", GAME, SetupMessage.encode("", backendPort, ka, 1, va));
        core.onSetup(bob.id(), "lobby", GAME, SetupMessage.encode("", backendPort, kb, 1, vb));
        core.command(alice, new String[]{"create", "Team"});
        core.command(bob, new String[]{"join", "Team"});
        // bob runs the native client against the proxy's port, so frames from both the backend and
        // the group fan-out reach it.
        long b = BraleraNative.clientStart("127.0.0.1", port, vb.getMostSignificantBits(), vb.getLeastSignificantBits(), kb, 48f, 1);
        open.add(() -> BraleraNative.clientStop(b));
        try (var ca = new WirePeer(va, ka, port).connect()) {
            // Waits up to 10 s in 20 ms steps for bob's client to connect.
            for (long end = System.currentTimeMillis() + 10_000; !BraleraNative.clientIsConnected(b) && System.currentTimeMillis() < end; ) Thread.sleep(20);
            assertTrue(BraleraNative.clientIsConnected(b));
            // Recording makes the client keep the frames it decodes, which clientPollRecorded then
            // returns.
            BraleraNative.clientSetRecording(b, true);
            // Each frame reaches bob twice: from the backend by proximity and from the proxy's group fan-out.
            for (int seq = 0; seq < 20; seq++) ca.send(ca.voice(seq, 0, new byte[8]));
            // One second lets both copies of every frame arrive before polling.
            Thread.sleep(1000);
            byte[][] taken = BraleraNative.clientPollRecorded(b);
            // Exactly 20 means each frame was taken once although two copies arrived; a null poll
            // counts as zero.
            assertEquals(20, taken == null ? 0 : taken.length);
        }
        // After a server switch alice's new engine counts from 0 again; past the silence every frame is new.
        try (var ca = new WirePeer(va, ka, port).connect()) {
            for (int seq = 0; seq < 20; seq++) ca.send(ca.voice(seq, 0, new byte[8]));
            Thread.sleep(1000);
            byte[][] taken = BraleraNative.clientPollRecorded(b);
            assertEquals(20, taken == null ? 0 : taken.length);
        }
    }

    static String string(ByteBuffer b) {
        // Reads an unsigned 16-bit length and then that many UTF-8 bytes; for example, a prefix of
        // 4 followed by the bytes of "Team" gives "Team".
        byte[] s = new byte[b.getShort() & 0xFFFF];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }
}
