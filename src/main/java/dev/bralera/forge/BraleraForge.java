/*
 * Sets up the Forge side of the mod: it opens three network channels, forwards Forge server events
 * to the shared Bralera core, and gives the core a way to send data and check permissions. The
 * constructor stores the channels in static fields, then hands `this` to `Bralera.init`, then
 * subscribes to lifecycle, login, command, tick and permission-gather events. Outgoing setup,
 * tunnel and version data is encoded by SetupMessage, wrapped in a FriendlyByteBuf and sent to a
 * single player. Incoming tunnel data is decoded here and routed to the server core or the client
 * class, depending on the side it arrived on.
 */
package dev.bralera.forge;

import dev.bralera.Bralera;
import dev.bralera.SetupMessage;
import dev.bralera.VersionPayload;
import dev.bralera.VoiceSetupPayload;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.permission.PermissionAPI;

/** Punto de entrada de la mod en Forge (event bus + API de permisos). */
@Mod("bralera")
public final class BraleraForge implements Bralera.Platform {

    /** Canales de setup, tunel de voz y version. Compartidos con el cliente. */
    static EventNetworkChannel setup;
    /**
     * Static because BraleraForgeClient.sendTunnel also sends through this channel.
     */
    static EventNetworkChannel tunnel;
    static EventNetworkChannel version;

    /**
     * Keyed by the short node name that hasPermission receives. Every value is declared to Forge
     * during the permission gather.
     */
    private static final Map<String, net.minecraftforge.server.permission.nodes.PermissionNode<Boolean>> NODES =
            new LinkedHashMap<>();
    /** {@code getConnection()} del listener de red se obtiene por reflexion; se cachea la primera
     *  resolucion. */
    private static volatile java.lang.reflect.Method getConnection;

    static {
        // For speak, shout and groups, the default resolver returns true for everyone, even when
        // there is no player.
        for (String node : new String[]{"speak", "shout", "groups"}) {
            NODES.put(node, new net.minecraftforge.server.permission.nodes.PermissionNode<>(
                    "bralera", node, net.minecraftforge.server.permission.nodes.PermissionTypes.BOOLEAN,
                    (player, uuid, ctx) -> true));
        }
        // The admin default is true only when a player exists and its permissions pass
        // Commands.LEVEL_ADMINS.
        NODES.put("admin", new net.minecraftforge.server.permission.nodes.PermissionNode<>(
                "bralera", "admin", net.minecraftforge.server.permission.nodes.PermissionTypes.BOOLEAN,
                (player, uuid, ctx) -> player != null && Commands.LEVEL_ADMINS.check(player.permissions())));
    }

    public BraleraForge() {
        // The send methods and the client's sendTunnel read these static fields, so they depend on
        // this constructor having run first.
        setup = channel("bralera:setup_v4");
        tunnel = channel("bralera:voice_v4");
        version = channel("bralera:version");
        // The tunnel listener is registered on both sides, because onTunnelMessage checks the
        // direction itself.
        tunnel.addListener(BraleraForge::onTunnelMessage);

        // The client handlers, including the replay channel, are registered only outside a
        // dedicated server.
        boolean client = !FMLEnvironment.dist.isDedicatedServer();
        if (client) {
            setup.addListener(BraleraForgeClient::onSetupMessage);
            version.addListener(BraleraForgeClient::onVersionMessage);
            // Marcos de voz grabados: solo los entrega la repetición, nunca el servidor.
            channel("bralera:replay_voice").addListener(BraleraForgeClient::onReplayMessage);
        }

        // The core receives this platform before any of the event listeners below are registered.
        Bralera.init(this);

        // Ciclo de vida, comandos y tick en el event bus de Forge.
        net.minecraftforge.event.server.ServerStartedEvent.BUS
                .addListener(e -> Bralera.onServerStarted(e.getServer()));
        net.minecraftforge.event.server.ServerStoppingEvent.BUS
                .addListener(e -> Bralera.onServerStopping());
        net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent.BUS
                .addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) Bralera.onJoin(p); });
        net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent.BUS
                .addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) Bralera.onLeave(p); });
        net.minecraftforge.event.RegisterCommandsEvent.BUS
                .addListener(e -> Bralera.registerCommands(e.getDispatcher()));
        net.minecraftforge.event.TickEvent.ServerTickEvent.Pre.BUS
                .addListener(e -> Bralera.onStartTick());
        net.minecraftforge.event.TickEvent.ServerTickEvent.Post.BUS
                .addListener(e -> Bralera.onTick(e.server()));

        // Permisos: declaramos nuestros nodos al gather.
        net.minecraftforge.server.permission.events.PermissionGatherEvent.Nodes.BUS.addListener(e ->
                e.addNodes(NODES.values().toArray(new net.minecraftforge.server.permission.nodes.PermissionNode[0])));

        // Client-only setup runs last, after every server-side listener is in place.
        if (client) BraleraForgeClient.init();
    }

    /**
     * Every channel uses protocol version 1 and is marked optional. The accepted-versions
     * predicate returns true for any status and any remote version.
     */
    private static EventNetworkChannel channel(String name) {
        return ChannelBuilder.named(Identifier.parse(name)).networkProtocolVersion(1).optional()
                .acceptedVersions((status, remote) -> true).eventNetworkChannel();
    }

    /**
     * Returns null when the event has no payload. Otherwise it copies all readable bytes and moves
     * the reader index past them; for example, 5 readable bytes give a 5-byte array.
     */
    static byte[] bytes(net.minecraftforge.event.network.CustomPayloadEvent e) {
        FriendlyByteBuf buf = e.getPayload();
        if (buf == null) return null;
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /**
     * Unpooled.wrappedBuffer wraps the array rather than copying it, so the array must not change
     * until the send completes.
     */
    static FriendlyByteBuf buffer(byte[] data) { return new FriendlyByteBuf(Unpooled.wrappedBuffer(data)); }

    /**
     * The data is decoded before the direction check. On the server it is dropped when there is no
     * sender, and it is marked handled in every case. Neither path uses enqueueWork.
     */
    private static void onTunnelMessage(net.minecraftforge.event.network.CustomPayloadEvent e) {
        byte[] packet = SetupMessage.decodeTunnel(bytes(e));
        if (e.getSource().isServerSide()) {
            ServerPlayer sender = e.getSource().getSender();
            if (sender != null) Bralera.onTunnel(sender, packet);
        } else {
            BraleraForgeClient.onTunnel(packet);
        }
        e.getSource().setPacketHandled(true);
    }

    @Override public String name() { return "Forge"; }
    @Override public java.nio.file.Path configDir() { return FMLPaths.CONFIGDIR.get(); }

    /**
     * Only the three channel ids used in the constructor match. Any other id, including the replay
     * channel, gives null.
     */
    private static EventNetworkChannel byName(String channel) {
        return channel.equals("bralera:setup_v4") ? setup
                : channel.equals("bralera:voice_v4") ? tunnel
                : channel.equals("bralera:version") ? version : null;
    }

    /**
     * Returns false for an unknown channel, for a connection that cannot be read, or when the
     * remote side lacks the channel.
     */
    @Override
    public boolean canSend(ServerPlayer player, String channel) {
        EventNetworkChannel c = byName(channel);
        if (c == null) return false;
        // La conexion se toma por reflexion; isRemotePresent indica si el otro lado tiene el canal.
        Connection connection = connectionOf(player);
        return connection != null && c.isRemotePresent(connection);
    }

    /**
     * On first use, looks up `getConnection` by reflection on the runtime class of
     * `player.connection` and caches it. Every later player reuses that method, which assumes they
     * all share the same listener class. Any failure is logged and returns null.
     */
    private static Connection connectionOf(ServerPlayer player) {
        try {
            java.lang.reflect.Method m = getConnection;
            if (m == null) {
                m = player.connection.getClass().getMethod("getConnection");
                getConnection = m;
            }
            return (Connection) m.invoke(player.connection);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Bralera.LOG.warn("Bralera: no se pudo leer la conexión de {}", player.getName().getString(), e);
            return null;
        }
    }

    @Override
    public void sendSetup(ServerPlayer player, VoiceSetupPayload p) {
        // The player id is sent as a UUID rebuilt from its most- and least-significant halves.
        setup.send(buffer(SetupMessage.encode(p.host(), p.port(), p.key(),
                p.transport(), new UUID(p.idMsb(), p.idLsb()))), PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendTunnel(ServerPlayer player, byte[] packet) {
        tunnel.send(buffer(SetupMessage.encodeTunnel(packet)),
                PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendVersion(ServerPlayer player, VersionPayload p) {
        version.send(buffer(SetupMessage.encodeVersion(p.protocol(), p.version(),
                p.voiceAvailable())), PacketDistributor.PLAYER.with(player));
    }

    @Override
    public Set<String> clientChannels(ServerPlayer player) {
        // Always empty on this platform.
        return Set.of();
    }

    @Override
    public boolean hasPermission(ServerPlayer player, String node) {
        net.minecraftforge.server.permission.nodes.PermissionNode<Boolean> n = NODES.get(node);
        // An unknown node name returns false. Comparing with Boolean.TRUE also treats a null
        // result as denied.
        return n != null && Boolean.TRUE.equals(PermissionAPI.getPermission(player, n));
    }

    @Override
    public boolean hasPermission(CommandSourceStack source, String node) {
        ServerPlayer player = source.getPlayer();
        if (player != null) return hasPermission(player, node);
        // A source without a player, such as the console, is granted every node except admin.
        // Admin requires LEVEL_ADMINS on the source's own permissions.
        return !"admin".equals(node) || Commands.LEVEL_ADMINS.check(source.permissions());
    }
}
