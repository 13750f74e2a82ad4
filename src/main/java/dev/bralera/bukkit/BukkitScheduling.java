package dev.bralera.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Spigot: todo corre en el hilo principal; lo que llega desde otro hilo se
 * pasa a él.
 *
 * <p>El seguimiento va por una sola tarea por tick en el hilo principal, que
 * recorre a todos los jugadores, en vez de una tarea aparte por jugador.
 */
final class BukkitScheduling implements PlayerScheduling {

    private final JavaPlugin plugin;
    private final Map<UUID, Runnable> tracking = new ConcurrentHashMap<>();

    BukkitScheduling(JavaPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getScheduler().runTaskTimer(plugin, () -> tracking.values().forEach(Runnable::run), 1L, 1L);
    }

    @Override
    public void runFor(Player player, Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    @Override
    public void trackEveryTick(Player player, Runnable task) {
        tracking.put(player.getUniqueId(), task);
    }

    @Override
    public void untrack(UUID player) {
        tracking.remove(player);
    }
}
