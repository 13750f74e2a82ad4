// Stand-in for Paper's EntityScheduler: an entity's own tasks, run by the server's tick.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private boolean retired;

    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Runnable retiredCallback;
        final long period;
        long wait;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retiredCallback, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.retiredCallback = retiredCallback;
            this.wait = delay;
            this.period = period;
        }

        /**
         * This stub returns nothing, while Paper's cancel reports the task's cancelled state.
         */
        @Override
        public void cancel() {
            cancelled = true;
            synchronized (EntityScheduler.this) {
                tasks.remove(this);
            }
        }
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return schedule(new Task(plugin, task, retired, 1, 0));
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks <= 0 || periodTicks <= 0) {
            throw new IllegalArgumentException("Delay and period must be at least 1 tick");
        }
        return schedule(new Task(plugin, task, retired, initialDelayTicks, periodTicks));
    }

    private synchronized ScheduledTask schedule(Task t) {
        if (retired) {
            return null;
        }
        tasks.add(t);
        return t;
    }

    /**
     * In this stub, tasks run whenever tick is called, on the caller's thread, while Folia runs an
     * entity's tasks on the region thread that owns that entity.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task t : List.copyOf(tasks)) {
                if (--t.wait <= 0) {
                    due.add(t);
                    if (t.period > 0) {
                        t.wait = t.period;
                    } else {
                        tasks.remove(t);
                    }
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            try {
                t.body.accept(t);
            } catch (RuntimeException e) {
                t.plugin.getLogger().log(Level.WARNING, "Entity task of " + t.plugin.getName() + " threw", e);
            }
        }
    }

    public void retire() {
        List<Task> left;
        synchronized (this) {
            retired = true;
            left = List.copyOf(tasks);
            tasks.clear();
        }
        for (Task t : left) {
            if (t.retiredCallback != null) {
                t.retiredCallback.run();
            }
        }
    }
}
