package me.example.civilizations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import standin.StandInServer;

/** Starts the plugin on the stand-in server in a folder, as the start does, and drives it by console lines. */
class Harness {
    private final File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    Harness(File folder, String... options) {
        this.folder = folder;
        start(options);
    }

    void start(String... options) {
        List<String> list = Arrays.asList(options);
        try {
            server = new StandInServer(folder, !list.contains("--no-vault"), !list.contains("--no-origins"),
                    new PrintStream(out, true, StandardCharsets.UTF_8));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the server (the plugin saves) and starts a new one on the same folder. */
    void restart(String... options) {
        server.stop();
        start(options);
    }

    /** Runs the lines and gives back what the server printed meanwhile. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The last message the player was sent. */
    String said(String name) {
        List<String> messages = player(name).getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    Player player(String name) {
        return Bukkit.getPlayer(name);
    }

    CivilizationsPlugin plugin() {
        return (CivilizationsPlugin) Bukkit.getPluginManager().getPlugin("Civilizations");
    }

    Civilization civ(String key) {
        return plugin().civilizations.get(key);
    }

    /** The key of the civilization owning a chunk, e.g. "world,0,0", or null. */
    String owner(String chunk) {
        return plugin().getChunkOwnerCiv(chunk);
    }

    /** config.yml as the plugin last wrote it. */
    YamlConfiguration saved() {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/Civilizations/config.yml"));
    }

    /** Writes a setting into config.yml and reloads it, as an admin editing the file would. */
    void config(String path, Object value) {
        plugin().getConfig().set(path, value);
        plugin().saveConfig();
        run("console /civ config reload");
    }

    /** Alice leads Rome, Bob is its member, and both stand in its claimed chunk 0,0. */
    void rome() {
        run("join Alice", "join Bob", "Alice /civ create Rome", "Alice /civ invite Bob", "Bob /civ join", "Alice /civ claim");
    }

    /** Carol leads Gaul from chunk 2,2. */
    void gaul() {
        run("join Carol", "tp Carol 40 65 40", "Carol /civ create Gaul", "Carol /civ claim");
    }
}
