// Stand-in for the Paper API: a mob's gear and the chance each piece drops.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

/**
 * Setters only fill the public maps, and there are no getters as in Paper's interface.
 */
public final class EntityEquipment {
    public final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    public final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    public void setItemInMainHand(ItemStack i) { items.put(EquipmentSlot.HAND, i); }
    public void setHelmet(ItemStack i) { items.put(EquipmentSlot.HEAD, i); }
    public void setChestplate(ItemStack i) { items.put(EquipmentSlot.CHEST, i); }
    public void setLeggings(ItemStack i) { items.put(EquipmentSlot.LEGS, i); }
    public void setBoots(ItemStack i) { items.put(EquipmentSlot.FEET, i); }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    @Override
    public String toString() { return items + " drops " + dropChances; }
}
