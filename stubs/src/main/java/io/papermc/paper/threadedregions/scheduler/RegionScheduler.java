// Stand-in for the Paper API: tasks for the region that owns a location (all regions tick on the
// main thread here).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public final class RegionScheduler {
    private final Server server;

    public RegionScheduler(Server server) { this.server = server; }

    /**
     * The location is ignored here; Folia uses it to pick the region.
     */
    public ScheduledTask run(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task) {
        return server.schedule(plugin, task, false, 0, 0);
    }
}
