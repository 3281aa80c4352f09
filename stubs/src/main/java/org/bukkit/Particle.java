// Stand-in for the Bukkit server API: the particles that the plug-in offers.
package org.bukkit;

public enum Particle {
    ENCHANT, FLAME, SOUL_FIRE_FLAME, CHERRY_LEAVES, END_ROD, HEART, CLOUD, SNOWFLAKE, CRIT, NAUTILUS,
    PORTAL, SOUL, SMALL_FLAME, ENCHANTED_HIT, ELECTRIC_SPARK
}
