/*
 * Runs each proxy program, BungeeProxy and VelocityProxy, as a child JVM with the plug-in loaded,
 * in front of a ServerSocket acting as the lobby backend. GameLink clients act as players, and the
 * tests check setup rewriting, route teardown and command handling. start() must run first in
 * every test. It picks free ports and writes the relay properties into the plug-in data directory.
 * It then builds the class path, launches the process, and waits on the output queue, which a
 * daemon thread fills from the merged stdout and stderr. stop() kills the process and closes the
 * backend socket.
 */
package dev.bralera.proxy;

import static org.junit.jupiter.api.Assertions.*;

import dev.bralera.Messages;
import dev.bralera.SetupMessage;
import dev.bralera.WirePeer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.link.GameLink;

/** Each stand-in proxy program running the plug-in from its metadata, in front of a fake backend on the game link. */
class ProxyPluginsTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @TempDir Path dir;
    Process proxy;
    ServerSocket backend;
    /**
     * port is the proxy's game port that clients join, and voicePort is the UDP relay port the
     * plug-in is configured with.
     */
    int port, voicePort;
    /**
     * Every line the proxy prints lands here; await() consumes lines up to the first match.
     */
    final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    @AfterEach
    void stop() throws Exception {
        // Waits for the killed process to exit before the backend socket closes.
        proxy.destroyForcibly().waitFor();
        backend.close();
    }

    /** Starts the program; BungeeCord takes the plug-in as a jar in ./plugins, Velocity from the class path. */
    void start(String program) throws Exception {
        backend = new ServerSocket(0, 5, LOOPBACK);
        // A 5 s accept timeout, so a proxy that never connects fails accept() instead of hanging.
        backend.setSoTimeout(5000);
        // Opening and closing these sockets only reserves two free port numbers, which the proxy
        // binds later.
        try (var s = new ServerSocket(0, 5, LOOPBACK); var u = new DatagramSocket(0, LOOPBACK)) {
            port = s.getLocalPort();
            voicePort = u.getLocalPort();
        }
        boolean bungee = program.equals("BungeeProxy");
        // The data directory is named "Bralera" for BungeeProxy and "bralera" for VelocityProxy.
        Path data = Files.createDirectories(dir.resolve(bungee ? "plugins/Bralera" : "plugins/bralera"));
        Files.writeString(data.resolve("bralera-proxy.properties"), "port=" + voicePort + "\nbind_host=127.0.0.1\n");
        Path classes = Path.of("target/classes").toAbsolutePath();
        // The class path combines the stubs build output and the dependency list in classpath.txt.
        String cp = Path.of("../stubs/target/classes").toAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("../stubs/target/classpath.txt")).trim();
        if (bungee) {
            try (var jar = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/bralera.jar")));
                 var files = Files.walk(classes)) {
                // Every regular file under target/classes goes into the jar under its path
                // relative to that directory.
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    jar.putNextEntry(new JarEntry(classes.relativize(p).toString()));
                    Files.copy(p, jar);
                }
            }
        } else {
            cp += File.pathSeparator + classes;
        }
        // Uses the java binary of the running JVM, with the backend registered as "lobby" and the
        // chosen game port.
        proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                "standin.proxy." + program, "--server", "lobby=127.0.0.1:" + backend.getLocalPort(), "--port", "" + port)
                .directory(dir.toFile()).redirectErrorStream(true).start();
        var reader = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
        Thread t = new Thread(() -> reader.lines().forEach(output::add));
        // A daemon thread does not keep the test JVM alive when the proxy output never ends.
        t.setDaemon(true);
        t.start();
        // The relay up on the configured port: the plug-in was built from its metadata with its data directory.
        await("voice forwarder on UDP port " + voicePort);
        await("Listening on");
    }

    /** Skips lines until one holds {@code text}; a proxy JVM that starts on a busy machine may take many seconds. */
    void await(String text) throws InterruptedException {
        var skipped = new StringBuilder();
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            String line = output.poll(100, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            // The section sign and the character after it are stripped before matching.
            if (line.replaceAll("\u00a7.", "").contains(text)) return;
            skipped.append('\n').append(line);
        }
        // Fails with every skipped line, so the failure shows what the proxy printed instead.
        fail("the proxy printed no line with: " + text + "; it printed:" + skipped);
    }

    static GameLink link(Socket s) throws Exception {
        s.setSoTimeout(5000);
        return new GameLink(s);
    }

    GameLink join(List<String> channels) throws Exception {
        var client = link(new Socket(LOOPBACK, port));
        // The login uses the offline id derived from the name, with the "en_us" locale.
        client.send(new GameLink.Login("alice", GameLink.offlineId("alice"), channels, "en_us"));
        return client;
    }

    static GameLink.Frame next(GameLink link, int type) throws Exception {
        // Frames of other types are skipped; the result is null once read() returns null.
        for (GameLink.Frame f; (f = link.read()) != null; ) if (f.type() == type) return f;
        return null;
    }

    static String plain(String key, Object... args) {
        return Messages.prefixed("en", key, args).replaceAll("\u00a7.", "");
    }

    static boolean received(DatagramSocket s) throws Exception {
        // A 500 ms wait, so "not received" comes back as false instead of blocking.
        s.setSoTimeout(500);
        try {
            s.receive(new DatagramPacket(new byte[64], 64));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"BungeeProxy", "VelocityProxy"})
    void setupIsRewrittenAndADisconnectDropsTheRoute(String program) throws Exception {
        start(program);
        var voice = UUID.randomUUID();
        byte[] key = new byte[16];
        key[0] = 9;
        try (var voiceServer = new DatagramSocket(0, LOOPBACK); var peer = new WirePeer(voice, key, voicePort);
             var client = join(List.of("bralera:setup_v4")); var server = link(backend.accept())) {
            var login = GameLink.Login.of(next(server, GameLink.LOGIN).body());
            // The backend sees the player's name and the advertised setup channel passed through.
            assertEquals(List.of("alice", List.of("bralera:setup_v4")), List.of(login.name(), login.channels()));

            server.send(new GameLink.Custom("bralera:setup_v4",
                    SetupMessage.encode("", voiceServer.getLocalPort(), key, 0, voice)));
            var s = SetupMessage.decodeSetup(GameLink.Custom.of(next(client, GameLink.CUSTOM).body()).data());
            // The client receives the rewritten setup, pointing at the relay port and keeping the
            // key.
            assertEquals(voicePort, s.port());
            assertArrayEquals(key, s.key());
            client.send(new GameLink.Command("voicenet"));
            // The next frame is the command's CHAT reply, so no second, unrewritten setup reached
            // the client before it.
            assertEquals(GameLink.CHAT, client.read().type(), "the original setup goes no further");
            peer.send(peer.hello());
            assertTrue(received(voiceServer), "voice reaches the backend through the relay");

            // The proxy closes the backend link only after its disconnect event.
            client.close();
            // The backend link ends with no further custom frame after the client closes.
            assertNull(next(server, GameLink.CUSTOM));
            peer.send(peer.hello());
            // With the route dropped, the same HELLO no longer reaches the voice server.
            assertFalse(received(voiceServer), "the route is gone");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"BungeeProxy", "VelocityProxy"})
    void proxyCommandsFromAPlayerAndTheConsole(String program) throws Exception {
        start(program);
        try (var client = join(List.of()); var server = link(backend.accept())) {
            // "vozred crear" is handled by the proxy and creates a group named Equipo.
            client.send(new GameLink.Command("vozred crear Equipo"));
            assertEquals(plain("net.created", "Equipo"),
                    GameLink.Chat.of(next(client, GameLink.CHAT).body()).text().replaceAll("\u00a7.", ""));
            // Player chat replies are also echoed into the log with the player's name.
            await("[chat alice] " + plain("net.created", "Equipo"));
            client.send(new GameLink.Command("help"));
            // Commands the plug-in does not own reach the backend unchanged.
            assertEquals("help", GameLink.Command.of(next(server, GameLink.COMMAND).body()).line(),
                    "other commands go to the backend");

            // Console commands go to the proxy process through its stdin, one line each.
            proxy.getOutputStream().write("/voicenet list\n".getBytes());
            proxy.getOutputStream().flush();
            await(plain("net.list_entry", "Equipo", 1));
        }
    }
}
