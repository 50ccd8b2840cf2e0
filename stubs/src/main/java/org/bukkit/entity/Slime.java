// Stand-in for the Paper API: slimes, which split in two smaller ones on death.
package org.bukkit.entity;

import java.util.List;

public class Slime extends Mob {
    private volatile int size = 1;

    public int getSize() { return size; }

    public void setSize(int s) {
        size = s;
        traits.put("size", s);
    }

    @Override
    List<Entity> offspring() {
        // Always two here; the game makes two to four.
        if (size < 2) return List.of();
        Slime a = (Slime) getWorld().make(type, location);
        Slime b = (Slime) getWorld().make(type, location);
        a.setSize(size / 2);
        b.setSize(size / 2);
        return List.of(a, b);
    }
}
