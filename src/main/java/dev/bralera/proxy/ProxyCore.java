/*
 * Relays players' voice through a native UDP forwarder on the proxy and manages cross-server "net"
 * voice groups. start loads Config and opens the relay handle. onSetup then intercepts each
 * backend's setup message, registers a route from the player's voice id to that backend in native
 * code, and rewrites the message so the client talks to the proxy instead. The routes map holds
 * each player's current route, and onServerConnected and onDisconnect drop stale ones. The
 * synchronized command method edits the groups kept in netGroups and netMember and pushes each
 * roster to the relay as voice ids taken from routes. Every native call reads the volatile handle
 * into a local first, and zero means the relay is stopped.
 */
package dev.bralera.proxy;

import dev.bralera.BraleraLog;
import dev.bralera.BraleraNative;
import dev.bralera.Messages;
import dev.bralera.SetupMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The voice relay on the proxy.
 *
 * <p>It owns the UDP socket that players actually talk to, and remembers which
 * backend server each player is on. When a player switches server the old route
 * is dropped.</p>
 *
 * <p>Talks to the platform only through the small {@link NetPlayer} /
 * {@link Players} interfaces.</p>
 */
public final class ProxyCore {

  /** Operator settings: {@code bralera-proxy.properties} in the data directory. */
  public static final class Config {
    public int port = 24454;
    public String bindHost = "";
    public String publicHost = "";

    /**
     * If the port value fails to parse, the exception skips the two host lines, so all three
     * fields keep their defaults; an IOException part-way through has the same effect.
     */
    static Config load(Path file) {
      var c = new Config();
      var p = new Properties();
      if (Files.exists(file)) {
        try (var r = Files.newBufferedReader(file)) {
          p.load(r);
          c.port = Integer.parseInt(p.getProperty("port", String.valueOf(c.port)).trim());
          c.bindHost = p.getProperty("bind_host", c.bindHost).trim();
          c.publicHost = p.getProperty("public_host", c.publicHost).trim();
        } catch (IOException | NumberFormatException e) {
          BraleraLog.LOG.warn("{} is invalid, using defaults", file, e);
        }
      }
      try {
        // The file is always rewritten from the values in c, so a broken file is replaced by
        // defaults and any missing keys are added back.
        Files.createDirectories(file.getParent());
        try (var w = Files.newBufferedWriter(file)) {
          w.write("""
              # Bralera on the proxy (Velocity, BungeeCord...)
              # Players send their voice to THIS UDP port and the proxy forwards it to the
              # server they are on. Open it in the proxy's firewall/router.
              # On each backend server, use a different voice port if they share a machine
              # (e.g. 24455, 24456...); those do not need to be reachable from outside.
              port=%d
              # Interface to listen on (empty = all)
              bind_host=%s
              # Host announced to clients (empty = the same one they use to join the proxy)
              public_host=%s
              """.formatted(c.port, c.bindHost, c.publicHost));
        }
      } catch (IOException e) {
        BraleraLog.LOG.warn("Could not write {}", file, e);
      }
      return c;
    }
  }

  /** Tracks a single player's current backend and voice identity. */
  private record Route(UUID voiceId, String server) {}

  /** A player as the core needs to see them, free of any platform type. */
  public interface NetPlayer {
    UUID id();

    String name();

    String locale();

    void tell(String msg);

    boolean isAdmin();
  }

  /** Look-ups the core needs from the platform player registry. */
  public interface Players {
    NetPlayer byName(String name);

    NetPlayer byId(UUID id);
  }

  /**
   * members keeps join order, so when the owner leaves, ownership passes to the earliest remaining
   * member; password is compared exactly and case-sensitively.
   */
  private static final class NetGroup {
    final int id;
    final String name;
    final String password; // null = open
    UUID owner;
    final Set<UUID> members = new LinkedHashSet<>();

    NetGroup(int id, String name, String password, UUID owner) {
      this.id = id;
      this.name = name;
      this.password = password;
      this.owner = owner;
    }
  }

  /**
   * netGroups is keyed by the lower-cased name, which makes names unique regardless of case;
   * netMember maps each player to their single group, and both are changed inside synchronized
   * sections.
   */
  private final Map<String, NetGroup> netGroups = new ConcurrentHashMap<>();
  private final Map<UUID, NetGroup> netMember = new ConcurrentHashMap<>();
  /**
   * Each create takes the next id, which is never reused, and the relay identifies the group by it
   * in both pushGroup and pushDelete.
   */
  private int nextNetGroup = 1;

  private Players players;

  private final String platform;
  private Config config;
  /**
   * Zero means not running; methods copy it into a local so a concurrent stop cannot change it
   * between the zero check and the native call.
   */
  private volatile long handle;
  private final Map<UUID, Route> routes = new ConcurrentHashMap<>();

  public ProxyCore(String platform) {
    this.platform = platform;
  }

  public void setPlayers(Players players) {
    this.players = players;
  }

  /** Loads the config and opens the relay socket. Returns false if it cannot start. */
  public boolean start(Path dataDir) {
    // The config is loaded before the native check, so the properties file is written even when
    // the library is missing.
    config = Config.load(dataDir.resolve("bralera-proxy.properties"));
    if (!BraleraNative.load(true)) {
      BraleraLog.LOG.error("Bralera: no native library for {}; the proxy will not forward "
          + "voice (players can still use the tunnel through the game connection).",
          BraleraNative.platform());
      return false;
    }
    handle = BraleraNative.proxyStart(config.bindHost, config.port);
    if (handle == 0) {
      BraleraLog.LOG.error(
          "Bralera: could not open proxy UDP port {}. Is it in use?", config.port);
      return false;
    }
    BraleraLog.LOG.info("Bralera ({}): voice forwarder on UDP port {}", platform, config.port);
    return true;
  }

  public void stop() {
    // The field is cleared before the native stop, so other threads see zero and stop making
    // native calls on the old handle.
    var h = handle;
    handle = 0;
    if (h != 0) BraleraNative.proxyStop(h);
    routes.clear();
    netGroups.clear();
    netMember.clear();
  }

  /**
   * A backend told a player where to talk. Registers the route and hands the
   * player the proxy's address instead.
   */
  public byte[] onSetup(UUID player, String server, InetSocketAddress serverAddress, byte[] data) {
    var h = handle;
    // While the relay is down, the setup message goes through unchanged and the client connects
    // straight to the backend.
    if (h == 0) return data;
    var s = SetupMessage.decodeSetup(data);
    // Transport 2 is passed through unchanged.
    if (s == null || s.transport() == 2) return data;

    String host = !s.host().isEmpty() ? s.host()
        : serverAddress.getAddress() != null ? serverAddress.getAddress().getHostAddress()
            : serverAddress.getHostString();

    if (!BraleraNative.proxyRoute(h, s.idMsb(), s.idLsb(), s.key(), host, s.port())) {
      BraleraLog.LOG.warn(
          "Bralera: cannot reach the voice relay of {} at {}:{}; that player will "
              + "connect directly", server, host, s.port());
      // On failure the original message is returned, so the player is not sent to the proxy port
      // for a route that does not exist.
      return data;
    }
    var old = routes.put(player, new Route(new UUID(s.idMsb(), s.idLsb()), server));
    // The old native entry is removed only when its voice id differs; with the same id, proxyRoute
    // has just overwritten it, and removing it would delete the fresh route.
    if (old != null && !old.voiceId().equals(new UUID(s.idMsb(), s.idLsb()))) remove(old);

    // Re-send any net group they are in: their voice id may have changed.
    synchronized (this) {
      var g = netMember.get(player);
      if (g != null) pushGroup(g);
    }

    // Key and transport are kept; only the host and port the client should use are replaced by the
    // proxy's.
    return SetupMessage.encode(config.publicHost, config.port, s.key(), s.transport(),
        new UUID(s.idMsb(), s.idLsb()));
  }

  /** The player has finished joining a server. */
  public void onServerConnected(UUID player, String server) {
    var r = routes.get(player);
    // A route for this same server is the one onSetup just registered; a different server means no
    // new route was registered for this join, so the old one is stale.
    if (r == null || r.server().equals(server)) return;
    // Drop the previous server's entry only if it has not been replaced meanwhile.
    if (routes.remove(player, r)) remove(r);
  }

  public void onDisconnect(UUID player) {
    // The route is dropped before leaving the group, so the roster pushed by leave no longer
    // carries this player's voice id.
    var r = routes.remove(player);
    if (r != null) remove(r);
    // Do not leave a disconnected player in a group.
    synchronized (this) {
      var g = netMember.get(player);
      if (g != null) leave(player, g, null);
    }
  }

  private void remove(Route r) {
    var h = handle;
    if (h != 0) BraleraNative.proxyRemove(h, r.voiceId().getMostSignificantBits(),
        r.voiceId().getLeastSignificantBits());
  }

  // ── Commands ──────────────────────────────────────────────────────────────

  private static String sub(String arg) {
    // Maps Spanish and English aliases to one English action, and anything else to help;
    // Locale.ROOT keeps lower-casing independent of the server locale.
    return switch (arg.toLowerCase(Locale.ROOT)) {
      case "crear", "create" -> "create";
      case "unirse", "join" -> "join";
      case "salir", "leave" -> "leave";
      case "lista", "list" -> "list";
      case "expulsar", "kick" -> "kick";
      case "borrar", "delete" -> "delete";
      default -> "help";
    };
  }

  public static List<String> subcommands(boolean spanish) {
    return spanish ? List.of("crear", "unirse", "salir", "lista", "expulsar", "borrar")
        : List.of("create", "join", "leave", "list", "kick", "delete");
  }

  /**
   * The "net" command: cross-server voice groups. {@code sender} is null from
   * the console.
   */
  public synchronized void command(NetPlayer sender, String[] args) {
    String locale = sender != null ? sender.locale() : "en";
    // Console replies go to the log, with each section sign and the character after it stripped
    // out as colour codes.
    Consumer<String> reply = sender != null ? sender::tell
        : msg -> BraleraLog.LOG.info(msg.replaceAll("§.", ""));

    // Only help and list work from the console; every other action needs a player and a running
    // relay.
    String action = args.length == 0 ? "help" : sub(args[0]);
    if (action.equals("help")) {
      reply.accept(tr(locale, "net.help1"));
      reply.accept(tr(locale, "net.help2"));
      return;
    }
    if (action.equals("list")) {
      if (netGroups.isEmpty()) {
        reply.accept(tr(locale, "net.list_empty"));
        return;
      }
      reply.accept(tr(locale, "net.list_header"));
      // Groups are listed by name ignoring case, and groups with a password use the locked entry
      // text.
      netGroups.values().stream()
          .sorted((a, b) -> a.name.compareToIgnoreCase(b.name))
          .forEach(g -> reply.accept(tr(locale,
              g.password != null ? "net.list_entry_locked" : "net.list_entry",
              g.name, g.members.size())));
      return;
    }

    if (sender == null) {
      reply.accept(tr(locale, "net.players_only"));
      return;
    }
    if (handle == 0) {
      sender.tell(tr(locale, "net.unavailable"));
      return;
    }
    var me = sender.id();

    switch (action) {
      case "create" -> {
        if (args.length < 2 || args.length > 3) {
          sender.tell(tr(locale, "net.usage_create"));
          return;
        }
        var name = args[1];
        if (!validName(name)) {
          sender.tell(tr(locale, "net.invalid_name"));
          return;
        }
        // The check ignores case, so an existing "Team" blocks creating "team".
        if (netGroups.containsKey(name.toLowerCase(Locale.ROOT))) {
          sender.tell(tr(locale, "net.exists", name));
          return;
        }
        // One group at a time.
        var old = netMember.get(me);
        // Leaving first keeps the one-group rule; if the old group becomes empty, leave deletes
        // it.
        if (old != null) leave(me, old, null);

        // The optional third argument becomes the password, and the creator becomes the owner.
        var g = new NetGroup(nextNetGroup++, name, args.length == 3 ? args[2] : null, me);
        netGroups.put(name.toLowerCase(Locale.ROOT), g);
        g.members.add(me);
        netMember.put(me, g);
        pushGroup(g);
        sender.tell(tr(locale, g.password != null ? "net.created_locked" : "net.created", name));
      }
      case "join" -> {
        if (args.length < 2 || args.length > 3) {
          sender.tell(tr(locale, "net.usage_join"));
          return;
        }
        var g = netGroups.get(args[1].toLowerCase(Locale.ROOT));
        if (g == null) {
          sender.tell(tr(locale, "net.not_found", args[1]));
          return;
        }
        if (g.members.contains(me)) {
          sender.tell(tr(locale, "net.already", g.name));
          return;
        }
        if (g.password != null
            && !(args.length >= 3 && g.password.equals(args[2])) && !sender.isAdmin()) {
          sender.tell(tr(locale, "net.wrong_password"));
          return;
        }
        var old = netMember.get(me);
        if (old != null) leave(me, old, null);
        g.members.add(me);
        netMember.put(me, g);
        pushGroup(g);
        sender.tell(tr(locale, "net.joined", g.name));
        // The joiner is excluded because they already got the joined message.
        notifyMembers(g, me, "net.member_joined", sender.name());
      }
      case "leave" -> {
        var g = netMember.get(me);
        if (g == null) {
          sender.tell(tr(locale, "net.not_in_group"));
          return;
        }
        leave(me, g, null);
        sender.tell(tr(locale, "net.left", g.name));
      }
      case "kick" -> {
        if (args.length != 2) {
          sender.tell(tr(locale, "net.usage_kick"));
          return;
        }
        // The target is looked up by name through players, so an unknown name or a missing
        // registry both end in not_member.
        var target = players != null ? players.byName(args[1]) : null;
        var g = target != null ? netMember.get(target.id()) : null;
        if (g == null) {
          sender.tell(tr(locale, "net.not_member", args[1]));
          return;
        }
        if (!me.equals(g.owner) && !sender.isAdmin()) {
          sender.tell(tr(locale, "net.not_owner"));
          return;
        }
        leave(target.id(), g, sender.name());
        // The target is told separately because leave has already removed them, so notifyMembers
        // no longer reaches them.
        target.tell(tr(target.locale(), "net.you_were_kicked", g.name));
        sender.tell(tr(locale, "net.kicked", target.name(), g.name));
      }
      case "delete" -> {
        if (args.length != 2) {
          sender.tell(tr(locale, "net.usage_delete"));
          return;
        }
        var g = netGroups.get(args[1].toLowerCase(Locale.ROOT));
        if (g == null) {
          sender.tell(tr(locale, "net.not_found", args[1]));
          return;
        }
        if (!me.equals(g.owner) && !sender.isAdmin()) {
          sender.tell(tr(locale, "net.not_owner"));
          return;
        }
        deleteGroup(g);
        sender.tell(tr(locale, "net.deleted", g.name));
      }
      default -> sender.tell(tr(locale, "net.help1"));
    }
  }

  /** Group names: non-empty, at most 24 code points. */
  static boolean validName(String name) {
    // Counting code points means a character outside the BMP counts once, although it takes two
    // chars; "Red Team" fails because of its space.
    return !name.isEmpty() && name.codePointCount(0, name.length()) <= 24
        // no control chars or spaces, and stay clear of the section sign used for colours.
        && name.codePoints().noneMatch(c -> Character.isISOControl(c)
        || Character.isWhitespace(c) || c == 0x00A7);
  }

  /** Removes a player from their group: shared by leave, kick and disconnect. */
  private void leave(UUID player, NetGroup g, String kickedBy) {
    g.members.remove(player);
    // The two-argument removes affect only mappings that still point to this group, so a player
    // already moved elsewhere keeps their new group.
    netMember.remove(player, g);
    if (g.members.isEmpty()) {
      netGroups.remove(g.name.toLowerCase(Locale.ROOT), g);
      pushDelete(g);
      return;
    }
    // Ownership passes to the first member in join order.
    if (player.equals(g.owner)) g.owner = g.members.iterator().next();
    pushGroup(g); // refresh the now-changed roster
    var p = players != null ? players.byId(player) : null;
    // A player who can no longer be found is named by the first eight characters of their UUID
    // string, e.g. "123e4567".
    var name = p != null ? p.name() : player.toString().substring(0, 8);
    notifyMembers(g, null, kickedBy != null ? "net.member_kicked" : "net.member_left", name);
  }

  /**
   * Members are notified while the set is still filled; clearing it afterwards still leaves g.name
   * readable for the caller's reply.
   */
  private void deleteGroup(NetGroup g) {
    netGroups.remove(g.name.toLowerCase(Locale.ROOT), g);
    for (var m : g.members) {
      netMember.remove(m, g);
      var p = players != null ? players.byId(m) : null;
      if (p != null) p.tell(tr(p.locale(), "net.deleted_notice", g.name));
    }
    g.members.clear();
    pushDelete(g);
  }

  /**
   * A null except notifies every member.
   */
  private void notifyMembers(NetGroup g, UUID except, String key, Object... args) {
    if (players == null) return;
    for (var m : g.members) {
      if (m.equals(except)) continue;
      var p = players.byId(m);
      if (p != null) p.tell(tr(p.locale(), key, args));
    }
  }

  /** Sends the roster to the relay, skipping members without a route. */
  private void pushGroup(NetGroup g) {
    var h = handle;
    if (h == 0) return;
    // Members without a route are skipped in both lists, so ids and names stay aligned by index.
    var ids = new ArrayList<long[]>();
    var names = new ArrayList<String>();
    for (var m : g.members) {
      var r = routes.get(m);
      if (r == null) continue; // no voice route yet
      ids.add(new long[]{r.voiceId().getMostSignificantBits(), r.voiceId().getLeastSignificantBits()});
      var p = players != null ? players.byId(m) : null;
      names.add(p != null ? p.name() : "?");
    }
    // Flattens each voice id into a most/least significant pair; two routed members give [msb0,
    // lsb0, msb1, lsb1].
    var flat = new long[ids.size() * 2];
    for (int i = 0; i < ids.size(); i++) {
      flat[2 * i] = ids.get(i)[0];
      flat[2 * i + 1] = ids.get(i)[1];
    }
    // An owner without a route is sent as 0,0.
    var owner = g.owner != null ? routes.get(g.owner) : null;
    BraleraNative.proxySetNetGroup(h, g.id, g.name,
        owner != null ? owner.voiceId().getMostSignificantBits() : 0,
        owner != null ? owner.voiceId().getLeastSignificantBits() : 0,
        flat, names.toArray(new String[0]));
  }

  private void pushDelete(NetGroup g) {
    var h = handle;
    // Deletion is sent as the same id with an empty name, a zero owner and empty arrays.
    if (h != 0) BraleraNative.proxySetNetGroup(h, g.id, "", 0, 0, new long[0], new String[0]);
  }

  private static String tr(String locale, String key, Object... args) {
    return Messages.prefixed(locale, key, args);
  }

  /** Which net group a player is in, or null. */
  public String netGroupOf(UUID player) {
    // Returns the name with the case used when the group was created, not the lower-cased key.
    var g = netMember.get(player);
    return g != null ? g.name : null;
  }

  /** Relay counters, or null when the relay is not running. */
  public long[] status() {
    var h = handle;
    // Passes through whatever counters the native relay returns.
    return h == 0 ? null : BraleraNative.proxyStatus(h);
  }
}
