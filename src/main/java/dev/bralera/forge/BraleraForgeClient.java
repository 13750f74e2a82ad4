/*
 * Handles the Forge client side. It passes this platform to BraleraClient, then subscribes to
 * events for keybinds, the HUD overlay, ticking, world join and leave, and speaker icons. Setup,
 * version and replay messages are decoded on the network event thread, turned into payloads and
 * handed to BraleraClient through enqueueWork. Tunnel packets arriving from BraleraForge are
 * passed straight through without enqueueWork. Outgoing voice is sent through the static tunnel
 * channel created in BraleraForge's constructor, which must therefore run first.
 */
package dev.bralera.forge;

import dev.bralera.ReplayVoicePayload;
import dev.bralera.SetupMessage;
import dev.bralera.VersionPayload;
import dev.bralera.VoiceSetupPayload;
import dev.bralera.client.BraleraClient;
import dev.bralera.client.SpeakerIcons;
import dev.bralera.client.VoiceHud;

import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;

/** Lado cliente Forge: keybind, HUD, señalización, túnel de audio e iconos. */
final class BraleraForgeClient implements BraleraClient.Platform {

    private BraleraForgeClient() {
    }

    static void init() {
        BraleraClient.init(new BraleraForgeClient(), KeyMapping.Category::register);

        // Keybinds.
        net.minecraftforge.client.event.RegisterKeyMappingsEvent.BUS.addListener(e -> {
            // Registers whatever keyMappings returns at the moment the event fires.
            for (KeyMapping key : BraleraClient.keyMappings()) {
                e.register(key);
            }
        });
        // HUD de voz como capa de overlay.
        net.minecraftforge.client.event.AddGuiOverlayLayersEvent.BUS.addListener(e ->
                e.getLayeredDraw().add(BraleraClient.HUD_ID, VoiceHud::extract));
        // Tick + ciclo de vida de la sesión (conexión al entrar al mundo, no al juego).
        net.minecraftforge.event.TickEvent.ClientTickEvent.Post.BUS
                .addListener(e -> BraleraClient.onTick(Minecraft.getInstance()));
        net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn.BUS
                .addListener(e -> BraleraClient.onJoin());
        net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut.BUS
                .addListener(e -> BraleraClient.onDisconnect());
        // Iconos sobre los jugadores que hablan.
        net.minecraftforge.client.event.RenderAvatarEvent.Post.BUS.addListener(e ->
                SpeakerIcons.submitForAvatar(e.getState().x, e.getState().y, e.getState().z,
                        e.getState().boundingBoxHeight, e.getCameraState().pos,
                        e.getPoseStack(), e.getNodeCollector()));
    }

    static void onSetupMessage(net.minecraftforge.event.network.CustomPayloadEvent e) {
        // Messages arriving on the server side are ignored and are not marked as handled.
        if (e.getSource().isServerSide()) return;
        SetupMessage.Setup s = SetupMessage.decodeSetup(BraleraForge.bytes(e));
        // A null decode result drops the message, but the message is still marked as handled.
        if (s != null) {
            VoiceSetupPayload payload = new VoiceSetupPayload(s.host(), s.port(), s.key(),
                    s.transport(), s.idMsb(), s.idLsb());
            // The payload is built on the network thread, and enqueueWork defers onSetup to the
            // client's main thread.
            e.getSource().enqueueWork(() -> BraleraClient.onSetup(payload));
        }
        e.getSource().setPacketHandled(true);
    }

    static void onVersionMessage(net.minecraftforge.event.network.CustomPayloadEvent e) {
        if (e.getSource().isServerSide()) return;
        // Follows the same steps as setup: decode, drop on null, build the payload, then defer.
        SetupMessage.Version v = SetupMessage.decodeVersion(BraleraForge.bytes(e));
        if (v != null) {
            VersionPayload payload = new VersionPayload(v.protocol(), v.version(), v.voiceAvailable());
            e.getSource().enqueueWork(() -> BraleraClient.onVersion(payload));
        }
        e.getSource().setPacketHandled(true);
    }

    /** Marco de voz grabado, con los mismos bytes que el túnel (longitud VarInt y bytes). */
    static void onReplayMessage(net.minecraftforge.event.network.CustomPayloadEvent e) {
        if (e.getSource().isServerSide()) return;
        // Replay frames use the same encoding as the tunnel.
        byte[] frame = SetupMessage.decodeTunnel(BraleraForge.bytes(e));
        if (frame != null) {
            e.getSource().enqueueWork(() -> BraleraClient.onReplayVoice(ReplayVoicePayload.of(frame)));
        }
        e.getSource().setPacketHandled(true);
    }

    /**
     * Runs on whichever thread delivered the event, because BraleraForge.onTunnelMessage does not
     * enqueue the work.
     */
    static void onTunnel(byte[] packet) {
        BraleraClient.onTunnel(packet);
    }

    @Override
    public java.nio.file.Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void sendTunnel(byte[] packet) {
        // Uses the same encodeTunnel framing as the server's sendTunnel, addressed to the server.
        BraleraForge.tunnel.send(BraleraForge.buffer(SetupMessage.encodeTunnel(packet)),
                PacketDistributor.SERVER.noArg());
    }

    @Override
    public Set<String> serverChannels() {
        // Always empty on this platform.
        return Set.of();
    }
}
