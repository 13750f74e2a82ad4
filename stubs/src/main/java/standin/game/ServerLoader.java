// Stand-in for the server half of Fabric Loader + Fabric API, Forge and NeoForge: builds the mod as that
// loader does and posts the loader's events for the stand-in game server. One instance per loader and
// JVM, and the mod is built once per JVM, as a game process builds it once.
package standin.game;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Executor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.EventNetworkChannel;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public abstract class ServerLoader {
    /** Where packets the mod sends to a player go: channel id and bytes. */
    @FunctionalInterface
    public interface Out {
        void send(ServerPlayer player, String channel, byte[] bytes);
    }

    private boolean built;

    public static ServerLoader of(String name) {
        return switch (name) {
            case "fabric" -> FABRIC;
            case "forge" -> FORGE;
            case "neoforge" -> NEOFORGE;
            default -> throw new IllegalArgumentException("unknown loader " + name + " (fabric, forge or neoforge)");
        };
    }

    /** Points the loader at {@code gameDir} (config/ under it) and builds the mod, once per JVM. */
    public final synchronized void build(Path gameDir) {
        paths(gameDir);
        if (built) return;
        built = true;
        buildMod(Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ServerLoader.class.getClassLoader());
    }

    protected abstract void paths(Path gameDir);

    protected abstract void buildMod(ClassLoader classes);

    /** Routes what the mod sends to players (the loader's own networking) to {@code out}. */
    public abstract void setOut(Out out);

    public abstract void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    public abstract void started(MinecraftServer server);

    public abstract void stopping(MinecraftServer server);

    public abstract void tickStart(MinecraftServer server);

    public abstract void tickEnd(MinecraftServer server);

    /** The player joined with a client that takes {@code channels}. */
    public abstract void join(MinecraftServer server, ServerPlayer player, Set<Identifier> channels);

    public abstract void leave(MinecraftServer server, ServerPlayer player);

    /** A payload from the player's client: decoded and handed to the mod's receiver, on the thread the loader uses. */
    public abstract void receive(ServerPlayer player, Identifier channel, byte[] bytes, Executor serverThread);

    /** Builds an {@code @Mod} class as FML does: the constructor's parameters filled by type. */
    static Object construct(Class<?> mod, Object... available) {
        Constructor<?> ctor = mod.getConstructors()[0];
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            for (Object a : available) if (types[i].isInstance(a)) args[i] = a;
            if (args[i] == null) throw new IllegalStateException(mod.getName() + " wants a " + types[i].getName());
        }
        try {
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + mod.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    // ---------------------------------------------------------------- Fabric

    public static final ServerLoader FABRIC = new ServerLoader() {
        @Override protected void paths(Path gameDir) {
            FabricLoader.setInstance(new FabricLoader(EnvType.SERVER, gameDir.resolve("config")));
        }

        @Override protected void buildMod(ClassLoader classes) {
            for (ModInitializer m : ModFinder.fabricInstances(classes, "main", ModInitializer.class)) m.onInitialize();
        }

        @Override public void setOut(Out out) {
            ServerPlayNetworking.setSink((player, channel, bytes) -> out.send(player, channel.toString(), bytes));
        }

        @Override public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            // The registry-access argument is always null and the environment always DEDICATED
            // here, whereas Fabric API passes the server's CommandBuildContext and the environment
            // of the running server, so a command that needs registry access gets null.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);
        }

        @Override public void started(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }

        @Override public void stopping(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        }

        @Override public void tickStart(MinecraftServer server) {
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        }

        @Override public void tickEnd(MinecraftServer server) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }

        @Override public void join(MinecraftServer server, ServerPlayer player, Set<Identifier> channels) {
            ServerPlayNetworking.setSendable(player, channels);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                    payload -> ServerPlayNetworking.send(player, payload), server);
        }

        @Override public void leave(MinecraftServer server, ServerPlayer player) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
            ServerPlayNetworking.setSendable(player, null);
        }

        // Fabric hands play payloads to their receiver on the server thread.
        @Override public void receive(ServerPlayer player, Identifier channel, byte[] bytes, Executor serverThread) {
            serverThread.execute(() -> ServerPlayNetworking.receive(player, channel, bytes));
        }
    };

    // ---------------------------------------------------------------- Forge

    public static final ServerLoader FORGE = new ServerLoader() {
        @Override protected void paths(Path gameDir) {
            net.minecraftforge.fml.loading.FMLPaths.loadAbsolutePaths(gameDir);
            if (net.minecraftforge.fml.loading.FMLEnvironment.dist == null) {
                net.minecraftforge.fml.loading.FMLEnvironment.dist = net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER;
            }
        }

        @Override protected void buildMod(ClassLoader classes) {
            for (Class<?> mod : ModFinder.modClasses(classes, "META-INF/mods.toml",
                    net.minecraftforge.fml.common.Mod.class)) {
                construct(mod, net.minecraftforge.fml.loading.FMLEnvironment.dist);
            }
        }

        @Override public void setOut(Out out) {
            EventNetworkChannel.setSink((channel, target, bytes) -> {
                if (!target.toServer()) out.send(target.player(), channel.toString(), bytes);
            });
        }

        @Override public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            net.minecraftforge.event.RegisterCommandsEvent.BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
        }

        @Override public void started(MinecraftServer server) {
            // Forge gathers the permission nodes while the server starts.
            net.minecraftforge.server.permission.PermissionAPI.initializePermissionAPI();
            net.minecraftforge.event.server.ServerStartedEvent.BUS.post(new net.minecraftforge.event.server.ServerStartedEvent(server));
        }

        @Override public void stopping(MinecraftServer server) {
            net.minecraftforge.event.server.ServerStoppingEvent.BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(server));
        }

        @Override public void tickStart(MinecraftServer server) {
            net.minecraftforge.event.TickEvent.ServerTickEvent.Pre.BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent.Pre(server));
        }

        @Override public void tickEnd(MinecraftServer server) {
            net.minecraftforge.event.TickEvent.ServerTickEvent.Post.BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent.Post(server));
        }

        @Override public void join(MinecraftServer server, ServerPlayer player, Set<Identifier> channels) {
            EventNetworkChannel.setRemoteChannels(player.connection.getConnection(), channels);
            net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent.BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
        }

        @Override public void leave(MinecraftServer server, ServerPlayer player) {
            net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent.BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
            EventNetworkChannel.setRemoteChannels(player.connection.getConnection(), null);
        }

        // Forge calls channel listeners on the network thread; they queue work for the server thread themselves.
        @Override public void receive(ServerPlayer player, Identifier channel, byte[] bytes, Executor serverThread) {
            EventNetworkChannel c = EventNetworkChannel.get(channel);
            if (c != null) c.deliver(bytes, new CustomPayloadEvent.Context(true, player, serverThread));
        }
    };

    // ---------------------------------------------------------------- NeoForge

    /** The NeoForge mod bus (the mod's constructor takes it; the stand-in client posts its own events there too). */
    public static final IEventBus NEOFORGE_MOD_BUS = BusBuilder.builder().build();

    public static final ServerLoader NEOFORGE = new ServerLoader() {
        @Override protected void paths(Path gameDir) {
            net.neoforged.fml.loading.FMLPaths.loadAbsolutePaths(gameDir);
            try {
                net.neoforged.fml.loading.FMLEnvironment.getDist();
            } catch (IllegalStateException notRunning) {
                net.neoforged.fml.loading.FMLEnvironment.setDist(net.neoforged.api.distmarker.Dist.DEDICATED_SERVER);
            }
        }

        @Override protected void buildMod(ClassLoader classes) {
            for (Class<?> mod : ModFinder.modClasses(classes, "META-INF/neoforge.mods.toml",
                    net.neoforged.fml.common.Mod.class)) {
                construct(mod, NEOFORGE_MOD_BUS, new ModContainer(), net.neoforged.fml.loading.FMLEnvironment.getDist());
            }
            // Once every mod is built, NeoForge asks for their payloads on the mod bus.
            NEOFORGE_MOD_BUS.post(new RegisterPayloadHandlersEvent());
        }

        @Override public void setOut(Out out) {
            NetworkRegistry.setSink((target, channel, bytes) -> {
                if (target != null) out.send(target, channel.toString(), bytes);
            });
        }

        @Override public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher));
        }

        @Override public void started(MinecraftServer server) {
            net.neoforged.neoforge.server.permission.PermissionAPI.initializePermissionAPI();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStartedEvent(server));
        }

        @Override public void stopping(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent(server));
        }

        @Override public void tickStart(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(server));
        }

        @Override public void tickEnd(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(server));
        }

        @Override public void join(MinecraftServer server, ServerPlayer player, Set<Identifier> channels) {
            NetworkRegistry.setChannels(player.connection.getConnection(), channels);
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
        }

        @Override public void leave(MinecraftServer server, ServerPlayer player) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
            NetworkRegistry.setChannels(player.connection.getConnection(), null);
        }

        @Override public void receive(ServerPlayer player, Identifier channel, byte[] bytes, Executor serverThread) {
            NetworkRegistry.receive(channel, bytes, true, () -> player, serverThread);
        }
    };
}
