package dev.bralera.bukkit;

import dev.bralera.BraleraConfig;
import dev.bralera.BraleraNative;
import dev.bralera.Protocol;
import dev.bralera.SetupMessage;
import dev.bralera.TunnelPump;
import dev.bralera.VoiceCommands;
import dev.bralera.WallTracer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Puente Bukkit (Spigot, Paper, Folia y derivados) de Bralera: conecta a los
 * jugadores con el servidor de voz nativo.
 *
 * <p>Servidor Spigot (sin Paper/Folia): el tick centralizado de
 * {@link BukkitScheduling} manda en vez de las tareas por jugador.
 *
 * <p>En Folia no se ejecuta {@link #updateWalls}: no se calcula la oclusión
 * por paredes.
 */
public final class BraleraPlugin extends JavaPlugin implements Listener {

    private BraleraConfig config;
    private volatile long server;
    private final Set<UUID> registered = ConcurrentHashMap.newKeySet();
    private PlayerScheduling scheduling;
    // cuenta de actualizaciones de posición por jugador
    private final Map<UUID, Integer> ticks = new ConcurrentHashMap<>();
    /** ~5 s con el seguimiento por tick a 20 TPS. */
    private static final int PERMISSION_REFRESH_TICKS = 100;

    // jugadores con la voz configurada, por UUID
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();

    private TunnelPump tunnel;
    private ScheduledExecutorService events;
    /** A quién ya se le envió la versión o el aviso de otro protocolo. */
    private final Set<UUID> versionSent = ConcurrentHashMap.newKeySet();

    /** Cuánto espera el chequeo de versión después de entrar al servidor. */
    private static final long VERSION_CHECK_DELAY_MS = 3000;

    @Override
    public void onEnable() {
        // Primero el canal de versión: se registra aunque falte el núcleo nativo.
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, "bralera:version");
        scheduling = PlayerScheduling.create(this);
        // Hilo propio para los avisos de grupo y el chequeo de versión.
        events = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "bralera-events");
            t.setDaemon(true);
            return t;
        });
        Bukkit.getPluginManager().registerEvents(this, this);

        // El comando se registra antes de cargar el núcleo, para que responda
        // aunque la voz no arranque.
        BukkitVoiceCommands handler = new BukkitVoiceCommands(() -> server, () -> config, online);
        PluginCommand voz = getCommand("voz");
        if (voz != null) {
            voz.setExecutor(handler);
            voz.setTabCompleter(handler);
        }

        if (!BraleraNative.load(true)) {
            getLogger().severe("No hay núcleo nativo de Bralera para " + BraleraNative.platform()
                    + ": el servidor funciona, pero sin chat de voz (se avisará a los jugadores con Bralera).");
            return;
        }
        config = BraleraConfig.load(getDataFolder().toPath().resolve("bralera.properties"));
        server = BraleraNative.serverStart(config.bindHost, config.port, config.maxDistance);
        if (server == 0) {
            // sin deshabilitar el plugin: el servidor sigue, sin voz
            getLogger().severe("No se pudo abrir el puerto UDP " + config.port
                    + ". ¿Está ocupado? El servidor funciona, pero sin chat de voz.");
            return;
        }
        BraleraNative.serverSetRanges(server, config.maxDistance, config.whisperDistance, config.shoutDistance);
        BraleraNative.serverSetRoleRules(server, config.spectators, config.dead);
        BraleraNative.serverSetDataFile(server,
                getDataFolder().toPath().resolve("data.txt").toAbsolutePath().toString());
        // Canales de setup y de voz por mensajes de plugin.
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, "bralera:setup_v4");
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, "bralera:voice_v4");
        Bukkit.getMessenger().registerIncomingPluginChannel(this, "bralera:voice_v4",
                (channel, player, message) -> {
                    UUID id = player.getUniqueId();
                    byte[] packet = SetupMessage.decodeTunnel(message);
                    long s = server;
                    if (packet != null && s != 0 && registered.contains(id)) {
                        BraleraNative.serverHandleTunnel(s, id.getMostSignificantBits(),
                                id.getLeastSignificantBits(), packet);
                    }
                });
        tunnel = new TunnelPump(() -> server,
                (id, packet) -> {
                    Player p = online.get(id);
                    if (p != null) {
                        p.sendPluginMessage(this, "bralera:voice_v4",
                                SetupMessage.encodeTunnel(packet));
                    }
                });
        // Avisos de grupo cada 100 ms.
        VoiceCommands.Host host = handler.host();
        events.scheduleAtFixedRate(() -> {
            try {
                VoiceCommands.dispatchEvents(host);
            } catch (RuntimeException e) {
                getLogger().warning("Aviso de grupo fallido: " + e);
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        // Oclusión por paredes cada 4 ticks, salvo en Folia.
        if (!PlayerScheduling.isFolia()) {
            Bukkit.getScheduler().runTaskTimer(this, this::updateWalls, 4L, 4L);
        }

        // Jugadores ya conectados (por ejemplo, tras /reload).
        for (Player p : Bukkit.getOnlinePlayers()) {
            scheduling.runFor(p, () -> trySetup(p));
            scheduleVersionCheck(p);
        }

        String mode = PlayerScheduling.isFolia() ? "Folia"
                : scheduling instanceof PaperScheduling ? "Paper" : "Spigot";
        getLogger().info("Servidor de voz en el puerto UDP " + config.port + " (modo " + mode + ")");
    }

    @Override
    public void onDisable() {
        if (tunnel != null) {
            tunnel.close();
        }
        if (events != null) {
            events.shutdownNow();
        }
        long s = server;
        server = 0;
        if (s != 0) {
            BraleraNative.serverStop(s);
        }
        registered.clear();
        online.clear();
        ticks.clear();
        versionSent.clear();
    }

    /**
     * Programa el chequeo de versión tras la espera de {@link #VERSION_CHECK_DELAY_MS}.
     * También sin servidor de voz.
     */
    private void scheduleVersionCheck(Player p) {
        if (events == null || events.isShutdown()) {
            return;
        }
        events.schedule(() -> {
            if (p.isOnline()) {
                scheduling.runFor(p, () -> announceVersion(p));
            }
        }, VERSION_CHECK_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * A quien escucha el canal de versión le envía la versión del protocolo; a
     * un cliente con otro protocolo, un aviso por chat. Una sola vez por jugador.
     */
    private void announceVersion(Player p) {
        // el jugador pudo desconectarse durante la espera
        if (!p.isOnline()) {
            return;
        }
        Set<String> channels = p.getListeningPluginChannels();

        if (channels.contains("bralera:version")) {
            if (versionSent.add(p.getUniqueId())) {
                p.sendPluginMessage(this, "bralera:version",
                        SetupMessage.encodeVersion(Protocol.PROTOCOL, Protocol.modVersion(), server != 0));
            }
            return;
        }

        Protocol.ClientKind kind = Protocol.classify(channels);
        String notice = Protocol.legacyNotice(kind, BukkitVoiceCommands.localeOf(p));
        if (notice != null && versionSent.add(p.getUniqueId())) {
            p.sendMessage(notice);
            getLogger().info(p.getName() + " tiene una versión de Bralera con otro "
                    + "protocolo (" + Protocol.protocolOf(channels) + ", el servidor "
                    + "usa " + Protocol.PROTOCOL + "); se le ha avisado");
        }
    }

    /**
     * Calcula la oclusión por paredes entre cada par activo de hablante y
     * oyente y se la pasa al núcleo.
     */
    private void updateWalls() {
        long s = server;
        if (s == 0) {
            return;
        }
        long[] pairs = BraleraNative.serverActivePairs(s);
        for (int i = 0; pairs != null && i + 3 < pairs.length; i += 4) {
            Player speaker = online.get(new UUID(pairs[i], pairs[i + 1]));
            Player listener = online.get(new UUID(pairs[i + 2], pairs[i + 3]));
            if (speaker == null || listener == null) {
                continue;
            }
            Location a = speaker.getEyeLocation();
            Location b = listener.getEyeLocation();
            World world = a.getWorld();
            if (world == null || !world.equals(b.getWorld())) {
                continue; // otro mundo
            }
            float occ = WallTracer.occlusion(new WallTracer.BlockProbe() {
                @Override
                public boolean isChunkLoaded(int cx, int cz) {
                    return world.isChunkLoaded(cx, cz);
                }

                @Override
                public boolean isSolid(int x, int y, int z) {
                    return world.getBlockAt(x, y, z).getType().isOccluding();
                }
            }, a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
            if (occ != -1.0f) {
                BraleraNative.serverSetOcclusion(s, pairs[i], pairs[i + 1],
                        pairs[i + 2], pairs[i + 3], occ);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        trySetup(e.getPlayer());
        // También a quien no trae el canal de setup.
        scheduleVersionCheck(e.getPlayer());
    }

    /**
     * Un cliente puede registrar los canales después de entrar: el setup o el
     * aviso de versión salen entonces.
     */
    @EventHandler
    public void onRegisterChannel(PlayerRegisterChannelEvent e) {
        Player p = e.getPlayer();
        if (!p.isOnline()) {
            return; // se fue mientras el pedido de canal viajaba
        }
        if ("bralera:setup_v4".equals(e.getChannel())) {
            scheduling.runFor(p, () -> trySetup(p));
        } else if ("bralera:version".equals(e.getChannel())) {
            scheduling.runFor(p, () -> announceVersion(p));
        } else if ("bralera:voice_v4".equals(e.getChannel()) && tunnel != null) {
            // El canal de voz puede llegar después del setup (en Spigot el setup sale al momento).
            scheduling.runFor(p, () -> {
                if (registered.contains(p.getUniqueId())) {
                    tunnel.add(p.getUniqueId());
                }
            });
        }
    }

    /**
     * Al renacer o cambiar de mundo se vuelve a programar el seguimiento de
     * posición del jugador.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        retrack(e.getPlayer());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent e) {
        retrack(e.getPlayer());
    }

    private void retrack(Player p) {
        if (!registered.contains(p.getUniqueId())) {
            return; // sin setup de voz
        }
        // Se comprueba otra vez: al correr la tarea el jugador pudo haberse ido.
        scheduling.runFor(p, () -> {
            if (registered.contains(p.getUniqueId()) && p.isOnline()) {
                scheduling.trackEveryTick(p, () -> updatePosition(p));
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        versionSent.remove(id);
        scheduling.untrack(id);
        ticks.remove(id);
        online.remove(id);
        if (tunnel != null) {
            tunnel.remove(id);
        }
        if (registered.remove(id) && server != 0) {
            BraleraNative.serverRemovePlayer(server, id.getMostSignificantBits(), id.getLeastSignificantBits());
        }
    }

    /**
     * Registra al jugador en el servidor de voz y le manda los datos de setup,
     * si escucha el canal. Idempotente: la segunda vuelta no hace nada.
     */
    private void trySetup(Player player) {
        if (server == 0 || !player.isOnline()) {
            return;
        }
        if (!player.getListeningPluginChannels().contains("bralera:setup_v4")) {
            return;
        }
        UUID id = player.getUniqueId();
        if (!registered.add(id)) {
            return; // ya registrado
        }
        byte[] key = BraleraNative.serverAddPlayer(server, id.getMostSignificantBits(), id.getLeastSignificantBits());
        if (key == null) {
            // liberar el registro para un reintento
            registered.remove(id);
            return;
        }
        online.put(id, player);
        // Sin el canal de voz no se usa el túnel.
        if (player.getListeningPluginChannels().contains("bralera:voice_v4") && tunnel != null) {
            tunnel.add(id);
        }
        syncPermissions(player);
        player.sendPluginMessage(this, "bralera:setup_v4",
                SetupMessage.encode(config.publicHost, config.port, key, config.transport, id));
        scheduling.trackEveryTick(player, () -> updatePosition(player));
    }

    /** Pasa al núcleo los permisos {@code speak} y {@code shout} del jugador. */
    private void syncPermissions(Player p) {
        long s = server;
        if (s == 0) {
            return;
        }
        UUID id = p.getUniqueId();
        BraleraNative.serverSetPermissions(s, id.getMostSignificantBits(), id.getLeastSignificantBits(),
                p.hasPermission(BukkitVoiceCommands.node("speak")), p.hasPermission(BukkitVoiceCommands.node("shout")));
    }

    /** ¿Están los ojos del jugador en agua, en una planta acuática o en un bloque anegado? */
    private static boolean eyeInWater(Location eye) {
        if (eye.getWorld() == null) {
            return false; // sin mundo no se puede preguntar nada
        }
        Block block = eye.getBlock();
        Material m = block.getType();
        if (m == Material.WATER || m == Material.BUBBLE_COLUMN
                || m == Material.KELP || m == Material.KELP_PLANT
                || m == Material.SEAGRASS || m == Material.TALL_SEAGRASS) {
            return true;
        }
        return block.getBlockData() instanceof Waterlogged w && w.isWaterlogged();
    }

    private void updatePosition(Player p) {
        long s = server;
        if (s == 0) {
            return;
        }
        UUID id = p.getUniqueId();
        long msb = id.getMostSignificantBits();
        long lsb = id.getLeastSignificantBits();
        Location eye = p.getEyeLocation();
        double x = eye.getX();
        double y = eye.getY();
        double z = eye.getZ();
        // el hash del nombre del mundo identifica la dimensión
        int dimension = eye.getWorld() == null ? 0 : eye.getWorld().getName().hashCode();
        boolean underwater = eyeInWater(eye);
        // el rol como en Bralera.roleOf: el espectador nunca cuenta como muerto
        int role = p.getGameMode() == GameMode.SPECTATOR ? BraleraNative.ROLE_SPECTATOR
                : p.isDead() ? BraleraNative.ROLE_DEAD : BraleraNative.ROLE_ALIVE;
        BraleraNative.serverUpdatePlayer(s, msb, lsb, x, y, z, dimension, underwater, role);
        // los permisos se refrescan cada PERMISSION_REFRESH_TICKS actualizaciones
        if (ticks.merge(id, 1, Integer::sum) % PERMISSION_REFRESH_TICKS == 0) {
            syncPermissions(p);
        }
    }
}
