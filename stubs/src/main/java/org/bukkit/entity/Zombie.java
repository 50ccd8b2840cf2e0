// Stand-in for the Paper API: zombies, which may call reinforcements.
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class Zombie extends Mob {
    public Zombie() { attributes.put(Attribute.SPAWN_REINFORCEMENTS, new AttributeInstance(0.05)); }

    public void setShouldBurnInDay(boolean b) { traits.put("burnsInDay", b); }
}
