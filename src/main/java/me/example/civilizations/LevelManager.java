/*
 * Awards civilization XP from two Bukkit events: blocks broken by members, and hostile mobs whose
 * killer is a member. Each handler first bumps the civilization's lifetime counter, then passes a
 * configured per-event amount to awardXp. awardXp scales that amount by the civilization's
 * multiplier, lets the civilization apply it using the configured level curve, marks stats dirty
 * and announces any level-up to online members. Both handlers return early when leveling.enabled
 * is false.
 */
package me.example.civilizations;

import java.util.UUID;

import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Award-XP listeners. Each handler that brings in XP also bumps a
 * cumulative lifetime counter ({@code blocksBroken} or
 * {@code mobsKilled}, depending on source) before the XP is awarded.
 */
public class LevelManager implements Listener {

    private final CivilizationsPlugin plugin;

    public LevelManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("leveling.enabled", true);
    }

    /**
     * MONITOR runs after every other priority, and ignoreCancelled skips breaks that protection
     * cancelled, so only blocks that really break are counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        Civilization civ = plugin.getCivilizationFor(player);
        if (civ == null) return;

        civ.incrementBlocksBroken();  // ALWAYS bump the lifetime counter.
        long xpPerBlock = plugin.getConfig().getLong("leveling.xp-per-block-broken", 1L);
        awardXp(civ, player, xpPerBlock);
        plugin.markStatsDirty();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!isEnabled()) return;
        // Only Monster entities count, and only when a player got the kill; passive mobs and
        // environmental deaths award nothing.
        if (!(event.getEntity() instanceof Monster)) return;
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;
        Civilization civ = plugin.getCivilizationFor(killer);
        if (civ == null) return;

        civ.incrementMobsKilled();
        long xpPerKill = plugin.getConfig().getLong("leveling.xp-per-mob-killed", 5L);
        awardXp(civ, killer, xpPerKill);
    }

    /**
     * The amount is a raw per-event value that has not yet been boosted. A zero or negative amount
     * awards no XP but still marks stats dirty, so the counter bump is saved.
     */
    private void awardXp(Civilization civ, Player source, long amount) {
        if (amount <= 0) {
            // No XP to award but we still bumped a counter -
            // mark stats dirty for the new cumulative totals.
            plugin.markStatsDirty();
            return;
        }
        double base = plugin.getConfig().getDouble("leveling.base-xp-per-level", 100.0);
        double growth = plugin.getConfig().getDouble("leveling.xp-growth-multiplier", 1.5);

        // Rounds the boosted amount and floors it at 1. For example, 1 XP with a multiplier of 1.5
        // rounds to 2, while a multiplier of 0.2 rounds to 0 and is raised to 1.
        long boosted = Math.max(1, Math.round(amount * civ.getXpMultiplier()));
        // addXp returns how many levels were crossed. base and growth come from config with
        // defaults of 100 and 1.5.
        int levelsGained = civ.addXp(boosted, base, growth);

        plugin.markStatsDirty();

        if (levelsGained > 0) {
            plugin.getLogger().info("Civilization " + civ.getName() + " reached level " + civ.getLevel() + ".");
            for (UUID memberId : civ.getMemberIds()) {
                // getPlayer returns null for offline members, so only online members get the
                // level-up message.
                Player member = plugin.getServer().getPlayer(memberId);
                if (member != null) {
                    member.sendMessage("\u00a76\u00a7lYour civilization " + civ.getName() +
                            " has reached level \u00a7e" + civ.getLevel() + "\u00a76\u00a7l!");
                }
            }
        }
    }
}
