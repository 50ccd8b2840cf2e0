// Stand-in for the Paper API: 36 slots of stacks up to 64; what does not fit is handed back.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import org.bukkit.entity.Player;

public final class PlayerInventory {
    public final ItemStack[] slots = new ItemStack[36];
    private final Player owner;

    public PlayerInventory(Player owner) { this.owner = owner; }

    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int n = items[i].getAmount();
            for (int s = 0; s < slots.length && n > 0; s++) {
                if (slots[s] == null) slots[s] = new ItemStack(items[i].getType(), 0);
                if (slots[s].getType() != items[i].getType()) continue;
                // Every material stacks to 64 here, where Paper uses each material's own maximum,
                // such as 16 for ender pearls.
                int put = Math.min(n, 64 - slots[s].getAmount());
                slots[s].setAmount(slots[s].getAmount() + put);
                n -= put;
            }
            if (n < items[i].getAmount()) owner.receive("item: " + new ItemStack(items[i].getType(), items[i].getAmount() - n));
            if (n > 0) left.put(i, new ItemStack(items[i].getType(), n));
        }
        return left;
    }

    @Override
    public synchronized String toString() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList().toString();
    }
}
