/*
 * Connects the shared BraleraClient voice code to Fabric's client API. onInitializeClient first
 * initialises the core with this object as its Platform. It then registers the core's key
 * mappings, payload receivers, connection and tick hooks, HUD element and world-render hook. For
 * outbound work, the core calls sendTunnel to send tunnel bytes to the server and serverChannels
 * to learn which channels the server accepts.
 */
package dev.bralera.fabric;

import dev.bralera.ReplayVoicePayload;
import dev.bralera.VersionPayload;
import dev.bralera.VoiceSetupPayload;
import dev.bralera.VoiceTunnelPayload;
import dev.bralera.client.BraleraClient;
import dev.bralera.client.SpeakerIcons;
import dev.bralera.client.VoiceHud;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class BraleraFabricClient implements ClientModInitializer, BraleraClient.Platform {

    @Override
    public void onInitializeClient() {
        // Init must come first because keyMappings() is read right after it, and the category
        // factory passed here lets the core create its key category through the game's own
        // registration.
        BraleraClient.init(this, KeyMapping.Category::register);
        for (KeyMapping key : BraleraClient.keyMappings()) {
            KeyMappingHelper.registerKeyMapping(key);
        }
        ClientPlayNetworking.registerGlobalReceiver(VersionPayload.TYPE,
                (payload, context) -> BraleraClient.onVersion(payload));
        ClientPlayNetworking.registerGlobalReceiver(VoiceSetupPayload.TYPE,
                (payload, context) -> BraleraClient.onSetup(payload));
        // Receivers ignore the networking context and pass the core only the payload, or for the
        // tunnel just its raw bytes.
        ClientPlayNetworking.registerGlobalReceiver(VoiceTunnelPayload.TYPE,
                (payload, context) -> BraleraClient.onTunnel(payload.data()));
        // Replay voice reaches the core through its own handler, kept apart from live tunnel data.
        ClientPlayNetworking.registerGlobalReceiver(ReplayVoicePayload.TYPE,
                (payload, context) -> BraleraClient.onReplayVoice(payload));
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> BraleraClient.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> BraleraClient.onDisconnect());
        ClientTickEvents.END_CLIENT_TICK.register(BraleraClient::onTick);
        // Added after the HUD elements already registered, so the voice overlay is drawn over
        // them.
        HudElementRegistry.addLast(BraleraClient.HUD_ID, VoiceHud::extract);
        // World speaker icons get the camera position along with the pose stack and submit
        // collector, so they can be placed relative to the viewer.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> SpeakerIcons.submitWorld(
                context.levelState().cameraRenderState.pos,
                context.poseStack(),
                context.submitNodeCollector()));
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public void sendTunnel(byte[] data) {
        ClientPlayNetworking.send(new VoiceTunnelPayload(data));
    }

    @Override
    public Set<String> serverChannels() {
        Set<String> channels = new HashSet<>();
        // Mirrors the server-side channel list: the identifiers the server declared receivable, as
        // namespace:path strings, in a new set that is empty if the server declared none.
        for (Identifier id : ClientPlayNetworking.getSendable()) {
            channels.add(id.toString());
        }
        return channels;
    }
}
