package me.example.civilizations;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A location kept by its world's name, the coordinates, yaw and pitch, so that a spawn or warp
 * outlives a save, a restart and a world that is not loaded.
 */
public class StoredLocation {
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    private StoredLocation(String world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Null for a null section or one without a world and all three coordinates. */
    public static StoredLocation from(ConfigurationSection section) {
        if (section == null || section.getString("world") == null
                || !section.contains("x") || !section.contains("y") || !section.contains("z")) {
            return null;
        }
        return new StoredLocation(section.getString("world"), section.getDouble("x"), section.getDouble("y"),
                section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    /** Null for a location without a world. */
    public static StoredLocation from(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        return new StoredLocation(location.getWorld().getName(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    public void write(ConfigurationSection config, String path) {
        config.set(path + ".world", world);
        config.set(path + ".x", x);
        config.set(path + ".y", y);
        config.set(path + ".z", z);
        config.set(path + ".yaw", (double) yaw);
        config.set(path + ".pitch", (double) pitch);
    }

    /** The location in its world, or null while that world is not loaded. */
    public Location resolve() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }

    /** For example "world (10, 65, -3)". */
    public String describe() {
        return world + " (" + (long) Math.floor(x) + ", " + (long) Math.floor(y) + ", " + (long) Math.floor(z) + ")";
    }
}
