// Stand-in for the Paper API: an entity in a world, with its tags, name and own scheduler.
package org.bukkit.entity;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    public EntityType type;
    public volatile Location location;
    public volatile boolean removed;
    /** Flags the plugin set (persistent, glowing, ...), shown by the console's list. */
    public final Map<String, Object> traits = new ConcurrentSkipListMap<>();
    UUID uuid = UUID.randomUUID();
    private final int id = IDS.incrementAndGet();
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private volatile Component customName;

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public EntityScheduler getScheduler() { return scheduler; }
    public void customName(Component name) { customName = name; }
    /**
     * Only records the flag in traits; nothing here saves or unloads entities, so it changes
     * nothing, unlike in Paper.
     */
    public void setPersistent(boolean b) { traits.put("persistent", b); }
    public void setCustomNameVisible(boolean b) { traits.put("nameVisible", b); }
    public void setGlowing(boolean b) { traits.put("glowing", b); }

    /**
     * Without a custom name this gives the type's enum name in lower case, such as "zombie", where
     * Paper gives the entity's display name, such as "Zombie".
     */
    public String getName() {
        return customName != null ? plain(customName) : type.name().toLowerCase();
    }

    public void remove() {
        if (removed) return;
        removed = true;
        getWorld().entities.remove(this);
        Bukkit.getServer().getPluginManager().callEvent(new EntityRemoveFromWorldEvent(this));
        Bukkit.getServer().print("removed " + describe());
    }

    public String describe() {
        return "#" + id + " " + type.name().toLowerCase() + (customName != null ? " \"" + plain(customName) + "\"" : "")
                + " at " + location + " tags " + pdc + " " + traits;
    }

    public static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
