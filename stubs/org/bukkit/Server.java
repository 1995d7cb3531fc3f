// Stand-in for the Bukkit API (the Minecraft server host): the server's state that the plugin
// reaches, its worlds, players, plugins, services, commands, permission defaults and tick clock,
// and the user cache that keeps the names of players who have joined. It simulates no game; the
// stand-in console (standin.StandInServer) drives it.
package org.bukkit;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> knownPlayers = new HashMap<>();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    /** "uuid name", a line for each player who has ever joined, read at the start. */
    private final Path userCache;
    private final Map<UUID, String> cachedNames = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = Math.max(1, period);
        }
    }

    public Server(PrintStream out, Path userCache) {
        this.out = out;
        this.userCache = userCache;
        try {
            if (Files.exists(userCache)) {
                for (String line : Files.readAllLines(userCache)) {
                    String[] parts = line.split(" ", 2);
                    cachedNames.put(UUID.fromString(parts[0]), parts[1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Everything the server shows a user goes through here. */
    public void print(String line) {
        out.println(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** A joining player keeps the same object (and UUID) for the rest of the run. */
    public Player join(String name) {
        Player known = getPlayerExact(name, knownPlayers.values());
        Player player = known != null ? known : new Player(name, worlds.values().iterator().next().getSpawnLocation());
        knownPlayers.put(player.getUniqueId(), player);
        onlinePlayers.put(player.getUniqueId(), player);
        if (cachedNames.putIfAbsent(player.getUniqueId(), name) == null) {
            try {
                Files.writeString(userCache, player.getUniqueId() + " " + name + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return player;
    }

    public void quit(Player player) {
        onlinePlayers.remove(player.getUniqueId());
    }

    public Player getPlayer(String name) {
        return getPlayerExact(name, onlinePlayers.values());
    }

    private static Player getPlayerExact(String name, Collection<Player> players) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    /** A player seen this run, else one named by the user cache, or one without a known name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = knownPlayers.get(id);
        if (known != null) {
            return known;
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return cachedNames.get(id);
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    public void registerCommand(String label, PluginCommand command) {
        commands.put(label.toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String label) {
        return commands.get(label.toLowerCase());
    }

    /** The {@code default:} of a node in plugin.yml: true, false, op or not op. */
    public void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node, value);
    }

    /** A node that no plugin declares defaults to op, as on the real host. */
    public boolean getPermissionDefault(String node, boolean op) {
        switch (permissionDefaults.getOrDefault(node, "op").toLowerCase()) {
            case "true": return true;
            case "false": return false;
            case "not op": return !op;
            default: return op;
        }
    }

    public void scheduleTimer(Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Advances the clock by n ticks, running each task every time it falls due, in due order. */
    public void tick(long ticks) {
        long target = currentTick + ticks;
        while (true) {
            Task next = null;
            for (Task task : tasks) {
                if (task.due <= target && (next == null || task.due < next.due)) {
                    next = task;
                }
            }
            if (next == null) {
                break;
            }
            currentTick = next.due;
            next.due += next.period;
            try {
                next.runnable.run();
            } catch (RuntimeException e) {
                print("[SEVERE] task failed: " + e);
                e.printStackTrace(out);
            }
        }
        currentTick = target;
    }
}
