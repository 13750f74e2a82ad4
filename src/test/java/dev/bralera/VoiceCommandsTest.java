/*
 * Runs the /voz and /voice commands through the vanilla command glue on an in-process server
 * object, with a real native core started on a free loopback port for each test. Bralera gets a
 * platform whose permission checks come from the PERMS map filled by join(), while its network
 * sends do nothing, so replies and chat are the only output. Command replies are collected through
 * each command source, and chat delivered to a player lands in that player's inbox list. told()
 * pushes the core's queued events out to players before reading an inbox. The checks cover replies
 * in the sender's language, permission gating and completions.
 */
package dev.bralera;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S5-S9: /voz and /voice through the vanilla glue on the stand-in server, with the real core behind. */
class VoiceCommandsTest {
    /**
     * Static so that the platform built once in init() can read the nodes that join() stores for
     * each test.
     */
    private static final Map<UUID, Set<String>> PERMS = new HashMap<>();
    @TempDir
    static Path configDir;

    /**
     * Chat sent to each player through its connection, by player name; command replies go
     * elsewhere.
     */
    private final Map<String, List<String>> inbox = new HashMap<>();
    private MinecraftServer mc;
    private long srv;

    @BeforeAll
    static void init() {
        Bralera.init(new Bralera.Platform() {
            public String name() { return "test"; }
            public Path configDir() { return configDir; }
            public boolean canSend(ServerPlayer player, String channel) { return false; }
            public void sendSetup(ServerPlayer player, VoiceSetupPayload payload) {}
            public void sendTunnel(ServerPlayer player, byte[] packet) {}
            public void sendVersion(ServerPlayer player, VersionPayload payload) {}
            public Set<String> clientChannels(ServerPlayer player) { return Set.of(); }
            // Looks a player up in PERMS, so only players added through join() can be checked.
            public boolean hasPermission(ServerPlayer player, String node) { return PERMS.get(player.getUUID()).contains(node); }
            public boolean hasPermission(CommandSourceStack source, String node) {
                // A source with no player is the console, which passes every permission check.
                return source.getPlayer() == null || hasPermission(source.getPlayer(), node);
            }
        });
    }

    @BeforeEach
    void start() throws IOException {
        mc = new MinecraftServer();
        int port;
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            port = probe.getLocalPort();
        }
        srv = BraleraNative.serverStart("127.0.0.1", port, 48);
        VanillaVoiceCommands.register(mc.getCommands().getDispatcher(), () -> srv, BraleraConfig::new);
    }

    @AfterEach
    void stop() { BraleraNative.serverStop(srv); }

    private ServerPlayer join(String name, String lang, String... nodes) {
        // A name-based UUID gives the same id for the same name in every test, so PERMS entries
        // for a name are simply replaced.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(mc, mc.overworld(), new GameProfile(id, name), new ClientInformation(lang));
        List<String> got = new ArrayList<>();
        inbox.put(name, got);
        // Every packet sent on this connection is cast to a system chat packet and its text is
        // recorded.
        new ServerGamePacketListenerImpl(mc, new Connection(null,
                packet -> got.add(((ClientboundSystemChatPacket) packet).content().getString())), p);
        // Adding the player to the list lets player-name arguments and completions find it.
        mc.getPlayerList().getPlayers().add(p);
        PERMS.put(id, Set.of(nodes));
        return p;
    }

    private CommandSourceStack source(ServerPlayer p, List<String> replies) {
        // Every source gets the ALL permission level, so only the Bralera nodes checked by the
        // platform decide access.
        return new CommandSourceStack(m -> replies.add(m.getString()), mc, p, PermissionSet.forLevel(PermissionLevel.ALL));
    }

    /** The replies to one command line typed by p (null: the console). */
    private List<String> run(ServerPlayer p, String line) {
        List<String> replies = new ArrayList<>();
        mc.getCommands().performPrefixedCommand(source(p, replies), line);
        return replies;
    }

    private String reply(ServerPlayer p, String line) {
        List<String> r = run(p, line);
        // Exactly one reply is expected; on failure the message shows every reply.
        assertEquals(1, r.size(), r.toString());
        return r.get(0);
    }

    private List<String> complete(ServerPlayer p, String line) {
        CommandDispatcher<CommandSourceStack> d = mc.getCommands().getDispatcher();
        // Suggestions come back as a future, and join() waits for them.
        return d.getCompletionSuggestions(d.parse(line, source(p, new ArrayList<>()))).join().getList().stream()
                .map(Suggestion::text).toList();
    }

    private static String err(String lang, String key, Object... args) {
        // A prefix, a space, a colour code and the translated text, matching the form the error
        // replies are expected to have.
        return Messages.tr(lang, "prefix") + " §c" + Messages.tr(lang, key, args);
    }

    /** What the core's events told a player, drained. */
    private List<String> told(String name) {
        // Dispatching events here lets the core's queued events reach the inboxes; every inbox is
        // then cleared, so the next call sees only new messages.
        VoiceCommands.dispatchEvents(VanillaVoiceCommands.host(mc, () -> srv, BraleraConfig::new));
        List<String> got = new ArrayList<>(inbox.get(name));
        inbox.values().forEach(List::clear);
        return got;
    }

    @Test
    void groupCommandsAnswerInTheSendersLanguageAndEventsReachMembers() {
        // Joe has no nodes at all; Eve also has admin.
        ServerPlayer ana = join("Ana", "es_es", "groups"), bob = join("Bob", "en_us", "groups"),
                eve = join("Eve", "en_us", "groups", "admin"), joe = join("Joe", "en_us");
        // The password makes the group locked, and the reply uses the locked form of the message.
        assertEquals(Messages.prefixed("es", "group.created_locked", "Cueva"), reply(ana, "voz grupo crear Cueva secreto"));
        // "cueva" finds "Cueva" regardless of case, and the wrong password gives code 4.
        assertEquals(VoiceCommands.groupError("en", 4, "cueva"), reply(bob, "voice group join cueva wrong"));
        assertEquals(VoiceCommands.groupError("es", 1, "a|b"), reply(ana, "voz grupo crear a|b"));
        assertEquals(Messages.prefixed("en", "group.joined", "Cueva"), reply(bob, "voice group join cueva secreto"));
        // Ana, the owner, hears of Bob's join in Spanish, with the group name in brackets.
        assertEquals(List.of(Messages.tr("es", "prefix") + " §7[Cueva]§r " + Messages.tr("es", "event.join", "§bBob§r")), told("Ana"));

        List<String> list = run(bob, "voice group list");
        assertEquals(Messages.prefixed("en", "list.title", 1), list.get(0));
        // The list line is in Bob's English and shows the name as created, the member count, Ana
        // as owner and the locked state.
        assertEquals("  §fCueva§7 · 2 members · owner: Ana · locked", list.get(1));

        // Bob is not the owner, so kicking gives code 6, with Ana named in the message.
        assertEquals(VoiceCommands.groupError("en", 6, "Ana"), reply(bob, "voice group kick Ana"));
        // Eve is an admin but in no group, so pin gives code 5 with an empty argument.
        assertEquals(VoiceCommands.groupError("en", 5, ""), reply(eve, "voice group pin"));
        assertEquals(Messages.prefixed("es", "group.pinned"), reply(ana, "voz grupo fijar"));
        // "bob" resolves to the player Bob, and the reply uses his proper name.
        assertEquals(Messages.prefixed("es", "group.kicked", "Bob"), reply(ana, "voz grupo expulsar bob"));
        assertEquals(List.of(Messages.tr("en", "prefix") + " §c" + Messages.tr("en", "event.kicked_you", "Cueva")), told("Bob"));

        // The owner leaves: ownership passes on and the new owner is told in their language.
        reply(bob, "voice group join Cueva secreto");
        assertEquals(Messages.prefixed("es", "group.left"), reply(ana, "voz grupo salir"));
        assertTrue(told("Bob").contains(Messages.prefixed("en", "event.owner_you", "Cueva")));
        assertEquals(err("es", "group.not_in_group"), reply(ana, "voz grupo salir"));
        // As an admin, Eve deletes a group she is not in; the reply echoes the name as typed.
        assertEquals(Messages.prefixed("en", "group.deleted", "cueva"), reply(eve, "voice group delete cueva"));
        // The console gets the list reply in English here.
        assertEquals(Messages.prefixed("en", "list.empty"), reply(null, "voice group list"));

        assertEquals(err("en", "groups.no_permission"), reply(joe, "voice group list"));
        // Group commands need a player, so the console gets players_only in consoleLocale().
        assertEquals(err(VoiceCommands.consoleLocale(), "groups.players_only"), reply(null, "voz grupo crear X"));
    }

    @Test
    void statusAndMuteAreForAdmins() {
        ServerPlayer bob = join("Bob", "en_us", "groups"), eve = join("Eve", "en_us", "admin"), ana = join("Ana", "es_mx", "admin");
        List<String> status = run(eve, "voice status");
        assertEquals(Messages.prefixed("en", "status.title"), status.get(0));
        // The players line is expected with three zeros.
        assertTrue(status.contains("  " + Messages.tr("en", "status.players", 0, 0, 0)), status.toString());
        assertEquals(err("en", "no_permission"), reply(bob, "voice status"));

        // Ana's es_mx locale gives Spanish, and "bob" finds Bob.
        assertEquals(Messages.prefixed("es", "mute.done", "Bob"), reply(ana, "voz silenciar bob"));
        assertTrue(BraleraNative.serverIsMuted(srv, bob.getUUID().getMostSignificantBits(), bob.getUUID().getLeastSignificantBits()));
        assertEquals(Messages.prefixed("en", "mute.already", "Bob"), reply(eve, "voice mute Bob"));
        assertEquals(Messages.prefixed("en", "unmute.done", "Bob"), reply(eve, "voice unmute Bob"));
        assertEquals(Messages.prefixed("en", "mute.not_muted", "Bob"), reply(eve, "voice unmute Bob"));
        assertEquals(err("en", "player_not_found", "Nobody"), reply(eve, "voice mute Nobody"));
        assertEquals(err("en", "no_permission"), reply(bob, "voice mute Eve"));

        long running = srv;
        // With the supplier now returning 0, commands answer not_running; srv is put back so that
        // stop() stops the real core.
        srv = 0;
        assertEquals(Messages.prefixed("en", "not_running"), reply(eve, "voice status"));
        srv = running;
    }

    @Test
    void helpAndCompletionsShowOnlyWhatTheSenderMayUse() {
        ServerPlayer ana = join("Ana", "es_es", "groups"), bob = join("Bob", "en_us", "groups"),
                eve = join("Eve", "en_us", "groups", "admin");
        // Ana has only groups, so help shows the title and the three group lines, in Spanish.
        assertEquals(List.of(Messages.prefixed("es", "help.title"), "  " + Messages.tr("es", "help.groups1"),
                "  " + Messages.tr("es", "help.groups2"), "  " + Messages.tr("es", "help.groups3")), run(ana, "voz"));
        // An unknown subcommand shows help; Eve's admin node adds lines, for six in all.
        List<String> help = run(eve, "voice nonsense");
        assertEquals(6, help.size());
        assertEquals("  " + Messages.tr("en", "help.admin2"), help.get(5));

        // Completions list only subcommands the sender may use, under the alias's own language.
        assertEquals(List.of("grupo"), complete(ana, "voz "));
        assertEquals(List.of("group", "mute", "status", "unmute"), complete(eve, "voice "));
        assertEquals(List.of("unirse"), complete(ana, "voz grupo u"));
        // Of Ana, Bob and Eve, only Bob starts with "b", so the match ignores case.
        assertEquals(List.of("Bob"), complete(eve, "voice mute b"));
        // Bob lacks admin, so mute targets are not offered to him.
        assertEquals(List.of(), complete(bob, "voice mute "));
        reply(ana, "voz grupo crear Cueva");
        reply(bob, "voice group join Cueva");
        assertEquals(List.of("Cueva"), complete(eve, "voice group join c"));
        // Ana owns the group and is not offered herself as a kick target, only Bob.
        assertEquals(List.of("Bob"), complete(ana, "voz grupo expulsar "));
    }
}
