/*
 * Wires the client half of Bralera into NeoForge. init registers an instance as BraleraClient's
 * platform, then adds key mappings, a HUD layer, tick, login and logout hooks, world-geometry
 * rendering and, when there are key mappings, a settings screen. The static on* methods forward
 * packets received by the common registrars into BraleraClient. The overrides give the core its
 * config folder and a way to send tunnel bytes to the server.
 */
package dev.bralera.neoforge;

import dev.bralera.ReplayVoicePayload;
import dev.bralera.VersionPayload;
import dev.bralera.VoiceSetupPayload;
import dev.bralera.VoiceTunnelPayload;
import dev.bralera.client.BraleraClient;
import dev.bralera.client.SpeakerIcons;
import dev.bralera.client.VoiceHud;
import dev.bralera.client.VoiceSettingsScreen;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

final class BraleraNeoForgeClient implements BraleraClient.Platform {

    /**
     * Set by the callback that BraleraClient.init receives, and stays null if that callback is
     * never run.
     */
    private static KeyMapping.Category category;

    private BraleraNeoForgeClient() {}

    static void init(final IEventBus modBus, final ModContainer container) {
        // The lambda stores the category built from the given id, and the key-mapping listener
        // below reads this field when it runs.
        BraleraClient.init(new BraleraNeoForgeClient(), id -> category = new KeyMapping.Category(id));

        modBus.addListener(RegisterKeyMappingsEvent.class, e -> {
            // The null check skips category registration when no category was created, but the
            // keys are still registered.
            if (category != null) e.registerCategory(category);
            for (KeyMapping key : BraleraClient.keyMappings()) e.register(key);
        });
        // The HUD is drawn above all other GUI layers under BraleraClient.HUD_ID.
        modBus.addListener(RegisterGuiLayersEvent.class, e -> e.registerAboveAll(BraleraClient.HUD_ID, VoiceHud::extract));

        final IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(ClientTickEvent.Post.class, e -> BraleraClient.onTick(Minecraft.getInstance()));
        game.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> BraleraClient.onJoin());
        game.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> BraleraClient.onDisconnect());
        // The camera position from the level render state is passed along so that speaker icons
        // can be placed relative to the camera.
        game.addListener(SubmitCustomGeometryEvent.class, e -> SpeakerIcons.submitWorld(e.getLevelRenderState().cameraRenderState.pos,
                e.getPoseStack(), e.getSubmitNodeCollector()));

        // The settings screen is only registered when there are key mappings.
        if (!BraleraClient.keyMappings().isEmpty()) {
            // The factory ignores the mod argument and opens VoiceSettingsScreen with the calling
            // screen as its parent.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (mod, parent) -> new VoiceSettingsScreen(parent));
        }
    }

    static void onSetup(final VoiceSetupPayload payload) {
        BraleraClient.onSetup(payload);
    }

    static void onVersion(final VersionPayload payload) {
        BraleraClient.onVersion(payload);
    }

    static void onReplayVoice(final ReplayVoicePayload payload) {
        BraleraClient.onReplayVoice(payload);
    }

    static void onTunnel(final byte[] packet) {
        BraleraClient.onTunnel(packet);
    }

    @Override public Path configDir() { return FMLPaths.CONFIGDIR.get(); }

    @Override public void sendTunnel(final byte[] packet) {
        // Wraps the bytes in the same VoiceTunnelPayload type that the server-bound handler in
        // registerPayloads unpacks for Bralera.onTunnel.
        ClientPacketDistributor.sendToServer(new VoiceTunnelPayload(packet));
    }

    // Not available on NeoForge; always empty.
    @Override public Set<String> serverChannels() { return Set.of(); }
}
