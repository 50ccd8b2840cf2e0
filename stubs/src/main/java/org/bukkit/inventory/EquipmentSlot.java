// Stand-in for the Paper API: where a mob wears or holds an item.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, HEAD, CHEST, LEGS, FEET }
