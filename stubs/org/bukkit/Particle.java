// Stand-in for the Bukkit API: the particles the plugin spawns.
package org.bukkit;

public enum Particle {
    END_ROD
}
