// Stand-in for a Spigot, Paper or Folia server (--flavor): loads the plug-in of plugin.yml with its data
// folder (plugins/NAME), enables it, runs the scheduler and each player's entity scheduler 20 times a
// second, takes stand-in game clients over the game link and reads the console lines of the stand-in game server.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.link.GameLink;

public final class BukkitServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final Server server = new Server();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final World overworld = world("world");
    private final JavaPlugin plugin;
    // Everything that touches the plug-in runs on the tick thread, as on a Bukkit server.
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Map<UUID, GameLink> links = new ConcurrentHashMap<>();
    // Placed blocks by "x y z", so a client joining later sees them too.
    private final Map<String, GameLink.Block> blocks = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    private BukkitServer(String flavor) throws IOException, ReflectiveOperationException {
        Bukkit.setServer(server);
        plugin = PluginLoader.load(server, new File("plugins").getAbsoluteFile(), flavor);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        int port = 25565;
        String flavor = "paper";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--flavor") && i + 1 < args.length
                    && List.of("spigot", "paper", "folia").contains(args[i + 1])) {
                flavor = args[++i];
            } else {
                System.err.println("usage: bukkit-server [--port N] [--flavor spigot|paper|folia]");
                System.exit(2);
            }
        }
        BukkitServer s = new BukkitServer(flavor);
        System.out.println("Enabling " + s.plugin.getName());
        s.server.getPluginManager().enablePlugin(s.plugin);
        // Binds to the loopback address only; a real server with no server-ip set listens on all
        // interfaces.
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Bukkit server on 127.0.0.1:" + listener.getLocalPort()
                + "; console: /command, bot, tp, gamemode, kill, respawn, op, block, stop");
        daemon("accept", () -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    daemon("link", () -> s.serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon("console", () -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String l = line;
                    s.queue.add(() -> s.console(l));
                }
            } catch (IOException ignored) {
            }
        });
        s.run();
        listener.close();
        System.exit(0);
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** The tick loop: queued work, the schedulers, then PLAYERS to every client; until stop. */
    private void run() {
        long next = System.nanoTime();
        // One thread runs every tick, even for the folia flavor, where Folia ticks regions on
        // several threads.
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                // queued work until the tick is due
                try {
                    Runnable r = queue.poll(wait, TimeUnit.NANOSECONDS);
                    if (r != null) r.run();
                } catch (InterruptedException e) {
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                continue;
            }
            server.tick();
            GameLink.Players players = players();
            links.values().forEach(link -> send(link, players));
            next = Math.max(next + TICK_NANOS, System.nanoTime() - TICK_NANOS);
        }
        // As Bukkit stops: the plug-ins are disabled, then the players are disconnected.
        System.out.println("Disabling " + plugin.getName());
        server.getPluginManager().disablePlugin(plugin);
        links.values().forEach(GameLink::close);
    }

    private GameLink.Players players() {
        List<GameLink.PlayerInfo> list = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            Location l = p.getLocation();
            list.add(new GameLink.PlayerInfo(p.getName(), p.getUniqueId(), l.getX(), l.getY(), l.getZ(), l.getYaw(),
                    p.getGameMode() == GameMode.SPECTATOR, p.isDead()));
        }
        return new GameLink.Players(list);
    }

    private static void send(GameLink link, GameLink.Message m) {
        try {
            link.send(m);
        } catch (IOException e) {
            link.close(); // its reader sees the end and the player quits
        }
    }

    /** One game client: LOGIN, then its frames until it leaves. */
    private void serve(Socket socket) {
        Player player = null;
        try (GameLink link = new GameLink(socket)) {
            GameLink.Frame f = link.read();
            if (f == null || f.type() != GameLink.LOGIN) return;
            GameLink.Login login = GameLink.Login.of(f.body());
            // Every client starts at 0, 64, 0 in the overworld, not at a saved position or the
            // world spawn.
            Player p = player = new Player(server, login.id(), login.name(), new Location(overworld, 0, 64, 0));
            p.setLocale(login.language());
            queue.add(() -> join(p, login.channels(), link));
            while ((f = link.read()) != null) {
                switch (f.type()) {
                    case GameLink.CUSTOM -> {
                        GameLink.Custom c = GameLink.Custom.of(f.body());
                        queue.add(() -> {
                            if (p.isOnline()) server.getMessenger().dispatchIncomingMessage(p, c.channel(), c.data());
                        });
                    }
                    case GameLink.COMMAND -> {
                        String line = GameLink.Command.of(f.body()).line();
                        queue.add(() -> {
                            if (!p.isOnline()) return;
                            System.out.println(p.getName() + " issued server command: /" + line);
                            // No PlayerCommandPreprocessEvent fires before dispatch, as it would
                            // on a real server.
                            if (!server.dispatchCommand(p, line)) p.sendMessage("Unknown command: /" + line);
                        });
                    }
                    case GameLink.MOVE -> {
                        GameLink.Move m = GameLink.Move.of(f.body());
                        // Moves apply with no PlayerMoveEvent, which a real server fires for
                        // client movement.
                        queue.add(() -> p.teleport(new Location(p.getWorld(), m.x(), m.y(), m.z(), m.yaw(), m.pitch())));
                    }
                    default -> { }
                }
            }
        } catch (IOException e) {
            System.out.println("Link lost: " + e.getMessage());
        } finally {
            Player p = player;
            if (p != null) queue.add(() -> quit(p));
        }
    }

    /** Joins a player: the join event, then one channel-register event per channel its client takes. */
    private void join(Player p, List<String> channels, GameLink link) {
        // A second login with an online id is turned away; a real server kicks the player already
        // online instead.
        if (server.getPlayer(p.getUniqueId()) != null) {
            System.out.println(p.getName() + " is already online");
            if (link != null) link.close();
            return;
        }
        String name = p.getName();
        p.setMessageSink(text -> {
            System.out.println("[chat " + name + "] " + text.replaceAll("\u00a7.", ""));
            if (link != null) send(link, new GameLink.Chat(text, false));
        });
        p.setPluginMessageSink((channel, data) -> {
            if (link != null) send(link, new GameLink.Custom(channel, data));
            else System.out.println("[custom " + name + "] " + channel + " (" + data.length + " bytes)");
        });
        if (link != null) {
            links.put(p.getUniqueId(), link);
            blocks.values().forEach(b -> send(link, b));
        }
        server.addPlayer(p);
        System.out.println(name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        channels.forEach(p::addChannel);
    }

    private void quit(Player p) {
        if (!p.isOnline()) return;
        server.getPluginManager().callEvent(new PlayerQuitEvent(p));
        server.removePlayer(p);
        links.remove(p.getUniqueId());
        System.out.println(p.getName() + " left the game");
    }

    /** A console line: "/command" as the console, or one of the stand-in server's own commands. */
    private void console(String line) {
        line = line.trim();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            if (!server.dispatchCommand(server.getConsoleSender(), line.substring(1))) {
                System.out.println("Unknown command: " + line);
            }
            return;
        }
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "bot" -> {
                    String name = a[1];
                    Location at = new Location(overworld, num(a[2]), num(a[3]), num(a[4]));
                    join(new Player(server, GameLink.offlineId(name), name, at),
                            Arrays.asList(a).subList(5, a.length), null);
                }
                case "tp" -> {
                    // An optional fifth word names another world (world_nether, world_the_end...).
                    Player p = player(a[1]);
                    World from = p.getWorld();
                    World to = a.length > 5 ? world(a[5]) : from;
                    p.teleport(new Location(to, num(a[2]), num(a[3]), num(a[4]),
                            p.getLocation().getYaw(), p.getLocation().getPitch()));
                    if (to != from) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(p));
                }
                case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                // Only health changes; no PlayerDeathEvent fires, as it would on a real server.
                case "kill" -> player(a[1]).setHealth(0);
                case "respawn" -> {
                    Player p = player(a[1]);
                    p.setHealth(20);
                    server.getPluginManager().callEvent(new PlayerRespawnEvent(p));
                }
                case "op" -> {
                    player(a[1]).setOp(true);
                    System.out.println("Made " + a[1] + " a server operator");
                }
                case "block" -> block(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[4]);
                case "stop" -> running = false;
                default -> System.out.println("Unknown console line: " + line
                        + " (try /command, bot, tp, gamemode, kill, respawn, op, block, stop)");
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("Bad console line: " + line + " (" + e.getMessage() + ")");
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private void block(int x, int y, int z, String id) {
        Material m = switch (id) {
            case "air" -> Material.AIR;
            case "stone" -> Material.STONE;
            case "wool" -> Material.WHITE_WOOL;
            case "oak_leaves" -> Material.OAK_LEAVES;
            // the stand-in Material has no open state: both are a door
            case "oak_door", "oak_door_open" -> Material.OAK_DOOR;
            case "water" -> Material.WATER;
            default -> throw new IllegalArgumentException("unknown block " + id);
        };
        overworld.getBlockAt(x, y, z).setType(m);
        GameLink.Block b = new GameLink.Block(x, y, z, id);
        if (m == Material.AIR) blocks.remove(x + " " + y + " " + z);
        else blocks.put(x + " " + y + " " + z, b);
        links.values().forEach(link -> send(link, b));
    }
}
