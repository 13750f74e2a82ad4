/*
 * Registers the /voz and /voice roots on the Brigadier dispatcher and adapts Minecraft's command
 * source and server to VoiceCommands. Execution and tab completion both take the rest of the line
 * as one greedy string and split it into words. Those words go, with a Sender built from the
 * command source and a Host built from the running server, to VoiceCommands.execute or
 * VoiceCommands.complete. Sender and Host are built fresh on every call and read players, config
 * and the voice-server handle live through the captured suppliers.
 */
package dev.bralera;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The vanilla-command face of {@code /voz} / {@code /voice}: parses the raw argument line and
 * hands it to {@link VoiceCommands}.
 */
final class VanillaVoiceCommands {
    private VanillaVoiceCommands() {}

    /** Permission test through the loader's platform bridge. */
    static boolean check(CommandSourceStack source, String node) {
        return Bralera.platform().hasPermission(source, node);
    }

    /**
     * The player's client locale, read reflectively from its client information;
     * null when unavailable.
     */
    static String localeOf(ServerPlayer player) {
        if (player == null) return null;
        try {
            // Looks up clientInformation() and language() by name at run time; a missing method, a
            // null information object or any other failure yields null instead of throwing.
            Object info = player.getClass().getMethod("clientInformation").invoke(player);
            Object lang = info.getClass().getMethod("language").invoke(info);
            return lang instanceof String s ? s : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Register both command roots. */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                         LongSupplier server, Supplier<BraleraConfig> config) {
        // Both names get the same tree: the bare root runs with an empty argument line, and "args"
        // takes everything after it.
        for (String root : new String[]{"voz", "voice"}) {
            dispatcher.register(Commands.literal(root)
                    .executes(ctx -> run(ctx, "", server, config))
                    .then(Commands.argument("args", StringArgumentType.greedyString())
                            .suggests((ctx, builder) ->
                                    suggest(ctx, builder, server, config))
                            .executes(ctx -> run(ctx,
                                    StringArgumentType.getString(ctx, "args"), server, config))));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String raw,
                           LongSupplier server, Supplier<BraleraConfig> config) {
        // Whitespace runs collapse, so "  mute   Alex " becomes [mute, Alex]; a blank line gives
        // an empty array rather than one empty word.
        String trimmed = raw.trim();
        String[] args = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        CommandSourceStack source = ctx.getSource();
        VoiceCommands.execute(sender(source), host(source.getServer(), server, config), args);
        // Succeeds whatever the outcome; results reach the user only through the Sender's reply.
        return Command.SINGLE_SUCCESS;
    }

    private static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> ctx,
                                                          SuggestionsBuilder builder, LongSupplier server, Supplier<BraleraConfig> config) {
        String raw = builder.getRemaining();
        // The −1 limit keeps a trailing empty word, so "mute " yields [mute, ""] and complete can
        // see that a new word has begun; for remaining "mute Al" the offset below lands 5 past the
        // argument start, so suggestions replace only "Al".
        String[] parts = raw.split(" ", -1);
        // Re-anchor at the current word, so mid-line completion splices correctly.
        SuggestionsBuilder last = builder.createOffset(builder.getStart() + raw.lastIndexOf(' ') + 1);
        CommandSourceStack source = ctx.getSource();
        for (String option : VoiceCommands.complete(sender(source), host(source.getServer(), server, config), parts))
            last.suggest(option);
        return last.buildFuture();
    }

    private static VoiceCommands.Sender sender(CommandSourceStack source) {
        // Null for a non-player source such as the console; it is captured once for the whole
        // Sender.
        ServerPlayer player = source.getPlayer();
        return new VoiceCommands.Sender() {
            @Override
            public UUID player() { return player == null ? null : player.getUUID(); }

            @Override
            public boolean hasPermission(String node) { return VanillaVoiceCommands.check(source, node); }

            @Override
            public void reply(String message) {
                source.sendSuccess(() -> Component.literal(message), false);
            }

            @Override
            public String locale() {
                // Console senders use VoiceCommands' console locale; players use their client
                // setting, which can be null.
                return player == null ? VoiceCommands.consoleLocale() : VanillaVoiceCommands.localeOf(player);
            }
        };
    }

    static VoiceCommands.Host host(MinecraftServer mc, LongSupplier server, Supplier<BraleraConfig> config) {
        return new VoiceCommands.Host() {
            @Override
            public long voiceServer() { return server.getAsLong(); }

            @Override
            public UUID findOnline(String name) {
                // Case-insensitive linear scan of online players; the first match wins.
                for (ServerPlayer p : mc.getPlayerList().getPlayers())
                    if (p.getName().getString().equalsIgnoreCase(name)) return p.getUUID();
                return null;
            }

            @Override
            public String nameOf(UUID id) {
                ServerPlayer p = mc.getPlayerList().getPlayer(id);
                // An offline player is shown as the first 8 characters of the UUID string, its
                // first hex group.
                return p == null ? id.toString().substring(0, 8) : p.getName().getString();
            }

            @Override
            public Collection<String> onlineNames() {
                List<String> names = new ArrayList<>();
                // Builds a new list on each call, so callers get a snapshot of current names.
                for (ServerPlayer p : mc.getPlayerList().getPlayers()) names.add(p.getName().getString());
                return names;
            }

            @Override
            public BraleraConfig config() { return config.get(); }

            @Override
            public void message(UUID id, String message) {
                ServerPlayer p = mc.getPlayerList().getPlayer(id);
                // A message to a player who is not online is dropped.
                if (p != null) p.sendSystemMessage(Component.literal(message));
            }

            @Override
            public String localeOf(UUID id) {
                // getPlayer gives null for an offline player, and localeOf then returns null.
                return VanillaVoiceCommands.localeOf(mc.getPlayerList().getPlayer(id));
            }
        };
    }
}
