// Stand-in for the Paper API: a task given to one of the schedulers.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import org.bukkit.plugin.java.JavaPlugin;

public final class ScheduledTask {
    private final JavaPlugin plugin;
    public volatile Future<?> future;

    public ScheduledTask(JavaPlugin plugin) { this.plugin = plugin; }

    public JavaPlugin getOwningPlugin() { return plugin; }

    public void cancel() {
        Future<?> f = future;
        if (f != null) f.cancel(false);
    }
}
