// Stand-in for a Minecraft game client running Fabric, Forge or NeoForge: builds the mod's client side as the
// loader does, starts the sound engine's OpenAL context, joins a server over the game link, ticks 20 times a
// second (client tick, HUD and world render) and reads console lines from stdin.
package standin.game;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.moulberry.flashback.Flashback;
import com.replaymod.recording.ReplayModRecording;
import com.replaymod.replay.ReplayModReplay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.link.GameLink;

public final class GameClient {
    private static final Logger LOG = LoggerFactory.getLogger("GameClient");
    private static final long TICK_NANOS = 50_000_000L;
    private static final String HELP = "hold|release|press BINDING, move X Y Z [YAW PITCH], /command, screen, click N, "
            + "slide N VALUE, key CODE, esc, hud, icons, record start|stop [flashback|replaymod], "
            + "replay [flashback|replaymod], modconfig, quit";

    private final String loaderName;
    private final ClientLoader loader;
    private final String name;
    private final UUID id;
    /** The game language, which LOGIN tells the server. */
    private String lang = "en_us";
    private final Minecraft mc;
    private final Consumer<String> out;
    private final ClientSound sound = new ClientSound();
    /** Work for the client thread: payloads, frames, console lines; run between ticks. */
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Executor clientThread = tasks::add;
    private final Thread thread;
    private volatile boolean running = true;

    // Client thread only.
    private final Map<UUID, RemotePlayer> remotes = new HashMap<>();
    private GameLink link;
    /** Where our last MOVE put us, until the server's PLAYERS show it (so an older frame does not pull us back). */
    private Vec3 pendingMove;
    /** The last recording of each recorder (flashback, replaymod). */
    private final Map<String, List<Recorded>> recordings = new HashMap<>();
    private Thread replay;

    /** A packet of a recording, with its time from the recording's start. */
    private record Recorded(long at, Packet<?> packet) {}

    static {
        // NeoForge's bus logs through Log4j, which has no back end here: its own simple logger will do.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private GameClient(String loaderName, String name, Path gameDir, Consumer<String> out) {
        this.loaderName = loaderName;
        this.loader = ClientLoader.of(loaderName);
        this.name = name;
        this.id = GameLink.offlineId(name);
        this.out = out;
        this.mc = new Minecraft(gameDir);
        sound.open();
        loader.build(gameDir);
        // The game registers the mods' key mappings in its options, then loads the saved keys.
        mc.options.keyMappings = loader.keys().toArray(new KeyMapping[0]);
        mc.options.load();
        mc.gui.hud.getChat().setListener(c -> out.accept("[chat] " + plain(c.getString())));
        mc.gui.hud.setOverlayListener(c -> {
            if (c != null) out.accept("[overlay] " + plain(c.getString()));
        });
        thread = new Thread(this::run, "Render thread");
        thread.start();
    }

    /** Builds the client for {@code loader} in {@code gameDir}; console output and chat go to {@code out}. */
    public static GameClient create(String loader, String name, Path gameDir, Consumer<String> out) {
        return new GameClient(loader, name, gameDir.toAbsolutePath(), out);
    }

    public static void main(String[] args) throws Exception {
        String loader = null;
        String name = null;
        String server = "127.0.0.1:25565";
        String lang = "en_us";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--name" -> name = args[i + 1];
                case "--server" -> server = args[i + 1];
                case "--lang" -> lang = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (loader == null || name == null) {
            System.err.println("usage: game-client --loader fabric|forge|neoforge --name NAME [--server host:port] [--lang CODE]");
            System.exit(2);
        }
        GameClient c = create(loader, name, Path.of(""), System.out::println);
        c.lang = lang;
        int colon = server.lastIndexOf(':');
        try {
            c.connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        } catch (IOException e) {
            System.out.println("[client] Cannot connect to " + server + ": " + e.getMessage());
        }
        System.out.println("[client] Console: " + HELP);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String result = c.run(line);
                if (!result.isEmpty()) System.out.println(result);
                if (line.trim().equals("quit")) break;
            }
        }
        // Without a console the client stays until it is stopped, as a game window would.
        if (c.running) c.thread.join();
        System.exit(0);
    }

    /** Joins the server at host:port. */
    public void connect(String host, int port) throws IOException {
        GameLink l = GameLink.connect(host, port);
        try {
            call(() -> join(l, new InetSocketAddress(host, port)));
        } catch (Exception e) {
            l.close();
            throw new IOException("cannot join", e);
        }
        Thread reader = new Thread(() -> read(l), "Netty Client IO");
        reader.setDaemon(true);
        reader.start();
    }

    /** One console line, run on the client thread; what it prints. */
    public String run(String line) {
        String l = line.trim();
        if (l.isEmpty()) return "";
        try {
            return call(() -> command(l));
        } catch (Exception e) {
            return "Error: " + e;
        }
    }

    /** Leaves the server and stops the client. */
    public void close() throws InterruptedException {
        run("quit");
        thread.join(5000);
    }

    // ---------------------------------------------------------------- client thread

    private void run() {
        long next = System.nanoTime();
        try {
            while (running) {
                long now = System.nanoTime();
                if (now >= next) {
                    safely(this::tick);
                    next += TICK_NANOS;
                    // More than a second behind: skip the missed ticks, as the game does.
                    if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
                    continue;
                }
                Runnable r = tasks.poll(next - now, TimeUnit.NANOSECONDS);
                if (r != null) safely(r);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            sound.close();
        }
    }

    private static void safely(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.error("Client task failed", e);
        }
    }

    private <T> T call(Callable<T> c) throws Exception {
        if (Thread.currentThread() == thread) return c.call();
        FutureTask<T> task = new FutureTask<>(c);
        tasks.add(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private void tick() {
        loader.tick(mc);
        // One frame a tick: the HUD, the level pass and the open screen, each into its recording target.
        if (mc.player != null) {
            // A frame is drawn only once for each 50 ms tick here, while the game draws frames at
            // its own rate apart from its 20 ticks a second.
            loader.renderHud(mc, new GuiGraphicsExtractor());
            renderWorld();
        }
        Screen screen = mc.gui.getScreen();
        // The open screen is drawn with the mouse at -1, -1 and a partial tick of 1 on every tick;
        // the game passes the real cursor position and the frame's partial tick.
        if (screen != null) screen.extractRenderState(new GuiGraphicsExtractor(), -1, -1, 1f);
    }

    private SubmitNodeCollector renderWorld() {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        loader.renderWorld(mc, mc.player.getEyePosition(), new PoseStack(), collector);
        return collector;
    }

    // ---------------------------------------------------------------- the game link

    private Void join(GameLink l, InetSocketAddress address) throws IOException {
        leaveServer();
        ClientPacketListener listener = newWorld(address);
        link = l;
        loader.setOut((channel, bytes) -> send(l, new GameLink.Custom(channel, bytes)));
        loader.join(mc, listener);
        List<String> channels = loader.channels();
        l.send(new GameLink.Login(name, id, channels, lang));
        out.accept("[client] " + name + " joins " + address.getHostString() + ":" + address.getPort() + " (" + loaderName
                + ", channels " + channels + ")");
        return null;
    }

    private ClientPacketListener newWorld(InetSocketAddress address) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        GameProfile profile = new GameProfile(id, name);
        // The mod sends through its loader's networking; other packets have nowhere to go here.
        ClientPacketListener listener = new ClientPacketListener(new Connection(address,
                packet -> LOG.debug("Not sent: {}", packet)));
        LocalPlayer player = new LocalPlayer(level, profile, listener);
        // The local player always starts at a fixed 0, 64, 0 here; the game instead places it
        // where the server's position packet says.
        player.setPos(0, 64, 0);
        player.setOldPosAndRot();
        level.players().add(player);
        listener.addPlayerInfo(new PlayerInfo(profile));
        remotes.clear();
        pendingMove = null;
        mc.level = level;
        mc.player = player;
        mc.setCameraEntity(player);
        return listener;
    }

    private void leaveWorld() {
        remotes.clear();
        mc.level = null;
        mc.player = null;
        mc.setCameraEntity(null);
    }

    /** Leaves the server we are on, if any (client thread). */
    private void leaveServer() {
        GameLink l = link;
        if (l == null) return;
        link = null;
        l.close();
        loader.leave(mc, mc.player.connection);
        leaveWorld();
        out.accept("[client] Left the server");
    }

    private static void send(GameLink l, GameLink.Message m) {
        try {
            l.send(m);
        } catch (IOException e) {
            l.close();
            throw new IllegalStateException("Not connected", e);
        }
    }

    private void read(GameLink l) {
        try {
            for (GameLink.Frame f; (f = l.read()) != null; ) {
                // A recorder keeps every packet the client receives while it records.
                Packet<?> packet = new ClientLinkPacket(f.type(), f.body());
                Flashback.Recorder r = Flashback.RECORDER;
                if (r != null && r.readyToWrite()) r.writePacketAsync(packet, ConnectionProtocol.PLAY);
                ReplayModRecording.ConnectionEventHandler h = ReplayModRecording.instance.getConnectionEventHandler();
                if (h != null) h.getPacketListener().save(packet);
                frame(f.type(), f.body());
            }
        } catch (IOException e) {
            if (!l.isClosed()) LOG.warn("Connection lost", e);
        } finally {
            l.close();
            clientThread.execute(() -> {
                if (link != l) return;
                link = null;
                loader.leave(mc, mc.player.connection);
                leaveWorld();
                out.accept("[client] Disconnected from the server");
            });
        }
    }

    /** One frame from the server (network thread) or from a replay (client thread). */
    private void frame(int type, byte[] body) throws IOException {
        switch (type) {
            case GameLink.CUSTOM -> {
                GameLink.Custom c = GameLink.Custom.of(body);
                if (c.channel().equals("minecraft:register")) {
                    // The channels the server takes, NUL-separated, as the game's register channel carries them.
                    Set<String> channels = new LinkedHashSet<>(List.of(new String(c.data(), StandardCharsets.UTF_8).split("\0")));
                    clientThread.execute(() -> loader.serverChannels(channels));
                    return;
                }
                try {
                    loader.receive(c.channel(), c.data(), clientThread);
                } catch (RuntimeException e) {
                    LOG.warn("Bad payload on {}", c.channel(), e);
                }
            }
            case GameLink.CHAT -> {
                GameLink.Chat c = GameLink.Chat.of(body);
                clientThread.execute(() -> {
                    if (c.overlay()) mc.gui.hud.setOverlayMessage(Component.literal(c.text()), false);
                    else mc.gui.hud.getChat().addMessage(Component.literal(c.text()));
                });
            }
            case GameLink.PLAYERS -> {
                List<GameLink.PlayerInfo> players = GameLink.Players.of(body).players();
                clientThread.execute(() -> players(players));
            }
            case GameLink.BLOCK -> {
                GameLink.Block b = GameLink.Block.of(body);
                clientThread.execute(() -> block(b));
            }
            default -> LOG.warn("Unexpected frame {}", type);
        }
    }

    private void players(List<GameLink.PlayerInfo> players) {
        ClientLevel level = mc.level;
        LocalPlayer me = mc.player;
        if (level == null || me == null) return;
        Set<UUID> seen = new HashSet<>();
        for (GameLink.PlayerInfo p : players) {
            seen.add(p.id());
            GameProfile profile = new GameProfile(p.id(), p.name());
            if (me.connection.getPlayerInfo(p.id()) == null) me.connection.addPlayerInfo(new PlayerInfo(profile));
            if (p.id().equals(me.getUUID())) {
                // The server moves us too (tp); our own moves win until the server has them.
                if (pendingMove != null && Math.abs(pendingMove.x - p.x()) + Math.abs(pendingMove.y - p.y())
                        + Math.abs(pendingMove.z - p.z()) > 0.01) continue;
                pendingMove = null;
                me.setPos(p.x(), p.y(), p.z());
                continue;
            }
            RemotePlayer r = remotes.get(p.id());
            if (r == null) {
                r = new RemotePlayer(level, profile);
                r.setPos(p.x(), p.y(), p.z());
                remotes.put(p.id(), r);
            }
            r.setOldPosAndRot();
            r.setPos(p.x(), p.y(), p.z());
            r.setYRot(p.yaw());
            // Remote players only ever get survival or spectator here; the game takes each
            // player's game mode, creative and adventure included, from the server's player info
            // updates.
            r.setGameMode(p.spectator() ? GameType.SPECTATOR : GameType.SURVIVAL);
            // Spectators are not drawn for players in the world; a dead player's body leaves the level.
            r.setInvisible(p.spectator());
            // Health is set to either full or 0 here; the game takes a remote player's health from
            // the entity data the server sends.
            r.setHealth(p.dead() ? 0 : Player.MAX_HEALTH);
            boolean inLevel = level.players().contains(r);
            if (p.dead() && inLevel) level.players().remove(r);
            else if (!p.dead() && !inLevel) level.players().add(r);
        }
        remotes.entrySet().removeIf(e -> {
            if (seen.contains(e.getKey())) return false;
            level.players().remove(e.getValue());
            return true;
        });
        for (PlayerInfo info : List.copyOf(me.connection.getOnlinePlayers())) {
            if (!seen.contains(info.getProfile().id())) me.connection.removePlayerInfo(info.getProfile().id());
        }
    }

    private void block(GameLink.Block b) {
        if (mc.level == null) return;
        BlockState state = switch (b.block()) {
            case "air" -> Blocks.AIR.defaultBlockState();
            case "stone" -> Blocks.STONE.defaultBlockState();
            case "wool" -> Blocks.WHITE_WOOL.defaultBlockState();
            case "oak_leaves" -> Blocks.OAK_LEAVES.defaultBlockState();
            case "oak_door" -> Blocks.OAK_DOOR.defaultBlockState();
            case "oak_door_open" -> Blocks.OAK_DOOR.defaultBlockState().setValue(BlockStateProperties.OPEN, true);
            case "water" -> Blocks.WATER.defaultBlockState();
            default -> null;
        };
        if (state == null) LOG.warn("Unknown block {}", b.block());
        else mc.level.setBlockAndUpdate(new BlockPos(b.x(), b.y(), b.z()), state);
    }

    // ---------------------------------------------------------------- console

    private String command(String line) throws IOException {
        if (line.startsWith("/")) {
            if (link == null) return "Not on a server";
            send(link, new GameLink.Command(line.substring(1)));
            return "";
        }
        String[] w = line.split("\\s+");
        try {
            return switch (w[0]) {
                case "hold" -> binding(w[1], "hold");
                case "release" -> binding(w[1], "release");
                case "press" -> binding(w[1], "press");
                case "move" -> move(w);
                case "screen" -> screen();
                case "click" -> click(Integer.parseInt(w[1]));
                case "slide" -> slide(Integer.parseInt(w[1]), Double.parseDouble(w[2]));
                case "key" -> key(Integer.parseInt(w[1]));
                case "esc" -> key(InputConstants.KEY_ESCAPE);
                case "hud" -> hud();
                case "icons" -> icons();
                case "record" -> record(w[1], w.length > 2 ? w[2] : "flashback");
                case "replay" -> replay(w.length > 1 ? w[1] : "flashback");
                case "modconfig" -> modconfig();
                case "quit" -> quit();
                default -> "Unknown command; try " + HELP;
            };
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return "Cannot run '" + line + "'; try " + HELP;
        }
    }

    /** A Bralera binding by the name after key.bralera.: held, released or pressed once. */
    private String binding(String name, String action) {
        KeyMapping binding = null;
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().equals("key.bralera." + name)) binding = k;
        }
        if (binding == null) {
            List<String> names = new ArrayList<>();
            for (KeyMapping k : mc.options.keyMappings) names.add(k.getName().replace("key.bralera.", ""));
            return "No binding key.bralera." + name + " (" + String.join(", ", names) + ")";
        }
        if (binding.isUnbound()) return "key.bralera." + name + " is not bound";
        switch (action) {
            case "hold" -> {
                binding.setDown(true);
                binding.click();
            }
            case "release" -> binding.setDown(false);
            default -> binding.click();
        }
        return "key.bralera." + name + " (" + binding.getKey().getDisplayName().getString() + "): " + action;
    }

    private String move(String[] w) throws IOException {
        if (link == null) return "Not on a server";
        LocalPlayer me = mc.player;
        double x = Double.parseDouble(w[1]);
        double y = Double.parseDouble(w[2]);
        double z = Double.parseDouble(w[3]);
        float yaw = w.length > 4 ? Float.parseFloat(w[4]) : me.getYRot();
        float pitch = w.length > 5 ? Float.parseFloat(w[5]) : me.getXRot();
        me.setPos(x, y, z);
        me.setYRot(yaw);
        me.setXRot(pitch);
        pendingMove = new Vec3(x, y, z);
        send(link, new GameLink.Move(x, y, z, yaw, pitch));
        return "";
    }

    private String screen() {
        Screen screen = mc.gui.getScreen();
        if (screen == null) return "No screen open";
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, -1, -1, 1f);
        StringBuilder sb = new StringBuilder("Screen: " + screen.getTitle().getString());
        List<String> labels = new ArrayList<>();
        List<AbstractWidget> widgets = screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            String label = widget.getMessage().getString();
            labels.add(label);
            sb.append("\n  [").append(i).append("] ").append(label).append(styles(widget.getMessage()));
            if (widget instanceof AbstractSliderButton slider) {
                sb.append(String.format(Locale.ROOT, "  (slider %.3f)", slider.getValue()));
            }
            if (!widget.active) sb.append("  (inactive)");
        }
        // What the screen draws besides its widgets' labels.
        for (GuiGraphicsExtractor.Text t : g.texts()) {
            if (!labels.remove(t.text())) sb.append("\n  text: ").append(t.text()).append("  (").append(color(t.color())).append(')');
        }
        return sb.toString();
    }

    private String click(int index) {
        Screen screen = mc.gui.getScreen();
        if (screen == null) return "No screen open";
        AbstractWidget w = screen.children().get(index);
        if (!w.isActive()) return "[" + index + "] is inactive\n" + screen();
        w.onClick(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
        return screen();
    }

    /** Moves slider {@code index} to {@code position} (0 to 1 along its track). */
    private String slide(int index, double position) {
        Screen screen = mc.gui.getScreen();
        if (screen == null) return "No screen open";
        if (!(screen.children().get(index) instanceof AbstractSliderButton slider)) return "[" + index + "] is no slider";
        slider.setValue(position);
        return screen();
    }

    /** A key press: to the open screen, else to the game's key bindings. */
    private String key(int code) {
        Screen screen = mc.gui.getScreen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(code, 0, 0));
            return screen();
        }
        InputConstants.Key key = InputConstants.Type.KEYBOARD.getOrCreate(code);
        KeyMapping.click(key);
        return "Key " + key.getDisplayName().getString() + " pressed";
    }

    private String hud() {
        if (mc.player == null) return "HUD: not in a world";
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        loader.renderHud(mc, g);
        StringBuilder sb = new StringBuilder("HUD:");
        for (GuiGraphicsExtractor.Text t : g.texts()) sb.append("\n  ").append(t.text()).append("  (").append(color(t.color())).append(')');
        // Bars are 2 px high: the track first, then its filled part.
        List<GuiGraphicsExtractor.Fill> bars = new ArrayList<>();
        for (GuiGraphicsExtractor.Fill f : g.fills()) if (f.y2() - f.y1() == 2) bars.add(f);
        for (int i = 0; i + 1 < bars.size(); i += 2) {
            sb.append("\n  mic bar: ").append(bars.get(i + 1).x2() - bars.get(i + 1).x1()).append('/')
                    .append(bars.get(i).x2() - bars.get(i).x1()).append(" px  (").append(color(bars.get(i + 1).color())).append(')');
        }
        return g.texts().isEmpty() && bars.isEmpty() ? "HUD: nothing drawn" : sb.toString();
    }

    /** The labels the level pass draws, each given to the player it hangs over. */
    private String icons() {
        if (mc.player == null) return "Icons: not in a world";
        Vec3 camera = mc.player.getEyePosition();
        Map<Player, List<String>> labels = new HashMap<>();
        for (SubmitNodeCollector.Text t : renderWorld().texts()) {
            double x = camera.x + t.position().x;
            double z = camera.z + t.position().z;
            Player nearest = null;
            double best = 1.5;
            for (Player p : mc.level.players()) {
                double d = Math.hypot(p.getX() - x, p.getZ() - z);
                if (p != mc.player && d < best) {
                    best = d;
                    nearest = p;
                }
            }
            if (nearest != null) labels.computeIfAbsent(nearest, p -> new ArrayList<>()).add(t.text() + "  (" + color(t.color()) + ")");
        }
        StringBuilder sb = new StringBuilder("Icons:");
        for (Player p : mc.level.players()) {
            if (p == mc.player) continue;
            sb.append(String.format(Locale.ROOT, "\n  %s at %.1f %.1f %.1f: ", p.getName().getString(), p.getX(), p.getY(), p.getZ()))
                    .append(labels.containsKey(p) ? String.join(", ", labels.get(p)) : "-");
        }
        return sb.length() == 6 ? "Icons: no other players here" : sb.toString();
    }

    /** Starts or stops one recorder; the other one, recording or not, is left as it is. */
    private String record(String what, String recorder) {
        boolean rm = recorder.equals("replaymod");
        if (!rm && !recorder.equals("flashback")) return "No recorder " + recorder + " (flashback or replaymod)";
        String name = rm ? "Replay Mod" : "Flashback";
        if (what.equals("start")) {
            if (rm ? ReplayModRecording.instance.getConnectionEventHandler() != null : Flashback.RECORDER != null) {
                return name + ": already recording";
            }
            if (rm) ReplayModRecording.instance.startRecording();
            else Flashback.startRecording();
            return name + ": recording";
        }
        List<Recorded> list;
        if (rm) {
            ReplayModRecording.PacketListener l = ReplayModRecording.instance.stopRecording();
            list = l == null ? null : l.entries().stream().map(e -> new Recorded(e.at(), e.packet())).toList();
        } else {
            Flashback.Recorder r = Flashback.finishRecording();
            list = r == null ? null : r.entries().stream().map(e -> new Recorded(e.at(), e.packet())).toList();
        }
        if (list == null) return name + ": not recording";
        recordings.put(recorder, list);
        return String.format(Locale.ROOT, "%s: recorded %d packets over %.1f s", name, list.size(), length(list) / 1e9);
    }

    private static long length(List<Recorded> list) {
        return list.isEmpty() ? 0 : list.get(list.size() - 1).at();
    }

    /**
     * Leaves the server and plays that recorder's last recording back to the payload receivers, at its
     * pace; only that recorder says a replay is playing.
     */
    private String replay(String recorder) {
        boolean rm = recorder.equals("replaymod");
        if (!rm && !recorder.equals("flashback")) return "No recorder " + recorder + " (flashback or replaymod)";
        List<Recorded> entries = recordings.get(recorder);
        if (entries == null) return "Nothing recorded (record start " + recorder + ", then record stop " + recorder + ")";
        if (replay != null) return "A replay is playing";
        leaveServer();
        if (rm) ReplayModReplay.instance.startReplay();
        else Flashback.setInReplay(true);
        ClientPacketListener listener = newWorld(null);
        loader.join(mc, listener);
        Thread t = new Thread(() -> play(entries, listener, rm), "Replay");
        t.setDaemon(true);
        replay = t;
        t.start();
        return String.format(Locale.ROOT, "%s: replaying %d packets over %.1f s", rm ? "Replay Mod" : "Flashback",
                entries.size(), length(entries) / 1e9);
    }

    private void play(List<Recorded> entries, ClientPacketListener listener, boolean rm) {
        long start = System.nanoTime();
        try {
            for (Recorded e : entries) {
                long wait = e.at() - (System.nanoTime() - start);
                if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
                clientThread.execute(() -> replayPacket(e.packet()));
            }
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            clientThread.execute(() -> {
                if (mc.player != null && mc.player.connection == listener) {
                    loader.leave(mc, listener);
                    leaveWorld();
                }
                if (rm) ReplayModReplay.instance.endReplay();
                else Flashback.setInReplay(false);
                replay = null;
                out.accept("[client] Replay finished");
            });
        }
    }

    private void replayPacket(Packet<?> packet) {
        if (mc.player == null) return;
        try {
            if (packet instanceof ClientLinkPacket f) {
                frame(f.type(), f.body());
            } else if (packet instanceof ClientboundCustomPayloadPacket p) {
                // Written by the mod: stored as its codec writes it, read back through the receivers.
                loader.receive(p.payload().type().id().toString(), loader.encode(p.payload()), clientThread);
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("Replay packet failed", e);
        }
    }

    private String modconfig() {
        Screen screen = loader.configScreen(mc.gui.getScreen());
        if (screen == null) return "No config screen registered with the mod list (NeoForge's IConfigScreenFactory)";
        mc.gui.setScreen(screen);
        return screen();
    }

    private String quit() {
        if (replay != null) replay.interrupt();
        leaveServer();
        running = false;
        return "";
    }

    // ---------------------------------------------------------------- text

    private static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    /** The formats a label carries (clashing keys are red), e.g. " {red}". */
    private static String styles(Component c) {
        Set<String> names = new LinkedHashSet<>();
        collect(c, names);
        return names.isEmpty() ? "" : " {" + String.join(", ", names) + "}";
    }

    private static void collect(Component c, Set<String> names) {
        if (c instanceof MutableComponent m) {
            for (ChatFormatting f : m.formats()) names.add(f.name().toLowerCase(Locale.ROOT));
        }
        for (Component sibling : c.getSiblings()) collect(sibling, names);
    }

    private static String color(int argb) {
        return switch (argb) {
            case 0xFFFFFFFF -> "white";
            case 0xFF55FF55 -> "green";
            case 0xFFFF5555 -> "red";
            case 0xFFAAAAAA -> "grey";
            case 0xFFFFDD55 -> "yellow";
            case 0xFF55FFFF -> "aqua";
            default -> String.format("#%08X", argb);
        };
    }
}
