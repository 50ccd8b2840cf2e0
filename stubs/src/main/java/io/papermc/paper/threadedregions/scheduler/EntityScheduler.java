// Stand-in for the Paper API: tasks that follow one entity; once it is gone they run `retired`
// instead, and none can be scheduled.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (entity.removed) return null;
        return Bukkit.getServer().schedule(plugin, t -> {
            if (!entity.removed) task.accept(t);
            else if (retired != null) retired.run();
        }, false, 0, 0);
    }
}
