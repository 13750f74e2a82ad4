// What the stand-ins for the BungeeCord and Velocity proxies share: clients join over the game link, each
// player gets a game link of its own to its backend server, frames pass both ways (plug-in messages through
// the proxy's event first), and console lines come from stdin.
package standin.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.link.GameLink;

abstract class LinkProxy<P> {
    final Logger log;
    /** Backend servers by name, in the order given; players land on the first. */
    final Map<String, InetSocketAddress> servers = new LinkedHashMap<>();
    final Map<UUID, Conn> conns = new ConcurrentHashMap<>();
    /** Players made operators on the console: without a permissions plug-in, only they hold any permission. */
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    LinkProxy(String name) {
        log = LoggerFactory.getLogger(name);
    }

    /** One player: its client's link and the link to the backend server it is on. */
    final class Conn {
        final GameLink.Login login;
        final GameLink client;
        P player;
        volatile GameLink backend;
        volatile String server;

        Conn(GameLink.Login login, GameLink client) {
            this.login = login;
            this.client = client;
        }

        void toClient(GameLink.Message m) {
            send(client, m.type(), m.body());
        }

        void toBackend(GameLink.Message m) {
            send(backend, m.type(), m.body());
        }

        /** The client's language as the proxy APIs give it: "es_es" is es_ES. */
        Locale locale() {
            return Locale.forLanguageTag(login.language().replace('_', '-'));
        }

        /** An operator holds every permission, as a permissions plug-in granting them all would answer. */
        boolean op() {
            return ops.contains(login.id());
        }

        void chat(String legacy) {
            System.out.println("[chat " + login.name() + "] " + legacy.replaceAll("\u00a7.", ""));
            toClient(new GameLink.Chat(legacy, false));
        }
    }

    /** Loads and enables the plug-in. */
    abstract void enable() throws Exception;

    /** The platform's player for a client that logged in. */
    abstract P join(Conn c);

    abstract void connected(Conn c);

    abstract void leave(Conn c);

    /** Fires the plug-in message event; false when the plug-in handled the message and it goes no further. */
    abstract boolean message(Conn c, boolean fromBackend, String channel, byte[] data);

    /** Runs a proxy command typed by c (null: the console); false if the line is no proxy command. */
    abstract boolean command(Conn c, String line);

    abstract void disable();

    void run(String[] args) throws Exception {
        int port = 25577;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--server" -> {
                    String[] s = args[i + 1].split("[=:]");
                    servers.put(s[0], new InetSocketAddress(s[1], Integer.parseInt(s[2])));
                }
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (servers.isEmpty()) {
            System.err.println("usage: --server NAME=host:port [--server NAME=host:port...] [--port N]");
            System.exit(2);
        }
        enable();
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log.info("Listening on 127.0.0.1:{}, servers {}; console: send NAME SERVER, op NAME, stop, or a proxy command",
                port, servers.keySet());
        daemon(this::console);
        while (true) {
            Socket s = listener.accept();
            daemon(() -> serve(s));
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void send(GameLink link, int type, byte[] body) {
        try {
            link.send(type, body);
        } catch (IOException e) {
            // Its reader sees the closed link.
            link.close();
        }
    }

    private void console() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("stop")) {
                    for (Conn c : conns.values()) c.client.close();
                    disable();
                    System.exit(0);
                } else if (w[0].equals("send") && w.length == 3) {
                    move(w[1], w[2]);
                } else if (w[0].equals("op") && w.length == 2) {
                    ops.add(GameLink.offlineId(w[1]));
                    log.info("Made {} an operator", w[1]);
                } else if (!w[0].isEmpty() && !command(null, line.trim().replaceFirst("^/", ""))) {
                    log.warn("Unknown command: {} (send NAME SERVER, op NAME, stop, or a proxy command)", line);
                }
            }
        } catch (IOException ignored) {
            // No console: the proxy runs until it is killed.
        }
    }

    private void move(String name, String server) {
        Conn c = conns.values().stream().filter(x -> x.login.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (c == null || !servers.containsKey(server)) {
            log.warn("No player {} or no server {}", name, server);
            return;
        }
        try {
            connect(c, server);
        } catch (IOException e) {
            log.warn("Cannot send {} to {}: {}", name, server, e.toString());
        }
    }

    private void serve(Socket socket) {
        Conn c = null;
        try (GameLink client = new GameLink(socket)) {
            GameLink.Frame f = client.read();
            if (f == null || f.type() != GameLink.LOGIN) return;
            c = new Conn(GameLink.Login.of(f.body()), client);
            c.player = join(c);
            conns.put(c.login.id(), c);
            connect(c, servers.keySet().iterator().next());
            while ((f = client.read()) != null) {
                if (f.type() == GameLink.COMMAND && command(c, GameLink.Command.of(f.body()).line())) continue;
                if (f.type() == GameLink.CUSTOM) {
                    GameLink.Custom m = GameLink.Custom.of(f.body());
                    if (!message(c, false, m.channel(), m.data())) continue;
                }
                send(c.backend, f.type(), f.body());
            }
        } catch (IOException e) {
            if (c != null && c.backend == null) log.warn("{} cannot join {}: {}", c.login.name(), servers.keySet().iterator().next(), e.toString());
        } finally {
            if (c != null) {
                log.info("{} disconnected", c.login.name());
                leave(c);
                conns.remove(c.login.id(), c);
                if (c.backend != null) c.backend.close();
            }
        }
    }

    /** Moves c to a backend: logs in there as its client did, then drops the old link. */
    private synchronized void connect(Conn c, String server) throws IOException {
        InetSocketAddress a = servers.get(server);
        GameLink b = GameLink.connect(a.getHostString(), a.getPort());
        b.send(c.login);
        GameLink old = c.backend;
        c.backend = b;
        c.server = server;
        if (old != null) old.close();
        log.info("{} connected to {}", c.login.name(), server);
        connected(c);
        daemon(() -> pump(c, b));
    }

    private void pump(Conn c, GameLink b) {
        try {
            for (GameLink.Frame f; (f = b.read()) != null; ) {
                if (f.type() == GameLink.CUSTOM) {
                    GameLink.Custom m = GameLink.Custom.of(f.body());
                    if (!message(c, true, m.channel(), m.data())) continue;
                }
                send(c.client, f.type(), f.body());
            }
        } catch (IOException ignored) {
            // Closed: the player left or moved, or the server went away.
        }
        // A server that drops its player drops it from the proxy too, unless it was moved elsewhere.
        if (c.backend == b) c.client.close();
    }
}
