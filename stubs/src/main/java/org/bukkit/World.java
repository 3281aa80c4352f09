// Stand-in for the Bukkit server API: a flat world, stone below y 64 and air above, where single blocks can be set.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    /** The particles spawned here, as the console shows them. */
    public final List<String> particles = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR));
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        particles.add(Server.show(name, "particle " + particle.name().toLowerCase() + " at "
                + location.getX() + " " + location.getY() + " " + location.getZ()));
    }
}
