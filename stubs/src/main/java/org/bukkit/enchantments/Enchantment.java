// Stand-in for the Bukkit server API: item enchantments.
package org.bukkit.enchantments;

public enum Enchantment {
    FEATHER_FALLING
}
