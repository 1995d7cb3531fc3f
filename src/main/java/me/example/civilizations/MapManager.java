/*
 * Draws a chunk map of claims around a player as coloured text, and shows particle outlines of the
 * player's own claimed chunks. Claim lookups use the key "world,chunkX,chunkZ" through
 * getChunkOwnerCiv. borderEnabled is shared by toggleBorders and the timer started by
 * startBorderTask. The timer must be started once for toggled players to see anything, and it
 * drops players who go offline.
 */
package me.example.civilizations;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Renders an ASCII chunk view centered on the player and optionally
 * spawns END_ROD particles outlining the player's own civilization's
 * territory.
 */
public class MapManager {

    private final CivilizationsPlugin plugin;
    /**
     * Holds the players who have borders on; it is mutated both by toggle calls and by the timer
     * when it removes offline players.
     */
    private final Set<UUID> borderEnabled = new HashSet<>();

    public MapManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the new state: true when borders were just switched on, false when switched off.
     */
    public boolean toggleBorders(Player player) {
        UUID id = player.getUniqueId();
        if (borderEnabled.contains(id)) {
            borderEnabled.remove(id);
            return false;
        }
        borderEnabled.add(id);
        return true;
    }

    /** Render a map of the given chunk radius around the player. */
    public String render(Player player, int radius) {
        int centerX = player.getLocation().getChunk().getX();
        int centerZ = player.getLocation().getChunk().getZ();
        String ownCiv = plugin.playerCivilizations.get(player.getUniqueId());

        StringBuilder sb = new StringBuilder();
        sb.append(plugin.msg("map.header", "radius", String.valueOf(radius)));

        // Rows run from -radius to +radius on Z and columns on X, giving a (2r+1) by (2r+1) grid;
        // radius 3 gives 7 rows of 7 cells.
        for (int z = -radius; z <= radius; z++) {
            sb.append('\n');
            for (int x = -radius; x <= radius; x++) {
                int cx = centerX + x;
                int cz = centerZ + z;
                sb.append(symbol(player, cx, cz, ownCiv));
            }
        }
        sb.append('\n').append(plugin.msg("map.legend"));
        // The cells carry '&' colour codes, which are turned into real colours here.
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    /**
     * Checks are ordered: the player's own chunk comes first, then unclaimed, own civilization,
     * ally, and finally any other owner. A player with no civilization therefore sees every claim
     * as foreign.
     */
    private String symbol(Player player, int cx, int cz, String ownCiv) {
        if (cx == player.getLocation().getChunk().getX() &&
            cz == player.getLocation().getChunk().getZ()) {
            return "&f+";
        }
        String key = player.getWorld().getName() + "," + cx + "," + cz;
        String owner = plugin.getChunkOwnerCiv(key);
        if (owner == null) return "&7-";
        if (ownCiv != null && owner.equalsIgnoreCase(ownCiv)) return "&a#";
        if (ownCiv != null && plugin.diplomacyManager.getAllies(ownCiv).contains(owner)) {
            return "&b+";
        }
        return "&c#";
    }

    /** Spawn outline particles every two seconds for players with borders on. */
    public void startBorderTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The loop walks a copy, so removing an offline player inside it does not disturb
                // the iteration.
                for (UUID id : new HashSet<>(borderEnabled)) {
                    Player player = plugin.getServer().getPlayer(id);
                    if (player == null) {
                        borderEnabled.remove(id);
                        continue;
                    }
                    drawBorder(player);
                }
            }
        }.runTaskTimer(plugin, 40L, 40L);
    }

    private void drawBorder(Player player) {
        Chunk center = player.getLocation().getChunk();
        String ownCiv = plugin.playerCivilizations.get(player.getUniqueId());
        if (ownCiv == null) return;

        // Only the 5 by 5 chunks around the player are checked, no matter what radius the text map
        // uses.
        int radius = 2;
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                int cx = center.getX() + x;
                int cz = center.getZ() + z;
                if (!ownCiv.equalsIgnoreCase(plugin.getChunkOwnerCiv(
                        player.getWorld().getName() + "," + cx + "," + cz))) continue;
                // Shifting left by 4 turns a chunk coordinate into its first block coordinate;
                // chunk -1 starts at block -16.
                Location base = new Location(player.getWorld(), cx << 4, 0, cz << 4);
                // The outline height is one block above the highest block at the chunk's centre
                // column, so it sits on the surface at that point.
                int y = player.getWorld().getHighestBlockYAt(base.getBlockX() + 8, base.getBlockZ() + 8) + 1;
                // Just the outline of one chunk - cheap.
                for (int i = 0; i <= 16; i += 4) {
                    player.spawnParticle(Particle.END_ROD,
                            cx * 16 + i + 0.5, y, cz * 16 + 0.5, 1, 0, 0, 0, 0);
                    player.spawnParticle(Particle.END_ROD,
                            cx * 16 + i + 0.5, y, cz * 16 + 16.5, 1, 0, 0, 0, 0);
                    player.spawnParticle(Particle.END_ROD,
                            cx * 16 + 0.5, y, cz * 16 + i + 0.5, 1, 0, 0, 0, 0);
                    player.spawnParticle(Particle.END_ROD,
                            cx * 16 + 16.5, y, cz * 16 + i + 0.5, 1, 0, 0, 0, 0);
                }
            }
        }
    }
}
