// Stand-in for the Bukkit server API: the block at a place.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;

    public Block(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean isLiquid() {
        return type == Material.WATER;
    }
}
