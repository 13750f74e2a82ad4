/*
 * Connects the shared Bralera voice core to Fabric's server-side API. onInitialize registers the
 * custom payload codecs and hands this object to Bralera.init as its Platform. It then routes
 * lifecycle, connection, tunnel, command and tick events to Bralera's static handlers. The
 * Platform methods serve the core's outbound calls: sending payloads, reporting which channels a
 * player's client accepts, giving the config directory and checking permissions. Nothing is stored
 * here; each call goes straight to Fabric.
 */
package dev.bralera.fabric;

import dev.bralera.Bralera;
import dev.bralera.ReplayVoicePayload;
import dev.bralera.VersionPayload;
import dev.bralera.VoiceSetupPayload;
import dev.bralera.VoiceTunnelPayload;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public final class BraleraFabric implements ModInitializer, Bralera.Platform {

    @Override
    public void onInitialize() {
        // Codecs are registered before any receiver is attached, because the tunnel receiver set
        // up later in this method depends on the serverbound registration below.
        PayloadTypeRegistry.clientboundPlay().register(VoiceSetupPayload.TYPE, VoiceSetupPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VoiceTunnelPayload.TYPE, VoiceTunnelPayload.CODEC);
        // The tunnel payload travels in both directions, so it is registered for each with the
        // same codec, while setup and version payloads only go to the client.
        PayloadTypeRegistry.serverboundPlay().register(VoiceTunnelPayload.TYPE, VoiceTunnelPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VersionPayload.TYPE, VersionPayload.CODEC);
        // Never sent by a server: replay recorders store it and play it back to the client.
        PayloadTypeRegistry.clientboundPlay().register(ReplayVoicePayload.TYPE, ReplayVoicePayload.CODEC);

        // Runs before the event hooks are attached, so the core already has its platform when a
        // server start, join or tick callback reaches it.
        Bralera.init(this);

        ServerLifecycleEvents.SERVER_STARTED.register(Bralera::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> Bralera.onServerStopping());
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> Bralera.onJoin(h.player));
        ServerPlayConnectionEvents.DISCONNECT.register((h, srv) -> Bralera.onLeave(h.player));
        // Tunnel bytes from a client go to the core together with the sending player, and the
        // payload wrapper stays out of the core.
        ServerPlayNetworking.registerGlobalReceiver(VoiceTunnelPayload.TYPE,
                (payload, context) -> Bralera.onTunnel(context.player(), payload.data()));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                Bralera.registerCommands(dispatcher));
        // The start-of-tick hook drops the server argument, while the end-of-tick method reference
        // passes the server through.
        ServerTickEvents.START_SERVER_TICK.register(srv -> Bralera.onStartTick());
        ServerTickEvents.END_SERVER_TICK.register(Bralera::onTick);
    }

    @Override
    public String name() {
        return "Fabric";
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean canSend(ServerPlayer player, String channel) {
        // The core names channels as strings, so the string is parsed into an Identifier before
        // Fabric is asked whether this player's client registered it.
        return ServerPlayNetworking.canSend(player, Identifier.parse(channel));
    }

    @Override
    public void sendSetup(ServerPlayer player, VoiceSetupPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendTunnel(ServerPlayer player, byte[] data) {
        ServerPlayNetworking.send(player, new VoiceTunnelPayload(data));
    }

    @Override
    public void sendVersion(ServerPlayer player, VersionPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public Set<String> clientChannels(ServerPlayer player) {
        Set<String> channels = new HashSet<>();
        // Turns each identifier the client declared as receivable into its namespace:path string,
        // the same form canSend parses, and returns a new set that is empty when the client
        // declared nothing.
        for (Identifier id : ServerPlayNetworking.getSendable(player)) {
            channels.add(id.toString());
        }
        return channels;
    }

    /** Permission id for {@code node} in the bralera namespace. */
    private static Identifier permission(String node) {
        // For example, node "admin" becomes the id bralera:admin.
        return Identifier.fromNamespaceAndPath("bralera", node);
    }

    // "admin" requires admin level; every other node is granted by default.
    @Override
    public boolean hasPermission(ServerPlayer player, String node) {
        if ("admin".equals(node)) {
            return player.checkPermission(permission(node), PermissionLevel.ADMINS);
        }
        return player.checkPermission(permission(node), true);
    }

    @Override
    public boolean hasPermission(CommandSourceStack source, String node) {
        // Follows the same rule as the player overload, so checks made through commands and checks
        // made on players give the same answer for each node.
        if ("admin".equals(node)) {
            return source.checkPermission(permission(node), PermissionLevel.ADMINS);
        }
        return source.checkPermission(permission(node), true);
    }
}
