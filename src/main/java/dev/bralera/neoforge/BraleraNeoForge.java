/*
 * Connects the shared Bralera core to NeoForge. The constructor hands this object to Bralera.init
 * as its platform. It then routes server start and stop, player login and logout, command
 * registration, both tick phases and permission gathering into Bralera's static hooks, and starts
 * the client side only on a client distribution. registerPayloads declares the four custom
 * packets: server-bound tunnel data reaches Bralera.onTunnel, and client-bound packets go to
 * BraleraNeoForgeClient. The overridden methods are what the core calls back to send packets,
 * check channels and resolve permissions through the NODES table.
 */
package dev.bralera.neoforge;

import dev.bralera.Bralera;
import dev.bralera.ReplayVoicePayload;
import dev.bralera.VersionPayload;
import dev.bralera.VoiceSetupPayload;
import dev.bralera.VoiceTunnelPayload;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

@Mod("bralera")
public final class BraleraNeoForge implements Bralera.Platform {

    /** Permission nodes by short name; feature nodes default to true, admin needs admin level. */
    private static final Map<String, PermissionNode<Boolean>> NODES = new LinkedHashMap<>();

    static {
        // The three feature nodes share one resolver that grants them to every player unless a
        // permission handler overrides the default.
        for (String node : new String[] {"speak", "shout", "groups"}) {
            NODES.put(node, new PermissionNode<>("bralera", node, PermissionTypes.BOOLEAN,
                    (player, uuid, ctx) -> true));
        }
        // The admin node resolves to false when no player is present, and otherwise to true only
        // when the player's permissions pass the admin level check.
        NODES.put("admin", new PermissionNode<>("bralera", "admin",
                PermissionTypes.BOOLEAN,
                (player, uuid, ctx) -> player != null && Commands.LEVEL_ADMINS.check(player.permissions())));
    }

    public BraleraNeoForge(final IEventBus modBus, final ModContainer container, final Dist dist) {
        // Bralera.init runs before any listener is added, so the platform is set before any of the
        // events below can reach the core.
        Bralera.init(this);

        // Payload registration goes on the mod bus, while the gameplay events below go on the
        // NeoForge game bus.
        modBus.addListener(RegisterPayloadHandlersEvent.class, BraleraNeoForge::registerPayloads);

        final IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(ServerStartedEvent.class, e -> Bralera.onServerStarted(e.getServer()));
        game.addListener(ServerStoppingEvent.class, e -> Bralera.onServerStopping());
        game.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            // The instanceof check passes only server-side players to the core; any other player
            // entity is ignored.
            if (e.getEntity() instanceof ServerPlayer p) Bralera.onJoin(p);
        });
        game.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p) Bralera.onLeave(p);
        });
        game.addListener(RegisterCommandsEvent.class, e -> Bralera.registerCommands(e.getDispatcher()));
        // Pre fires before the server processes a tick and Post after it, so the core gets one
        // call for each phase.
        game.addListener(ServerTickEvent.Pre.class, e -> Bralera.onStartTick());
        game.addListener(ServerTickEvent.Post.class, e -> Bralera.onTick(e.getServer()));
        // Publishing NODES here makes the nodes known to the permission system, so that
        // PermissionAPI.getPermission in hasPermission can resolve them.
        game.addListener(PermissionGatherEvent.Nodes.class,
                e -> e.addNodes(NODES.values().toArray(new PermissionNode<?>[0])));

        // Only a client distribution loads the client hooks; on a dedicated server
        // BraleraNeoForgeClient.init is not called.
        if (dist.isClient()) {
            BraleraNeoForgeClient.init(modBus, container);
        }
    }

    private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // optional(): connections without this channel are not rejected.
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.playToClient(VoiceSetupPayload.TYPE, VoiceSetupPayload.CODEC,
                (payload, ctx) -> BraleraNeoForgeClient.onSetup(payload));
        registrar.playToClient(VersionPayload.TYPE, VersionPayload.CODEC,
                (payload, ctx) -> BraleraNeoForgeClient.onVersion(payload));
        // Recorded voice frames, played back to the client by a replay.
        registrar.playToClient(ReplayVoicePayload.TYPE, ReplayVoicePayload.CODEC,
                (payload, ctx) -> BraleraNeoForgeClient.onReplayVoice(payload));
        // A second registrar with the same version lets only the tunnel handlers run on the
        // network thread. The first lambda handles the server-bound side with the sending player,
        // and the second handles the client-bound side.
        event.registrar("1").optional().executesOn(HandlerThread.NETWORK)
                .playBidirectional(VoiceTunnelPayload.TYPE, VoiceTunnelPayload.CODEC,
                        (payload, ctx) -> {
                            // Only payloads sent by a server player reach the core, and the raw
                            // byte array is passed on as it stands.
                            if (ctx.player() instanceof ServerPlayer p) Bralera.onTunnel(p, payload.data());
                        },
                        (payload, ctx) -> BraleraNeoForgeClient.onTunnel(payload.data()));
    }

    @Override public String name() { return "NeoForge"; }

    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }

    @Override public boolean canSend(final ServerPlayer player, final String channel) {
        // Identifier.parse turns the channel string into an identifier, and the result tells
        // whether this player's connection has that channel. This matters because the channels are
        // registered as optional.
        return NetworkRegistry.hasChannel(player.connection, Identifier.parse(channel));
    }

    @Override public void sendSetup(final ServerPlayer player, final VoiceSetupPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override public void sendTunnel(final ServerPlayer player, final byte[] packet) {
        PacketDistributor.sendToPlayer(player, new VoiceTunnelPayload(packet));
    }

    @Override public void sendVersion(final ServerPlayer player, final VersionPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** Not available on NeoForge; always empty. */
    @Override public Set<String> clientChannels(final ServerPlayer player) {
        return Set.of();
    }

    @Override public boolean hasPermission(final ServerPlayer player, final String node) {
        PermissionNode<Boolean> n = NODES.get(node);
        // An unknown node name gives false rather than an error, and Boolean.TRUE.equals also
        // turns a null result into false.
        return n != null && Boolean.TRUE.equals(PermissionAPI.getPermission(player, n));
    }

    @Override public boolean hasPermission(final CommandSourceStack source, final String node) {
        ServerPlayer player = source.getPlayer();
        // Player sources go through the node lookup, so a player running a command gets the same
        // answer as a direct check. For example, the console asking for "speak" gets true, while
        // asking for "admin" depends on the source's permission level.
        if (player != null) return hasPermission(player, node);
        // Non-player sources get every node except admin, which needs the admin permission level.
        return !"admin".equals(node) || Commands.LEVEL_ADMINS.check(source.permissions());
    }
}
