/*
 * Runs the Bralera Bukkit plug-in end to end on an in-memory Bukkit server. Before each test it
 * finds a free loopback UDP port, writes it into bralera.properties, loads the plug-in from the
 * temp directory and enables it; the plug-in is disabled after each test. Each Client is a joined
 * player whose plug-in messages and chat are recorded. Tests advance the server with ticks() and
 * poll those records. Voice traffic goes as WirePeer packets wrapped with
 * SetupMessage.encodeTunnel on the voice channel, and replies are unwrapped with decodeTunnel. One
 * test starts a second JVM to check the plug-in without the native library.
 */
package dev.bralera.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import dev.bralera.BraleraNative;
import dev.bralera.Protocol;
import dev.bralera.SetupMessage;
import dev.bralera.WirePeer;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bukkit.PluginLoader;

/** The plug-in as the Bukkit stand-in loads it from plugin.yml, driven tick by tick. */
class BukkitPluginTest {
    /**
     * The _v4 channel names go with the protocol 4 that the version payload reports; a player
     * registering only bralera:setup_v3 plays an older client.
     */
    private static final String SETUP = "bralera:setup_v4", VOICE = "bralera:voice_v4", VERSION = "bralera:version";

    @TempDir Path dir;
    private final Server server = new Server();
    private final World world = new World("world");
    private final List<String> log = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;
    /**
     * The voice core's UDP port, kept so the last test can show it is bound while the plug-in is
     * enabled and released by disable.
     */
    private InetSocketAddress udp;

    /** A joined player that keeps what it receives. */
    private final class Client {
        final Player player;
        /**
         * Every plug-in message in arrival order as channel and payload; a copy-on-write list lets
         * until() remove entries while it walks a snapshot.
         */
        final List<Map.Entry<String, byte[]>> got = new CopyOnWriteArrayList<>();
        final List<String> chat = new CopyOnWriteArrayList<>();

        /**
         * The sinks are set before the join event so nothing sent on join is lost, and channels
         * are added only after joining, as a client registers them.
         */
        Client(String name, String... channels) {
            player = new Player(server, UUID.randomUUID(), name, new Location(world, 0, 64, 0));
            player.setPluginMessageSink((c, m) -> got.add(Map.entry(c, m)));
            player.setMessageSink(chat::add);
            server.addPlayer(player);
            server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            for (String c : channels) player.addChannel(c);
        }

        List<byte[]> on(String channel) {
            return got.stream().filter(e -> e.getKey().equals(channel)).map(Map.Entry::getValue).toList();
        }

        /** A wire packet of this player sent as a plug-in message on the voice channel. */
        void tunnel(int type, byte[] body) {
            // The key comes from the first setup message, so this throws unless the player already
            // received its setup, which takes SETUP registered and a couple of ticks.
            byte[] key = SetupMessage.decodeSetup(on(SETUP).get(0)).key();
            server.getMessenger().dispatchIncomingMessage(player, VOICE,
                    SetupMessage.encodeTunnel(WirePeer.packet(type, player.getUniqueId(), key, body)));
        }

        /** The tunnelled packets that came, up to the first of that type (last), taken off got. */
        List<byte[]> until(int type) throws InterruptedException {
            List<byte[]> seen = new ArrayList<>();
            // Up to 200 passes 10 ms apart, about 2 s; the sleep sits in the update clause, so the
            // first pass runs at once.
            for (int i = 0; i < 200; i++, Thread.sleep(10)) {
                for (Map.Entry<String, byte[]> e : got) {
                    // remove returns false for an entry already taken, so each tunnelled message
                    // is decoded once; messages on other channels stay in got.
                    if (!e.getKey().equals(VOICE) || !got.remove(e)) continue;
                    seen.add(SetupMessage.decodeTunnel(e.getValue()));
                    // Stops at the first packet of the wanted type, leaving later ones in got for
                    // the next call; after HELLO, until(WELCOME) returns every tunnelled packet up
                    // to and including WELCOME.
                    if ((seen.get(seen.size() - 1)[0] & 0xFF) == type) return seen;
                }
            }
            throw new AssertionError("no packet " + type + " for " + player.getName());
        }
    }

    /** The console, keeping its replies. */
    private static final class Console extends ConsoleCommandSender {
        final List<String> said = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) { said.add(message); }
    }

    @BeforeEach
    void enable() throws Exception {
        // The core must load here; the case without it runs in a separate process, as the comment
        // in the first test explains.
        assertTrue(BraleraNative.load(true));
        Files.createDirectories(dir.resolve("Bralera"));
        // The socket closes at once so the plug-in can bind the port itself.
        try (DatagramSocket free = new DatagramSocket(0)) { // a free port, to see it closed on disable
            udp = new InetSocketAddress("127.0.0.1", free.getLocalPort());
        }
        Files.writeString(dir.resolve("Bralera/bralera.properties"), "bind_host=127.0.0.1\nport=" + udp.getPort());
        Bukkit.setServer(server);
        plugin = PluginLoader.load(server, dir.toFile());
        // The handler is attached before enabling so the log line written on enable is captured.
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        server.getPluginManager().enablePlugin(plugin);
    }

    @AfterEach
    void disable() {
        server.getPluginManager().disablePlugin(plugin);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    @Test
    void enablesWithAndWithoutTheNativeCore() throws Exception {
        assertTrue(log.stream().anyMatch(l -> l.contains("(modo Paper)")), log.toString());
        assertTrue(Files.exists(dir.resolve("Bralera/bralera.properties")));
        Console console = new Console();
        assertTrue(server.dispatchCommand(console, "voice status"));
        assertTrue(console.said.get(0).contains("Voice server status"), console.said.toString());

        // Without the core (a library that is not there, in a JVM of its own: load runs once per
        // process), the stand-in server still enables the plug-in and /voz answers.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.language=en",
                "-Dbralera.native.path=" + dir.resolve("missing.so"), "standin.bukkit.BukkitServer", "--port", "0")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after "stop" ends the input, and waitFor caps the run at 30 s;
        // -Duser.language=en keeps the replies in English for the string checks.
        p.getOutputStream().write("/voz status\nstop\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.contains("Voice chat is not running on this server."), out);
        assertFalse(out.contains("modo Paper"), out);
        assertEquals(0, p.exitValue(), out);
    }

    @Test
    void joiningClientGetsItsSetupAndVersionOrLaterTheNotice() throws InterruptedException {
        // The clock starts before the clients join, so the delay asserted later is measured from
        // joining.
        long joined = System.nanoTime();
        Client alice = new Client("Alice", SETUP, VOICE, VERSION);
        // Old registers only the older setup channel, so it gets no setup and no version at join.
        Client old = new Client("Old", "bralera:setup_v3");
        ticks(2);
        assertEquals(1, alice.on(SETUP).size());
        SetupMessage.Setup setup = SetupMessage.decodeSetup(alice.on(SETUP).get(0));
        assertEquals(alice.player.getUniqueId().getMostSignificantBits(), setup.idMsb());
        assertEquals(16, setup.key().length);
        // registering the version channel answers at once
        SetupMessage.Version v = SetupMessage.decodeVersion(alice.on(VERSION).get(0));
        assertEquals(4, v.protocol());
        assertTrue(v.voiceAvailable());
        assertTrue(old.got.isEmpty() && old.chat.isEmpty());

        // the check 3 s after joining: the notice for another protocol, no second version
        long deadline = joined + TimeUnit.SECONDS.toNanos(6);
        // Ticks every 20 ms for up to 6 s until Old gets chat; the 2900 ms floor leaves a little
        // slack around the 3 s check.
        while (old.chat.isEmpty() && System.nanoTime() < deadline) {
            ticks(1);
            Thread.sleep(20);
        }
        assertTrue(System.nanoTime() - joined >= TimeUnit.MILLISECONDS.toNanos(2900));
        assertEquals(1, old.chat.size());
        assertEquals(Protocol.legacyNotice(Protocol.ClientKind.OLDER, "en_us"), old.chat.get(0));
        // Two more ticks show the delayed check sends no second version to Alice.
        ticks(2);
        assertEquals(1, alice.on(VERSION).size());
        assertTrue(alice.chat.isEmpty());
    }

    @Test
    void channelsRegisteredAfterJoiningSetUpOnceAndTunnelOnSpigot() throws Exception {
        // On Spigot the setup goes out as soon as its channel is registered, before the voice channel.
        server.getPluginManager().disablePlugin(plugin);
        // Reloaded with the "spigot" variant, where the setup is sent when its channel is
        // registered.
        plugin = PluginLoader.load(server, dir.toFile(), "spigot");
        server.getPluginManager().enablePlugin(plugin);
        Client late = new Client("Late");
        ticks(2);
        assertTrue(late.got.isEmpty());
        late.player.addChannel(SETUP);
        // the client registering the same channel again
        server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(late.player, SETUP));
        late.player.addChannel(VOICE);
        ticks(3);
        assertEquals(1, late.on(SETUP).size());
        late.tunnel(WirePeer.HELLO, new byte[0]);
        late.until(WirePeer.WELCOME);
    }

    @Test
    void vozFromAPlayerAndTheConsole() throws InterruptedException {
        Client alice = new Client("Alice", SETUP, VOICE);
        ticks(2);
        assertTrue(server.dispatchCommand(alice.player, "voz group create sala"));
        assertEquals(List.of("§6[Bralera]§r You created the group sala and are its owner."), alice.chat);
        // bralera.admin defaults to op
        server.dispatchCommand(alice.player, "voz status");
        // Index 1 is the reply to the status command; only its §c colour code is checked.
        assertTrue(alice.chat.get(1).contains("§c"), alice.chat.toString());

        Console console = new Console();
        server.dispatchCommand(console, "voz grupo lista");
        // The console gets two lines for the list, the second naming the group sala.
        assertTrue(console.said.size() == 2 && console.said.get(1).contains("sala"), console.said.toString());
        server.dispatchCommand(console, "voz mute Alice");
        assertTrue(console.said.get(2).contains("Alice"), console.said.toString());
        // Tab completion for mute offers online player names that start with the typed prefix.
        assertTrue(server.getPluginCommand("voice").tabComplete(console, "voice", new String[] {"mute", "Al"})
                .contains("Alice"));

        // group events reach the members from the 100 ms event thread
        Client bob = new Client("Bob", SETUP, VOICE);
        ticks(2);
        server.dispatchCommand(bob.player, "voz group join sala");
        // Waits up to 5 s, since the join notice comes from another thread and not from this call.
        for (int i = 0; i < 500 && alice.chat.stream().noneMatch(c -> c.contains("Bob")); i++) Thread.sleep(10);
        assertTrue(alice.chat.get(alice.chat.size() - 1).contains("Bob§r joined"), alice.chat.toString());
    }

    @Test
    void tunnelCarriesVoiceWithPositionRoleAndWallsUntilQuitAndDisable() throws Exception {
        Client alice = new Client("Alice", SETUP, VOICE), bob = new Client("Bob", SETUP, VOICE);
        bob.player.teleport(new Location(world, 4, 64, 0));
        ticks(2);
        alice.tunnel(WirePeer.HELLO, new byte[0]);
        bob.tunnel(WirePeer.HELLO, new byte[0]);
        alice.until(WirePeer.WELCOME);
        bob.until(WirePeer.WELCOME);
        // The VOICE body as WirePeer.voice lays it out: sequence 1 as a big-endian short, the talk
        // mode byte, then two PCM bytes.
        byte[] talk = {0, 1, BraleraNative.TALK_NORMAL, 9, 9};
        alice.tunnel(WirePeer.VOICE, talk);
        List<byte[]> got = bob.until(WirePeer.VOICE_OUT);
        ByteBuffer heard = ByteBuffer.wrap(got.get(got.size() - 1));
        // -4 is Alice's x of 0 minus Bob's x of 4.
        assertEquals(-4f, heard.getFloat(20)); // positions pushed by the ticks
        // Bytes 19 and 32 are zero while nothing stands between the players and no water is at
        // Alice's eyes.
        assertEquals(0, heard.get(19));
        assertEquals(0, heard.get(32));

        // stone between them, water at Alice's eyes: occlusion and the underwater flag after 4 ticks
        world.getBlockAt(2, 65, 0).setType(Material.STONE);
        world.getBlockAt(0, 65, 0).setType(Material.WATER);
        alice.tunnel(WirePeer.VOICE, talk); // the walls pass takes pairs heard in the last 500 ms
        // Four ticks let the walls pass run on the pair just heard.
        ticks(4);
        // Drops the VOICE_OUT from the first send, which may predate the walls pass.
        bob.until(WirePeer.VOICE_OUT);
        alice.tunnel(WirePeer.VOICE, talk);
        got = bob.until(WirePeer.VOICE_OUT);
        heard = ByteBuffer.wrap(got.get(got.size() - 1));
        // After the stone, byte 19 reads 16, and byte 32 is no longer zero with the water.
        assertEquals(16, heard.get(19));
        assertNotEquals(0, heard.get(32));

        // a spectator (rule ghost) is not heard by the living
        alice.player.setGameMode(GameMode.SPECTATOR);
        ticks(1);
        alice.tunnel(WirePeer.VOICE, talk);
        // The server takes packets in order, so once the PONG arrives, all it sent for Alice's
        // voice has come, and none of it may be VOICE_OUT.
        bob.tunnel(WirePeer.PING, new byte[8]);
        assertTrue(bob.until(WirePeer.PONG).stream().allMatch(p -> (p[0] & 0xFF) != WirePeer.VOICE_OUT));

        // quitting drops the player from the core; disabling stops it
        server.getPluginManager().callEvent(new PlayerQuitEvent(bob.player));
        server.removePlayer(bob.player);
        Console console = new Console();
        server.dispatchCommand(console, "voz status");
        assertTrue(console.said.stream().anyMatch(l -> l.contains("Players: 1 registered")), console.said.toString());
        // The BindException shows the core still holds the port; after disable a socket binds to
        // it, so the port was released.
        assertThrows(BindException.class, () -> new DatagramSocket(udp));
        server.getPluginManager().disablePlugin(plugin);
        new DatagramSocket(udp).close();
    }

    @Test
    void spigotSchedulerRunsTrackedTasksEveryTick() {
        // A scheduler made directly on the enabled plug-in: trackEveryTick runs the task each tick
        // for that player, a second call replaces the first, and untrack stops it, so first stays
        // at 3 and second at 2.
        BukkitScheduling scheduling = new BukkitScheduling(plugin);
        Player p = new Client("Steve").player;
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        scheduling.trackEveryTick(p, first::incrementAndGet);
        ticks(3);
        assertEquals(3, first.get());
        scheduling.trackEveryTick(p, second::incrementAndGet); // replaces the first
        ticks(2);
        scheduling.untrack(p.getUniqueId());
        ticks(2);
        assertEquals(3, first.get());
        assertEquals(2, second.get());
    }
}
