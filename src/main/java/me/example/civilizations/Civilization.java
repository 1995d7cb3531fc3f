/*
 * Holds one civilization's state in memory: membership and ranks, a bank balance, level and XP,
 * activity counters, warps, vault items, upgrade tiers and chat mutes. Money values are kept at
 * two decimals with HALF_UP rounding on every write, and deposits and withdrawals ignore null and
 * non-positive amounts. Growth bonuses come from the current level and upgrade bonuses from tiers
 * in the upgrades map, and they combine into effective member and claim caps and an upkeep
 * discount. getMemberIds returns a copy and several getters return read-only views, but the warps,
 * vault, member-rank and rank-permission getters expose the live collections.
 */
package me.example.civilizations;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** In-memory representation of a civilization: members, economy, growth, warps, vault, stats. */
class Civilization {
    private String name;
    private String description;
    private StoredLocation spawnPoint;
    /**
     * Base member cap before growth and upgrade bonuses; zero or less makes getEffectiveMaxMembers
     * return 0.
     */
    private int maxMembers;
    /**
     * Null until promoteToLeader is called, and set back to null when the leader is removed.
     */
    private UUID leaderId;
    private final Set<UUID> memberIds = new HashSet<>();
    /**
     * Ranks may be stored for only some members; getRankOf falls back to Member for the rest.
     */
    private final Map<UUID, String> memberRanks = new HashMap<>();
    /**
     * Rank names are used as given, with no lowercasing, unlike warp names.
     */
    private final Map<String, Set<String>> rankPermissions = new HashMap<>();
    private BigDecimal bankBalance;
    private int level = 1;
    /**
     * Progress toward the next level, not a lifetime total, because addXp subtracts each level's
     * cost.
     */
    private long xp = 0;

    // Aggregated member activity stats.
    private long blocksBroken = 0;
    private long mobsKilled = 0;
    private long playerKills = 0;
    // Lifetime total of treasury deposits.
    private BigDecimal depositsTotal = BigDecimal.ZERO;

    // Civ identity and features. The banner is stored as an ItemStack.
    private ItemStack banner = null;
    // Warp name (lowercased) -> stored location.
    private final Map<String, StoredLocation> warps = new HashMap<>();
    // Shared vault contents.
    private List<ItemStack> vaultContents = new ArrayList<>();

    // Progression upgrades: id -> tier (0 = none).
    private final Map<String, Integer> upgrades = new HashMap<>();

    // Members muted from civilization chat (only the leader may manage this).
    private final Set<UUID> chatMuted = new HashSet<>();

    /**
     * The double goes through BigDecimal.valueOf, which uses its shortest decimal form, and is
     * then rounded to cents; for example, 10.005 becomes 10.01. No leader or members are set here.
     */
    public Civilization(String name, String description, StoredLocation spawnPoint, int maxMembers, double bankBalance) {
        this.name = name;
        this.description = description;
        this.spawnPoint = spawnPoint;
        this.maxMembers = maxMembers;
        this.bankBalance = BigDecimal.valueOf(bankBalance).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getBankBalance() { return bankBalance; }
    public void setBankBalance(BigDecimal bankBalance) {
        // Null becomes zero, and the value is rounded to two places; for example, 3.456 is stored
        // as 3.46.
        if (bankBalance == null) bankBalance = BigDecimal.ZERO;
        this.bankBalance = bankBalance.setScale(2, RoundingMode.HALF_UP);
    }

    public void deposit(BigDecimal amount) {
        // Null, zero and negative amounts are ignored without any error, and the sum is rounded
        // back to two decimals.
        if (amount == null || amount.signum() <= 0) return;
        this.bankBalance = this.bankBalance.add(amount).setScale(2, RoundingMode.HALF_UP);
    }

    public void deposit(double amount) {
        deposit(BigDecimal.valueOf(amount));
    }

    public boolean withdraw(BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) return false;
        // compareTo ignores scale, so withdrawing exactly the balance (5.0 against 5.00) succeeds
        // and leaves 0.00. A larger amount fails with no change.
        if (this.bankBalance.compareTo(amount) < 0) return false;
        this.bankBalance = this.bankBalance.subtract(amount).setScale(2, RoundingMode.HALF_UP);
        return true;
    }

    public boolean withdraw(double amount) {
        // Unlike deposit(double), the amount is rounded to cents before the balance check; for
        // example, 2.004 is tested and subtracted as 2.00.
        return withdraw(BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP));
    }

    public BigDecimal getDepositsTotal() { return depositsTotal; }
    public void setDepositsTotal(BigDecimal depositsTotal) {
        // Null resets the lifetime total to zero.
        this.depositsTotal = depositsTotal == null ? BigDecimal.ZERO : depositsTotal.setScale(2, RoundingMode.HALF_UP);
    }

    /** Records a treasury deposit in the lifetime total. */
    public void addDepositTotal(BigDecimal amount) {
        if (amount != null && amount.signum() > 0) {
            this.depositsTotal = this.depositsTotal.add(amount).setScale(2, RoundingMode.HALF_UP);
        }
    }

    public int getLevel() { return level; }
    /**
     * Values below 1 are ignored, so the level never drops under 1.
     */
    public void setLevel(int level) { if (level >= 1) this.level = level; }

    public long getXp() { return xp; }
    /**
     * Negative values are ignored.
     */
    public void setXp(long xp) { if (xp >= 0) this.xp = xp; }

    /** XP required to go from the current level to the next, for the given formula. */
    public long getXpForNextLevel(double base, double growth) {
        // Cost is base times growth to the power (level - 1), rounded, with a minimum of 1. For
        // example, base 100 and growth 1.5 at level 3 give 225.
        return Math.max(1, Math.round(base * Math.pow(growth, Math.max(0, level - 1))));
    }

    /** Adds XP (pre-multiplied by the caller) and resolves level-ups. @return levels gained */
    public int addXp(long amount, double base, double growth) {
        // Levels up while the pool covers the current cost and recomputes the cost after each
        // level. For example, base 100, growth 2, level 1, xp 0, adding 350: pay 100 to reach
        // level 2 (250 left), pay 200 to reach level 3 (50 left), then stop at a cost of 400;
        // returns 2. The minimum cost of 1 guarantees the loop ends.
        if (amount <= 0) return 0;
        xp += amount;
        int gained = 0;
        long needed = getXpForNextLevel(base, growth);
        while (xp >= needed) {
            xp -= needed;
            level++;
            gained++;
            needed = getXpForNextLevel(base, growth);
        }
        return gained;
    }

    /** Bonus member slots granted by growth (+2 at level 2, +6 at level 10). */
    public int getMemberCapacityBonus() {
        // Thresholds are checked highest first, so the bonuses replace each other rather than
        // stack: level 10 gives 6, not 8.
        if (level >= 10) return 6;
        if (level >= 2) return 2;
        return 0;
    }

    /** Bonus member slots granted by purchased upgrades (+2 per slot tier). */
    public int getUpgradeMemberBonus() {
        return getUpgradeTier("members") * 2;
    }

    /** Effective max members including growth and upgrade bonuses. */
    public int getEffectiveMaxMembers() {
        // For example, a base of 10 at level 4 with members tier 1 gives 10 + 2 + 2 = 14.
        if (maxMembers <= 0) return 0;
        return maxMembers + getMemberCapacityBonus() + getUpgradeMemberBonus();
    }

    /**
     * Upkeep discount from level milestones (0.10 at level 3, 0.25 at level 8).
     * The combined discount (milestones + purchased upkeep tiers) is capped
     * at 90% by {@link #getTotalUpkeepDiscount()}.
     */
    public double getUpkeepDiscount() {
        // Milestones replace each other, so level 8 gives 0.25, not 0.35.
        if (level >= 8) return 0.25;
        if (level >= 3) return 0.10;
        return 0.0;
    }

    /** Extra claims from level milestones (+3 at level 5); purchased claim tiers stack on top. */
    public int getClaimBonus() {
        return level >= 5 ? 3 : 0;
    }

    /** Extra claim allowance granted by purchased upgrades (+5 per claim tier). */
    public int getUpgradeClaimBonus() {
        return getUpgradeTier("claims") * 5;
    }

    /** Effective max claims a civilization is allowed. */
    public int getEffectiveMaxClaims() {
        // The allowance grows with member count; for example, 4 members at level 5 with claims
        // tier 2 give 4 + 3 + 10 = 17.
        return memberIds.size() + getClaimBonus() + getUpgradeClaimBonus();
    }

    /** Combined upkeep discount (milestones + purchased "upkeep" tiers), capped at 90%. */
    public double getTotalUpkeepDiscount() {
        // For example, level 8 (0.25) plus upkeep tier 7 (0.70) adds up to 0.95, which is capped
        // to 0.90.
        double discount = getUpkeepDiscount() + getUpgradeTier("upkeep") * 0.10;
        return Math.min(0.90, discount);
    }

    /** XP multiplier granted by purchased "xp" tiers (+25% per tier). */
    public double getXpMultiplier() {
        // For example, xp tier 2 gives 1.5. addXp expects the caller to have applied this
        // multiplier already.
        return 1.0 + getUpgradeTier("xp") * 0.25;
    }

    // --- Member activity stats ---

    public long getBlocksBroken() { return blocksBroken; }
    /**
     * The setters clamp negative values to zero, while the increment methods simply add one.
     */
    public void setBlocksBroken(long blocksBroken) { this.blocksBroken = Math.max(0, blocksBroken); }
    public void incrementBlocksBroken() { this.blocksBroken++; }

    public long getMobsKilled() { return mobsKilled; }
    public void setMobsKilled(long mobsKilled) { this.mobsKilled = Math.max(0, mobsKilled); }
    public void incrementMobsKilled() { this.mobsKilled++; }

    public long getPlayerKills() { return playerKills; }
    public void setPlayerKills(long playerKills) { this.playerKills = Math.max(0, playerKills); }
    public void incrementPlayerKills() { this.playerKills++; }

    // --- Banner ---
    public ItemStack getBanner() { return banner; }
    public void setBanner(ItemStack banner) { this.banner = banner; }

    // --- Warps ---
    public StoredLocation getWarp(String warp) { return warp == null ? null : warps.get(warp.toLowerCase()); }
    /**
     * Warp names are lowercased on every add, lookup and remove, so they are case-insensitive, and
     * adding an existing name replaces its location. Null lookups and removals return null or
     * false, but adding a null name throws.
     */
    public void addWarp(String warp, StoredLocation location) { warps.put(warp.toLowerCase(), location); }
    public boolean removeWarp(String warp) {
        return warp != null && warps.remove(warp.toLowerCase()) != null;
    }
    /**
     * A read-only view of the live key set, so it reflects later changes. getWarps returns the map
     * itself.
     */
    public Set<String> getWarpNames() { return Collections.unmodifiableSet(warps.keySet()); }
    public Map<String, StoredLocation> getWarps() { return warps; }

    // --- Vault ---
    public List<ItemStack> getVaultContents() { return vaultContents; }
    public void setVaultContents(List<ItemStack> vaultContents) {
        // Null becomes an empty list; a non-null list is kept as given, not copied.
        this.vaultContents = (vaultContents == null ? new ArrayList<>() : vaultContents);
    }

    // --- Upgrades ---
    public int getUpgradeTier(String upgrade) { return upgrades.getOrDefault(upgrade, 0); }
    public void setUpgradeTier(String upgrade, int tier) {
        // A tier of zero or less removes the entry, so getUpgrades lists only active tiers and
        // getUpgradeTier reads removed ones as 0. Upgrade ids are case-sensitive.
        if (tier <= 0) upgrades.remove(upgrade);
        else upgrades.put(upgrade, tier);
    }
    public Map<String, Integer> getUpgrades() { return Collections.unmodifiableMap(upgrades); }

    public Set<String> getRankNames() { return Collections.unmodifiableSet(rankPermissions.keySet()); }
    /**
     * Returns the stored set itself, or null for an unknown rank.
     */
    public Set<String> getRankPermissions(String rank) { return rankPermissions.get(rank); }
    public void setRankPermissions(String rank, Set<String> nodes) {
        // Nodes are copied when stored, so later changes to the caller's set have no effect here;
        // a null set throws.
        this.rankPermissions.put(rank, new HashSet<>(nodes));
    }
    public boolean removeRank(String rank) {
        return rankPermissions.remove(rank) != null;
    }
    public Map<String, Set<String>> getRankPermissionsMap() { return rankPermissions; }

    public boolean isChatMuted(UUID uuid) { return chatMuted.contains(uuid); }
    /**
     * Both methods report whether the set changed, and handleMuteCommand relies on that result to
     * toggle.
     */
    public boolean addChatMuted(UUID uuid) { return chatMuted.add(uuid); }
    public boolean removeChatMuted(UUID uuid) { return chatMuted.remove(uuid); }
    public Set<UUID> getChatMuted() { return Collections.unmodifiableSet(chatMuted); }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public StoredLocation getSpawnPoint() { return spawnPoint; }
    public void setSpawnPoint(StoredLocation spawnPoint) { this.spawnPoint = spawnPoint; }
    public int getMaxMembers() { return maxMembers; }
    public void setMaxMembers(int maxMembers) { this.maxMembers = maxMembers; }

    /**
     * Returns a copy, so callers can iterate over it while members are added or removed.
     */
    public Set<UUID> getMemberIds() { return new HashSet<>(memberIds); }
    public int getMemberCount() { return memberIds.size(); }

    public UUID getLeaderId() { return leaderId; }
    /**
     * False whenever no leader is set, and also for a null argument.
     */
    public boolean isLeader(UUID playerId) { return leaderId != null && leaderId.equals(playerId); }

    public String getRankOf(UUID playerId) {
        // The current leader always reports Leader, whatever memberRanks holds.
        if (isLeader(playerId)) return "Leader";
        return memberRanks.getOrDefault(playerId, "Member");
    }

    public void setRankOf(UUID playerId, String rank) {
        memberRanks.put(playerId, rank);
    }

    public Map<UUID, String> getMemberRanks() { return memberRanks; }

    public void addMember(UUID playerId, String rank) {
        // A null rank keeps any existing rank entry. Adding a member never sets leaderId.
        memberIds.add(playerId);
        if (rank != null) memberRanks.put(playerId, rank);
    }

    public void removeMember(UUID playerId) {
        memberIds.remove(playerId);
        memberRanks.remove(playerId);
        // Removing the leader leaves the civilization without a leader until promoteToLeader is
        // called.
        if (leaderId != null && leaderId.equals(playerId)) {
            leaderId = null;
        }
    }

    public void promoteToLeader(UUID playerId) {
        // Only current members can be promoted; for anyone else the call does nothing. The
        // previous leader stays a member, and its memberRanks entry is left unchanged.
        if (memberIds.contains(playerId)) {
            this.leaderId = playerId;
            memberRanks.put(playerId, "Leader");
        }
    }
}
