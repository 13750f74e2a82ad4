// Stand-in for a Minecraft dedicated server running Fabric, Forge or NeoForge: builds the mod as the loader
// does, posts the loader's events, ticks 20 times a second, takes game clients over the game link and
// reads console lines from stdin.
package standin.game;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.link.GameLink;

public final class GameServer {
    private static final Logger LOG = LoggerFactory.getLogger("GameServer");
    private static final long TICK_NANOS = 50_000_000L;

    private final String loaderName;
    private final ServerLoader loader;
    private final MinecraftServer server = new MinecraftServer();
    private final ServerSocket listener;
    /** Work for the server thread: console lines, client packets, joins and leaves, run at the start of a tick. */
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Executor serverThread = tasks::add;
    /** Players with a game client; bots have none. */
    private final Map<ServerPlayer, GameLink> links = new ConcurrentHashMap<>();
    /** Blocks set from the console, replayed to clients that join later. */
    private final Map<BlockPos, String> blocks = new LinkedHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean stopRequested;

    private GameServer(String loaderName, int port) throws IOException {
        this.loaderName = loaderName;
        this.loader = ServerLoader.of(loaderName);
        // Binds to the loopback address only, so no other machine can join, whereas a dedicated
        // server listens on every interface by default; port 0 picks any free port.
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    static {
        // NeoForge's bus logs through Log4j, which has no back end here: its own simple logger will do.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    public static void main(String[] args) throws Exception {
        String loader = null;
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (loader == null) {
            System.err.println("usage: game-server --loader fabric|forge|neoforge [--port N]");
            System.exit(2);
        }
        GameServer s = start(loader, port, Path.of(""));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) s.console(line);
            } catch (IOException ignored) {
                // No console: the server keeps running until stopped.
            }
        }, "console");
        console.setDaemon(true);
        console.start();
        s.awaitStop(Long.MAX_VALUE);
        // Native threads of the mod must not keep a stopped server alive.
        System.exit(0);
    }

    /** Builds the mod, starts the server and listens on {@code port} (0: any free port) at 127.0.0.1. */
    public static GameServer start(String loaderName, int port, Path gameDir) throws IOException {
        GameServer s = new GameServer(loaderName, port);
        s.loader.build(gameDir.toAbsolutePath());
        s.loader.setOut(s::sendCustom);
        // What vanilla provides that the mod runs: Bench forceloads its area (every chunk is loaded here).
        s.server.getCommands().getDispatcher().register(Commands.literal("forceload")
                .then(Commands.argument("area", StringArgumentType.greedyString()).executes(ctx -> 1)));
        s.loader.registerCommands(s.server.getCommands().getDispatcher());
        s.loader.started(s.server);
        Thread tick = new Thread(s::run, "Server thread");
        tick.start();
        Thread accept = new Thread(s::accept, "Server connections");
        accept.setDaemon(true);
        accept.start();
        LOG.info("{} server on 127.0.0.1:{}; console: /command, bot, tp, gamemode, kill, respawn, op, block, stop",
                loaderName, s.port());
        return s;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public MinecraftServer server() {
        return server;
    }

    /** Asks the server to stop at its next tick. */
    public void stop() {
        stopRequested = true;
    }

    /** Waits until the server stopped (by `stop`, or the mod halting it); false on timeout. */
    public boolean awaitStop(long millis) throws InterruptedException {
        return stopped.await(millis, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- tick loop

    private void run() {
        long next = System.nanoTime();
        try {
            while (!stopRequested && server.isRunning()) {
                for (Runnable r; (r = tasks.poll()) != null; ) {
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        LOG.error("task failed", e);
                    }
                }
                // The two loader hooks run back to back. Unlike the game, no world, entity or
                // chunk is ticked between them, so the mod's tick handlers see only the changes
                // made by queued tasks and console lines.
                loader.tickStart(server);
                loader.tickEnd(server);
                byte[] players = playersFrame();
                for (Map.Entry<ServerPlayer, GameLink> e : links.entrySet()) send(e.getKey(), GameLink.PLAYERS, players);
                next += TICK_NANOS;
                long wait = next - System.nanoTime();
                // More than a second behind: skip the missed ticks, as the game does.
                if (wait < -1_000_000_000L) next = System.nanoTime();
                else if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            shutdown();
        }
    }

    private void shutdown() {
        LOG.info("Stopping the server");
        try {
            loader.stopping(server);
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) leave(p);
        } finally {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
            stopped.countDown();
        }
    }

    private byte[] playersFrame() {
        List<GameLink.PlayerInfo> list = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            list.add(new GameLink.PlayerInfo(p.getName().getString(), p.getUUID(), p.getX(), p.getY(), p.getZ(),
                    p.getYRot(), p.isSpectator(), p.isDeadOrDying()));
        }
        return new GameLink.Players(list).body();
    }

    // ---------------------------------------------------------------- players

    private ServerPlayer newPlayer(String name, java.util.UUID id, ClientInformation info, GameLink link) {
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(id, name), info);
        java.net.SocketAddress address = link == null ? null : new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // Packets go to whoever holds the connection now: a respawn hands it to a new player object.
        new ServerGamePacketListenerImpl(server, new Connection(address, packet -> deliver(p.connection.player, packet)), p);
        // Every player, bot or client, starts at 0, 64, 0, where the game would use the world
        // spawn or the player's saved position.
        p.setPos(0, 64, 0);
        return p;
    }

    /** On the server thread: the player enters the world and the loader tells the mod. */
    private void join(ServerPlayer p, Set<String> channels, GameLink link) {
        ServerPlayer old = server.getPlayerList().getPlayer(p.getUUID());
        if (old != null) {
            LOG.info("{} logged in again; the old connection is dropped", old.getName().getString());
            leave(old);
        }
        Set<Identifier> ids = new LinkedHashSet<>();
        for (String c : channels) ids.add(Identifier.parse(c));
        if (link != null) links.put(p, link);
        server.getPlayerList().getPlayers().add(p);
        LOG.info("{} joined the game ({}, channels {})", p.getName().getString(), link == null ? "bot" : "client", channels);
        for (Map.Entry<BlockPos, String> b : blocks.entrySet()) {
            send(p, new GameLink.Block(b.getKey().getX(), b.getKey().getY(), b.getKey().getZ(), b.getValue()));
        }
        loader.join(server, p, ids);
    }

    /** On the server thread: the player leaves (disconnected, replaced, or the server stops). */
    private void leave(ServerPlayer p) {
        if (!server.getPlayerList().getPlayers().remove(p)) return;
        LOG.info("{} left the game", p.getName().getString());
        try {
            loader.leave(server, p);
        } finally {
            GameLink link = links.remove(p);
            if (link != null) link.close();
        }
    }

    /** As the game does: a new player object for the same profile takes over the connection, at the spawn. */
    private void respawn(ServerPlayer old) {
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(old.getUUID(), old.getName().getString()),
                old.clientInformation());
        p.connection = old.connection;
        p.connection.player = p;
        p.setPos(0, 64, 0);
        // Only spectator mode survives a respawn and any other mode becomes survival, whereas the
        // game keeps the player's mode, so a creative player comes back as creative there.
        p.setGameMode(old.isSpectator() ? GameType.SPECTATOR : GameType.SURVIVAL);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        players.set(players.indexOf(old), p);
        GameLink link = links.remove(old);
        if (link != null) links.put(p, link);
    }

    private ServerPlayer byName(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) LOG.warn("No player named {}", name);
        return p;
    }

    // ---------------------------------------------------------------- the game link

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread t = new Thread(() -> serve(socket), "Netty Server IO " + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) LOG.warn("accept failed", e);
            }
        }
    }

    /** One client: LOGIN first, then its packets until it leaves. */
    private void serve(Socket socket) {
        GameLink link;
        try {
            link = new GameLink(socket);
        } catch (IOException e) {
            return;
        }
        ServerPlayer player = null;
        try {
            GameLink.Frame first = link.read();
            if (first == null || first.type() != GameLink.LOGIN) {
                link.close();
                return;
            }
            GameLink.Login login = GameLink.Login.of(first.body());
            ServerPlayer p = player = newPlayer(login.name(), login.id(), new ClientInformation(login.language()), link);
            serverThread.execute(() -> join(p, new LinkedHashSet<>(login.channels()), link));
            for (GameLink.Frame f; (f = link.read()) != null; ) {
                switch (f.type()) {
                    case GameLink.CUSTOM -> {
                        GameLink.Custom c = GameLink.Custom.of(f.body());
                        try {
                            loader.receive(p.connection.player, Identifier.parse(c.channel()), c.data(), serverThread);
                        } catch (RuntimeException e) {
                            LOG.warn("bad payload on {} from {}", c.channel(), login.name(), e);
                        }
                    }
                    case GameLink.COMMAND -> {
                        String line = GameLink.Command.of(f.body()).line();
                        serverThread.execute(() -> {
                            LOG.info("{} issued server command: /{}", login.name(), line);
                            server.getCommands().performPrefixedCommand(p.connection.player.createCommandSourceStack(), line);
                        });
                    }
                    case GameLink.MOVE -> {
                        GameLink.Move m = GameLink.Move.of(f.body());
                        serverThread.execute(() -> {
                            ServerPlayer now = p.connection.player;
                            now.setPos(m.x(), m.y(), m.z());
                            now.setYRot(m.yaw());
                            now.setXRot(m.pitch());
                        });
                    }
                    default -> LOG.warn("unexpected frame {} from {}", f.type(), login.name());
                }
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            link.close();
            if (player != null) {
                ServerPlayer p = player;
                serverThread.execute(() -> {
                    if (links.get(p.connection.player) == link) leave(p.connection.player);
                });
            }
        }
    }

    /** A packet the game sends a player: system chat goes over the link, and is shown on the console. */
    private void deliver(ServerPlayer p, Packet<?> packet) {
        // Any packet other than system chat is dropped here, while the game would send each packet
        // to the player's client.
        if (packet instanceof ClientboundSystemChatPacket chat) {
            String text = chat.content().getString();
            System.out.println("[" + (chat.overlay() ? "overlay " : "chat ") + p.getName().getString() + "] "
                    + text.replaceAll("\u00a7.", ""));
            send(p, new GameLink.Chat(text, chat.overlay()));
        }
    }


    /** A payload the mod sends a player, as its codec wrote it. */
    private void sendCustom(ServerPlayer p, String channel, byte[] bytes) {
        send(p, new GameLink.Custom(channel, bytes));
    }

    private void send(ServerPlayer p, GameLink.Message m) {
        send(p, m.type(), m.body());
    }

    private void send(ServerPlayer p, int type, byte[] body) {
        GameLink link = links.get(p);
        if (link == null) return;
        try {
            link.send(type, body);
        } catch (IOException e) {
            // The reader thread sees the closed link and makes the player leave.
            link.close();
        }
    }

    // ---------------------------------------------------------------- console

    /** One console line; runs on the server thread. */
    public void console(String line) {
        String trimmed = line.trim();
        if (!trimmed.isEmpty()) serverThread.execute(() -> runConsole(trimmed));
    }

    private void runConsole(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "bot" -> {
                    String name = w[1];
                    ServerPlayer p = newPlayer(name, GameLink.offlineId(name), ClientInformation.createDefault(), null);
                    p.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    join(p, new LinkedHashSet<>(List.of(w).subList(5, w.length)), null);
                }
                case "tp" -> {
                    ServerPlayer p = byName(w[1]);
                    if (p != null) p.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                }
                case "gamemode" -> {
                    ServerPlayer p = byName(w[1]);
                    if (p != null) p.setGameMode(GameType.byName(w[2]));
                }
                case "kill" -> {
                    ServerPlayer p = byName(w[1]);
                    if (p != null) p.setHealth(0);
                }
                case "respawn" -> {
                    ServerPlayer p = byName(w[1]);
                    if (p != null) respawn(p);
                }
                case "op" -> {
                    ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                    server.getPlayerList().op(p != null ? p.getUUID() : GameLink.offlineId(w[1]));
                    LOG.info("Made {} a server operator", w[1]);
                }
                case "block" -> setBlock(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), w[4]);
                case "stop" -> stop();
                default -> LOG.warn("Unknown console line: {} (try /command, bot, tp, gamemode, kill, respawn, op, block, stop)", line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            LOG.warn("Cannot run '{}': {}", line, e.toString());
        }
    }

    private void setBlock(BlockPos pos, String id) {
        BlockState state = switch (id) {
            case "air" -> Blocks.AIR.defaultBlockState();
            case "stone" -> Blocks.STONE.defaultBlockState();
            case "wool" -> Blocks.WHITE_WOOL.defaultBlockState();
            case "oak_leaves" -> Blocks.OAK_LEAVES.defaultBlockState();
            case "oak_door" -> Blocks.OAK_DOOR.defaultBlockState();
            case "oak_door_open" -> Blocks.OAK_DOOR.defaultBlockState().setValue(BlockStateProperties.OPEN, true);
            case "water" -> Blocks.WATER.defaultBlockState();
            default -> throw new IllegalArgumentException("unknown block " + id + " (air, stone, wool, oak_leaves, oak_door, oak_door_open, water)");
        };
        server.overworld().setBlockAndUpdate(pos, state);
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, id);
        for (ServerPlayer p : links.keySet()) send(p, new GameLink.Block(pos.getX(), pos.getY(), pos.getZ(), id));
    }
}
