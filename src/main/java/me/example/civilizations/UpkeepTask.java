/*
 * Runs as a scheduled task that bills each civilization holding claims: chunk count times the
 * configured per-chunk cost, reduced by the civilization's upkeep discount. When the balance is
 * below the bill, the civilization loses every claim, gets an audit entry and a log warning, and
 * its leader is told if online. Otherwise the bill is withdrawn and audited. After any change,
 * tribute is processed and the configuration is saved once.
 */
package me.example.civilizations;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically charges every civilization for the upkeep of its claimed
 * land. Civilizations that cannot pay lose all of their claimed land.
 */
public class UpkeepTask extends BukkitRunnable {

    private final CivilizationsPlugin plugin;

    public UpkeepTask(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (!plugin.getConfig().getBoolean("economy.upkeep.enabled", true)) {
            return;
        }
        double costPerChunk = plugin.getConfig().getDouble("economy.upkeep.cost-per-chunk", 100.0);
        if (costPerChunk <= 0) {
            return;
        }
        boolean changed = false;
        // Iterates over copies of the civilization map and of each claim set, so the loop is
        // unaffected if removeClaim changes them.
        for (Map.Entry<String, Civilization> entry : new HashMap<>(plugin.civilizations).entrySet()) {
            String civKey = entry.getKey();
            Civilization civ = entry.getValue();
            Set<String> claims = plugin.claimedChunks.getOrDefault(civKey, Collections.emptySet());
            if (claims.isEmpty()) {
                continue;
            }
            double discount = civ.getTotalUpkeepDiscount();
            // Example: 12 chunks at 100 with a 0.25 discount bill 900, and a balance of 800 then
            // loses all 12 chunks. A discount of 1 or more gives a bill of 0 or less, which is
            // skipped.
            double total = claims.size() * costPerChunk * (1.0 - discount);
            if (total <= 0) {
                continue;
            }
            if (civ.getBankBalance().doubleValue() < total) {
                // Penalty: drop all claimed land of the civilization.
                for (String chunkKey : new HashSet<>(claims)) {
                    plugin.removeClaim(civKey, chunkKey);
                }
                changed = true;
                plugin.audit(civ, null, "Could not afford upkeep of " + plugin.formatMoney(total)
                        + "; all land was lost");
                plugin.getLogger().warning("Civilization " + civ.getName() + " could not pay upkeep of "
                        + total + ".");
                notifyLeader(civ.getLeaderId(), plugin.msg("upkeep.cannot-pay",
                        "amount", plugin.formatMoney(total)));
                continue;
            }
            civ.withdraw(total);
            changed = true;
            plugin.audit(civ, null, "Paid upkeep of " + plugin.formatMoney(total) + " for "
                    + claims.size() + " chunks");
        }
        if (changed) {
            plugin.diplomacyManager.processTribute();
            plugin.saveConfiguration();
        }
    }

    private void notifyLeader(UUID leaderId, String message) {
        if (leaderId == null) {
            return;
        }
        Player leader = Bukkit.getPlayer(leaderId);
        if (leader != null) {
            leader.sendMessage(message);
        }
    }
}
