// Stand-in for a Velocity proxy: reads velocity-plugin.json from the class path, builds its main class with
// Guice (the proxy and the plug-in's data directory injected), calls its @Subscribe methods with the proxy's
// events and passes the players' game links on to their backend servers.
package standin.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import standin.link.GameLink;

public final class VelocityProxy extends LinkProxy<Player> {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private final ProxyServer proxy = new ProxyServer();
    private final Map<String, RegisteredServer> registered = new HashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(LEGACY.serialize(message).replaceAll("\u00a7.", ""));
        }
    };

    private VelocityProxy() {
        super("Velocity");
    }

    public static void main(String[] args) throws Exception {
        new VelocityProxy().run(args);
    }

    @Override
    void enable() throws Exception {
        servers.forEach((name, address) -> registered.put(name, new RegisteredServer(new ServerInfo(name, address))));
        String json;
        // Only one plug-in loads, from the velocity-plugin.json found on the class path, while
        // Velocity loads each plug-in jar in its plugins folder.
        try (InputStream in = ClassLoader.getSystemResourceAsStream("velocity-plugin.json")) {
            if (in == null) throw new IllegalStateException("no velocity-plugin.json on the class path");
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = field(json, "id");
        Object plugin = Guice.createInjector(b -> {
            b.bind(ProxyServer.class).toInstance(proxy);
            b.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
        }).getInstance(Class.forName(field(json, "main")));
        proxy.getEventManager().register(plugin, plugin);
        log.info("Loaded plugin {} {}", id, field(json, "version"));
        proxy.getEventManager().fire(new ProxyInitializeEvent());
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) throw new IllegalStateException("velocity-plugin.json has no " + name);
        return m.group(1);
    }

    @Override
    Player join(Conn c) {
        Player p = new Player(c.login.id(), c.login.name(), c.locale(), perm -> c.op());
        p.setMessageSink(m -> c.chat(LEGACY.serialize(m)));
        p.setPluginMessageSink((channel, data) -> c.toClient(new GameLink.Custom(channel, data)));
        proxy.addPlayer(p);
        return p;
    }

    @Override
    void connected(Conn c) {
        proxy.getEventManager().fire(new ServerConnectedEvent(c.player, registered.get(c.server)));
    }

    @Override
    void leave(Conn c) {
        proxy.getEventManager().fire(new DisconnectEvent(c.player));
        proxy.removePlayer(c.player);
    }

    @Override
    boolean message(Conn c, boolean fromBackend, String channel, byte[] data) {
        ChannelIdentifier id = proxy.getChannelRegistrar().getFromId(channel);
        // As Velocity does, only channels a plug-in registered go through the event.
        if (id == null) return true;
        ServerConnection s = new ServerConnection(registered.get(c.server), c.player,
                (ch, d) -> c.toBackend(new GameLink.Custom(ch, d)));
        PluginMessageEvent e = fromBackend ? new PluginMessageEvent(s, c.player, id, data)
                : new PluginMessageEvent(c.player, s, id, data);
        return proxy.getEventManager().fire(e).join().getResult().isAllowed();
    }

    @Override
    boolean command(Conn c, String line) {
        return proxy.getCommandManager().execute(c == null ? console : c.player, line);
    }

    @Override
    void disable() {
        proxy.getEventManager().fire(new ProxyShutdownEvent());
    }
}
