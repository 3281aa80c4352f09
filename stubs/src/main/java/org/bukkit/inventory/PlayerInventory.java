// Stand-in for the Bukkit server API: a player's inventory, whose slot 0 is the main hand, plus a boots slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private ItemStack boots;

    public ItemStack getItemInMainHand() {
        return isEmpty(slots[0]) ? new ItemStack(Material.AIR, 0) : slots[0];
    }

    public void setItemInMainHand(ItemStack item) {
        slots[0] = item;
    }

    public ItemStack getBoots() {
        return boots;
    }

    public void setBoots(ItemStack boots) {
        this.boots = boots;
    }
}
