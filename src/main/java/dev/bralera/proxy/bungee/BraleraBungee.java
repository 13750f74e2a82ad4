/*
 * Hooks the shared ProxyCore into a BungeeCord proxy. onEnable starts the core with the plugin
 * data folder, registers the setup channel, this listener and two commands, and gives the core a
 * Players lookup backed by the proxy's online players. Setup plugin messages going from a backend
 * server to a player are handed to core.onSetup, and a rewritten payload replaces the original.
 * Server connects and disconnects are reported by player UUID, and players reach the core only
 * through the NetPlayer adapter built by wrap.
 */
package dev.bralera.proxy.bungee;

import dev.bralera.proxy.ProxyCore;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

/**
 * BungeeCord entry point: forwards setup plugin messages, server switches,
 * disconnects and commands to {@link ProxyCore}.
 */
public final class BraleraBungee extends Plugin implements Listener {

    /**
     * One core per plugin instance, labelled with the platform name; it is created with the object
     * but only started in onEnable.
     */
    private final ProxyCore core = new ProxyCore("BungeeCord");

    @Override
    public void onEnable() {
        // The core is started before the listener and commands are registered, so no event or
        // command reaches it before start.
        core.start(getDataFolder().toPath());
        getProxy().registerChannel("bralera:setup_v4");
        getProxy().getPluginManager().registerListener(this, this);
        // Both lookups return null rather than a wrapper for a player who is not online.
        core.setPlayers(new ProxyCore.Players() {
            @Override public ProxyCore.NetPlayer byName(String name) {
                var p = getProxy().getPlayer(name);
                return p == null ? null : wrap(p);
            }
            @Override public ProxyCore.NetPlayer byId(UUID id) {
                var p = getProxy().getPlayer(id);
                return p == null ? null : wrap(p);
            }
        });
        getProxy().getPluginManager().registerCommand(this, new NetCommand("vozred", true));
        getProxy().getPluginManager().registerCommand(this, new NetCommand("voicenet", false));
    }

    /** Thin dispatcher: execution is delegated to {@link ProxyCore}; tab completion
     *  filters its subcommand list by the typed prefix. */
    private final class NetCommand extends Command implements TabExecutor {
        /**
         * Selects which list ProxyCore.subcommands returns for completion; "vozred" passes true
         * and "voicenet" false.
         */
        private final boolean spanish;
        NetCommand(String name, boolean spanish) { super(name); this.spanish = spanish; }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Console and other non-player senders are passed to the core as null.
            core.command(sender instanceof ProxiedPlayer p ? wrap(p) : null, args);
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            // Only the first argument is completed; for "/voicenet a b" nothing is suggested.
            if (args.length > 1) return List.of();
            // With no arguments every subcommand is offered; otherwise the typed word is
            // lowercased first, so "ST" is matched as "st".
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return ProxyCore.subcommands(spanish).stream().filter(s -> s.startsWith(prefix)).toList();
        }
    }

    private static ProxyCore.NetPlayer wrap(ProxiedPlayer p) {
        return new ProxyCore.NetPlayer() {
            @Override public UUID id() { return p.getUniqueId(); }
            @Override public String name() { return p.getName(); }
            // Falls back to "en" when the client has not reported a locale.
            @Override public String locale() { var l = p.getLocale(); return l != null ? l.toString() : "en"; }
            @Override public void tell(String legacyText) { p.sendMessage(TextComponent.fromLegacy(legacyText)); }
            @Override public boolean isAdmin() { return p.hasPermission("bralera.admin"); }
        };
    }

    @Override
    public void onDisable() {
        core.stop();
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent e) {
        if (!"bralera:setup_v4".equals(e.getTag())) return;
        // Only messages from a backend server to a player are handled; anything a client sends on
        // this channel passes through untouched.
        if (!(e.getSender() instanceof Server server) || !(e.getReceiver() instanceof ProxiedPlayer player)) return;
        SocketAddress addr = server.getInfo().getSocketAddress();
        // A server reached through a non-IP socket address is skipped, and its message is
        // forwarded as is.
        if (!(addr instanceof InetSocketAddress inet)) return;
        byte[] data = e.getData();
        byte[] out = core.onSetup(player.getUniqueId(), server.getInfo().getName(), inet, data);
        // A different array means the core rewrote the packet; send it instead of the original
        if (out != data) {
            // Cancelling stops BungeeCord from forwarding the original bytes, so the player
            // receives only the rewritten copy.
            e.setCancelled(true);
            player.sendData("bralera:setup_v4", out);
        }
    }

    @EventHandler
    public void onServerConnected(ServerConnectedEvent e) {
        core.onServerConnected(e.getPlayer().getUniqueId(), e.getServer().getInfo().getName());
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent e) {
        core.onDisconnect(e.getPlayer().getUniqueId());
    }
}
