// Stand-in for the Bukkit API: something in a world, by its type name ("player", "zombie", ...).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final String type;
    private final UUID uniqueId;
    private Location location;

    public Entity(String type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public String getTypeName() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity; the stand-in Player also prints where to. */
    public boolean teleport(Location destination) {
        this.location = destination;
        return true;
    }
}
