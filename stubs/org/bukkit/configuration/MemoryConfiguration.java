// Stand-in for the Bukkit API: a root configuration in memory, with optional defaults that a
// path missing here is read from.
package org.bukkit.configuration;

public class MemoryConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    protected Object fallback(String path) {
        return defaults == null ? null : defaults.get(path);
    }
}
