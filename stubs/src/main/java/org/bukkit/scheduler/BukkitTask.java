// Stand-in for Paper's org.bukkit.scheduler.BukkitTask (not Paper): a task the tick loop runs.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {

    final Plugin owner;
    final Runnable body;
    final long period;
    final long order;
    long nextRun;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable body, long nextRun, long period, long order) {
        this.owner = owner;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
        this.order = order;
    }

    public boolean isCancelled() { return cancelled; }

    /** A cancelled task never runs again. */
    public void cancel() { cancelled = true; }
}
