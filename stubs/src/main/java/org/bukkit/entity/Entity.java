// Stand-in for the Bukkit server API: anything in a world that can take damage.
package org.bukkit.entity;

public interface Entity {
}
