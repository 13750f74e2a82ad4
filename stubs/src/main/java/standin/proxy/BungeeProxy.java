// Stand-in for a BungeeCord proxy: bungeecord-api's own PluginManager finds the plug-in jar in ./plugins
// (bungee.yml), loads it with its class loader and enables it; this ProxyServer holds the players and servers
// (each implementing only what the plug-in and PluginManager call) and passes their game links on.
package standin.proxy;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import standin.link.GameLink;

public final class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager plugins = new PluginManager(this);
    private final Map<String, ServerInfo> infos = new LinkedHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final CommandSender console = impl(CommandSender.class, (m, a) -> switch (m) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> {
            // Console output goes straight to standard output with the § codes stripped, not
            // through the proxy logger as BungeeCord's console does.
            System.out.println(legacy(a).replaceAll("\u00a7.", ""));
            yield null;
        }
        default -> throw new UnsupportedOperationException(m);
    });
    private final ProxyConfig config = impl(ProxyConfig.class, (m, a) -> switch (m) {
        case "isLogCommands" -> true;
        default -> throw new UnsupportedOperationException(m);
    });

    private final LinkProxy<ProxiedPlayer> links = new LinkProxy<>("BungeeCord") {
        @Override
        void enable() {
            setInstance(BungeeProxy.this);
            servers.forEach((name, address) -> infos.put(name, constructServerInfo(name, address, "", false)));
            plugins.detectPlugins(getPluginsFolder());
            plugins.loadPlugins();
            plugins.enablePlugins();
        }

        @Override
        ProxiedPlayer join(Conn c) {
            return impl(ProxiedPlayer.class, (m, a) -> switch (m) {
                case "getName" -> c.login.name();
                case "getUniqueId" -> c.login.id();
                case "getLocale" -> c.locale();
                // Every permission node gets the same answer, c.op(), instead of the groups and
                // permissions BungeeCord reads from its config.
                case "hasPermission" -> c.op();
                case "sendMessage" -> {
                    c.chat(legacy(a));
                    yield null;
                }
                case "sendData" -> {
                    c.toClient(new GameLink.Custom((String) a[0], (byte[]) a[1]));
                    yield null;
                }
                // Anything else a plug-in asks of a player, such as connecting to a server or
                // kicking, throws UnsupportedOperationException, where BungeeCord carries it out.
                default -> throw new UnsupportedOperationException(m);
            });
        }

        @Override
        void connected(Conn c) {
            // join above builds the player without posting an event, and here only
            // ServerConnectedEvent is posted, whereas BungeeCord also fires LoginEvent,
            // PostLoginEvent and ServerConnectEvent.
            plugins.callEvent(new ServerConnectedEvent(c.player, server(c)));
        }

        @Override
        void leave(Conn c) {
            plugins.callEvent(new PlayerDisconnectEvent(c.player));
        }

        @Override
        boolean message(Conn c, boolean fromBackend, String channel, byte[] data) {
            Server s = server(c);
            return !plugins.callEvent(fromBackend ? new PluginMessageEvent(s, c.player, channel, data)
                    : new PluginMessageEvent(c.player, s, channel, data)).isCancelled();
        }

        @Override
        boolean command(Conn c, String line) {
            return plugins.dispatchCommand(c == null ? console : c.player, line);
        }

        @Override
        void disable() {
            for (Plugin p : plugins.getPlugins()) p.onDisable();
        }

        private Server server(Conn c) {
            ServerInfo info = infos.get(c.server);
            return impl(Server.class, (m, a) -> switch (m) {
                case "getInfo" -> info;
                case "sendData" -> {
                    c.toBackend(new GameLink.Custom((String) a[0], (byte[]) a[1]));
                    yield null;
                }
                default -> throw new UnsupportedOperationException(m);
            });
        }
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        new BungeeProxy().links.run(args);
    }

    interface Handler {
        Object call(String method, Object[] args);
    }

    /** An implementation of an API interface answering by method name; identity equality as the real objects have. */
    private static <T> T impl(Class<T> type, Handler h) {
        InvocationHandler ih = (proxy, m, a) -> switch (m.getName()) {
            case "equals" -> proxy == a[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> type.getSimpleName();
            default -> h.call(m.getName(), a);
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, ih));
    }

    /** The legacy text of sendMessage's last argument: a String, a component or components. */
    private static String legacy(Object[] a) {
        Object m = a[a.length - 1];
        return m instanceof BaseComponent[] cs ? BaseComponent.toLegacyText(cs)
                : m instanceof BaseComponent c ? c.toLegacyText() : String.valueOf(m);
    }

    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Translations come back as the bare key with the arguments ignored, where BungeeCord formats
     * the message from its bundle.
     */
    @Override public String getTranslation(String key, Object... args) { return key; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return links.conns.values().stream().map(c -> c.player).toList(); }
    @Override public ProxiedPlayer getPlayer(String name) { return getPlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    @Override public ProxiedPlayer getPlayer(UUID id) { var c = links.conns.get(id); return c == null ? null : c.player; }
    @Override public Map<String, ServerInfo> getServers() { return infos; }
    @Override public ServerInfo getServerInfo(String name) { return infos.get(name); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    @Override public ReconnectHandler getReconnectHandler() { return no(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { no(); }
    @Override public void stop() { no(); }
    @Override public void stop(String reason) { no(); }
    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    @Override public Collection<String> getChannels() { return channels; }
    @Override public String getGameVersion() { return no(); }
    @Override public int getProtocolVersion() { return no(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return constructServerInfo(name, (SocketAddress) address, motd, restricted); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return impl(ServerInfo.class, (m, a) -> switch (m) {
            case "getName" -> name;
            case "getAddress", "getSocketAddress" -> address;
            default -> throw new UnsupportedOperationException(m);
        });
    }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    /**
     * There is no scheduler: a plug-in that schedules a task gets UnsupportedOperationException,
     * as it does for stop, broadcast, matchPlayer and the configuration adapter, all of which
     * BungeeCord implements.
     */
    @Override public TaskScheduler getScheduler() { return no(); }
    @Override public int getOnlineCount() { return links.conns.size(); }
    @Override public void broadcast(String message) { no(); }
    @Override public void broadcast(BaseComponent... message) { no(); }
    @Override public void broadcast(BaseComponent message) { no(); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { return no(); }
    @Override public Title createTitle() { return no(); }
    @Override public Unsafe unsafe() { return no(); }
}
