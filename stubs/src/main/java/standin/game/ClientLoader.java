// Stand-in for the client half of Fabric Loader + Fabric API, Forge and NeoForge: builds the mod's client side as
// that loader does and posts the loader's client events (keys, HUD, world render, ticks, join and leave) for the
// stand-in game client. The common part of the mod is built through ServerLoader, once per JVM, as a game
// process (and its integrated server) builds it once.
package standin.game;

import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.EventNetworkChannel;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

abstract class ClientLoader {
    /** Where the mod's payloads to the server go: channel id and bytes. */
    @FunctionalInterface
    interface Out {
        void send(String channel, byte[] bytes);
    }

    static ClientLoader of(String name) {
        return switch (name) {
            case "fabric" -> new Fabric();
            case "forge" -> new Forge();
            case "neoforge" -> new NeoForgeLoader();
            default -> throw new IllegalArgumentException("unknown loader " + name + " (fabric, forge or neoforge)");
        };
    }

    /** Builds the mod for the client in {@code gameDir} (config/ under it). */
    abstract void build(Path gameDir);

    /** The key mappings the mod registered. */
    abstract List<KeyMapping> keys();

    /** The channels this client takes, for LOGIN. */
    abstract List<String> channels();

    /** Routes the mod's payloads to the server to {@code out}. */
    abstract void setOut(Out out);

    /** A payload from the server: to its receiver, on the thread the loader uses ({@code clientThread} or this one). */
    abstract void receive(String channel, byte[] bytes, Executor clientThread);

    /** The channels the server said it takes (minecraft:register). */
    void serverChannels(Set<String> channels) {}

    abstract void join(Minecraft mc, ClientPacketListener listener);

    abstract void leave(Minecraft mc, ClientPacketListener listener);

    /** End of a client tick. */
    abstract void tick(Minecraft mc);

    abstract void renderHud(Minecraft mc, GuiGraphicsExtractor g);

    /** The level pass, with the pose at the camera. */
    abstract void renderWorld(Minecraft mc, Vec3 camera, PoseStack pose, SubmitNodeCollector collector);

    /** A clientbound payload as its codec writes it (what a replay file keeps). */
    abstract byte[] encode(CustomPacketPayload payload);

    /** The mod's config screen (the mod list's Config button), or null when the loader has none. */
    Screen configScreen(Screen parent) {
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static byte[] encode(StreamCodec codec, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    static ClassLoader classes() {
        return Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ClientLoader.class.getClassLoader();
    }

    // ---------------------------------------------------------------- Fabric

    static final class Fabric extends ClientLoader {
        @Override void build(Path gameDir) {
            // Fabric runs the main entrypoints, then the client ones, in a client environment.
            ServerLoader.FABRIC.build(gameDir);
            FabricLoader.setInstance(new FabricLoader(EnvType.CLIENT, gameDir.resolve("config")));
            for (ClientModInitializer m : ModFinder.fabricInstances(classes(), "client", ClientModInitializer.class)) {
                m.onInitializeClient();
            }
        }

        @Override List<KeyMapping> keys() {
            return KeyMappingHelper.getKeyMappings();
        }

        @Override List<String> channels() {
            List<String> out = new ArrayList<>();
            for (Identifier id : new TreeSet<>(ClientPlayNetworking.getGlobalReceivers())) out.add(id.toString());
            return out;
        }

        @Override void setOut(Out out) {
            ClientPlayNetworking.setSink((id, bytes) -> out.send(id.toString(), bytes));
        }

        // Fabric hands play payloads to their receivers on the client thread.
        @Override void receive(String channel, byte[] bytes, Executor clientThread) {
            clientThread.execute(() -> ClientPlayNetworking.receive(Identifier.parse(channel), bytes));
        }

        @Override void serverChannels(Set<String> channels) {
            Set<Identifier> ids = new TreeSet<>();
            for (String c : channels) ids.add(Identifier.parse(c));
            ClientPlayNetworking.setSendable(ids);
        }

        @Override void join(Minecraft mc, ClientPacketListener listener) {
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, ClientPlayNetworking::send, mc);
        }

        @Override void leave(Minecraft mc, ClientPacketListener listener) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, mc);
            ClientPlayNetworking.setSendable(Set.of());
        }

        @Override void tick(Minecraft mc) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        }

        @Override void renderHud(Minecraft mc, GuiGraphicsExtractor g) {
            HudElementRegistry.extractAll(g, mc.getDeltaTracker());
        }

        @Override void renderWorld(Minecraft mc, Vec3 camera, PoseStack pose, SubmitNodeCollector collector) {
            LevelRenderState state = new LevelRenderState();
            state.cameraRenderState.pos = camera;
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(state, pose, collector));
        }

        @Override byte[] encode(CustomPacketPayload payload) {
            return PayloadTypeRegistry.clientboundPlay().encode(payload);
        }
    }

    // ---------------------------------------------------------------- Forge

    static final class Forge extends ClientLoader {
        private final List<KeyMapping> keys = new ArrayList<>();
        private final ForgeLayeredDraw layers = new ForgeLayeredDraw();
        private EventNetworkChannel.Sink mine;
        private EventNetworkChannel.Sink others = (channel, target, bytes) -> {};

        @Override void build(Path gameDir) {
            // The client builds the @Mod class with Dist.CLIENT, then Forge asks for keys and HUD layers.
            if (net.minecraftforge.fml.loading.FMLEnvironment.dist == null) {
                net.minecraftforge.fml.loading.FMLEnvironment.dist = net.minecraftforge.api.distmarker.Dist.CLIENT;
            }
            ServerLoader.FORGE.build(gameDir);
            var event = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
            net.minecraftforge.client.event.RegisterKeyMappingsEvent.BUS.post(event);
            keys.addAll(event.getKeyMappings());
            net.minecraftforge.client.event.AddGuiOverlayLayersEvent.BUS.post(
                    new net.minecraftforge.client.event.AddGuiOverlayLayersEvent(layers));
        }

        @Override List<KeyMapping> keys() {
            return keys;
        }

        @Override List<String> channels() {
            List<String> out = new ArrayList<>();
            for (EventNetworkChannel c : EventNetworkChannel.all()) out.add(c.getName().toString());
            out.sort(null);
            return out;
        }

        // One sink serves both sides of a JVM (an integrated server too): messages to players stay with the server's.
        @Override void setOut(Out out) {
            EventNetworkChannel.Sink current = EventNetworkChannel.getSink();
            if (current != mine) others = current;
            EventNetworkChannel.Sink previous = others;
            mine = (channel, target, bytes) -> {
                if (target.toServer()) out.send(channel.toString(), bytes);
                else previous.send(channel, target, bytes);
            };
            EventNetworkChannel.setSink(mine);
        }

        // Forge calls channel listeners on the network thread; they queue work for the client thread.
        @Override void receive(String channel, byte[] bytes, Executor clientThread) {
            EventNetworkChannel c = EventNetworkChannel.get(Identifier.parse(channel));
            if (c != null) c.deliver(bytes, new CustomPayloadEvent.Context(false, null, clientThread));
        }

        @Override void join(Minecraft mc, ClientPacketListener listener) {
            net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn.BUS.post(
                    new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn());
        }

        @Override void leave(Minecraft mc, ClientPacketListener listener) {
            net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut.BUS.post(
                    new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        }

        @Override void tick(Minecraft mc) {
            net.minecraftforge.event.TickEvent.ClientTickEvent.Post.BUS.post(
                    new net.minecraftforge.event.TickEvent.ClientTickEvent.Post());
        }

        @Override void renderHud(Minecraft mc, GuiGraphicsExtractor g) {
            layers.render(g, mc.getDeltaTracker());
        }

        // Forge posts RenderAvatarEvent for each player the level renderer draws, with the pose at that player.
        @Override void renderWorld(Minecraft mc, Vec3 camera, PoseStack pose, SubmitNodeCollector collector) {
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            CameraRenderState cameraState = new CameraRenderState();
            cameraState.pos = camera;
            for (Player p : mc.level.players()) {
                if (p == mc.player || p.isInvisible()) continue;
                AvatarRenderState state = new AvatarRenderState();
                state.x = Mth.lerp(partial, p.xo, p.getX());
                state.y = Mth.lerp(partial, p.yo, p.getY());
                state.z = Mth.lerp(partial, p.zo, p.getZ());
                state.boundingBoxHeight = p.getBbHeight();
                pose.pushPose();
                pose.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
                net.minecraftforge.client.event.RenderAvatarEvent.Post.BUS.post(
                        new net.minecraftforge.client.event.RenderAvatarEvent.Post(state, cameraState, pose, collector));
                pose.popPose();
            }
        }

        // Forge keeps no codec per payload class; the payload's own CODEC is what the game's registry would hold.
        @Override byte[] encode(CustomPacketPayload payload) {
            try {
                return encode((StreamCodec<?, ?>) payload.getClass().getField("CODEC").get(null), payload);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no codec for " + payload.type().id(), e);
            }
        }
    }

    // ---------------------------------------------------------------- NeoForge

    static final class NeoForgeLoader extends ClientLoader {
        private final List<KeyMapping> keys = new ArrayList<>();
        private final net.neoforged.neoforge.client.event.RegisterGuiLayersEvent layers =
                new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent();
        private NetworkRegistry.Sink mine;
        private NetworkRegistry.Sink others = (target, channel, bytes) -> {};

        @Override void build(Path gameDir) {
            // The @Mod class gets Dist.CLIENT; keys and HUD layers are asked for on the mod bus.
            try {
                net.neoforged.fml.loading.FMLEnvironment.getDist();
            } catch (IllegalStateException notRunning) {
                net.neoforged.fml.loading.FMLEnvironment.setDist(net.neoforged.api.distmarker.Dist.CLIENT);
            }
            ServerLoader.NEOFORGE.build(gameDir);
            var event = new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent();
            ServerLoader.NEOFORGE_MOD_BUS.post(event);
            keys.addAll(event.getKeyMappings());
            ServerLoader.NEOFORGE_MOD_BUS.post(layers);
        }

        @Override List<KeyMapping> keys() {
            return keys;
        }

        @Override List<String> channels() {
            List<String> out = new ArrayList<>();
            NetworkRegistry.payloads().forEach((id, r) -> {
                if (r.clientHandler() != null) out.add(id.toString());
            });
            out.sort(null);
            return out;
        }

        @Override void setOut(Out out) {
            NetworkRegistry.Sink current = NetworkRegistry.getSink();
            if (current != mine) others = current;
            NetworkRegistry.Sink previous = others;
            mine = (target, channel, bytes) -> {
                if (target == null) out.send(channel.toString(), bytes);
                else previous.send(target, channel, bytes);
            };
            NetworkRegistry.setSink(mine);
        }

        @Override void receive(String channel, byte[] bytes, Executor clientThread) {
            NetworkRegistry.receive(Identifier.parse(channel), bytes, false, () -> Minecraft.getInstance().player, clientThread);
        }

        @Override void join(Minecraft mc, ClientPacketListener listener) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn());
        }

        @Override void leave(Minecraft mc, ClientPacketListener listener) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        }

        @Override void tick(Minecraft mc) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
        }

        @Override void renderHud(Minecraft mc, GuiGraphicsExtractor g) {
            layers.render(g, mc.getDeltaTracker());
        }

        @Override void renderWorld(Minecraft mc, Vec3 camera, PoseStack pose, SubmitNodeCollector collector) {
            LevelRenderState state = new LevelRenderState();
            state.cameraRenderState.pos = camera;
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent(state, pose, collector));
        }

        @Override byte[] encode(CustomPacketPayload payload) {
            NetworkRegistry.Registration<?> r = NetworkRegistry.payloads().get(payload.type().id());
            if (r == null) throw new IllegalArgumentException("payload " + payload.type().id() + " is not registered");
            return encode(r.codec(), payload);
        }

        // The mod list's Config button: the first mod that registered an IConfigScreenFactory.
        @Override Screen configScreen(Screen parent) {
            for (ModContainer mod : ModList.get().getSortedMods()) {
                IConfigScreenFactory factory = mod.getCustomExtension(IConfigScreenFactory.class).orElse(null);
                if (factory != null) return factory.createScreen(mod, parent);
            }
            return null;
        }
    }
}
