package dev.bralera.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.bralera.BraleraNative;
import dev.bralera.VersionPayload;
import dev.bralera.WirePeer;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.link.GameLink;

/**
 * The game-client mod as the stand-in game client runs it, driven through its console lines. Each case is a game
 * process of its own: a class loader holding the class path (the mod keeps its client state in statics, and a
 * JVM builds each loader's mod once); LWJGL, whose natives load once per JVM, is shared.
 */
class GameClientTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void tone() throws IOException {
        Path mic = Path.of(System.getenv("BRALERA_MIC"));
        ByteBuffer tone = ByteBuffer.allocate(96_000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48_000; i++) tone.putShort((short) (i % 96 < 48 ? 16384 : -16384));
        if (!Files.exists(mic)) Files.write(mic, tone.array());
    }

    /** One game process: a stand-in server and client built in a class loader of their own. */
    private static final class Game implements AutoCloseable {
        final List<String> out = new CopyOnWriteArrayList<>();
        final URLClassLoader classes;
        Object server;
        Object client;

        Game() throws IOException {
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(Path.of(entry).toUri().toURL());
            }
            ClassLoader shared = GameClientTest.class.getClassLoader();
            classes = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
                @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    return name.startsWith("org.lwjgl.") ? shared.loadClass(name) : super.loadClass(name, resolve);
                }
            };
        }

        /** A static or instance method of a class in this process, called with its thread's class loader. */
        Object call(Object target, String type, String method, Object... args) throws Exception {
            Thread t = Thread.currentThread();
            ClassLoader before = t.getContextClassLoader();
            t.setContextClassLoader(classes);
            try {
                for (Method m : classes.loadClass(type).getMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
                }
                throw new NoSuchMethodException(type + "." + method);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception cause ? cause : e;
            } finally {
                t.setContextClassLoader(before);
            }
        }

        void client(String loader, String name, Path gameDir) throws Exception {
            client = call(null, "standin.game.GameClient", "create", loader, name, gameDir, (Consumer<String>) out::add);
        }

        void connect(int port) throws Exception {
            call(client, "standin.game.GameClient", "connect", "127.0.0.1", port);
        }

        int server(String loader, Path gameDir) throws Exception {
            server = call(null, "standin.game.GameServer", "start", loader, 0, gameDir);
            return (int) call(server, "standin.game.GameServer", "port");
        }

        String run(String line) throws Exception {
            return (String) call(client, "standin.game.GameClient", "run", line);
        }

        /** Runs {@code line} until what it prints contains {@code wanted} (10 s at most). */
        String await(String line, String wanted) throws Exception {
            String got = "";
            for (int i = 0; i < 100 && !got.contains(wanted); i++) {
                if (i > 0) Thread.sleep(100);
                got = run(line);
            }
            assertTrue(got.contains(wanted), got);
            return got;
        }

        /** Clicks the widget whose label starts with {@code label} (the {@code n}th of them) on the open screen. */
        String click(String label, int n) throws Exception {
            Matcher m = Pattern.compile("\\[(\\d+)] " + Pattern.quote(label)).matcher(run("screen"));
            for (int i = 0; i <= n; i++) assertTrue(m.find(), "no widget " + label);
            return run("click " + m.group(1));
        }

        @Override
        public void close() throws Exception {
            if (client != null) call(client, "standin.game.GameClient", "close");
            if (server != null) {
                call(server, "standin.game.GameServer", "stop");
                call(server, "standin.game.GameServer", "awaitStop", 5000L);
            }
            classes.close();
        }
    }

    /** The voice server on a free loopback UDP port, through the tunnel (read when the mod is built). */
    private static void voiceConfig(Path gameDir) throws IOException {
        int port = WirePeer.freePort();
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bralera.properties"),
                "bind_host=127.0.0.1\npublic_host=127.0.0.1\ntransport=tunnel\nport=" + port + "\n");
    }

    private static Properties properties(Path file) throws IOException {
        Properties p = new Properties();
        try (var in = Files.newBufferedReader(file)) {
            p.load(in);
        }
        return p;
    }

    // C1 on each loader, server and client in one process: the version and setup payloads reach the client's
    // receivers, and the session comes up through the tunnel payloads both ways. C2-C4 with a second game (Alex)
    // and a bot without voice: who speaks, talking with the tunnel mark, the group line and the mic bar; the icons;
    // the mute key and a deafen key bound in the keys screen, with their overlays.
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void clientReachesAVoiceSessionThroughTheTunnel(String loader) throws Exception {
        voiceConfig(dir);
        try (Game game = new Game(); Game alex = new Game()) {
            game.client(loader, "Steve", dir);
            int port = game.server(loader, dir);
            game.connect(port);
            game.await("hud", "Push to talk  [tunnel]");
            game.call(game.server, "standin.game.GameServer", "console", "bot Bot 3 64 0");
            alex.client(loader, "Alex", dir.resolve("alex"));
            alex.connect(port);
            alex.await("hud", "Push to talk  [tunnel]");
            alex.run("hold push_to_talk");
            game.await("hud", "\u266a Alex");
            game.await("icons", "Alex at 0.0 64.0 0.0: \u266a  (green)");
            game.await("icons", "Bot at 3.0 64.0 0.0: no voice");

            game.run("/voz group create Cueva");
            game.run("hold push_to_talk");
            // The group, the talk state and the mic level each reach the HUD in their own time.
            game.await("hud", "\u2691 Cueva  [owner]");
            game.await("hud", "Talking  [tunnel]");
            game.await("hud", "mic bar: 50/50 px");
            game.run("press toggle_mute");
            alex.await("icons", "Steve at 0.0 64.0 0.0: muted");
            game.run("press open_settings");
            game.await("screen", "Keys");
            game.click("Keys", 0);
            game.click("Not Bound", 1);
            game.run("key 66");
            game.click("Done", 0);
            game.click("Done", 0);
            game.run("key 66");
            alex.await("icons", "Steve at 0.0 64.0 0.0: deafened");
            assertTrue(game.out.containsAll(List.of("[overlay] Microphone muted", "[overlay] Deafened")), game.out.toString());
        }
    }

    // C8 from a link server of our own, to a client whose native core is missing: that notice; an older
    // protocol's channel in minecraft:register (the legacy notice, 5 s after joining); then the version payloads of
    // a server without voice and of a newer one. Each notice in chat, and the HUD's red line.
    @Test
    void notices() throws Exception {
        System.setProperty("bralera.native.path", dir.resolve("missing.so").toString());
        try (Game game = new Game(); ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            try {
                game.client("fabric", "Steve", dir);
            } finally {
                System.clearProperty("bralera.native.path");
            }
            game.connect(listener.getLocalPort());
            try (GameLink link = new GameLink(listener.accept())) {
                assertTrue(GameLink.Login.of(link.read().body()).channels().contains("bralera:version"));
                game.await("hud", "Voice unavailable");
                link.send(new GameLink.Custom("minecraft:register", "minecraft:brand\0bralera:setup_v3".getBytes(StandardCharsets.UTF_8)));
                game.await("hud", "Voice: incompatible server");
                for (VersionPayload v : List.of(new VersionPayload(4, "1.0.0", false), new VersionPayload(5, "9.0.0", true))) {
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
                    VersionPayload.CODEC.encode(buf, v);
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    link.send(new GameLink.Custom("bralera:version", bytes));
                    game.await("hud", v.voiceAvailable() ? "Voice: incompatible server" : "Voice: server offline");
                }
                for (String notice : List.of("not available on this platform", "older Bralera protocol (3)",
                        "voice server is not running", "newer Bralera (9.0.0)")) {
                    assertTrue(game.out.stream().anyMatch(l -> l.startsWith("[chat] [Bralera]") && l.contains(notice)), notice);
                }
            }
        }
    }

    // C5-C7 with eight other players: settings toggles saved; player volumes paged, raised, reset and muted; a key
    // rebound and another unbound with Escape, saved when the keys screen closes; C2 a toggle-mode key bound and
    // pressed (saved); C11 all of it read back by a new game.
    @Test
    void screensAreBuiltClickedAndSaved() throws Exception {
        voiceConfig(dir);
        try (Game game = new Game()) {
            game.client("fabric", "Steve", dir);
            int port = game.server("fabric", dir);
            for (int i = 1; i <= 8; i++) game.call(game.server, "standin.game.GameServer", "console", "bot Bot" + i + " " + i + " 64 0");
            game.connect(port);
            game.await("icons", "Bot8");

            game.run("press open_settings");
            game.await("screen", "Screen: Voice Settings");
            assertTrue(game.click("Noise suppression", 0).contains("Noise suppression: OFF"));
            assertTrue(game.click("Mode: Push to talk", 0).contains("Mode: Voice activation"));

            String players = game.click("Players", 0);
            assertTrue(players.contains("Bot7") && !players.contains("Bot8"), players);
            game.click("+", 0);
            game.click("+", 0);
            assertTrue(game.click("+", 1).contains("110%"));
            assertTrue(game.click("120%", 0).contains("[1] 100%"));
            game.click("Mute", 0);
            assertTrue(game.click("0%", 0).contains("[3] Mute"), "raised by the value button, Bot1 can be muted again");
            assertTrue(game.click("\u25b6", 0).contains("Bot8"));
            game.click("Done", 0);

            String keys = game.click("Keys", 0);
            for (String k : List.of("V", "B", "G", "M", "J")) assertTrue(keys.contains("] " + k), keys);
            game.click("V", 0);
            assertTrue(game.run("key 71").contains("] G"));
            game.click("Not Bound", 0);
            game.run("key 86");
            game.click("B", 0);
            assertTrue(game.run("esc").contains("Not Bound"));
            game.click("Done", 0);
            assertTrue(game.click("Done", 0).contains("No screen open"));
            game.run("key 86");
            game.await("hud", "Push to talk");
            assertTrue(game.out.contains("[overlay] Push to talk"));

            Properties settings = properties(dir.resolve("config/bralera-client.properties"));
            assertEquals("false", settings.getProperty("noise_suppression"));
            assertEquals("0", settings.getProperty("mode"));
            assertFalse(settings.containsKey("player_volume." + GameLink.offlineId("Bot1")));
            assertEquals("1.1", settings.getProperty("player_volume." + GameLink.offlineId("Bot2")));
            List<String> options = Files.readAllLines(dir.resolve("options.txt"));
            assertTrue(options.contains("key_key.bralera.push_to_talk:71") && options.contains("key_key.bralera.whisper:-1"),
                    options.toString());

            game.call(game.client, "standin.game.GameClient", "close");
            game.client = null;
            try (Game again = new Game()) {
                again.client("fabric", "Steve", dir);
                again.connect(port);
                again.await("icons", "Bot8"); // the players screen lists who the server has sent
                again.run("press open_settings");
                String screen = again.await("screen", "Mode: Push to talk");
                assertTrue(screen.contains("Noise suppression: OFF"), screen);
                assertTrue(again.click("Players", 0).contains("[5] 110%"));
                // Pressed last: once the engine is up, the press would switch the mode the screen shows.
                assertTrue(again.run("press toggle_mode").contains("(V)"));
            }
        }
    }

    // C9: a stone block put between the listener and a speaker makes the world sensor occlude that speaker, and
    // the engine mixes the speaker quieter.
    @Test
    void blockBetweenPlayersOccludesTheSpeaker() {
        assertTrue(BraleraNative.load(false));
        long engine = BraleraNative.replayStart();
        UUID id = GameLink.offlineId("Alex");
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        RemotePlayer alex = new RemotePlayer(level, new GameProfile(id, "Alex"));
        alex.setPos(4, 64, 0);
        level.players().add(alex);
        Minecraft mc = new Minecraft(dir);
        mc.level = level;
        WorldSensor sensor = new WorldSensor();
        byte[] frame = new byte[21 + 1920];
        ByteBuffer.wrap(frame).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).put((byte) 0).putFloat(48f);
        Arrays.fill(frame, 21, frame.length, (byte) 0x20);
        double[] energy = new double[2];
        for (int wall = 0; wall < 2; wall++) {
            if (wall == 1) level.setBlockAndUpdate(new BlockPos(2, 65, 0), Blocks.STONE.defaultBlockState());
            for (int i = 0; i < 3; i++) assertTrue(BraleraNative.replayFeed(engine, frame));
            for (int tick = 0; tick < 2; tick++) {
                sensor.tick(mc, engine, new long[] {id.getMostSignificantBits(), id.getLeastSignificantBits(), 0}, new Vec3(0, 65.62, 0), null);
            }
            for (float v : BraleraNative.replayRender(engine, 960)) energy[wall] += v * v;
        }
        BraleraNative.clientStop(engine);
        assertTrue(energy[1] > 0 && energy[1] < energy[0] * 0.7, energy[1] + " / " + energy[0]);
    }
}
