// Stand-in for the server API's scheduler, for building and running the plugin without a server;
// the real server replaces it.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        final Runnable runnable;
        final long period;
        long nextRun;

        Task(Runnable runnable, long nextRun, long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
        return tasks.size();
    }

    // Runs the tasks that are due on this server tick.
    public void tick() {
        for (Task task : tasks) {
            if (task.nextRun <= currentTick) {
                task.runnable.run();
                task.nextRun = currentTick + task.period;
            }
        }
        currentTick++;
    }
}
