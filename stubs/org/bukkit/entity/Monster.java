// Stand-in for the Bukkit API: a hostile mob.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Monster extends LivingEntity {
    public Monster(String type, Location location) {
        super(type, UUID.randomUUID(), location);
    }
}
