// Stand-in for the Bukkit API: a task that the server's tick clock runs.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /** First run after delay ticks, then every period ticks. */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        org.bukkit.Bukkit.getServer().scheduleTimer(this, delay, period);
    }
}
