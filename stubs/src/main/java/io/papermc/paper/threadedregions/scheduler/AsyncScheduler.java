// Stand-in for the Paper API: tasks on their own threads, with real delays.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Paper's interface, this is a class that passes each task to Server.schedule on its async
 * pool.
 */
public final class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) { this.server = server; }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return server.schedule(plugin, task, true, unit.toMillis(delay), 0);
    }

    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        return server.schedule(plugin, task, true, unit.toMillis(delay), unit.toMillis(period));
    }
}
