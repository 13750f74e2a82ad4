/*
 * Drives the native client engine through BraleraNative against a native server core on loopback,
 * with a new core on a free port for each test. A player joins by being added to the core, which
 * returns its key, and placed, and then an engine is started with that key. Every engine handle
 * passes through track, so stopAll can stop it before the core stops. Tests poll engine and core
 * state with waitFor instead of trusting fixed delays, and pump carries tunnelled packets where a
 * game connection would.
 */
package dev.bralera;

import static dev.bralera.BraleraNative.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The native client engine as BraleraClient and VoiceSettingsScreen drive it, against the server core over loopback. */
class ClientCoreTest {
    private static final UUID A = new UUID(0xA1, 1), B = new UUID(0xB2, 2), C = new UUID(0xC3, 3);

    private long server;
    private int port;
    /**
     * Filled by track and emptied only at JVM exit, so each test's stopAll stops every engine it
     * started.
     */
    private final List<Long> engines = new ArrayList<>();

    @BeforeAll
    static void toneAndLibrary() throws IOException {
        // A square wave of amplitude 16384 has an RMS of exactly 0.5 in every 20 ms frame.
        String mic = System.getenv("BRALERA_MIC");
        assertNotNull(mic, "BRALERA_MIC must name the stand-in microphone's file");
        // 48,000 samples of 2 bytes each. The wave holds 48 high then 48 low samples, so a
        // 960-sample frame spans exactly 10 periods and its level is 16384/32768 = 0.5.
        ByteBuffer tone = ByteBuffer.allocate(48_000 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48_000; i++) tone.putShort((short) (i % 96 < 48 ? 16384 : -16384));
        // The file named by BRALERA_MIC may sit in a directory that does not exist yet.
        Files.createDirectories(Path.of(mic).toAbsolutePath().getParent());
        Files.write(Path.of(mic), tone.array());
        assertTrue(BraleraNative.load(false));
    }

    @BeforeEach
    void startServer() throws IOException {
        port = WirePeer.freePort();
        // A zero handle means the core did not start; the later calls all need a live one.
        server = serverStart("127.0.0.1", port, 48f);
        assertNotEquals(0, server);
        // Ranges 48 and 96 are the talk and shout fades that the replay test relies on.
        serverSetRanges(server, 48f, 8f, 96f);
    }

    @AfterEach
    void stopAll() {
        // Engines stop before the core, so their goodbyes still find it running.
        engines.forEach(BraleraNative::clientStop);
        serverStop(server);
    }

    @Test
    void connectsOverUdpAndTheTunnelButNotWithAWrongKey() throws IOException {
        long a = connected(A, 0);
        // Index 3 of the net stats reads 0 for a client on direct UDP and 1 for one going through
        // the tunnel, as b shows below.
        assertEquals(0f, clientNetStats(a)[3]);

        // Auto transport to a dead UDP port: after 2 s the HELLO goes through the game connection.
        byte[] keyB = join(B, 0);
        // Nothing listens on this fresh port, so the UDP hello goes unanswered and only the tunnel
        // can connect b.
        long b = track(clientStart("127.0.0.1", WirePeer.freePort(), B.getMostSignificantBits(), B.getLeastSignificantBits(), keyB, 48f, 0));
        // pump runs on every poll, because without it the tunnelled HELLO and WELCOME would never
        // move.
        assertTrue(waitFor(() -> { pump(b, B); return clientIsConnected(b); }, 5000));
        assertEquals(1f, clientNetStats(b)[3]);
        assertEquals(2, serverConnectedCount(server));
        assertEquals(1, serverStatus(server)[2]);

        join(C, 0);
        // This key is not the one join returned for C, so the core must refuse the HELLO.
        long c = track(clientStart("127.0.0.1", port, C.getMostSignificantBits(), C.getLeastSignificantBits(), new byte[16], 48f, 1));
        assertFalse(waitFor(() -> clientIsConnected(c), 1500));
        // Index 6 of the status must have counted the refused client.
        assertTrue(serverStatus(server)[6] > 0);

        clientGoodbye(a);
        // The goodbye must take a's slot off the core within a second, leaving only b.
        assertTrue(waitFor(() -> serverConnectedCount(server) == 1, 1000));
        assertFalse(clientIsConnected(a));
    }

    @Test
    void pushToTalkGroupsMuteAndPeerStates() throws IOException {
        long a = connected(A, 0), b = connected(B, 5);
        clientTick(a, 0, 0, true, TALK_NORMAL);
        // Each heard entry ends in the third value the engine reports for that speaker, which is 0
        // here and 1 below once both players share a group.
        assertTrue(waitFor(() -> heard(b).contains(A + ":0"), 2000));
        assertTrue(clientIsTalking(a));

        assertEquals(0, serverCreateGroup(server, A.getMostSignificantBits(), A.getLeastSignificantBits(), "Cueva", null));
        assertEquals(0, serverJoinGroup(server, B.getMostSignificantBits(), B.getLeastSignificantBits(), "Cueva", null));
        // Moving b to x=5000 puts it far out of range, so hearing a now depends on the group
        // alone.
        serverUpdatePlayer(server, B.getMostSignificantBits(), B.getLeastSignificantBits(), 5000, 64, 0, 0, false, ROLE_ALIVE);
        assertTrue(waitFor(() -> heard(b).contains(A + ":1"), 2000));
        // Group flags read 1 for a, which created the group, and 0 for b, which joined it.
        assertTrue(waitFor(() -> "Cueva".equals(clientGroupName(a)) && clientGroupFlags(a) == 1, 3000));
        assertTrue(waitFor(() -> "Cueva".equals(clientGroupName(b)) && clientGroupFlags(b) == 0, 3000));

        clientSetMuted(a, true);
        assertTrue(waitFor(() -> !clientIsTalking(a), 500));
        assertTrue(waitFor(() -> heard(b).isEmpty(), 1000));
        // b learns a's muted state from the core, and the deafened flag adds on top of it.
        assertTrue(waitFor(() -> peerFlags(b, A) == (PEER_CONNECTED | PEER_MUTED), 3000));
        clientSetDeafened(a, true);
        assertTrue(waitFor(() -> peerFlags(b, A) == (PEER_CONNECTED | PEER_MUTED | PEER_DEAFENED), 3000));
    }

    @Test
    void eachVoiceFadesOverTheRangeItWasRelayedOver() throws Exception {
        // 60 blocks lies past the talk range of 48 but inside the shout range of 96.
        long a = connected(A, 0), b = connected(B, 60);
        serverSetPermissions(server, A.getMostSignificantBits(), A.getLeastSignificantBits(), true, true);
        clientTick(a, 0, 0, true, TALK_NORMAL);
        Thread.sleep(500);
        assertTrue(heard(b).isEmpty(), "a talk from 60 blocks is out of range");

        // The stand-in speakers append what every engine plays to one file; past the mark, only b can play sound.
        Path speakers = Path.of(System.getenv("BRALERA_SPEAKERS"));
        // Sound written before the shout must not count, so only bytes past this size are checked.
        long mark = Files.size(speakers);
        clientTick(a, 0, 0, true, TALK_SHOUT);
        assertTrue(waitFor(() -> heard(b).contains(A + ":0"), 2000));
        // b writes what it heard at its next engine tick.
        assertTrue(waitFor(() -> playedAfter(speakers, mark), 2000), "a shout from 60 blocks is heard");
    }

    @Test
    void voiceActivationTransmitsAtOrOverTheThreshold() throws Exception {
        long a = connected(A, 0), b = connected(B, 5);
        // The threshold first, so no engine tick between the two sends a frame at the default threshold.
        clientSetVadThreshold(a, 0.51f);
        clientSetMode(a, 1);
        // 0.5 is the wave's exact level, so the threshold of 0.51 sits just above it and nothing
        // may be sent.
        assertTrue(waitFor(() -> clientMicLevel(a) == 0.5f, 1000));
        Thread.sleep(400);
        assertFalse(clientIsTalking(a));
        assertTrue(heard(b).isEmpty());

        // A threshold equal to the level must transmit.
        clientSetVadThreshold(a, 0.5f);
        assertTrue(waitFor(() -> heard(b).contains(A + ":0"), 2000));
        assertEquals(1, clientGetMode(a));
    }

    @Test
    void recordedFramesReplayPannedAndFadedOverTheRangeTheyWereHeardOver() throws IOException {
        long a = connected(A, 0), b = connected(B, 5);
        serverSetPermissions(server, A.getMostSignificantBits(), A.getLeastSignificantBits(), true, true);
        clientSetRecording(b, true);
        List<byte[]> talk = new ArrayList<>(), shout = new ArrayList<>();
        for (int mode : new int[] {TALK_NORMAL, TALK_SHOUT}) {
            clientTick(a, 0, 0, true, mode);
            assertTrue(waitFor(() -> {
                byte[][] got = clientPollRecorded(b);
                // Byte 16 follows the 16 UUID bytes and reads 4 on shout frames. Each poll drains
                // what was recorded, so frames are sorted as they arrive.
                for (int i = 0; got != null && i < got.length; i++) (got[i][16] == 4 ? shout : talk).add(got[i]);
                return (mode == TALK_SHOUT ? shout : talk).size() >= 5;
            }, 2000));
        }
        ByteBuffer first = ByteBuffer.wrap(talk.get(0));
        assertEquals(A, new UUID(first.getLong(), first.getLong()));
        // 1920 audio bytes make 960 samples of 2 bytes, after a 21-byte header.
        assertEquals(21 + 1920, talk.get(0).length);

        long r = track(replayStart());
        // A 20-byte frame is shorter than the header and must be refused.
        assertFalse(replayFeed(r, new byte[20]));
        // Yaw 0 faces +z, so a speaker ahead at +x is to the listener's left.
        float[] out = replay(r, talk, 2, 2);
        assertTrue(heard(r).contains(A + ":0"));
        double left = 0, right = 0;
        for (int i = 0; i < out.length; i += 2) {
            left += out[i] * out[i];
            right += out[i + 1] * out[i + 1];
        }
        // The left channel must carry more energy than the right, and the right must not be
        // silent.
        assertTrue(left > right && right > 0, left + " / " + right);

        // Live, the talk faded over 48 blocks and the shout over 96: from 60 blocks only the shout is heard.
        float[] far = replay(track(replayStart()), talk, 60, 0);
        for (float v : far) assertEquals(0f, v);
        float[] loud = replay(track(replayStart()), shout, 60, 0);
        assertTrue(IntStream.range(0, loud.length).anyMatch(i -> loud[i] != 0));
    }

    @Test
    void previewMetersTheMicAndReportsUnknownDevices() {
        assertArrayEquals(new String[] {"Stand-in microphone"}, listInputDevices());
        assertArrayEquals(new String[] {"Stand-in speakers"}, listOutputDevices());
        long p = track(previewStart());
        // A gain of 0.5 halves the 0.5 level to 0.25.
        clientSetMicGain(p, 0.5f);
        assertTrue(waitFor(() -> clientMicLevel(p) == 0.25f, 1000));
        assertFalse(clientMicSilent(p));
        clientSetDevices(p, "Missing microphone", "");
        // An unknown input device gives audio status 2, and naming the listed one again brings it
        // back to 0.
        assertEquals(2, clientAudioStatus(p));
        clientSetDevices(p, "Stand-in microphone", "");
        assertEquals(0, clientAudioStatus(p));
    }

    private byte[] join(UUID id, double x) {
        // The key returned here is the one the player's HELLO must carry.
        byte[] key = serverAddPlayer(server, id.getMostSignificantBits(), id.getLeastSignificantBits());
        serverUpdatePlayer(server, id.getMostSignificantBits(), id.getLeastSignificantBits(), x, 64, 0, 0, false, ROLE_ALIVE);
        return key;
    }

    private long connected(UUID id, double x) {
        long h = track(clientStart("127.0.0.1", port, id.getMostSignificantBits(), id.getLeastSignificantBits(), join(id, x), 48f, 1));
        assertTrue(waitFor(() -> clientIsConnected(h), 3000));
        return h;
    }

    private long track(long handle) {
        assertNotEquals(0, handle);
        engines.add(handle);
        return handle;
    }

    /** What the game connection would carry both ways for one tunnelled player. */
    private void pump(long client, UUID id) {
        byte[][] up = clientPollTunnel(client);
        if (up != null) for (byte[] p : up) serverHandleTunnel(server, id.getMostSignificantBits(), id.getLeastSignificantBits(), p);
        // Both directions are drained on every call, client to core first.
        byte[][] down = serverPollTunnel(server, id.getMostSignificantBits(), id.getLeastSignificantBits());
        if (down != null) for (byte[] p : down) clientHandleTunnel(client, p);
    }

    /**
     * Feeds every frame, places a in the replay, ticks once without talking, then renders 2400
     * frames. Stereo interleaves left and right, which gives 4800 floats.
     */
    private static float[] replay(long r, List<byte[]> frames, float x, float z) {
        for (byte[] f : frames) assertTrue(replayFeed(r, f));
        replaySetPosition(r, A.getMostSignificantBits(), A.getLeastSignificantBits(), x, 0, z);
        clientTick(r, 0, 0, false, 0);
        float[] out = replayRender(r, 2400);
        assertEquals(4800, out.length);
        return out;
    }

    private static Set<String> heard(long h) {
        // Entries come in triples of UUID high bits, low bits and a value. The bound i + 2 <
        // s.length skips a trailing partial triple, and a null array gives an empty set.
        long[] s = clientSpeakingPlayers(h);
        Set<String> out = new HashSet<>();
        for (int i = 0; s != null && i + 2 < s.length; i += 3) out.add(new UUID(s[i], s[i + 1]) + ":" + s[i + 2]);
        return out;
    }

    private static long peerFlags(long h, UUID id) {
        long[] s = clientPeerStates(h);
        for (int i = 0; s != null && i + 2 < s.length; i += 3) {
            if (s[i] == id.getMostSignificantBits() && s[i + 1] == id.getLeastSignificantBits()) return s[i + 2];
        }
        // -1 matches no flag combination, so an unlisted peer never passes a flag check.
        return -1;
    }

    /** Whether the speakers file holds a non-zero byte past the mark. */
    private static boolean playedAfter(Path speakers, long mark) {
        try {
            byte[] played = Files.readAllBytes(speakers);
            for (int i = (int) mark; i < played.length; i++) if (played[i] != 0) return true;
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Polls every 20 ms and checks once more at the deadline, so a condition that turns true
     * during the last sleep still passes. An interrupt restores the flag and fails the wait.
     */
    private static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
