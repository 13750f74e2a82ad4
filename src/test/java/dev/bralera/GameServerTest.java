package dev.bralera;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.game.GameServer;
import standin.link.GameLink;

/**
 * The game-server mod run by the stand-in game server, each loader's way, with a raw game-link client. A JVM
 * builds each loader's mod once and Bralera keeps the last loader that built it, so the Fabric-only case runs
 * before the loaders take turns.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameServerTest {
    @TempDir
    Path dir;

    /** A free UDP port for the voice server, on loopback only. */
    private static void voiceConfig(Path gameDir) throws IOException {
        int port = WirePeer.freePort();
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bralera.properties"),
                "bind_host=127.0.0.1\npublic_host=127.0.0.1\nport=" + port + "\n");
    }

    private static GameLink join(GameServer server, String name, String... channels) throws IOException {
        GameLink link = GameLink.connect("127.0.0.1", server.port());
        link.send(new GameLink.Login(name, GameLink.offlineId(name), List.of(channels), "en_us"));
        return link;
    }

    /** The next frame that passes {@code wanted}, skipping others (the PLAYERS of every tick). */
    private static GameLink.Frame await(GameLink link, Predicate<GameLink.Frame> wanted) throws IOException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            GameLink.Frame f = link.read();
            if (f == null) break;
            if (wanted.test(f)) return f;
        }
        throw new AssertionError("no such frame within 10 s");
    }

    private static byte[] custom(GameLink link, String channel) throws IOException {
        return GameLink.Custom.of(await(link, f -> f.type() == GameLink.CUSTOM && uncheckedChannel(f).equals(channel)).body()).data();
    }

    private static String uncheckedChannel(GameLink.Frame f) {
        try {
            return GameLink.Custom.of(f.body()).channel();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static <T> T decode(StreamCodec<RegistryFriendlyByteBuf, T> codec, byte[] bytes) {
        return codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }

    private static byte[] encode(VoiceTunnelPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        VoiceTunnelPayload.CODEC.encode(buf, payload);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** HELLO: type, uuid, key (native-core.md). */
    private static byte[] hello(UUID id, byte[] key) {
        return ByteBuffer.allocate(33).put((byte) 0x01).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).put(key).array();
    }

    // S2 on each loader: version and setup payloads as the codecs write them, then a HELLO through the
    // tunnel is answered with WELCOME through the tunnel.
    @Order(2)
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void clientWithTheModGetsVersionSetupAndTunnel(String loader) throws Exception {
        Path gameDir = dir.resolve(loader);
        voiceConfig(gameDir);
        GameServer server = GameServer.start(loader, 0, gameDir);
        try (GameLink link = join(server, "Steve", "bralera:version", "bralera:setup_v4", "bralera:voice_v4")) {
            UUID id = GameLink.offlineId("Steve");
            VersionPayload version = decode(VersionPayload.CODEC, custom(link, "bralera:version"));
            assertEquals(4, version.protocol());
            assertTrue(version.voiceAvailable());

            VoiceSetupPayload setup = decode(VoiceSetupPayload.CODEC, custom(link, "bralera:setup_v4"));
            assertEquals("127.0.0.1", setup.host());
            assertEquals(Bralera.config().port, setup.port());
            assertEquals(16, setup.key().length);
            assertEquals(id, new UUID(setup.idMsb(), setup.idLsb()));

            link.send(new GameLink.Custom("bralera:voice_v4", encode(new VoiceTunnelPayload(hello(id, setup.key())))));
            byte[] welcome = decode(VoiceTunnelPayload.CODEC, custom(link, "bralera:voice_v4")).data();
            assertEquals(0x81, welcome[0] & 0xFF);
        } finally {
            server.stop();
            assertTrue(server.awaitStop(5000));
        }
    }

    // S1: the first start in this JVM rewrites the config with every key, a bad number back to its default.
    // S3: a client whose Bralera speaks protocol 3 (no version channel) is told in chat.
    @Order(1)
    @Test
    void configIsRewrittenAndOlderProtocolGetsTheNotice() throws Exception {
        voiceConfig(dir);
        Path file = dir.resolve("config/bralera.properties");
        Files.writeString(file, "max_distance=far\n", StandardOpenOption.APPEND);
        GameServer server = GameServer.start("fabric", 0, dir);
        Properties written = new Properties();
        try (var r = Files.newBufferedReader(file)) {
            written.load(r);
        }
        assertEquals(9, written.size());
        assertEquals("48.0", written.getProperty("max_distance"));
        try (GameLink link = join(server, "Old", "bralera:setup_v3", "bralera:voice_v3")) {
            GameLink.Chat chat = GameLink.Chat.of(await(link, f -> f.type() == GameLink.CHAT).body());
            assertEquals(Protocol.legacyNotice(Protocol.ClientKind.OLDER, "en_us"), chat.text());
        } finally {
            server.stop();
            assertTrue(server.awaitStop(5000));
        }
    }

    // S10 through Bralera's tick: stone between two talking players gives the listener's VOICE an occlusion
    // byte, traced from where the listener stands also after a respawn. S13: a client that leaves is dropped
    // from the core; stop stops the core and frees its port. NeoForge, the last loader this JVM built.
    @Order(3)
    @Test
    void wallsOccludeAndLeaveAndStopDropEveryone() throws Exception {
        voiceConfig(dir);
        GameServer server = GameServer.start("neoforge", 0, dir);
        try (GameLink a = join(server, "Ann", "bralera:setup_v4"); GameLink b = join(server, "Ben", "bralera:setup_v4")) {
            VoiceSetupPayload sa = decode(VoiceSetupPayload.CODEC, custom(a, "bralera:setup_v4"));
            VoiceSetupPayload sb = decode(VoiceSetupPayload.CODEC, custom(b, "bralera:setup_v4"));
            // The PLAYERS after a setup ends the tick that gave the core that player's dimension.
            await(a, f -> f.type() == GameLink.PLAYERS);
            await(b, f -> f.type() == GameLink.PLAYERS);
            b.send(new GameLink.Move(4, 64, 0, 0, 0));
            try (WirePeer ann = new WirePeer(GameLink.offlineId("Ann"), sa.key(), sa.port()).connect();
                 WirePeer ben = new WirePeer(GameLink.offlineId("Ben"), sb.key(), sb.port()).connect()) {
                ann.send(ann.voice(1, BraleraNative.TALK_NORMAL, new byte[1920]));
                assertEquals(0, ben.next(WirePeer.VOICE_OUT, 2000)[32]);
                server.console("block 2 65 0 stone");
                int occlusion = 0;
                for (int seq = 2; occlusion == 0 && seq < 40; seq++) {
                    Thread.sleep(50);
                    ann.send(ann.voice(seq, BraleraNative.TALK_NORMAL, new byte[1920]));
                    occlusion = ben.next(WirePeer.VOICE_OUT, 2000)[32] & 0xFF;
                }
                assertTrue(occlusion > 0);
                // B8: a respawn gives Ben a new player object; walls are traced from where he now stands.
                server.console("kill Ben");
                server.console("respawn Ben");
                b.send(new GameLink.Move(4, 64, 6, 0, 0));
                for (int seq = 40; occlusion != 0 && seq < 80; seq++) {
                    Thread.sleep(50);
                    ann.send(ann.voice(seq, BraleraNative.TALK_NORMAL, new byte[1920]));
                    occlusion = ben.next(WirePeer.VOICE_OUT, 2000)[32] & 0xFF;
                }
                assertEquals(0, occlusion);
            }
            b.close();
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (BraleraNative.serverStatus(Bralera.voiceServer())[0] != 1 && System.nanoTime() < end) Thread.sleep(50);
            assertEquals(1, BraleraNative.serverStatus(Bralera.voiceServer())[0]);
            server.stop();
            assertTrue(server.awaitStop(5000));
            assertEquals(0, Bralera.voiceServer());
            new DatagramSocket(sa.port(), InetAddress.getLoopbackAddress()).close();
        } finally {
            server.stop();
        }
    }

    // S12: Bench reads its settings once per JVM, so the benchmark runs in a server of its own; the test
    // plays the virtual players' clients (a HELLO each) so the run goes straight on to measuring.
    @Test
    void benchmarkWritesItsReport() throws Exception {
        voiceConfig(dir);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-Dbralera.bench=2", "-Dbralera.bench.seconds=1",
                "-cp", System.getProperty("java.class.path"), GameServer.class.getName(), "--loader", "forge", "--port", "0")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        try {
            Path keys = dir.resolve("bralera-bench/keys.txt");
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            while (!Files.exists(keys) && System.nanoTime() < end) Thread.sleep(200);
            List<String> lines = Files.readAllLines(keys);
            int port = Integer.parseInt(lines.get(0).split(" ")[1]);
            try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                for (String line : lines.subList(1, lines.size())) {
                    String[] f = line.split(" ");
                    byte[] hello = hello(new UUID(Long.parseUnsignedLong(f[0].substring(0, 16), 16),
                            Long.parseUnsignedLong(f[0].substring(16), 16)), HexFormat.of().parseHex(f[1]));
                    udp.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), port));
                }
            }
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the benchmark server halts itself");
            String report = Files.readString(dir.resolve("bralera-bench/report.md"));
            assertTrue(report.contains("servidor de Forge\n\n2 jugadores virtuales"), report);
        } finally {
            p.destroyForcibly();
        }
    }
}
