// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs repeating tasks as the server advances tick by tick. */
public class BukkitScheduler {

    private final List<Timer> timers = new ArrayList<>();
    private long currentTick;

    private static final class Timer implements BukkitTask {
        private final Runnable task;
        private final long period;
        private long nextTick;
        private boolean cancelled;

        private Timer(Runnable task, long nextTick, long period) {
            this.task = task;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** First run after delay ticks (at least one), then every period ticks until cancelled. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        Timer timer = new Timer(task, currentTick + Math.max(delay, 1), Math.max(period, 1));
        timers.add(timer);
        return timer;
    }

    /** Advances one tick and runs the tasks that are due. */
    public void tick() {
        currentTick++;
        for (Timer timer : new ArrayList<>(timers)) {
            if (!timer.cancelled && timer.nextTick <= currentTick) {
                timer.task.run();
                timer.nextTick = currentTick + timer.period;
            }
        }
        timers.removeIf(timer -> timer.cancelled);
    }
}
