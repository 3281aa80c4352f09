// Stand-in for the Bukkit server API: 36 slots of item stacks; a stack brought to 0 counts as empty.
package org.bukkit.inventory;

import org.bukkit.Material;

public class Inventory {
    protected final ItemStack[] slots = new ItemStack[36];

    /** The live stacks: changing one changes the inventory. */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    public boolean contains(Material type, int amount) {
        int sum = 0;
        for (ItemStack stack : slots) {
            if (stack != null && stack.getType() == type) sum += stack.getAmount();
        }
        return sum >= amount;
    }

    /** Puts the stack into the first empty slot. */
    public void addItem(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (isEmpty(slots[i])) {
                slots[i] = item;
                return;
            }
        }
    }

    protected static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getAmount() <= 0;
    }
}
