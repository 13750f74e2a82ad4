/*
 * Adapts a Brigadier command source and the running server to the VoiceCommands Sender and Host
 * interfaces, so one set of command logic serves both players and the console. Both aliases share
 * one tree. Each execution or tab-completion splits the typed text into tokens and wraps the
 * source and server in fresh adapters. It then passes them to VoiceCommands.execute or complete.
 * The voice server and the config are read through suppliers on every call, so the adapters see
 * their current values.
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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * The {@code /voz}/{@code /voice} command tree: registers it with Brigadier, checks
 * the {@code bralera} permission nodes and adapts {@link VoiceCommands} to it.
 */
final class FabricVoiceCommands {
  private FabricVoiceCommands() {}

  /**
   * Each node is namespaced under the mod id, so "admin" and every other node share one namespace.
   */
  static Identifier permission(String node) {
    return Identifier.fromNamespaceAndPath(Bralera.MOD_ID, node);
  }

  static boolean check(CommandSourceStack source, String node) {
    var id = permission(node);

    // "admin" requires operator level; every other node is allowed by default.
    return "admin".equals(node)
        ? source.checkPermission(id, PermissionLevel.ADMINS)
        : source.checkPermission(id, true);
  }

  /**
   * Applies the same rule as the source overload, where only "admin" needs operator level, to a
   * player directly.
   */
  static boolean check(ServerPlayer player, String node) {
    var id = permission(node);

    return "admin".equals(node)
        ? player.checkPermission(id, PermissionLevel.ADMINS)
        : player.checkPermission(id, true);
  }

  /** The player's client language, read reflectively; null when it cannot be read. */
  static String localeOf(ServerPlayer player) {
    if (player == null) return null;
    try {
      // Both methods are looked up by name at runtime. A missing method, access failure or failed
      // cast lands in the catch, so callers must accept a null locale.
      var info = player.getClass().getMethod("clientInformation").invoke(player);
      return (String) info.getClass().getMethod("language").invoke(info);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  static void register(
      CommandDispatcher<CommandSourceStack> dispatcher, LongSupplier server, Supplier<BraleraConfig> config) {
    // A bare command runs with empty text, which becomes zero tokens.
    for (var name : new String[] {"voz", "voice"}) {
      dispatcher.register(
          Commands.literal(name)
              .executes(ctx -> run(ctx, "", server, config))
              .then(
                  Commands.argument("args", StringArgumentType.greedyString())
                      .suggests((ctx, b) -> suggest(ctx, b, server, config))
                      .executes(
                          ctx ->
                              run(ctx, StringArgumentType.getString(ctx, "args"), server, config))));
    }
  }

  private static int run(
      CommandContext<CommandSourceStack> ctx, String text, LongSupplier server, Supplier<BraleraConfig> config) {
    var trimmed = text.trim();
    // For example, "  mute  Steve " becomes ["mute", "Steve"]. Empty text gives an empty array,
    // not the [""] that split would return.
    var tokens = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");

    var source = ctx.getSource();
    VoiceCommands.execute(sender(source), host(source.getServer(), server, config), tokens);
    // Reports success whatever happened. Errors reach the user only through Sender.reply.
    return Command.SINGLE_SUCCESS;
  }

  private static CompletableFuture<Suggestions> suggest(
      CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder, LongSupplier server, Supplier<BraleraConfig> config) {
    // Suggestions replace only the last space-separated token.
    var remaining = builder.getRemaining();
    // The limit of -1 keeps a trailing empty token, so "mute " gives ["mute", ""] and complete is
    // asked to fill an empty last word.
    var tokens = remaining.split(" ", -1);
    // With remaining "mute St" the offset is start + 5, just after the space. With no space,
    // lastIndexOf gives -1 and the offset is the start itself.
    var offsetBuilder = builder.createOffset(builder.getStart() + remaining.lastIndexOf(' ') + 1);

    var source = ctx.getSource();
    for (var option : VoiceCommands.complete(sender(source), host(source.getServer(), server, config), tokens))
      offsetBuilder.suggest(option);

    return offsetBuilder.buildFuture();
  }

  private static VoiceCommands.Sender sender(CommandSourceStack source) {
    // Null when the source is not a player, such as the console.
    var player = source.getPlayer();
    return new VoiceCommands.Sender() {
      public UUID player() { return player == null ? null : player.getUUID(); }
      public boolean hasPermission(String node) { return check(source, node); }
      // Passing false keeps the reply from being broadcast to other operators.
      public void reply(String message) { source.sendSuccess(() -> Component.literal(message), false); }
      // The console has no client, so it uses the console locale.
      public String locale() { return player == null ? VoiceCommands.consoleLocale() : localeOf(player); }
    };
  }

  static VoiceCommands.Host host(MinecraftServer mc, LongSupplier server, Supplier<BraleraConfig> config) {
    return new VoiceCommands.Host() {
      public long voiceServer() { return server.getAsLong(); }

      // A case-insensitive linear scan where the first match wins. It returns null when nobody
      // with that name is online.
      public UUID findOnline(String name) {
        for (var p : mc.getPlayerList().getPlayers())
          if (p.getName().getString().equalsIgnoreCase(name)) return p.getUUID();
        return null;
      }

      public String nameOf(UUID id) {
        var p = mc.getPlayerList().getPlayer(id);
        // An offline player is shown by the first 8 characters of the UUID string, the first hex
        // group.
        return p == null ? id.toString().substring(0, 8) : p.getName().getString();
      }

      public Collection<String> onlineNames() {
        var names = new ArrayList<String>();
        for (var p : mc.getPlayerList().getPlayers()) names.add(p.getName().getString());
        return names;
      }

      public BraleraConfig config() { return config.get(); }

      public void message(UUID id, String text) {
        var p = mc.getPlayerList().getPlayer(id);
        // Drops the text without notice when the player is offline.
        if (p != null) p.sendSystemMessage(Component.literal(text));
      }

      public String localeOf(UUID id) {
        // An offline id gives a null player, which the shared lookup turns into a null locale.
        return FabricVoiceCommands.localeOf(mc.getPlayerList().getPlayer(id));
      }
    };
  }
}
