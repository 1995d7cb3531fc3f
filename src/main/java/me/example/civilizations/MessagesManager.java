package me.example.civilizations;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the player-facing texts from messages.yml in the data folder. The bundled messages.yml is
 * copied there when it is missing, and any key the copy lacks falls back to the bundled text.
 */
public class MessagesManager {

    private final CivilizationsPlugin plugin;
    private FileConfiguration messages;

    public MessagesManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
        InputStream bundled = plugin.getResource("messages.yml");
        if (bundled != null) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
    }

    /** Reads messages.yml again, so edits in the data folder show without a restart. */
    public void reload() {
        load();
    }

    /**
     * The text of a key with '&' colours translated and each ("name", value) pair filling {name}.
     * The colours are translated before the values go in, so a value's own '&' stays as typed. An
     * unknown key gives back the key itself.
     */
    public String get(String key, String... replacements) {
        String text = messages == null ? null : messages.getString(key);
        if (text == null) {
            return key;
        }
        text = ChatColor.translateAlternateColorCodes('&', text);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        return text;
    }

    /** The prefix, then the key's text. */
    public String withPrefix(String key, String... replacements) {
        return get("prefix") + get(key, replacements);
    }

    /** One line for each /civ subcommand, colours translated. */
    public List<String> getHelpLines() {
        List<String> lines = new ArrayList<>();
        for (String line : messages.getStringList("help.lines")) {
            lines.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        return lines;
    }

    public String getHelpHeader(int page, int totalPages) {
        return get("help.header", "page", String.valueOf(page), "pages", String.valueOf(totalPages));
    }
}
