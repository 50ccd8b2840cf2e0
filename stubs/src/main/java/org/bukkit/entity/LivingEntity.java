// Stand-in for the Paper API: an entity with health that dies when it reaches 0.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.plugin.PluginManager;

public class LivingEntity extends Entity {
    final Map<Attribute, AttributeInstance> attributes = new ConcurrentHashMap<>();
    private volatile double health = 20;
    private volatile Player killer;

    public LivingEntity() {
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(20));
    }

    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }
    public double getHealth() { return health; }
    public Player getKiller() { return killer; }

    /**
     * Nothing checks the range here; Paper throws for health below 0 or above the max.
     */
    public void setHealth(double h) {
        health = h;
        if (h <= 0 && !removed) die();
    }

    /** The killing blow, dealt by a player or (null) by anything else. */
    public void kill(Player by) {
        killer = by;
        setHealth(0);
    }

    private void die() {
        PluginManager pm = Bukkit.getServer().getPluginManager();
        pm.callEvent(new EntityDeathEvent(this));
        List<Entity> children = offspring();
        if (!children.isEmpty()) {
            pm.callEvent(new EntityTransformEvent(this, children));
            children.forEach(getWorld()::add);
        }
        remove();
    }

    /** What this entity turns into when it dies. */
    List<Entity> offspring() { return List.of(); }

    @Override
    public String describe() {
        return super.describe() + " health " + health + "/" + attributes.get(Attribute.MAX_HEALTH).getValue();
    }
}
