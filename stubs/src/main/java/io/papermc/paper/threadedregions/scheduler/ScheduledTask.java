// Stand-in for Paper's ScheduledTask (only what Bralera calls).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    boolean isCancelled();

    void cancel();
}
