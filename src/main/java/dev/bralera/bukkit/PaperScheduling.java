/*
 * Runs player tasks on each player's own entity scheduler, as Paper and Folia provide. Tracking
 * keeps at most one repeating task per UUID: a new task cancels the one it replaces, untrack
 * cancels the current one, and the retired callback drops the map entry when the scheduler retires
 * the task.
 */
package dev.bralera.bukkit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper y Folia: las tareas van al planificador propio de cada jugador.
 */
final class PaperScheduling implements PlayerScheduling {

    private final JavaPlugin plugin;
    private final Map<UUID, ScheduledTask> tracking = new ConcurrentHashMap<>();

    PaperScheduling(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runFor(Player player, Runnable task) {
        // With a null retired callback, the task is dropped silently if the player is no longer
        // valid.
        player.getScheduler().run(plugin, t -> task.run(), null);
    }

    @Override
    public void trackEveryTick(Player player, Runnable task) {
        UUID id = player.getUniqueId();
        ScheduledTask scheduled = player.getScheduler().runAtFixedRate(plugin,
                t -> task.run(), () -> tracking.remove(id), 1L, 1L);
        // A null result means the task was not scheduled; then nothing is stored and any earlier
        // tracking task stays in place.
        if (scheduled != null) {
            // reemplaza el seguimiento anterior del jugador
            ScheduledTask old = tracking.put(id, scheduled);
            if (old != null) {
                old.cancel();
            }
        }
    }

    @Override
    public void untrack(UUID player) {
        ScheduledTask task = tracking.remove(player);
        if (task != null) {
            task.cancel();
        }
    }
}
