// Stand-in for the Bukkit API: a configuration read from and written to YAML through SnakeYAML.
// Item stacks are written as maps marked with "==: ItemStack".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration, as on the real host. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) {
                config.load(file);
            }
        } catch (IOException | YAMLException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // YAML errors reach the caller here, whereas Bukkit logs them and returns an empty
        // configuration.
        config.load(reader);
        return config;
    }

    @Override
    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) {
        values.clear();
        Object data = new Yaml().load(reader);
        // A top level that is not a map loads as empty here, whereas Bukkit throws
        // InvalidConfigurationException.
        if (data instanceof Map) {
            read(this, (Map<?, ?>) data);
        }
    }

    @Override
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toYaml(this), writer);
        }
    }

    private static void read(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            section.set(String.valueOf(entry.getKey()), fromYaml(entry.getValue()));
        }
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Only ItemStack is rebuilt here, whereas Bukkit deserializes any registered class
            // named by the == key.
            if ("ItemStack".equals(map.get("=="))) {
                return ItemStack.deserialize(map);
            }
            ConfigurationSection section = new ConfigurationSection();
            read(section, map);
            return section;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object entry : (List<?>) value) {
                list.add(fromYaml(entry));
            }
            return list;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection) {
            ConfigurationSection section = (ConfigurationSection) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, toYaml(section.get(key, null)));
            }
            return map;
        }
        if (value instanceof ItemStack) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", "ItemStack");
            map.putAll(((ItemStack) value).serialize());
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object entry : (List<?>) value) {
                list.add(toYaml(entry));
            }
            return list;
        }
        return value;
    }
}
