package dev.bralera.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cómo se programan las tareas de un jugador en esta plataforma.
 */
interface PlayerScheduling {

    /**
     * Ejecuta la tarea en el hilo que corresponde al jugador.
     */
    void runFor(Player player, Runnable task);

    /**
     * Ejecuta la tarea cada tick para el jugador, en lugar de la anterior.
     */
    void trackEveryTick(Player player, Runnable task);

    void untrack(UUID player);

    /** Planificador por jugador si existe el de entidades de Paper; si no, el de Bukkit. */
    static PlayerScheduling create(JavaPlugin plugin) {
        if (classExists("io.papermc.paper.threadedregions.scheduler.EntityScheduler")) {
            return new PaperScheduling(plugin);
        }
        return new BukkitScheduling(plugin);
    }

    /** ¿Es un servidor Folia, con regiones propias? */
    static boolean isFolia() {
        return classExists("io.papermc.paper.threadedregions.RegionizedServer");
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name, false, PlayerScheduling.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
