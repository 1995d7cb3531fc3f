/*
 * Periodic task that writes the plugin configuration only while the plugin reports its stats as
 * dirty; otherwise each run does nothing.
 */
package me.example.civilizations;

import org.bukkit.scheduler.BukkitRunnable;

public class AutosaveTask extends BukkitRunnable {
    private final CivilizationsPlugin plugin;

    public AutosaveTask(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (plugin.isStatsDirty()) {
            plugin.saveConfiguration();
        }
    }
}
