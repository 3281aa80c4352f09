// Stand-in for the Bukkit server API: the kinds of blocks and items that the plug-in and the stand-in use.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), WATER(false), FEATHER(false), DIAMOND_BOOTS(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
