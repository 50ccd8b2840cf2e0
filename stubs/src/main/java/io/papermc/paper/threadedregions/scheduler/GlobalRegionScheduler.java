// Stand-in for the Paper API: tasks on the main tick thread, delays in ticks.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public final class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) { this.server = server; }

    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 0); }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long ticks) {
        return server.schedule(plugin, task, false, ticks * 50, 0);
    }
}
