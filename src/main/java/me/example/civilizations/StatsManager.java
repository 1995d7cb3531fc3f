/*
 * Ranks civilizations for a leaderboard by one of six metrics and sends the top ten to a player as
 * messages. sendLeaderboard copies the civilization map, sorts it in descending order with the
 * comparator from comparatorFor, and shows each entry with the text from valueFor. The two
 * switches must stay in step so the displayed value matches the order. Claim counts come from the
 * plugin's claimed-chunks map, keyed by lowercase civilization name.
 */
package me.example.civilizations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Ranks Civilizations by various stats.
 * Pure-read; computations run on demand against the in-memory civ map.
 */
public class StatsManager {

    /** All supported leaderboard metrics. */
    public static final String[] METRICS = {
            "level", "balance", "claims", "members", "kills", "blocks"
    };

    private final CivilizationsPlugin plugin;

    public StatsManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Matches metric names ignoring case; null is rejected.
     */
    public boolean isValidMetric(String metric) {
        if (metric == null) return false;
        for (String m : METRICS) {
            if (m.equalsIgnoreCase(metric)) return true;
        }
        return false;
    }

    /** Build + send a top-10 leaderboard for {@code metric} to the player. */
    public void sendLeaderboard(Player player, String metric) {
        // A null metric means "level". sendLeaderboard does not check the name, so an unknown
        // metric sorts and shows as level while the header still prints the name given.
        String m = (metric == null ? "level" : metric.toLowerCase());
        List<Civilization> sorted = new ArrayList<>(plugin.civilizations.values());
        // reversed turns the ascending comparators into highest-first order.
        sorted.sort(comparatorFor(m).reversed());
        player.sendMessage(plugin.msg("stats.header", "metric", m));

        // Caps the list at ten entries; with no civilizations nothing is listed and the empty
        // message is sent.
        int shown = Math.min(10, sorted.size());
        for (int i = 0; i < shown; i++) {
            Civilization civ = sorted.get(i);
            player.sendMessage(plugin.msg("stats.line",
                    "rank", String.valueOf(i + 1),
                    "civ", civ.getName(),
                    "value", valueFor(civ, m)));
        }
        if (shown == 0) {
            player.sendMessage(plugin.msg("stats.empty"));
        }
    }

    private Comparator<Civilization> comparatorFor(String metric) {
        switch (metric) {
            // The balance is converted to a double for comparison.
            case "balance":  return Comparator.comparingDouble(c -> c.getBankBalance().doubleValue());
            case "claims":   return Comparator.comparingInt(this::claimCount);
            case "members":  return Comparator.comparingInt(Civilization::getMemberCount);
            case "kills":    return Comparator.comparingLong(Civilization::getPlayerKills);
            case "blocks":   return Comparator.comparingLong(Civilization::getBlocksBroken);
            case "level":
            default:
                // Level decides first and XP breaks ties. For example, two level-5 civilizations
                // with 40 and 90 XP put the one with 90 XP higher.
                return Comparator.comparingInt(Civilization::getLevel)
                        .thenComparing(Comparator.comparingLong(Civilization::getXp));
        }
    }

    private int claimCount(Civilization civ) {
        String key = civ.getName().toLowerCase();
        // Civilizations with no entry in claimedChunks count as zero claims.
        return plugin.claimedChunks.getOrDefault(key, Collections.emptySet()).size();
    }

    private String valueFor(Civilization civ, String metric) {
        switch (metric) {
            case "balance": return plugin.formatMoney(civ.getBankBalance().doubleValue());
            case "claims":  return String.valueOf(claimCount(civ));
            case "members": return String.valueOf(civ.getMemberCount());
            case "kills":   return String.valueOf(civ.getPlayerKills());
            case "blocks":  return String.valueOf(civ.getBlocksBroken());
            case "level":
            // The level metric, and any unknown metric that falls through to it, shows as "level
            // N"; XP is not displayed.
            default:        return "level " + civ.getLevel();
        }
    }
}
