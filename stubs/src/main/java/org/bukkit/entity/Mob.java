// Stand-in for the Paper API: a mob with gear and a target.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public class Mob extends LivingEntity {
    private final EntityEquipment equipment = new EntityEquipment();
    private volatile LivingEntity target;

    public EntityEquipment getEquipment() { return equipment; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }
    public void setRemoveWhenFarAway(boolean b) { traits.put("removeWhenFarAway", b); }
    /**
     * Only records the flag; no mob here ever picks items up.
     */
    public void setCanPickupItems(boolean b) { traits.put("canPickupItems", b); }

    @Override
    public String describe() { return super.describe() + " gear " + equipment; }
}
