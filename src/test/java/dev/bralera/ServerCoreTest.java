/*
 * Drives the native server core through BraleraNative, using real UDP clients (WirePeer) on a
 * loopback port that is new for each test. Each test starts a fresh server with ranges of 48, 8
 * and 96, so that the test distances of 5, 20 and 60 separate whisper, normal and shout. Players
 * are registered with the core to get a 16-byte key, positioned, given permissions and then
 * connected. VOICE relays are then read either from a peer's socket or from the tunnel queue that
 * the core keeps for players without a socket. Other tests cover group result codes and events,
 * the status counters, the rate limit and the data file that keeps pinned groups across a restart.
 */
package dev.bralera;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server side of the native core, driven through BraleraNative and real UDP clients. */
class ServerCoreTest {
    /**
     * One all-zero audio frame, reused for every VOICE that is sent.
     */
    private static final byte[] PCM = new byte[1920];

    /**
     * Kept so that stop() closes each client socket before the server goes away.
     */
    private final List<WirePeer> peers = new ArrayList<>();
    private int port;
    private long srv;

    @BeforeAll
    static void load() { assertTrue(BraleraNative.load(false)); }

    @BeforeEach
    void start() throws IOException {
        // A new server per test keeps players, groups and counters from one test out of the next.
        srv = startServer();
        BraleraNative.serverSetRanges(srv, 48, 8, 96);
    }

    @AfterEach
    void stop() {
        peers.forEach(WirePeer::close);
        BraleraNative.serverStop(srv);
    }

    private long startServer() throws IOException {
        // Binding port 0 makes the OS pick a free port; the probe is then closed so the native
        // server can bind that same port.
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            port = probe.getLocalPort();
        }
        long h = BraleraNative.serverStart("127.0.0.1", port, 48);
        assertNotEquals(0L, h);
        return h;
    }

    /** A registered, positioned and connected player. */
    private WirePeer player(double x, int dim, int role) throws IOException {
        UUID id = UUID.randomUUID();
        byte[] key = BraleraNative.serverAddPlayer(srv, id.getMostSignificantBits(), id.getLeastSignificantBits());
        assertEquals(16, key.length);
        WirePeer p = new WirePeer(id, key, port);
        peers.add(p);
        // The player is positioned before it connects, so the core already knows where it is when
        // its first VOICE arrives.
        move(p, x, dim, role);
        BraleraNative.serverSetPermissions(srv, hi(p), lo(p), true, true);
        return p.connect();
    }

    private void move(WirePeer p, double x, int dim, int role) {
        // Only x varies, with y fixed at 64 and z at 0, so the relative offset carried in VOICE is
        // just the difference in x.
        BraleraNative.serverUpdatePlayer(srv, hi(p), lo(p), x, 64, 0, dim, false, role);
    }

    private static long hi(WirePeer p) { return p.id.getMostSignificantBits(); }

    private static long lo(WirePeer p) { return p.id.getLeastSignificantBits(); }

    /** The VOICE the listener got from what was sent so far (null: none), after at most one. */
    private static byte[] heard(WirePeer listener) throws IOException {
        List<byte[]> v = listener.sync(WirePeer.VOICE_OUT);
        // Each send is expected to produce at most one relay per listener, so a second packet here
        // means a duplicate.
        assertTrue(v.size() <= 1);
        return v.isEmpty() ? null : v.get(0);
    }

    /** The VOICE_OUT waiting for a tunnel player; the once-a-second STATES and GROUP may lie beside it. */
    private List<byte[]> tunnelVoice(long hi, long lo) {
        List<byte[]> voice = new ArrayList<>();
        byte[][] out = BraleraNative.serverPollTunnel(srv, hi, lo);
        // A null poll means nothing is queued; only packets whose first byte is VOICE_OUT are
        // kept.
        for (byte[] p : out == null ? new byte[0][] : out) {
            if ((p[0] & 0xFF) == WirePeer.VOICE_OUT) voice.add(p);
        }
        return voice;
    }

    /**
     * Worked values from the tests: 0 for normal talk, 2 for whisper, 4 for shout and 1 for group
     * speech.
     */
    private static int flags(byte[] voice) { return voice[19]; }

    /**
     * ByteBuffer reads big-endian by default; this is the speaker's x minus the listener's x, so 0
     * - 5 = -5 for a heard by b.
     */
    private static float dx(byte[] voice) { return ByteBuffer.wrap(voice).getFloat(20); }

    private static String events(long h) {
        String[] e = BraleraNative.serverPollEvents(h);
        // Events are joined with single spaces, and an empty string stands for no events.
        return e == null ? "" : String.join(" ", e);
    }

    @Test
    void relayFollowsRangesModesPermissionsAndMutes() throws IOException {
        // From a: b is 5 away, c is 20, d is 60, and e stands in dimension 1.
        WirePeer a = player(0, 0, 0), b = player(5, 0, 0), c = player(20, 0, 0), d = player(60, 0, 0), e = player(0, 1, 0);

        a.send(a.voice(1, BraleraNative.TALK_NORMAL, PCM));
        byte[] v = heard(b);
        assertEquals(a.id, WirePeer.uuidAt(v, 1));
        assertEquals(0, flags(v));
        assertEquals(-5f, dx(v));
        // 33 header bytes come before the audio, so 33 + 1920 = 1953.
        assertEquals(33 + PCM.length, v.length);
        assertNotNull(heard(c));
        assertNull(heard(d), "out of range");
        assertNull(heard(e), "other dimension");

        // Whisper reaches b at 5 but not c at 20, which lies outside the whisper range of 8.
        a.send(a.voice(2, BraleraNative.TALK_WHISPER, PCM));
        assertEquals(2, flags(heard(b)));
        assertNull(heard(c));

        // Shout reaches d at 60, which lies inside the shout range of 96.
        a.send(a.voice(3, BraleraNative.TALK_SHOUT, PCM));
        assertEquals(4, flags(heard(b)));
        assertNotNull(heard(d));
        BraleraNative.serverSetPermissions(srv, hi(a), lo(a), true, false);
        a.send(a.voice(4, BraleraNative.TALK_SHOUT, PCM));
        // Without shout permission the packet is relayed as normal talk, so d at 60 falls outside
        // 48 again.
        assertEquals(0, flags(heard(b)), "shout without the permission is normal talk");
        assertNull(heard(d));

        BraleraNative.serverSetPermissions(srv, hi(a), lo(a), false, false);
        a.send(a.voice(5, BraleraNative.TALK_NORMAL, PCM));
        assertNull(heard(b), "no speak permission");
        BraleraNative.serverSetPermissions(srv, hi(a), lo(a), true, false);
        BraleraNative.serverSetMuted(srv, hi(a), lo(a), true);
        assertTrue(BraleraNative.serverIsMuted(srv, hi(a), lo(a)));
        a.send(a.voice(6, BraleraNative.TALK_NORMAL, PCM));
        assertNull(heard(b), "muted by an admin");
        // Unmuted again so that the deafen check below is not masked by the mute.
        BraleraNative.serverSetMuted(srv, hi(a), lo(a), false);

        // A deafened listener gets nothing; the others see its state in STATES.
        b.send(b.state(BraleraNative.PEER_DEAFENED));
        a.send(a.voice(7, BraleraNative.TALK_NORMAL, PCM));
        assertNull(heard(b));
        // Drains what c has already received, so that next() waits up to 2000 ms for a fresh
        // STATES packet.
        c.sync();
        ByteBuffer states = ByteBuffer.wrap(c.next(WirePeer.STATES, 2000));
        // STATES layout: a type byte, a short count, then for each player 16 UUID bytes and one
        // flag byte; -1 marks b as not found.
        int n = states.position(1).getShort(), bFlags = -1;
        for (int i = 0; i < n; i++) {
            UUID id = new UUID(states.getLong(), states.getLong());
            int f = states.get();
            if (id.equals(b.id)) bFlags = f;
        }
        // All five players are listed, including e in the other dimension.
        assertEquals(5, n);
        assertEquals(BraleraNative.PEER_CONNECTED | BraleraNative.PEER_DEAFENED, bFlags);
    }

    @Test
    void groupsCrossDimensionsAndRoleRulesLimitWhoHears() throws IOException {
        // far stands in dimension 7, so only the group can carry a's voice to it.
        WirePeer a = player(0, 0, 0), far = player(0, 7, 0), b = player(20, 0, 0), ghost = player(-20, 0, 0);
        assertEquals(0, BraleraNative.serverCreateGroup(srv, hi(a), lo(a), "team", null));
        // The name "TEAM" matches "team", so group names match regardless of case.
        assertEquals(0, BraleraNative.serverJoinGroup(srv, hi(far), lo(far), "TEAM", null));
        a.send(a.voice(1, BraleraNative.TALK_WHISPER, PCM));
        byte[] v = heard(far);
        assertEquals(1, flags(v), "group speech, whatever the mode");
        // Group speech is not positioned: the offset is 0 even though far stands at the same x in
        // another dimension.
        assertEquals(0f, dx(v));

        // Spectators default to ghost: heard only by spectators, while they still hear the living.
        move(a, 0, 0, BraleraNative.ROLE_SPECTATOR);
        move(ghost, -20, 0, BraleraNative.ROLE_SPECTATOR);
        a.send(a.voice(2, BraleraNative.TALK_NORMAL, PCM));
        assertNull(heard(b));
        assertNull(heard(far), "ghost rules apply to the group too");
        assertNotNull(heard(ghost));
        b.send(b.voice(3, BraleraNative.TALK_NORMAL, PCM));
        assertNotNull(heard(ghost));

        // off for the dead: a dead listener hears nobody, a dead speaker is heard by nobody.
        BraleraNative.serverSetRoleRules(srv, BraleraConfig.RULE_GHOST, BraleraConfig.RULE_OFF);
        move(ghost, -20, 0, BraleraNative.ROLE_DEAD);
        b.send(b.voice(4, BraleraNative.TALK_NORMAL, PCM));
        assertNull(heard(ghost));
        ghost.send(ghost.voice(5, BraleraNative.TALK_NORMAL, PCM));
        assertNull(heard(b));
    }

    @Test
    void authRateLimitTunnelPingAndStatus() throws IOException, InterruptedException {
        // a has a socket; t is a player with no socket, reached only through serverHandleTunnel
        // and serverPollTunnel, at x 4 next to a.
        WirePeer a = player(0, 0, 0);
        UUID t = UUID.randomUUID();
        long th = t.getMostSignificantBits(), tl = t.getLeastSignificantBits();
        byte[] tkey = BraleraNative.serverAddPlayer(srv, th, tl);
        BraleraNative.serverUpdatePlayer(srv, th, tl, 4, 64, 0, 0, false, 0);
        BraleraNative.serverHandleTunnel(srv, th, tl, WirePeer.packet(WirePeer.HELLO, t, tkey, new byte[0]));
        assertEquals(WirePeer.WELCOME, BraleraNative.serverPollTunnel(srv, th, tl)[0][0] & 0xFF);
        a.send(a.voice(9, BraleraNative.TALK_NORMAL, PCM));
        // The sync waits for the server to process a's VOICE before t's tunnel queue is polled.
        a.sync();
        List<byte[]> out = tunnelVoice(th, tl);
        assertEquals(1, out.size());
        assertEquals(a.id, WirePeer.uuidAt(out.get(0), 1));
        // Pairs come flat as speaker high and low, then listener high and low; a to t is the only
        // pair.
        assertArrayEquals(new long[]{hi(a), lo(a), th, tl}, BraleraNative.serverActivePairs(srv));

        // The occlusion set for a pair travels with its next VOICE.
        BraleraNative.serverSetOcclusion(srv, hi(a), lo(a), th, tl, 1f);
        a.send(a.voice(10, BraleraNative.TALK_NORMAL, PCM));
        a.sync();
        // The occlusion value of 1f arrives as 255 in the last header byte, offset 32.
        assertEquals(255, tunnelVoice(th, tl).get(0)[32] & 0xFF);

        // A wrong key, a stranger, and a tunnel packet naming someone else are auth failures.
        byte[] bad = a.key.clone();
        bad[0] ^= 1;
        a.send(WirePeer.packet(WirePeer.VOICE, a.id, bad, new byte[]{0, 1, 0}));
        a.send(WirePeer.packet(WirePeer.HELLO, UUID.randomUUID(), bad, new byte[0]));
        BraleraNative.serverHandleTunnel(srv, th, tl, a.hello());
        a.send(a.ping(42));
        assertEquals(42L, ByteBuffer.wrap(a.next(WirePeer.PONG, 2000)).getLong(1));
        long[] st = BraleraNative.serverStatus(srv);
        assertEquals(9, st.length);
        assertArrayEquals(new long[]{2, 2, 1}, Arrays.copyOf(st, 3));
        assertEquals(3, st[6]);
        assertEquals(3, st[5]);
        assertTrue(st[8] > 0, "busy time of bralera-server");

        // Over 100 packets in a second from one player: the rest are dropped and counted.
        for (int i = 0; i < 120; i++) a.send(a.state(0));
        // Drops are counted on the server's own thread, so the counter is polled every 20 ms for
        // up to 5 s instead of being read once.
        for (long end = System.currentTimeMillis() + 5000; st[7] < 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            st = BraleraNative.serverStatus(srv);
        }
        assertTrue(st[7] >= 1, "rate limited: " + st[7]);
        assertEquals(st[6] + st[7], st[5]);

        // BYE through the tunnel disconnects t, which leaves only a connected.
        BraleraNative.serverHandleTunnel(srv, th, tl, WirePeer.packet(WirePeer.BYE, t, tkey, new byte[0]));
        assertEquals(1, BraleraNative.serverConnectedCount(srv));
        assertEquals(0L, BraleraNative.serverStart("127.0.0.1", port, 48), "port taken");
        // Handle 0 is not a server, so status is null.
        assertNull(BraleraNative.serverStatus(0L));
    }

    @Test
    void groupErrorCodesOwnershipAndEvents() throws IOException {
        WirePeer a = player(0, 0, 0);
        UUID bu = UUID.randomUUID(), cu = UUID.randomUUID();
        long bh = bu.getMostSignificantBits(), bl = bu.getLeastSignificantBits();
        long ch = cu.getMostSignificantBits(), cl = cu.getLeastSignificantBits();
        // Result code 1 marks a bad name: empty, containing a space, a pipe or a section sign, or
        // 25 characters long; the pipe is the field separator in lists, events and the data file.
        for (String bad : new String[]{"", "a b", "x|y", "\u00a7ab", "a".repeat(25)})
            assertEquals(1, BraleraNative.serverCreateGroup(srv, hi(a), lo(a), bad, null), bad);
        assertEquals(0, BraleraNative.serverCreateGroup(srv, hi(a), lo(a), "Canci\u00f3n", "pw"));
        // Result code 2 marks a name already taken; the match ignores case even for Ó against ó.
        assertEquals(2, BraleraNative.serverCreateGroup(srv, bh, bl, "CANCI\u00d3N", null));
        // Code 3 means no such group, and code 4 a missing or wrong password; "PW" fails, so
        // passwords are case-sensitive.
        assertEquals(3, BraleraNative.serverJoinGroup(srv, bh, bl, "nope", null));
        assertEquals(4, BraleraNative.serverJoinGroup(srv, bh, bl, "canci\u00f3n", null));
        assertEquals(4, BraleraNative.serverJoinGroup(srv, bh, bl, "canci\u00f3n", "PW"));
        assertEquals(0, BraleraNative.serverJoinGroup(srv, bh, bl, "canci\u00f3n", "pw"));
        assertEquals(0, BraleraNative.serverJoinGroup(srv, ch, cl, "Canci\u00f3n", "pw"));
        assertEquals("Canci\u00f3n", BraleraNative.serverGroupOf(srv, ch, cl));
        assertArrayEquals(new String[]{"Canci\u00f3n|3|1|0"}, BraleraNative.serverListGroups(srv));
        // The creator's own join is not reported, only those of b and c, in the order they joined.
        assertEquals("join|Canci\u00f3n|" + bu + " join|Canci\u00f3n|" + cu, events(srv));

        // The owner's client is told at once: GROUP with owner flag, name and members.
        List<byte[]> groups = a.sync(WirePeer.GROUP);
        ByteBuffer g = ByteBuffer.wrap(groups.get(groups.size() - 1));
        assertEquals(1, g.get(1));
        byte[] name = new byte[g.getShort(2)];
        g.position(4).get(name);
        assertEquals("Canci\u00f3n", new String(name, java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(3, g.getShort());

        // Code 6 means the caller is not the owner, for kick, pin and delete alike.
        assertEquals(6, BraleraNative.serverKickFromGroup(srv, bh, bl, ch, cl, false));
        assertEquals(6, BraleraNative.serverSetGroupPersistent(srv, bh, bl, true, false));
        assertEquals(6, BraleraNative.serverDeleteGroup(srv, bh, bl, "canci\u00f3n", false));
        // Code 7 means the kick target is not in the group.
        assertEquals(7, BraleraNative.serverKickFromGroup(srv, hi(a), lo(a), 1, 2, false));
        // Code 5 means the caller is in no group, even with the admin flag set; only deleting by
        // name with that flag skips membership, and it still gives 3 for an unknown name.
        assertEquals(5, BraleraNative.serverKickFromGroup(srv, 1, 2, ch, cl, true));
        assertEquals(5, BraleraNative.serverSetGroupPersistent(srv, 1, 2, true, true));
        assertFalse(BraleraNative.serverLeaveGroup(srv, 1, 2));
        assertEquals(3, BraleraNative.serverDeleteGroup(srv, 1, 2, "nope", true));
        assertEquals(0, BraleraNative.serverKickFromGroup(srv, bh, bl, ch, cl, true), "an admin stands in for the owner");
        assertTrue(BraleraNative.serverLeaveGroup(srv, hi(a), lo(a)));
        // When the owner a leaves, ownership passes to b, the only member left after c's kick.
        assertEquals("kick|Canci\u00f3n|" + cu + " leave|Canci\u00f3n|" + a.id + " owner|Canci\u00f3n|" + bu, events(srv));
        assertArrayEquals(new long[]{bh, bl}, BraleraNative.serverGroupOwner(srv, "canci\u00f3n"));
        assertNull(BraleraNative.serverGroupOf(srv, hi(a), lo(a)));

        // Joining another group leaves the former one, which, empty and unpinned, is deleted.
        assertEquals(0, BraleraNative.serverCreateGroup(srv, ch, cl, "otro", null));
        assertEquals(0, BraleraNative.serverJoinGroup(srv, bh, bl, "otro", null));
        assertEquals("leave|Canci\u00f3n|" + bu + " join|otro|" + bu, events(srv));
        assertNull(BraleraNative.serverGroupMembers(srv, "canci\u00f3n"));
        // Members are listed as high and low pairs, the creator first.
        assertArrayEquals(new long[]{ch, cl, bh, bl}, BraleraNative.serverGroupMembers(srv, "otro"));
        // a belongs to no group, but the admin flag lets it delete one by any case of its name.
        assertEquals(0, BraleraNative.serverDeleteGroup(srv, hi(a), lo(a), "OTRO", true));
        assertEquals(0, BraleraNative.serverListGroups(srv).length);
        assertNull(BraleraNative.serverPollEvents(srv));
    }

    @Test
    void pinnedGroupIsKeptInTheDataFileAndItsMembersRejoin(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("bralera-data.txt");
        // Setting a file that does not exist yet is accepted.
        assertTrue(BraleraNative.serverSetDataFile(srv, file.toString()), "absent file");
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        long ah = a.getMostSignificantBits(), al = a.getLeastSignificantBits();
        long bh = b.getMostSignificantBits(), bl = b.getLeastSignificantBits();
        BraleraNative.serverAddPlayer(srv, ah, al);
        BraleraNative.serverAddPlayer(srv, bh, bl);
        BraleraNative.serverCreateGroup(srv, ah, al, "Base", "p|w");
        BraleraNative.serverJoinGroup(srv, bh, bl, "base", "p|w");
        // Nothing is written until a group is pinned.
        assertFalse(Files.exists(file));
        assertEquals(0, BraleraNative.serverSetGroupPersistent(srv, ah, al, true, false));
        assertEquals(List.of("Base|p|w|" + a + "|" + a + "," + b), Files.readAllLines(file));

        // Removed from the game, b stays a member of the pinned group; empty, it is kept.
        BraleraNative.serverRemovePlayer(srv, bh, bl);
        assertTrue(BraleraNative.serverLeaveGroup(srv, ah, al));
        events(srv);
        assertEquals(List.of("Base|p|w|" + b + "|" + b), Files.readAllLines(file));
        assertArrayEquals(new long[]{bh, bl}, BraleraNative.serverGroupMembers(srv, "Base"));
        BraleraNative.serverStop(srv);

        // A new server on a new port reloads the group from the file: one member, locked and
        // pinned, with b as owner.
        srv = startServer();
        assertTrue(BraleraNative.serverSetDataFile(srv, file.toString()));
        assertArrayEquals(new String[]{"Base|1|1|1"}, BraleraNative.serverListGroups(srv));
        assertArrayEquals(new long[]{bh, bl}, BraleraNative.serverGroupOwner(srv, "base"));
        BraleraNative.serverAddPlayer(srv, bh, bl);
        assertEquals("rejoin|Base|" + b, events(srv));
        // "p" is rejected with 4, so the full password "p|w" came back from the file.
        assertEquals(4, BraleraNative.serverJoinGroup(srv, ah, al, "Base", "p"));
        assertEquals(0, BraleraNative.serverDeleteGroup(srv, bh, bl, "base", false));
        // Deleting the pinned group leaves the file empty.
        assertEquals(List.of(), Files.readAllLines(file));
    }
}
