package dev.bralera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The {@code /voz} command tree, independent of platform: every message here is a plain
 * pre-formatted {@code String} (with § colour codes), handed to a small platform
 * {@link Sender} that actually sends it.
 *
 * <p>The command/subcommand names ("group", "join", "mute"…) are canonicalised here from
 * either language (Spanish "grupo"/"unirse" or English "group"/"join" both work), while
 * responses are translated per sender language.
 */
public final class VoiceCommands {

    private VoiceCommands() {}

    /** @return the console's locale, taken from the JVM default. */
    public static String consoleLocale() {
        return Locale.getDefault().toString();
    }

    /** The small platform seam this whole file calls through, instead of naming Component. */
    public interface Sender {
        UUID player();
        boolean hasPermission(String node);
        void reply(String message);
        /** The language the sender speaks. */
        String locale();
    }

    /** The small seam per-version glue implements, so this logic holds no vanilla type itself. */
    public interface Host {
        long voiceServer();
        /** {@link UUID} of an online player by name, or null. */
        UUID findOnline(String name);
        /** Display name for {@link UUID}, or a UUID fragment if offline. */
        String nameOf(UUID id);
        /** Names of online players, for suggestions. */
        Collection<String> onlineNames();
        BraleraConfig config();
        void message(UUID id, String message);
        /** The language the player speaks. */
        String localeOf(UUID id);
    }

    public static final String PERM_SPEAK = "speak";
    public static final String PERM_SHOUT = "shout";
    public static final String PERM_GROUPS = "groups";
    public static final String PERM_ADMIN = "admin";

    private static final String ERR = "§c";

    // ── Languages: commands work in any of them; canonical English keys inside ─────────
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("grupo", "group"), Map.entry("group", "group"),
            Map.entry("estado", "status"), Map.entry("status", "status"),
            Map.entry("silenciar", "mute"), Map.entry("mute", "mute"),
            Map.entry("desilenciar", "unmute"), Map.entry("unmute", "unmute"),
            Map.entry("crear", "create"), Map.entry("create", "create"),
            Map.entry("unirse", "join"), Map.entry("join", "join"),
            Map.entry("salir", "leave"), Map.entry("leave", "leave"),
            Map.entry("lista", "list"), Map.entry("list", "list"),
            Map.entry("expulsar", "kick"), Map.entry("kick", "kick"),
            Map.entry("fijar", "pin"), Map.entry("pin", "pin"),
            Map.entry("desfijar", "unpin"), Map.entry("unpin", "unpin"),
            Map.entry("borrar", "delete"), Map.entry("delete", "delete"));

    // Suggestion variants per top-level words, so the list matches the language being typed.
    private static final List<String> TOP_ES = List.of("grupo", "estado", "silenciar", "desilenciar");
    private static final List<String> TOP_EN = List.of("group", "status", "mute", "unmute");
    private static final List<String> GROUP_ES =
            List.of("crear", "unirse", "salir", "lista", "expulsar", "fijar", "desfijar", "borrar");
    private static final List<String> GROUP_EN =
            List.of("create", "join", "leave", "list", "kick", "pin", "unpin", "delete");

    private static String canonical(String arg) {
        return ALIASES.getOrDefault(arg.toLowerCase(Locale.ROOT), "");
    }

    // ── Dispatch ──────────────────────────────────────────────────────────────────────

    public static void execute(Sender s, Host h, String[] args) {
        String lang = s.locale();
        if (h.voiceServer() == 0L) { s.reply(Messages.prefixed(lang, "not_running")); return; }
        String sub = args.length == 0 ? "" : canonical(args[0]);

        switch (sub) {
            case "group"  -> group(s, h, Arrays.copyOfRange(args, 1, args.length));
            case "status" -> status(s, h);
            case "mute"   -> mute(s, h, args, true);
            case "unmute" -> mute(s, h, args, false);
            default       -> help(s); // unknown subcommand → help
        }
    }

    private static void help(Sender s) {
        String lang = s.locale();
        s.reply(Messages.prefixed(lang, "help.title"));

        // Only show the lines the sender is allowed to use.
        if (s.hasPermission(PERM_GROUPS)) {
            for (String k : List.of("help.groups1", "help.groups2", "help.groups3")) {
                s.reply("  " + Messages.tr(lang, k));
            }
        }
        if (s.hasPermission(PERM_ADMIN)) {
            for (String k : List.of("help.admin1", "help.admin2")) {
                s.reply("  " + Messages.tr(lang, k));
            }
        }
    }

    // ── Group management ──────────────────────────────────────────────────────────────

    private static String err(String lang, String key, Object... args) {
        return Messages.tr(lang, "prefix") + " " + ERR + Messages.tr(lang, key, args);
    }

    private static void group(Sender s, Host h, String[] a) {
        String lang = s.locale();
        if (!s.hasPermission(PERM_GROUPS)) { s.reply(err(lang, "groups.no_permission")); return; }
        String sub = a.length == 0 ? "" : canonical(a[0]);
        // list works from the console too; everything else needs an identity.
        if (sub.equals("list")) { listGroups(s, h); return; }
        UUID me = s.player();
        if (me == null) { s.reply(err(lang, "groups.players_only")); return; }

        long srv = h.voiceServer();
        long msb = me.getMostSignificantBits(), lsb = me.getLeastSignificantBits();
        boolean admin = s.hasPermission(PERM_ADMIN);

        switch (sub) {
            case "create" -> {
                if (a.length < 2) { s.reply(err(lang, "usage.create")); return; }
                String pass = a.length >= 3 ? a[2] : null;
                int r = BraleraNative.serverCreateGroup(srv, msb, lsb, a[1], pass);
                s.reply(r == 0
                        ? Messages.prefixed(lang, pass != null ? "group.created_locked" : "group.created", a[1])
                        : groupError(lang, r, a[1]));
            }
            case "join" -> {
                if (a.length < 2) { s.reply(err(lang, "usage.join")); return; }
                int r = BraleraNative.serverJoinGroup(srv, msb, lsb, a[1], a.length >= 3 ? a[2] : null);
                s.reply(r == 0
                        ? Messages.prefixed(lang, "group.joined", BraleraNative.serverGroupOf(srv, msb, lsb))
                        : groupError(lang, r, a[1]));
            }
            case "leave" -> s.reply(BraleraNative.serverLeaveGroup(srv, msb, lsb)
                    ? Messages.prefixed(lang, "group.left") : err(lang, "group.not_in_group"));
            case "kick" -> {
                if (a.length < 2) { s.reply(err(lang, "usage.kick")); return; }
                UUID target = h.findOnline(a[1]);
                if (target == null) { s.reply(err(lang, "player_not_found", a[1])); return; }
                if (target.equals(me)) { s.reply(err(lang, "group.kick_self")); return; }
                int r = BraleraNative.serverKickFromGroup(srv, msb, lsb,
                        target.getMostSignificantBits(), target.getLeastSignificantBits(), admin);
                s.reply(r == 0 ? Messages.prefixed(lang, "group.kicked", h.nameOf(target))
                               : groupError(lang, r, a[1]));
            }
            case "pin", "unpin" -> {
                boolean pin = sub.equals("pin");
                int r = BraleraNative.serverSetGroupPersistent(srv, msb, lsb, pin, admin);
                s.reply(r == 0 ? Messages.prefixed(lang, pin ? "group.pinned" : "group.unpinned")
                               : groupError(lang, r, ""));
            }
            case "delete" -> {
                if (a.length < 2) { s.reply(err(lang, "usage.delete")); return; }
                int r = BraleraNative.serverDeleteGroup(srv, msb, lsb, a[1], admin);
                s.reply(r == 0 ? Messages.prefixed(lang, "group.deleted", a[1])
                               : groupError(lang, r, a[1]));
            }
            default -> s.reply(err(lang, "usage.group"));
        }
    }

    private static void listGroups(Sender s, Host h) {
        String lang = s.locale();
        String[] groups = BraleraNative.serverListGroups(h.voiceServer());
        if (groups == null || groups.length == 0) {
            s.reply(Messages.prefixed(lang, "list.empty"));
            return;
        }
        s.reply(Messages.prefixed(lang, "list.title", groups.length));
        for (String g : groups) {
            String[] f = g.split("\\|"); // name|members|locked|pinned
            if (f.length < 4) continue;
            String members = f[1].equals("1") ? Messages.tr(lang, "list.members_one") : Messages.tr(lang, "list.members", f[1]);
            // Owner as reported by the core; "nobody" when it reports none.
            long[] owner = BraleraNative.serverGroupOwner(h.voiceServer(), f[0]);
            String ownerName = owner != null && owner.length == 2
                    ? h.nameOf(new UUID(owner[0], owner[1]))
                    : Messages.tr(lang, "list.nobody");
            // Pinned groups get a gold star in front.
            s.reply("  " + (f[3].equals("1") ? "§6★ " : "§f") + f[0] + "§7 · " + members + " · "
                    + Messages.tr(lang, "list.owner", ownerName)
                    + (f[2].equals("1") ? " · " + Messages.tr(lang, "list.locked") : ""));
        }
    }

    /** The core's group error codes, rendered in the sender's language. */
    static String groupError(String lang, int code, String name) {
        return code >= 1 && code <= 7
                ? err(lang, "error." + code, name)
                : err(lang, "error.unknown", code);
    }

    // ── Status ────────────────────────────────────────────────────────────────────────

    private static long lastBusyNs = -1L;
    private static long lastStatusNanos;

    private static void status(Sender s, Host h) {
        String lang = s.locale();
        if (!s.hasPermission(PERM_ADMIN)) { s.reply(err(lang, "no_permission")); return; }
        long[] st = BraleraNative.serverStatus(h.voiceServer());
        BraleraConfig c = h.config();
        s.reply(Messages.prefixed(lang, "status.title"));
        s.reply("  " + Messages.tr(lang, "status.version", Protocol.modVersion(), Protocol.PROTOCOL));
        s.reply("  " + Messages.tr(lang, "status.players", st[0], st[1], st[2]));
        s.reply("  " + Messages.tr(lang, "status.network", c.port, c.transportName(),
                (int) c.whisperDistance + "/" + (int) c.maxDistance + "/" + (int) c.shoutDistance));
        s.reply("  " + Messages.tr(lang, "status.packets", st[3], st[4], st[5]));
        // Security counters, when the core reports them.
        if (st.length >= 8) {
            s.reply("  " + Messages.tr(lang, "status.security", st[6], st[7]));
        }
        // CPU share since the previous status call, from the core's cumulative busy time
        // in nanoseconds.
        if (st.length >= 9) {
            long now = System.nanoTime();
            synchronized (VoiceCommands.class) {
                if (lastBusyNs >= 0 && now > lastStatusNanos && st[8] >= lastBusyNs) {
                    double pct = 100.0 * (st[8] - lastBusyNs) / (now - lastStatusNanos);
                    s.reply("  " + Messages.tr(lang, "status.cpu", String.format(Locale.ROOT, "%.1f", pct)));
                }
                lastBusyNs = st[8];
                lastStatusNanos = now;
            }
        }
    }

    // ── Mute / unmute ─────────────────────────────────────────────────────────────────

    private static void mute(Sender s, Host h, String[] a, boolean mute) {
        String lang = s.locale();
        if (!s.hasPermission(PERM_ADMIN)) { s.reply(err(lang, "no_permission")); return; }
        if (a.length < 2) { s.reply(err(lang, mute ? "usage.mute" : "usage.unmute")); return; }
        UUID target = h.findOnline(a[1]);
        if (target == null) { s.reply(err(lang, "player_not_found", a[1])); return; }
        long srv = h.voiceServer();
        long msb = target.getMostSignificantBits(), lsb = target.getLeastSignificantBits();
        boolean was = BraleraNative.serverIsMuted(srv, msb, lsb);
        BraleraNative.serverSetMuted(srv, msb, lsb, mute);
        String name = h.nameOf(target);
        s.reply(was == mute
                ? Messages.prefixed(lang, mute ? "mute.already" : "mute.not_muted", name)
                : Messages.prefixed(lang, mute ? "mute.done" : "unmute.done", name));
    }

    // ── Group event sync ──────────────────────────────────────────────────────────────

    /**
     * Drains the core's group-event queue and tells the affected player and the other group
     * members about joins, leaves, kicks, rejoins and owner changes. Members that are not
     * online are skipped by the host.
     */
    public static void dispatchEvents(Host h) {
        long srv = h.voiceServer();
        if (srv == 0) return;
        String[] events = BraleraNative.serverPollEvents(srv);
        if (events == null) return;
        for (String e : events) {
            String[] f = e.split("\\|", 3); // event|group|uuid
            if (f.length < 3) continue;
            UUID who;
            try { who = UUID.fromString(f[2]); } catch (IllegalArgumentException ex) { continue; }
            String group = f[1];
            // The actor's name highlighted; the group name stays bare (user content).
            String name = "§b" + h.nameOf(who) + "§r";
            String toMembers = switch (f[0]) {
                case "join" -> "event.join";
                case "leave" -> "event.leave";
                case "kick" -> "event.kick";
                case "rejoin" -> "event.rejoin";
                case "owner" -> "event.owner";
                default -> null;
            };
            String toThem = switch (f[0]) {
                case "kick" -> "event.kicked_you";
                case "rejoin" -> "event.rejoined_you";
                case "owner" -> "event.owner_you";
                default -> null;
            };
            if (toThem != null) { // the affected player hears it in their own language
                String l = h.localeOf(who);
                String text = Messages.tr(l, toThem, group);
                h.message(who, Messages.tr(l, "prefix") + " " + (f[0].equals("kick") ? ERR : "") + text);
            }
            if (toMembers == null) continue;
            long[] members = BraleraNative.serverGroupMembers(srv, group);
            for (int i = 0; members != null && i + 1 < members.length; i += 2) {
                UUID m = new UUID(members[i], members[i + 1]);
                if (m.equals(who)) continue; // the actor doesn't need to be told
                // group name verbatim (user content), the rest in each member's language
                String l = h.localeOf(m);
                h.message(m, Messages.tr(l, "prefix") + " §7[" + group + "]§r "
                        + Messages.tr(l, toMembers, name));
            }
        }
    }

    // ── Suggestions ───────────────────────────────────────────────────────────────────

    /**
     * Tab-completion options as plain strings: command words are offered in the sender's
     * language, group and player names come from the core or the host, and everything is
     * filtered by the prefix of the last typed word.
     */
    public static List<String> complete(Sender s, Host h, String[] args) {
        boolean es = Messages.language(s.locale()).equals("es");
        List<String> options = new ArrayList<>();
        String first = args.length >= 1 ? canonical(args[0]) : "";
        String second = args.length >= 2 ? canonical(args[1]) : "";

        if (args.length <= 1) {
            // group only with groups, admin verbs only with admin — suggesting them would
            // lead into a refusal message.
            List<String> top = es ? TOP_ES : TOP_EN;
            if (s.hasPermission(PERM_GROUPS)) options.add(top.get(0));
            if (s.hasPermission(PERM_ADMIN)) options.addAll(top.subList(1, 4));
        } else if (args.length == 2 && first.equals("group")) {
            if (s.hasPermission(PERM_GROUPS)) options.addAll(es ? GROUP_ES : GROUP_EN);
        } else if (args.length == 3 && first.equals("group") && second.equals("kick")
                && s.player() != null && h.voiceServer() != 0L) {
            // Offer the members of the sender's own group, not every online player.
            UUID me = s.player();
            String mine = BraleraNative.serverGroupOf(h.voiceServer(), me.getMostSignificantBits(), me.getLeastSignificantBits());
            if (mine != null) {
                long[] m = BraleraNative.serverGroupMembers(h.voiceServer(), mine);
                for (int i = 0; m != null && i + 1 < m.length; i += 2) {
                    UUID id = new UUID(m[i], m[i + 1]);
                    if (!id.equals(me)) options.add(h.nameOf(id));
                }
            }
        } else if (args.length == 3 && first.equals("group")
                && (second.equals("join") || second.equals("delete")) && h.voiceServer() != 0L) {
            // Group names after join/delete: the group list straight from the core.
            String[] groups = BraleraNative.serverListGroups(h.voiceServer());
            if (groups != null) for (String g : groups) options.add(g.split("\\|")[0]);
        } else if (args.length == 2 && s.hasPermission(PERM_ADMIN)
                && (first.equals("mute") || first.equals("unmute"))) {
            options.addAll(h.onlineNames());
        }

        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }
}
