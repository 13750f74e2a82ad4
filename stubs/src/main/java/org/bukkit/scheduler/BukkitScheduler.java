// Stand-in for Bukkit's BukkitScheduler: keeps tasks that the server's tick runs.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable body;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, with the same message.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
    }

    public void tick() {
        long now = ++currentTick;
        for (Task t : tasks) {
            if (t.cancelled || t.nextRun > now) {
                continue;
            }
            // A period of zero runs once here; Bukkit servers turn a zero period into one tick and
            // repeat.
            if (t.period > 0) {
                t.nextRun = now + t.period;
            } else {
                tasks.remove(t);
            }
            try {
                t.body.run();
            } catch (RuntimeException e) {
                t.owner.getLogger().log(Level.WARNING, "Task of " + t.owner.getName() + " threw", e);
            }
        }
    }
}
