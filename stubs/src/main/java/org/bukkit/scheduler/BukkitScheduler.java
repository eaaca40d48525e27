// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler (not Paper): tasks run only when the
// server ticks, in the order they fall due; a delay of 0 means the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;
    private long seq;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(plugin, task, tick + Math.max(1, delay), period < 0 ? -1 : Math.max(1, period), seq++);
        tasks.add(t);
        return t;
    }

    /** Advances one tick and runs every task that falls due; an exception is logged. */
    public void tick() {
        tick++;
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks) if (!t.isCancelled() && t.nextRun <= tick) due.add(t);
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextRun).thenComparingLong(t -> t.order));
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period < 0) t.cancel(); else t.nextRun = tick + t.period;
            try {
                t.body.run();
            } catch (Throwable ex) {
                t.owner.getLogger().log(Level.WARNING, "Task of " + t.owner.getName() + " threw", ex);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
