package dev.bralera.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bralera.VersionPayload;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.RegistryFriendlyByteBuf;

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

        void client(String loader, Path gameDir) throws Exception {
            client = call(null, "standin.game.GameClient", "create", loader, "Steve", gameDir, (Consumer<String>) out::add);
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
        int port;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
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
    // receivers, and the session comes up through the tunnel payloads both ways.
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void clientReachesAVoiceSessionThroughTheTunnel(String loader) throws Exception {
        voiceConfig(dir);
        try (Game game = new Game()) {
            game.client(loader, dir);
            int port = game.server(loader, dir);
            game.call(game.client, "standin.game.GameClient", "connect", "127.0.0.1", port);
            game.await("hud", "Push to talk  [tunnel]");
        }
    }

    // C8: a server announcing a newer protocol gets the notice in chat and the HUD's red line.
    @Test
    void serverNewerNotice() throws Exception {
        try (Game game = new Game(); ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            game.client("fabric", dir);
            game.call(game.client, "standin.game.GameClient", "connect", "127.0.0.1", listener.getLocalPort());
            try (GameLink link = new GameLink(listener.accept())) {
                assertTrue(GameLink.Login.of(link.read().body()).channels().contains("bralera:version"));
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
                VersionPayload.CODEC.encode(buf, new VersionPayload(5, "9.0.0", true));
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                link.send(new GameLink.Custom("bralera:version", bytes));
                game.await("hud", "Voice: incompatible server");
                assertTrue(game.out.stream().anyMatch(l -> l.startsWith("[chat] [Bralera] The server runs a newer Bralera (9.0.0)")),
                        game.out.toString());
            }
        }
    }

    // C5-C7 with eight other players: settings toggles saved; player volumes paged, raised and reset; a key
    // rebound and another unbound with Escape, saved when the keys screen closes.
    @Test
    void screensAreBuiltClickedAndSaved() throws Exception {
        voiceConfig(dir);
        try (Game game = new Game()) {
            game.client("fabric", dir);
            int port = game.server("fabric", dir);
            for (int i = 1; i <= 8; i++) game.call(game.server, "standin.game.GameServer", "console", "bot Bot" + i + " " + i + " 64 0");
            game.call(game.client, "standin.game.GameClient", "connect", "127.0.0.1", port);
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
            assertTrue(game.click("\u25b6", 0).contains("Bot8"));
            game.click("Done", 0);

            game.click("Keys", 0);
            game.click("Key 25", 0);
            assertTrue(game.run("key 71").contains("] G"));
            game.click("Key 5", 0);
            assertTrue(game.run("esc").contains("Not Bound"));
            game.click("Done", 0);
            assertTrue(game.click("Done", 0).contains("No screen open"));

            Properties settings = properties(dir.resolve("config/bralera-client.properties"));
            assertEquals("false", settings.getProperty("noise_suppression"));
            assertEquals("1", settings.getProperty("mode"));
            assertFalse(settings.containsKey("player_volume." + GameLink.offlineId("Bot1")));
            assertEquals("1.1", settings.getProperty("player_volume." + GameLink.offlineId("Bot2")));
            List<String> options = Files.readAllLines(dir.resolve("options.txt"));
            assertTrue(options.contains("key_key.bralera.push_to_talk:71") && options.contains("key_key.bralera.whisper:-1"),
                    options.toString());
        }
    }
}
