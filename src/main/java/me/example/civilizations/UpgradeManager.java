/*
 * Keeps a fixed, ordered catalog of five upgrades whose base costs come from config, and sells
 * their tiers to a civilization. purchase looks up the upgrade, checks the tier cap and the
 * treasury, then withdraws the price, raises the tier, writes an audit entry and returns the
 * success message. Each failed check returns its own message and changes nothing.
 */
package me.example.civilizations;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchasable upgrades that permanently improve the strength of a
 * civilization.
 *
 * Every upgrade is bought with treasury money, costs progressively more
 * money the higher the tier and stops at its maximum tier.
 */
public class UpgradeManager {

    /**
     * Describes one upgrade. The tier a civilization has reached is read from Civilization, not
     * kept here.
     */
    public static class Upgrade {
        private final String id;
        private final String displayName;
        private final String description;
        private final int maxTier;
        private final double baseCost;
        private final double costMultiplier;

        public Upgrade(String id, String displayName, String description, int maxTier,
                       double baseCost, double costMultiplier) {
            this.id = id;
            this.displayName = displayName;
            this.description = description;
            this.maxTier = maxTier;
            this.baseCost = baseCost;
            this.costMultiplier = costMultiplier;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }

        public int getMaxTier() {
            return maxTier;
        }

        /**
         * Price of moving from currentTier to the next tier: baseCost times costMultiplier to the
         * power of the tier, with negative tiers treated as 0. Example for members (2500, 1.75):
         * tier 0 costs 2500, tier 1 costs 4375 and tier 2 costs 7656.25.
         */
        public double getCost(int currentTier) {
            return baseCost * Math.pow(costMultiplier, Math.max(0, currentTier));
        }
    }

    private final CivilizationsPlugin plugin;
    /**
     * Insertion order is kept, so getUpgrades lists members, claims, upkeep, xp, vault. Keys are
     * lowercase to match the lowercasing in getUpgrade.
     */
    private final Map<String, Upgrade> upgrades = new LinkedHashMap<>();

    public UpgradeManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
        // Only base costs are configurable through upgrades.<id>.base-cost; the max tiers and
        // multipliers are fixed here.
        upgrades.put("members", new Upgrade("members", "Member Capacity",
                "Raises the member limit of your civilization.", 3,
                plugin.getConfig().getDouble("upgrades.members.base-cost", 2500), 1.75));
        upgrades.put("claims", new Upgrade("claims", "Claim Capacity",
                "Allows your civilization to hold more claimed land.", 5,
                plugin.getConfig().getDouble("upgrades.claims.base-cost", 1500), 1.6));
        upgrades.put("upkeep", new Upgrade("upkeep", "Upkeep Discount",
                "Reduces the money your claimed land costs to maintain.", 3,
                plugin.getConfig().getDouble("upgrades.upkeep.base-cost", 4000), 1.8));
        upgrades.put("xp", new Upgrade("xp", "Faster Growth",
                "Your civilization earns experience faster.", 4,
                plugin.getConfig().getDouble("upgrades.xp.base-cost", 2000), 1.6));
        upgrades.put("vault", new Upgrade("vault", "Bigger Vault",
                "Enlarges the shared civilization vault.", 3,
                plugin.getConfig().getDouble("upgrades.vault.base-cost", 3000), 1.7));
    }

    public Upgrade getUpgrade(String id) {
        return id == null ? null : upgrades.get(id.toLowerCase());
    }

    public List<Upgrade> getUpgrades() {
        // Returns a new list, so callers can change it without touching the catalog.
        return new ArrayList<>(upgrades.values());
    }

    /**
     * Attempts to purchase the next tier of an upgrade and returns a message
     * describing the result.
     */
    public String purchase(Civilization civ, String id) {
        Upgrade upgrade = getUpgrade(id);
        if (upgrade == null) {
            return plugin.msg("upgrade.unknown");
        }
        int current = civ.getUpgradeTier(upgrade.getId());
        // Tiers run from 0 up to maxTier; for example, members at tier 3 is maxed and cannot be
        // bought again.
        if (current >= upgrade.getMaxTier()) {
            return plugin.msg("upgrade.maxed", "upgrade", upgrade.getDisplayName());
        }
        double cost = upgrade.getCost(current);
        // Affordability is compared against the unrounded price, while the withdrawal below rounds
        // it to two decimals with HALF_UP.
        if (civ.getBankBalance().compareTo(BigDecimal.valueOf(cost)) < 0) {
            return plugin.msg("upgrade.cannot-afford", "amount", plugin.formatMoney(cost));
        }
        civ.withdraw(BigDecimal.valueOf(cost).setScale(2, RoundingMode.HALF_UP));
        civ.setUpgradeTier(upgrade.getId(), current + 1);
        plugin.audit(civ, null, "Upgraded " + upgrade.getDisplayName() + " to tier "
                + (current + 1) + " for " + plugin.formatMoney(cost));
        return plugin.msg("upgrade.success", "upgrade", upgrade.getDisplayName(),
                "tier", String.valueOf(current + 1));
    }
}
