// Stand-in for the Paper API: a dropped item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    public ItemStack stack;

    @Override
    public String describe() { return super.describe() + " " + stack; }
}
