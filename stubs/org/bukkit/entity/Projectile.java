// Stand-in for the Bukkit API: an arrow or other missile, and who shot it.
package org.bukkit.entity;

import java.util.UUID;

public class Projectile extends Entity {
    private final LivingEntity shooter;

    public Projectile(LivingEntity shooter) {
        super(UUID.randomUUID(), shooter.getLocation());
        this.shooter = shooter;
    }

    public LivingEntity getShooter() {
        return shooter;
    }
}
