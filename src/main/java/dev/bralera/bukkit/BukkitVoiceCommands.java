/*
 * Adapts Bukkit's /voz command and its tab completion to the platform-neutral VoiceCommands logic.
 * Each call wraps the sender as a VoiceCommands.Sender and builds a new Host. The Host reads the
 * voice-server handle, the config and the shared online map through suppliers at call time, so
 * values assigned after construction are seen. Permission checks add the plugin prefix to
 * subcommand suffixes. Locale lookups turn failures into null.
 */
package dev.bralera.bukkit;

import dev.bralera.BraleraConfig;
import dev.bralera.VoiceCommands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Adaptador entre el {@code /voz} de Bukkit y {@link VoiceCommands}.
 */
final class BukkitVoiceCommands implements CommandExecutor, TabCompleter {

    /** El nodo de permiso de un subcomando de `/voz`, bajo el prefijo del plugin. */
    static String node(String suffix) {
        // For example, node("shout") gives "bralera.shout"; the plugin checks this same node when
        // it passes permissions to the voice core.
        return "bralera." + suffix;
    }

    /**
     * El idioma del jugador, o null si no hay jugador o no se puede leer en
     * este servidor.
     */
    static String localeOf(Player p) {
        // A null player yields null, and catching LinkageError covers a getLocale call that can't
        // be linked on this server, so callers must accept null.
        try {
            return p == null ? null : p.getLocale();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The handle and the config are read on every call rather than stored once, so a handle of 0
     * or a null config at construction is replaced by later values.
     */
    private final LongSupplier server;
    private final Supplier<BraleraConfig> config;
    /**
     * The map is shared with its owner, not copied; it holds only players whose voice setup
     * succeeded.
     */
    private final Map<UUID, Player> online;

    BukkitVoiceCommands(LongSupplier server, Supplier<BraleraConfig> config, Map<UUID, Player> online) {
        this.server = server;
        this.config = config;
        this.online = online;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        VoiceCommands.execute(wrap(sender), host(), args);
        // Always returning true means Bukkit never falls back to printing the command's usage
        // text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return VoiceCommands.complete(wrap(sender), host(), args);
    }

    private static VoiceCommands.Sender wrap(CommandSender sender) {
        return new VoiceCommands.Sender() {
            @Override
            public UUID player() {
                // The console and other non-player senders give a null UUID.
                return sender instanceof Player p ? p.getUniqueId() : null;
            }

            @Override
            public boolean hasPermission(String suffix) {
                return sender.hasPermission(node(suffix));
            }

            @Override
            public void reply(String message) {
                sender.sendMessage(message);
            }

            @Override
            public String locale() {
                // Non-player senders use the console locale.
                return sender instanceof Player p ? localeOf(p) : VoiceCommands.consoleLocale();
            }
        };
    }

    VoiceCommands.Host host() {
        return new VoiceCommands.Host() {
            @Override
            public long voiceServer() {
                return server.getAsLong();
            }

            @Override
            public UUID findOnline(String name) {
                // An exact name match wins first. Otherwise the first online player whose name
                // matches ignoring case is used, so "steve" finds "Steve" only in the loop. With
                // no match the result is null.
                Player p = Bukkit.getPlayerExact(name);
                if (p != null) {
                    return p.getUniqueId();
                }
                // Sin coincidencia exacta: mismo nombre ignorando mayúsculas,
                // nunca por prefijo.
                for (Player o : Bukkit.getOnlinePlayers()) {
                    if (o.getName().equalsIgnoreCase(name)) {
                        return o.getUniqueId();
                    }
                }
                return null;
            }

            @Override
            public String nameOf(UUID id) {
                Player p = online.get(id);
                if (p == null) {
                    // Fallback order is the voice map, then any online player, then the offline
                    // record, and last the first 8 characters of the UUID string.
                    p = Bukkit.getPlayer(id); // conectado pero sin setup de voz
                }
                if (p != null) {
                    return p.getName();
                }
                OfflinePlayer off = Bukkit.getOfflinePlayer(id);
                return off.getName() != null ? off.getName() : id.toString().substring(0, 8);
            }

            @Override
            public Collection<String> onlineNames() {
                List<String> names = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    names.add(p.getName());
                }
                return names;
            }

            @Override
            public BraleraConfig config() {
                return config.get();
            }

            @Override
            public void message(UUID id, String message) {
                // Players outside the voice map are skipped without any reply.
                Player p = online.get(id);
                if (p != null) {
                    p.sendMessage(message);
                }
            }

            @Override
            public String localeOf(UUID id) {
                // online.get gives null for players without voice setup, and localeOf(null)
                // returns null.
                return BukkitVoiceCommands.localeOf(online.get(id));
            }
        };
    }
}
