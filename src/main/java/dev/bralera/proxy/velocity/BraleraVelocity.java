/*
 * Hooks the shared ProxyCore into a Velocity proxy. The constructor only stores the injected proxy
 * and data directory; the core is started, the setup channel registered, the Players lookup
 * installed and the two commands registered when the proxy-initialize event fires. Setup plugin
 * messages going from a backend server to a player pass through core.onSetup, and a rewritten
 * payload is sent in place of the original. Server connects and disconnects are reported by UUID,
 * shutdown stops the core, and players reach the core only through the NetPlayer adapter built by
 * wrap.
 */
package dev.bralera.proxy.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import dev.bralera.proxy.ProxyCore;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Velocity entry point: forwards setup plugin messages, server switches,
 * disconnects and commands to {@link ProxyCore}.
 */
public final class BraleraVelocity {

    /**
     * Namespace and path form the channel "bralera:setup_v4", the same name the BungeeCord entry
     * point uses; this one instance is both registered and compared against incoming message
     * identifiers.
     */
    private static final MinecraftChannelIdentifier SETUP =
            MinecraftChannelIdentifier.create("bralera", "setup_v4");

    private final ProxyServer proxy;
    private final Path dataDir;
    /**
     * Created with the object but not started until onInit runs.
     */
    private final ProxyCore core = new ProxyCore("Velocity");

    /**
     * Velocity supplies the proxy and the plugin's data directory here; all setup waits for
     * onInit.
     */
    @Inject
    public BraleraVelocity(ProxyServer proxy, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        // Started before the channel and commands are registered, so no command or message reaches
        // an unstarted core.
        core.start(dataDir);
        // Registering the channel lets the proxy fire plugin-message events for it.
        proxy.getChannelRegistrar().register(SETUP);
        core.setPlayers(new ProxyCore.Players() {
            @Override public ProxyCore.NetPlayer byName(String name) {
                // An empty Optional becomes null for a player who is not currently online.
                return proxy.getPlayer(name).map(BraleraVelocity::wrap).orElse(null);
            }
            @Override public ProxyCore.NetPlayer byId(UUID id) {
                return proxy.getPlayer(id).map(BraleraVelocity::wrap).orElse(null);
            }
        });
        proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder("vozred").plugin(this).build(), new NetCommand(true));
        proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder("voicenet").plugin(this).build(), new NetCommand(false));
    }

    /** Thin dispatcher: execution is delegated to {@link ProxyCore}; suggestions
     *  filter its subcommand list by the typed prefix. */
    private final class NetCommand implements SimpleCommand {
        /**
         * Chooses the subcommand list used for suggestions: true for "vozred", false for
         * "voicenet".
         */
        private final boolean spanish;
        NetCommand(boolean spanish) { this.spanish = spanish; }

        @Override
        public void execute(Invocation invocation) {
            CommandSource src = invocation.source();
            // Console and other non-player sources reach the core as null.
            core.command(src instanceof Player p ? wrap(p) : null, invocation.arguments());
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            String[] args = invocation.arguments();
            // Suggestions are offered for the first argument only; a second argument yields an
            // empty list.
            if (args.length > 1) return List.of();
            // With no arguments every subcommand is offered; otherwise the typed word is
            // lowercased, so "Re" is matched as "re".
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return ProxyCore.subcommands(spanish).stream().filter(s -> s.startsWith(prefix)).toList();
        }
    }

    private static ProxyCore.NetPlayer wrap(Player p) {
        return new ProxyCore.NetPlayer() {
            @Override public UUID id() { return p.getUniqueId(); }
            @Override public String name() { return p.getUsername(); }
            @Override public String locale() {
                // Falls back to "en" when no effective locale is known.
                var l = p.getEffectiveLocale(); return l != null ? l.toString() : "en";
            }
            @Override public void tell(String legacyText) {
                // Legacy text with section-sign colour codes is parsed into an Adventure component
                // before sending.
                p.sendMessage(LegacyComponentSerializer.legacySection().deserialize(legacyText));
            }
            @Override public boolean isAdmin() { return p.hasPermission("bralera.admin"); }
        };
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent e) {
        core.stop();
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent e) {
        if (!SETUP.equals(e.getIdentifier())) return;
        // Only server-to-player messages are handled; client-sent ones on this channel pass
        // through unchanged.
        if (!(e.getSource() instanceof ServerConnection server) || !(e.getTarget() instanceof Player player)) return;
        byte[] data = e.getData();
        byte[] out = core.onSetup(player.getUniqueId(), server.getServerInfo().getName(),
                server.getServerInfo().getAddress(), data);
        // A different array means the core rewrote the packet; send it instead of the original
        if (out != data) {
            // Marking the message handled stops Velocity from forwarding the original bytes, so
            // only the rewritten copy reaches the player.
            e.setResult(PluginMessageEvent.ForwardResult.handled());
            player.sendPluginMessage(SETUP, out);
        }
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent e) {
        core.onServerConnected(e.getPlayer().getUniqueId(), e.getServer().getServerInfo().getName());
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent e) {
        core.onDisconnect(e.getPlayer().getUniqueId());
    }
}
