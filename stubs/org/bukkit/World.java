// Stand-in for the Bukkit API: one flat world, stone up to GROUND and air above, with the blocks
// that were broken or placed remembered.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    public static final int GROUND = 64;
    private final String name;
    private final Map<String, Material> changed = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND + 1, 0.5);
    }

    public Material getType(int x, int y, int z) {
        return changed.getOrDefault(x + "," + y + "," + z, y <= GROUND ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(x + "," + y + "," + z, type);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z, getType(x, y, z));
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = 319; y > GROUND; y--) {
            if (getType(x, y, z) != Material.AIR) {
                return y;
            }
        }
        return GROUND;
    }
}
