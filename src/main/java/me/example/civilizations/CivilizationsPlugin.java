/*
 * Runs a Bukkit plugin in which players form civilizations. On enable it loads civilizations,
 * memberships, chunk claims and per-chunk flag overrides from the plugin configuration into
 * in-memory maps. It writes them back after each state-changing command, on disable, and when
 * dirty kill statistics are flushed. The single civilizations command is dispatched by its first
 * argument to handlers that check the server permission node, membership and the civilization's
 * own rank permissions before changing anything. Claims live in a forward map and a reverse index
 * that registerClaim, removeClaim, rename and load keep in step. Listeners route clicks in the
 * plugin's inventory windows by title, cancel friendly fire, count player kills and drop
 * per-player transient state on quit.
 */
package me.example.civilizations;

import com.origins999.Origins999;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class CivilizationsPlugin extends JavaPlugin implements Listener, TabCompleter {

    /**
     * First-level subcommand words offered by onTabComplete, filtered by prefix in this order; the
     * dispatcher in onCommand also accepts the alias "chose", which is deliberately not suggested
     * here.
     */
    private static final String[] SUBCOMMANDS = {
            "help", "create", "choose", "setspawn", "info", "invite", "join",
            "leave", "spawn", "myciv", "rename", "kick", "chat", "disband",
            "config", "claim", "unclaim", "ally", "unally", "bank", "group",
            "rank", "upgrade", "map", "flags", "warp", "vault", "top", "log"
    };

    /**
     * Civilization objects keyed by the lower-cased civilization name; every lookup from a command
     * argument lower-cases the argument first so that names match regardless of typed case.
     */
    public final Map<String, Civilization> civilizations = new HashMap<>();
    /**
     * Membership index from player UUID to the lower-cased key of that player's civilization; it
     * must be updated alongside Civilization.addMember and removeMember, because most handlers
     * find a player's civilization only through this map.
     */
    public final Map<UUID, String> playerCivilizations = new HashMap<>();
    /**
     * At most one outstanding invite per player, holding the inviting civilization's key; a newer
     * invite replaces an older one, join consumes it, and quitting discards it.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>();
    // civ key -> set of chunkKeys
    public final Map<String, Set<String>> claimedChunks = new HashMap<>();
    // chunkKey -> civ key (reverse index for fast ownership lookup)
    private final Map<String, String> chunkOwnerIndex = new HashMap<>();
    // chunkKey -> flag name -> boolean value (explicit chunk overrides)
    private final Map<String, Map<String, Boolean>> chunkFlags = new HashMap<>();
    /**
     * Teleport location used when no civilization spawn applies; loaded from the default-spawn
     * section or, failing that, the first loaded world's spawn, and left null if neither exists.
     */
    public Location defaultSpawn;
    /**
     * Vault economy provider, set by setupEconomy; it stays null when Vault or a registered
     * economy is absent, and every money path checks vaultEnabled before using it.
     */
    public Economy econ = null;
    public boolean vaultEnabled = false;
    public DiplomacyManager diplomacyManager;
    public LevelManager levelManager;
    public TerritoryProtectionManager territoryManager;
    public ChatChannelManager chatManager;
    public CivilizationsGroupManager groupManager;

    public RankManager rankManager;
    public UpgradeManager upgradeManager;
    public MessagesManager messages;
    public StatsManager statsManager;
    public AuditLogManager auditLog;
    public VaultManager vaultManager;
    public MapManager mapManager;
    public FlagGuiManager flagGuiManager;
    /**
     * Configured default member cap given to new civilizations and to loaded ones that have no
     * max-members entry of their own; it is written back unchanged on save.
     */
    private int maxMembersPerCivilization;
    // Tracks whether stats have been modified since the last save
    private boolean statsDirty = false;

    // Per-player cooldown tracking for teleport actions
    private final Map<UUID, Long> teleportCooldowns = new HashMap<>();
    // Two-step disband confirmation
    private final Map<UUID, Long> disbandConfirmations = new HashMap<>();

    /**
     * Startup order matters: messages are created first so later output is translated, managers
     * are constructed before loadConfiguration because loading calls rankManager, auditLog and
     * diplomacyManager, and listeners and repeating tasks are registered only after state exists.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Messages first so later output is translated
        messages = new MessagesManager(this);
        messages.load();

        // vaultEnabled mirrors whether an Economy provider was obtained; bank deposits and
        // withdrawals and upgrade purchases refuse to run while it is false.
        if (!setupEconomy()) {
            vaultEnabled = false;
            getLogger().info("Vault not found, economy features will be disabled.");
        } else {
            vaultEnabled = true;
            getLogger().info("Vault found, economy features enabled.");
        }

        // Every manager receives this plugin so it can read the shared maps; these constructions
        // must precede loadConfiguration, which would otherwise dereference null managers.
        rankManager = new RankManager(this);
        upgradeManager = new UpgradeManager(this);
        auditLog = new AuditLogManager(this);
        statsManager = new StatsManager(this);
        vaultManager = new VaultManager(this);
        mapManager = new MapManager(this);
        flagGuiManager = new FlagGuiManager(this);
        diplomacyManager = new DiplomacyManager(this);
        levelManager = new LevelManager(this);
        territoryManager = new TerritoryProtectionManager(this);
        chatManager = new ChatChannelManager(this);

        // Fills all in-memory maps from the configuration file that saveDefaultConfig guaranteed
        // to exist.
        loadConfiguration();

        // This class listens for its own inventory, damage, death, join and quit events; the
        // level, territory and chat managers register their own handlers.
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getPluginManager().registerEvents(levelManager, this);
        Bukkit.getPluginManager().registerEvents(territoryManager, this);
        Bukkit.getPluginManager().registerEvents(chatManager, this);

        // The tab completer can only be attached when the plugin descriptor declares the
        // civilizations command; otherwise getCommand returns null and completion is skipped.
        if (getCommand("civilizations") != null) {
            getCommand("civilizations").setTabCompleter(this);
        }

        // Origins999 bridge: integrate civilization groups
        org.bukkit.plugin.Plugin origins999Raw = Bukkit.getPluginManager().getPlugin("Origins999");
        Origins999 origins999Plugin = null;
        if (origins999Raw != null) {
            // The looked-up plugin instance is cast to the Origins999 API type so the group
            // manager can call into it; when the plugin is absent the reference stays null.
            origins999Plugin = (Origins999) origins999Raw;
            getLogger().info("Origins999 plugin found, group features enabled.");
        } else {
            getLogger().warning("Origins999 plugin not found! Group features will be disabled.");
        }

        // The group manager is created even without the companion plugin, receiving null, so
        // handleGroup and onTabComplete can always delegate to it and let it decide what is
        // available.
        groupManager = new CivilizationsGroupManager(this, origins999Plugin);
        Bukkit.getPluginManager().registerEvents(groupManager, this);
        groupManager.onEnable();

        // Group sync interval in seconds, at least 5.
        if (origins999Plugin != null) {
            // Configured seconds are clamped to at least 5 and converted at 20 ticks per second;
            // the default 10 gives a 200-tick period, and a configured 2 becomes 5, or 100 ticks.
            long syncIntervalSeconds = Math.max(5, getConfig().getLong("groups.sync-interval-seconds", 10L));
            new GroupSyncTask(this).runTaskTimer(this, syncIntervalSeconds * 20L, syncIntervalSeconds * 20L);
        }

        // Economy upkeep loop
        if (getConfig().getBoolean("economy.upkeep.enabled", true)) {
            long intervalHours = getConfig().getLong("economy.upkeep.interval-hours", 24L);
            // Intervals below one hour, including zero or negative values, are rejected instead of
            // scheduling a task with a non-positive period.
            if (intervalHours >= 1) {
                // Hours become server ticks at 20 per second: the default 24 hours is 24 × 60 × 60
                // × 20 = 1,728,000 ticks between upkeep runs, with the first run one full interval
                // after enable.
                long ticks = intervalHours * 60L * 60L * 20L;
                new UpkeepTask(this).runTaskTimer(this, ticks, ticks);
            } else {
                getLogger().warning("Upkeep interval must be at least 1 hour; upkeep task not scheduled.");
            }
        }

        // Periodic autosave every 5 minutes.
        new AutosaveTask(this).runTaskTimer(this, 6000L, 6000L);

        // Optional continuous border mode for the map view.
        mapManager.startBorderTask();

        getLogger().info("Civilizations plugin has been enabled!");
    }

    /**
     * Lets the group manager shut down before the final save, then writes every in-memory map back
     * to the configuration file.
     */
    @Override
    public void onDisable() {
        if (groupManager != null) {
            groupManager.onDisable();
        }
        saveConfiguration();
        getLogger().info("Civilizations plugin has been disabled!");
    }

    /**
     * Succeeds only when the Vault plugin is loaded and some economy plugin has registered an
     * Economy service; either absence returns false and leaves econ null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        econ = rsp.getProvider();
        return econ != null;
    }

    public CivilizationsGroupManager getGroupManager() {
        return groupManager;
    }

    public ChatChannelManager getChatManager() {
        return chatManager;
    }

    /**
     * Rebuilds all state from the file, so every map is cleared first; this is also the reload
     * path, where in-memory changes not yet saved are replaced by whatever the file holds.
     */
    private void loadConfiguration() {
        civilizations.clear();
        playerCivilizations.clear();
        claimedChunks.clear();
        chunkOwnerIndex.clear();
        chunkFlags.clear();
        pendingInvites.clear();

        FileConfiguration config = getConfig();
        // Falls back to 10 members when the key is missing; the value is also the per-civ default
        // applied a few lines below.
        maxMembersPerCivilization = config.getInt("max-members-per-civilization", 10);

        ConfigurationSection defaultSpawnSection = config.getConfigurationSection("default-spawn");
        // A missing section or a location that cannot be resolved, for instance because its world
        // is not loaded, leaves defaultSpawn null so the world-spawn fallback applies.
        StoredLocation storedDefault = defaultSpawnSection == null ? null : StoredLocation.from(defaultSpawnSection);
        defaultSpawn = storedDefault == null ? null : storedDefault.resolve();
        if (defaultSpawn == null && !Bukkit.getWorlds().isEmpty()) {
            defaultSpawn = Bukkit.getWorlds().get(0).getSpawnLocation();
        }

        ConfigurationSection civsSection = config.getConfigurationSection("civilizations");
        if (civsSection != null) {
            // Each child key of the civilizations section is one civilization; its lower-cased
            // form becomes the map key while the stored name field, if present, keeps the display
            // case.
            for (String civKey : civsSection.getKeys(false)) {
                ConfigurationSection civSection = civsSection.getConfigurationSection(civKey);
                // Entries that are scalars rather than sections cannot describe a civilization and
                // are skipped with a warning instead of aborting the whole load.
                if (civSection == null) {
                    getLogger().warning("Skipping invalid civilization entry: " + civKey);
                    continue;
                }

                // The configured starting balance is used only when the entry has no bankBalance,
                // so a saved balance of 0 stays 0 rather than being reset.
                double startingBalance = config.getDouble("economy.starting-balance", 0.0);
                Civilization civ = new Civilization(
                        civSection.getString("name", civKey),
                        civSection.getString("description", ""),
                        StoredLocation.from(civSection.getConfigurationSection("spawn")),
                        civSection.getInt("max-members", maxMembersPerCivilization),
                        civSection.contains("bankBalance")
                                ? civSection.getDouble("bankBalance")
                                : startingBalance
                );
                // Core progression saved with each civ.
                civ.setLevel(civSection.getInt("level", 1));
                civ.setXp(civSection.getLong("xp", 0));
                // Per-civ statistics counters.
                civ.setBlocksBroken(civSection.getLong("blocks-broken", 0));
                civ.setMobsKilled(civSection.getLong("mobs-killed", 0));
                civ.setPlayerKills(civSection.getLong("player-kills", 0));
                civ.setBanner(civSection.getItemStack("banner"));

                // Every listed member is indexed to this civilization and added with the plain
                // Member rank; custom ranks are applied later from member-ranks, and malformed
                // UUIDs are logged and dropped one by one.
                List<String> memberUUIDs = civSection.getStringList("members");
                for (String uuidStr : memberUUIDs) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        playerCivilizations.put(uuid, civKey.toLowerCase());
                        civ.addMember(uuid, "Member");
                    } catch (IllegalArgumentException ignored) {
                        getLogger().warning("Invalid UUID format in members list for civilization " + civKey);
                    }
                }

                // The leader is promoted after members are added; a malformed leader UUID only
                // logs a warning and lets the fallback below choose a leader.
                String leaderStr = civSection.getString("leader");
                if (leaderStr != null) {
                    try {
                        civ.promoteToLeader(UUID.fromString(leaderStr));
                    } catch (IllegalArgumentException ignored) {
                        getLogger().warning("Invalid UUID format for leader in civilization " + civKey);
                    }
                }
                // A civilization with members but no valid leader gets the first member in its
                // member-id iteration order as leader, so a loaded civilization with members
                // always has one.
                if (civ.getLeaderId() == null && civ.getMemberCount() > 0) {
                    civ.promoteToLeader(civ.getMemberIds().iterator().next());
                }

                // Custom ranks.
                ConfigurationSection ranksSection = civSection.getConfigurationSection("ranks");
                if (ranksSection != null) {
                    for (String rank : ranksSection.getKeys(false)) {
                        civ.setRankPermissions(rank, new HashSet<>(ranksSection.getStringList(rank)));
                    }
                }
                ConfigurationSection memberRanksSection = civSection.getConfigurationSection("member-ranks");
                // Keys here are member UUIDs and values are rank names; unparsable keys are
                // silently ignored, and the leader never appears because saveConfiguration skips
                // it.
                if (memberRanksSection != null) {
                    for (String uuidStr : memberRanksSection.getKeys(false)) {
                        try {
                            civ.setRankOf(UUID.fromString(uuidStr), memberRanksSection.getString(uuidStr));
                        } catch (IllegalArgumentException ignored) {}
                    }
                }

                // Named warps.
                ConfigurationSection warpsSection = civSection.getConfigurationSection("warps");
                if (warpsSection != null) {
                    for (String warp : warpsSection.getKeys(false)) {
                        // Warps whose section cannot be turned into a StoredLocation are dropped
                        // instead of being stored as null.
                        StoredLocation loc = StoredLocation.from(warpsSection.getConfigurationSection(warp));
                        if (loc != null) {
                            civ.addWarp(warp, loc);
                        }
                    }
                }

                // Treasury inventory.
                List<ItemStack> vaultContents = new ArrayList<>();
                // Non-item entries become null rather than being skipped, so each remaining item
                // keeps its slot index in the treasury inventory.
                List<?> rawVault = civSection.getList("vault");
                if (rawVault != null) {
                    for (Object entry : rawVault) {
                        vaultContents.add(entry instanceof ItemStack ? (ItemStack) entry : null);
                    }
                }
                civ.setVaultContents(vaultContents);

                // Persisted upgrade tiers.
                ConfigurationSection upgradesSection = civSection.getConfigurationSection("upgrades");
                if (upgradesSection != null) {
                    for (String id : upgradesSection.getKeys(false)) {
                        // Tier numbers are read per upgrade id; ids absent from the file are
                        // simply not set on the civilization.
                        civ.setUpgradeTier(id, upgradesSection.getInt(id));
                    }
                }

                // Muted UUIDs that fail to parse are silently dropped.
                List<String> muted = civSection.getStringList("muted");
                for (String uuidStr : muted) {
                    try {
                        civ.addChatMuted(UUID.fromString(uuidStr));
                    } catch (IllegalArgumentException ignored) {}
                }

                // Called after ranks are loaded so any default ranks the rank manager requires are
                // added without overwriting ones read from the file.
                rankManager.ensureDefaults(civ);
                civilizations.put(civKey.toLowerCase(), civ);
            }
        }

        // Claims and flags are loaded after civilizations, and the audit log and diplomacy manager
        // last, each reading its own section of the same configuration.
        loadClaimedChunks(config);
        loadChunkFlags(config);
        // When there is no civilizations section an empty in-memory configuration is passed, so
        // the audit log always receives a non-null section to read.
        auditLog.load(civsSection == null ? new MemoryConfiguration() : civsSection);
        diplomacyManager.load(config);
    }

    /**
     * Builds both claim maps from claimed-chunks, whose children are civ keys holding one entry
     * per claimed chunk key; the boolean values written by save are not consulted, only the key
     * names.
     */
    private void loadClaimedChunks(FileConfiguration config) {
        ConfigurationSection claimsSection = config.getConfigurationSection("claimed-chunks");
        if (claimsSection == null) {
            return;
        }

        for (String civKey : claimsSection.getKeys(false)) {
            ConfigurationSection civClaims = claimsSection.getConfigurationSection(civKey);
            if (civClaims == null) {
                continue;
            }

            String key = civKey.toLowerCase();
            Set<String> chunks = new HashSet<>();
            for (String chunkKey : civClaims.getKeys(false)) {
                // Surrounding whitespace is trimmed and blank keys are skipped; if two
                // civilizations list the same chunk, the one read later owns it in the reverse
                // index.
                String normalized = chunkKey.trim();
                if (!normalized.isEmpty()) {
                    chunks.add(normalized);
                    // Build reverse index
                    chunkOwnerIndex.put(normalized, key);
                }
            }
            // Every civ section present gets a set, which can be empty when all of its chunk keys
            // were blank.
            claimedChunks.put(key, chunks);
        }
    }

    /**
     * Reads chunk-flags into per-chunk override maps; chunk keys are not checked against claims
     * here, and removeClaim is what drops overrides when land is released.
     */
    private void loadChunkFlags(FileConfiguration config) {
        ConfigurationSection flagsSection = config.getConfigurationSection("chunk-flags");
        if (flagsSection == null) return;
        for (String chunkKey : flagsSection.getKeys(false)) {
            ConfigurationSection flagSection = flagsSection.getConfigurationSection(chunkKey);
            if (flagSection == null) continue;
            Map<String, Boolean> values = new HashMap<>();
            for (String flag : flagSection.getKeys(false)) {
                values.put(flag, flagSection.getBoolean(flag));
            }
            chunkFlags.put(chunkKey, values);
        }
    }

    /**
     * Rewrites every managed section from memory and then writes the file; it runs after nearly
     * every mutating command, so changes are persisted immediately rather than only at shutdown.
     */
    public void saveConfiguration() {
        FileConfiguration config = getConfig();
        config.set("max-members-per-civilization", maxMembersPerCivilization);

        // A null default spawn, or one that cannot be converted, leaves whatever default-spawn
        // section the file already has untouched.
        if (defaultSpawn != null) {
            StoredLocation stored = StoredLocation.from(defaultSpawn);
            if (stored != null) {
                stored.write(config, "default-spawn");
            }
        }

        // Each collection section is set to null before being rewritten so that deleted
        // civilizations, ranks, warps and upgrades do not linger in the file.
        config.set("civilizations", null);
        for (Map.Entry<String, Civilization> entry : civilizations.entrySet()) {
            String key = entry.getKey();
            Civilization civ = entry.getValue();
            String path = "civilizations." + key;

            config.set(path + ".name", civ.getName());
            config.set(path + ".description", civ.getDescription());
            if (civ.getSpawnPoint() != null) {
                civ.getSpawnPoint().write(config, path + ".spawn");
            }
            config.set(path + ".max-members", civ.getMaxMembers());
            // The balance is stored as a double; loadConfiguration reads it back through getDouble
            // into the constructor.
            config.set(path + ".bankBalance", civ.getBankBalance().doubleValue());
            // Core progression.
            config.set(path + ".level", civ.getLevel());
            config.set(path + ".xp", civ.getXp());
            config.set(path + ".blocks-broken", civ.getBlocksBroken());
            config.set(path + ".mobs-killed", civ.getMobsKilled());
            config.set(path + ".player-kills", civ.getPlayerKills());
            if (civ.getBanner() != null) {
                config.set(path + ".banner", civ.getBanner());
            }

            List<String> memberUUIDs = new ArrayList<>();
            for (UUID memberId : civ.getMemberIds()) {
                memberUUIDs.add(memberId.toString());
            }
            config.set(path + ".members", memberUUIDs);

            // Only written when a leader exists; on load a missing leader makes the first member
            // the leader.
            if (civ.getLeaderId() != null) {
                config.set(path + ".leader", civ.getLeaderId().toString());
            }

            List<String> muted = new ArrayList<>();
            for (UUID uuid : civ.getChatMuted()) {
                muted.add(uuid.toString());
            }
            config.set(path + ".muted", muted);

            // Ranks.
            config.set(path + ".ranks", null);
            for (Map.Entry<String, Set<String>> rank : civ.getRankPermissionsMap().entrySet()) {
                config.set(path + ".ranks." + rank.getKey(), new ArrayList<>(rank.getValue()));
            }
            config.set(path + ".member-ranks", null);
            for (Map.Entry<UUID, String> rank : civ.getMemberRanks().entrySet()) {
                // The leader's rank is implied by the leader field, so it is left out here and
                // loadConfiguration never sees a stored rank for the leader.
                if (!civ.isLeader(rank.getKey())) {
                    config.set(path + ".member-ranks." + rank.getKey(), rank.getValue());
                }
            }

            // Warps.
            config.set(path + ".warps", null);
            for (Map.Entry<String, StoredLocation> warp : civ.getWarps().entrySet()) {
                warp.getValue().write(config, path + ".warps." + warp.getKey());
            }

            // Treasury + persisted upgrade tiers.
            config.set(path + ".vault", civ.getVaultContents());
            // Cleared before rewriting so an upgrade removed from the civilization's map also
            // disappears from the file.
            config.set(path + ".upgrades", null);
            for (Map.Entry<String, Integer> upgrade : civ.getUpgrades().entrySet()) {
                config.set(path + ".upgrades." + upgrade.getKey(), upgrade.getValue());
            }
        }

        // The audit log writes its own entries into the configuration before the file is saved, so
        // its data is included in the same write.
        auditLog.save(config);

        // Save claimed chunks
        config.set("claimed-chunks", null);
        // Chunk keys contain commas, not periods, so each "world,x,z" key stays a single path
        // segment under its civ key, for example claimed-chunks.rome.world,3,-2 = true.
        for (Map.Entry<String, Set<String>> entry : claimedChunks.entrySet()) {
            for (String chunkKey : entry.getValue()) {
                config.set("claimed-chunks." + entry.getKey() + "." + chunkKey, true);
            }
        }
        config.set("chunk-flags", null);
        for (Map.Entry<String, Map<String, Boolean>> entry : chunkFlags.entrySet()) {
            for (Map.Entry<String, Boolean> flag : entry.getValue().entrySet()) {
                config.set("chunk-flags." + entry.getKey() + "." + flag.getKey(), flag.getValue());
            }
        }
        diplomacyManager.save(config);

        // The dirty flag is cleared only after saveConfig, so kill counts recorded before this
        // point count as persisted.
        saveConfig();
        // After saving to disk, clear dirty flag so we know stats are persisted.
        statsDirty = false;
    }

    /** Marks that civilization stats changed since the last save. */
    public void markStatsDirty() {
        // Set by onPlayerDeath; the flag is cleared by saveConfiguration and checked by
        // onPlayerJoin to decide whether to flush.
        statsDirty = true;
    }

    /** @return true if stats changed but have not been flushed yet. */
    public boolean isStatsDirty() {
        return statsDirty;
    }

    // ── Messaging / formatting helpers ────────────────────────────────────────

    /** Translated message by key with placeholder substitutions. */
    public String msg(String key, String... replacements) {
        // Returns an empty string before the messages manager exists instead of failing.
        return messages == null ? "" : messages.get(key, replacements);
    }

    /** Money formatted via Vault when available, otherwise a plain number. */
    public String formatMoney(double amount) {
        // Uses the economy plugin's currency formatting when available; otherwise two decimal
        // places, so 12.5 becomes "12.50".
        if (vaultEnabled && econ != null) {
            return econ.format(amount);
        }
        return String.format("%.2f", amount);
    }

    /** Records an audit entry for a civilization. */
    public void audit(Civilization civ, String actor, String message) {
        // Entries are keyed by the lower-cased civilization name, the same key used for the
        // civilizations map, which is why rename must call auditLog.rename to keep history
        // attached.
        if (civ == null || auditLog == null) {
            return;
        }
        auditLog.add(civ.getName().toLowerCase(), actor, message);
    }

    /** Civilization the player belongs to, or null. */
    public Civilization getCivilizationFor(Player player) {
        // Two-step lookup through the membership index; a stale key that no longer maps to a
        // civilization also yields null.
        String key = playerCivilizations.get(player.getUniqueId());
        return key == null ? null : civilizations.get(key);
    }

    /** Display name for a civilization key (falls back to the key). */
    public String getCivDisplayName(String civKey) {
        // Falls back to the raw key when no civilization matches, such as an owner key left in the
        // claim index for a removed civilization.
        Civilization civ = civilizations.get(civKey.toLowerCase());
        return civ == null ? civKey : civ.getName();
    }

    /** Canonical "world,x,z" key for a chunk (used across territory/map/flags). */
    public static String chunkKey(Location location) {
        // Uses chunk coordinates, not block coordinates: a location at block x=50, z=-20 lies in
        // chunk 3, -2 (blocks divided by 16, rounded down), giving "world,3,-2".
        return location.getWorld().getName() + "," + location.getChunk().getX() + "," + location.getChunk().getZ();
    }

    /** Owning civilization key of a claimed chunk, or null. */
    public String getChunkOwnerCiv(String chunkKey) {
        // Constant-time ownership check through the reverse index, shared with the territory, map
        // and flag managers.
        return chunkOwnerIndex.get(chunkKey);
    }

    /** Owning civilization key of the chunk at a location, or null. */
    public String getChunkOwnerCiv(Location location) {
        return location == null ? null : chunkOwnerIndex.get(chunkKey(location));
    }

    /** Flag lookup: explicit chunk override, otherwise the caller default. */
    public boolean getChunkFlag(String chunkKey, String flag, boolean def) {
        // An explicit override for this chunk and flag wins; otherwise the caller's default is
        // returned, so the same flag can have different defaults at different call sites.
        Map<String, Boolean> flags = chunkFlags.get(chunkKey);
        if (flags != null && flags.containsKey(flag)) {
            return flags.get(flag);
        }
        return def;
    }

    public void setChunkFlag(String chunkKey, String flag, boolean value) {
        // Creates the chunk's override map on first use; no check is made here that the chunk is
        // claimed.
        chunkFlags.computeIfAbsent(chunkKey, k -> new HashMap<>()).put(flag, value);
    }

    // ─── Chunk claim helpers ───────────────────────────────────────────────────

    /** Register a claim in both the forward and reverse indexes. */
    public void registerClaim(String civKey, String chunkKey) {
        // The forward set is created on first claim; the reverse index is overwritten, so callers
        // must check ownership first, as handleClaim does.
        claimedChunks.computeIfAbsent(civKey, k -> new HashSet<>()).add(chunkKey);
        chunkOwnerIndex.put(chunkKey, civKey);
    }

    /** Remove a claim from both indexes, with its flag overrides. */
    public void removeClaim(String civKey, String chunkKey) {
        // Empty forward sets are dropped so a civilization with no land has no entry; the reverse
        // index and flag overrides are removed even when no forward set exists, which
        // handleDisband relies on.
        Set<String> set = claimedChunks.get(civKey);
        if (set != null) {
            set.remove(chunkKey);
            if (set.isEmpty()) {
                claimedChunks.remove(civKey);
            }
        }
        chunkOwnerIndex.remove(chunkKey);
        chunkFlags.remove(chunkKey);
    }

    /** Permission gate honoring both the node and operator status. */
    private boolean requirePermission(CommandSender sender, String node) {
        // Operators pass regardless of the node; anyone else gets the translated no-permission
        // message, and the caller returns true so Bukkit does not print usage.
        if (sender.hasPermission(node) || sender.isOp()) {
            return true;
        }
        sender.sendMessage(messages.withPrefix("general.no-permission"));
        return false;
    }

    /**
     * Checks a teleport cooldown. On success records the use; on failure
     * notifies the player with the remaining time and returns false.
     */
    private boolean isPlayerCooldownReady(Player player, String kind) {
        // One timestamp per player covers both spawn and warp teleports; the configured seconds
        // default to 10 and are converted to milliseconds.
        long cooldownMs = getConfig().getLong("teleport.cooldown-seconds", 10L) * 1000L;
        long now = System.currentTimeMillis();
        Long last = teleportCooldowns.get(player.getUniqueId());
        if (last != null && now - last < cooldownMs) {
            // Remaining time is rounded up to whole seconds: with a 10-second cooldown used 3.5
            // seconds ago, (10000 − 3500 + 999) / 1000 = 7.
            long remaining = (cooldownMs - (now - last) + 999) / 1000;
            player.sendMessage(msg("teleport.cooldown", "seconds", String.valueOf(remaining)));
            return false;
        }
        // The use is recorded before the caller teleports, so a later failure in the teleport
        // still starts the cooldown.
        teleportCooldowns.put(player.getUniqueId(), now);
        return true;
    }

    // ─── Command dispatch ──────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returns false only for commands this plugin did not register; every handled path returns
        // true so Bukkit does not echo the usage text.
        if (!command.getName().equalsIgnoreCase("civilizations")) {
            return false;
        }

        // A bare command shows help page 1.
        if (args.length == 0) {
            handleHelp(sender, args);
            return true;
        }

        // Dispatch is case-insensitive on the first argument only; handlers interpret the
        // remaining arguments themselves.
        switch (args[0].toLowerCase()) {
            case "help": return handleHelp(sender, args);
            case "create": return handleCreate(sender, args);
            // "chose" falls through to the same handler as "choose".
            case "chose":
            case "choose": return handleChoose(sender, args);
            case "setspawn": return handleSetSpawn(sender, args);
            case "info": return handleInfo(sender, args);
            case "invite": return handleInvite(sender, args);
            case "join": return handleJoin(sender);
            case "leave": return handleLeave(sender);
            case "spawn": return handleSpawn(sender);
            case "myciv": return handleMyCiv(sender);
            case "rename": return handleRename(sender, args);
            case "kick": return handleKick(sender, args);
            case "chat": return handleChat(sender, args);
            case "disband": return handleDisband(sender, args);
            case "config": return handleConfig(sender, args);
            case "claim": return handleClaim(sender);
            case "unclaim": return handleUnclaim(sender);
            case "ally": return handleDiplomacy(sender, args, true);
            case "unally": return handleDiplomacy(sender, args, false);
            case "bank": return handleBank(sender, args);
            case "group": return handleGroup(sender, args);
            case "rank": return handleRank(sender, args);
            case "upgrade": return handleUpgrade(sender, args);
            case "map": return handleMap(sender, args);
            case "flags": return handleFlags(sender);
            case "warp": return handleWarp(sender, args);
            case "vault": return handleVault(sender);
            case "top": return handleTop(sender, args);
            case "log": return handleLog(sender, args);
            // Unknown subcommands show help; because args[1] is still parsed as a page, "/civ foo
            // 2" shows help page 2.
            default: handleHelp(sender, args); return true;
        }
    }

    /**
     * Help lines come from the messages manager and are shown eight per page.
     */
    private boolean handleHelp(CommandSender sender, String[] args) {
        List<String> lines = messages.getHelpLines();
        int perPage = 8;
        // Pages round up and are at least 1: 17 lines give ceil(17 / 8) = 3 pages, and an empty
        // list still gives one page showing only the header.
        int totalPages = Math.max(1, (int) Math.ceil(lines.size() / (double) perPage));
        int page = 1;
        if (args.length >= 2) {
            try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
        }
        // Out-of-range and non-numeric page arguments are clamped or ignored: "9" with 3 pages
        // shows page 3, whose start index 16 prints only the seventeenth line.
        page = Math.max(1, Math.min(page, totalPages));
        sender.sendMessage(messages.getHelpHeader(page, totalPages));
        int start = (page - 1) * perPage;
        for (int i = start; i < start + perPage && i < lines.size(); i++) {
            sender.sendMessage(lines.get(i));
        }
        return true;
    }

    /**
     * Founds a new civilization; a player founder becomes its leader, while a console founder
     * creates one with no members.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "civilizations.create")) return true;
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ create <name> [description]"));
            return true;
        }
        String name = args[1];
        // Names are 2 to 24 letters, digits, underscores or hyphens; forbidding periods keeps the
        // lower-cased name usable as a single configuration path segment.
        if (!name.matches("[A-Za-z0-9_-]{2,24}")) {
            sender.sendMessage(messages.withPrefix("create.invalid-name"));
            return true;
        }
        // Uniqueness is case-insensitive because keys are lower-cased: "Rome" is rejected when
        // "rome" exists.
        if (civilizations.containsKey(name.toLowerCase())) {
            sender.sendMessage(messages.withPrefix("create.exists"));
            return true;
        }
        // A player who already belongs to a civilization cannot found another; console senders
        // skip this check.
        if (sender instanceof Player && playerCivilizations.containsKey(((Player) sender).getUniqueId())) {
            sender.sendMessage(messages.withPrefix("create.already-in-civ"));
            return true;
        }

        // Every argument after the name is joined with single spaces to form the description.
        String description = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        double startingBalance = getConfig().getDouble("economy.starting-balance", 0.0);
        Civilization civ = new Civilization(name, description, null, maxMembersPerCivilization, startingBalance);
        rankManager.ensureDefaults(civ);

        if (sender instanceof Player) {
            Player player = (Player) sender;
            playerCivilizations.put(player.getUniqueId(), name.toLowerCase());
            // The founder is added with the Leader rank name and then promoted, so both the rank
            // map and the leader field point at the founder.
            civ.addMember(player.getUniqueId(), "Leader");
            civ.promoteToLeader(player.getUniqueId());
            player.sendMessage(messages.withPrefix("create.success-leader", "civ", name));
        } else {
            sender.sendMessage(messages.withPrefix("create.success", "civ", name));
        }

        // The civilization is registered only after membership is set up, and then saved
        // immediately.
        civilizations.put(name.toLowerCase(), civ);
        audit(civ, sender.getName(), "Civilization founded");
        saveConfiguration();
        return true;
    }

    /**
     * Administrative assignment of an online player to a civilization, moving the player out of a
     * previous civilization unless they lead it.
     */
    private boolean handleChoose(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "civilizations.choose")) return true;
        if (args.length < 3) {
            sender.sendMessage(msg("general.usage", "usage", "/civ choose <player> <civilization>"));
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(messages.withPrefix("general.player-not-found"));
            return true;
        }
        String civKey = args[2].toLowerCase();
        Civilization civ = civilizations.get(civKey);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.civ-not-found"));
            return true;
        }

        int memberCount = civ.getMemberCount();
        // A non-positive effective limit means no cap; otherwise a civilization at or above its
        // cap is refused.
        if (civ.getEffectiveMaxMembers() > 0 && memberCount >= civ.getEffectiveMaxMembers()) {
            sender.sendMessage(messages.withPrefix("create.full", "max", String.valueOf(civ.getEffectiveMaxMembers())));
            return true;
        }

        // When the player already belongs to this same civilization, the old-civilization branch
        // is skipped and the player is simply re-added.
        String previous = playerCivilizations.get(target.getUniqueId());
        if (previous != null) {
            Civilization old = civilizations.get(previous);
            if (old != null && !previous.equalsIgnoreCase(civKey)) {
                // Leaders cannot be moved out, since that would leave their old civilization
                // without a leader.
                if (old.isLeader(target.getUniqueId())) {
                    sender.sendMessage(messages.withPrefix("choose.target-is-leader"));
                    return true;
                }
                old.removeMember(target.getUniqueId());
                audit(old, sender.getName(), target.getName() + " left for " + civ.getName());
            }
        }

        playerCivilizations.put(target.getUniqueId(), civKey);
        civ.addMember(target.getUniqueId(), "Member");
        audit(civ, sender.getName(), target.getName() + " was assigned to the civilization");
        sender.sendMessage(messages.withPrefix("choose.success", "player", target.getName(), "civ", civ.getName()));
        target.sendMessage(messages.withPrefix("choose.notify", "civ", civ.getName()));
        saveConfiguration();
        return true;
    }

    /**
     * Stores the player's current location as the spawn of a named civilization, requiring the
     * player to belong to it and to hold the spawn rank permission.
     */
    private boolean handleSetSpawn(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.setspawn")) return true;
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ setspawn <civilization>"));
            return true;
        }
        Player player = (Player) sender;
        String civKey = args[1].toLowerCase();
        Civilization civ = civilizations.get(civKey);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.civ-not-found"));
            return true;
        }
        String playerCiv = playerCivilizations.get(player.getUniqueId());
        // The named civilization must be the player's own, so even holders of the server
        // permission cannot set another civilization's spawn.
        if (playerCiv == null || !playerCiv.equalsIgnoreCase(civKey)) {
            sender.sendMessage(messages.withPrefix("general.not-in-that-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.SET_SPAWN)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        // The spawn is kept as a StoredLocation so it can be written to the configuration and
        // resolved later, even if its world is unloaded in the meantime.
        civ.setSpawnPoint(StoredLocation.from(player.getLocation()));
        audit(civ, player.getName(), "Home spawn point set");
        sender.sendMessage(messages.withPrefix("spawn.set", "civ", civ.getName()));
        saveConfiguration();
        return true;
    }

    /**
     * Without a name, lists every civilization; with a name, shows that civilization's details.
     */
    private boolean handleInfo(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "civilizations.info")) return true;
        if (args.length == 1) {
            if (civilizations.isEmpty()) {
                sender.sendMessage(messages.withPrefix("info.none"));
                return true;
            }
            sender.sendMessage(msg("info.list-header"));
            for (Civilization civ : civilizations.values()) {
                // A non-positive effective cap is shown as "unlimited" in both the list and the
                // detail view.
                sender.sendMessage(msg("info.list-line",
                        "civ", civ.getName(),
                        "members", String.valueOf(civ.getMemberCount()),
                        "max", civ.getEffectiveMaxMembers() > 0 ? String.valueOf(civ.getEffectiveMaxMembers()) : "unlimited",
                        "description", civ.getDescription()));
            }
            return true;
        }
        Civilization civ = civilizations.get(args[1].toLowerCase());
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.civ-not-found"));
            return true;
        }
        sender.sendMessage(msg("info.header", "civ", civ.getName()));
        sender.sendMessage(msg("info.description", "description", civ.getDescription()));
        sender.sendMessage(msg("info.members",
                "members", String.valueOf(civ.getMemberCount()),
                "max", civ.getEffectiveMaxMembers() > 0 ? String.valueOf(civ.getEffectiveMaxMembers()) : "unlimited"));
        sender.sendMessage(msg("info.level", "level", String.valueOf(civ.getLevel()), "xp", String.valueOf(civ.getXp())));
        sender.sendMessage(msg("info.balance", "balance", formatMoney(civ.getBankBalance().doubleValue())));
        sender.sendMessage(msg("info.spawn", "spawn",
                civ.getSpawnPoint() == null ? msg("info.not-set") : civ.getSpawnPoint().describe()));
        // Allies are looked up by the lower-cased civilization key, the same key used when
        // relations are stored by handleDiplomacy.
        Set<String> allies = diplomacyManager.getAllies(civ.getName().toLowerCase());
        sender.sendMessage(msg("info.allies", "allies",
                allies.isEmpty() ? msg("info.none-value") : String.join(", ", allies)));
        return true;
    }

    /**
     * Records an invite from the sender's civilization to an online player who belongs to no
     * civilization.
     */
    private boolean handleInvite(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.invite")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.INVITE)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ invite <player>"));
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(messages.withPrefix("general.player-not-found"));
            return true;
        }
        // Players already in any civilization cannot be invited; they must leave first.
        if (playerCivilizations.containsKey(target.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("invite.already-in-civ", "player", target.getName()));
            return true;
        }
        // Capacity is checked at invite time and again in handleJoin, because the civilization can
        // fill up in between.
        if (civ.getEffectiveMaxMembers() > 0 && civ.getMemberCount() >= civ.getEffectiveMaxMembers()) {
            sender.sendMessage(messages.withPrefix("create.full", "max", String.valueOf(civ.getEffectiveMaxMembers())));
            return true;
        }
        // Overwrites any earlier invite for this player, so only the most recent civilization can
        // be joined.
        pendingInvites.put(target.getUniqueId(), civ.getName().toLowerCase());
        sender.sendMessage(messages.withPrefix("invite.sent", "player", target.getName(), "civ", civ.getName()));
        target.sendMessage(messages.withPrefix("invite.received", "civ", civ.getName()));
        target.sendMessage(msg("invite.accept-hint"));
        return true;
    }

    /**
     * Accepts the player's pending invite, rechecking that the civilization still exists and has
     * room.
     */
    private boolean handleJoin(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.join")) return true;
        Player player = (Player) sender;
        if (playerCivilizations.containsKey(player.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("join.already-in-civ"));
            return true;
        }
        String invitedKey = pendingInvites.get(player.getUniqueId());
        if (invitedKey == null) {
            sender.sendMessage(messages.withPrefix("join.no-invite"));
            return true;
        }
        Civilization civ = civilizations.get(invitedKey);
        // An invite to a civilization that has since been disbanded is discarded.
        if (civ == null) {
            pendingInvites.remove(player.getUniqueId());
            sender.sendMessage(messages.withPrefix("general.civ-not-found"));
            return true;
        }
        // A full civilization also consumes the invite, so the player needs a fresh one after
        // space opens.
        if (civ.getEffectiveMaxMembers() > 0 && civ.getMemberCount() >= civ.getEffectiveMaxMembers()) {
            pendingInvites.remove(player.getUniqueId());
            sender.sendMessage(messages.withPrefix("join.full"));
            return true;
        }
        // Membership is recorded in both the index and the civilization before the invite is
        // removed.
        playerCivilizations.put(player.getUniqueId(), invitedKey);
        civ.addMember(player.getUniqueId(), "Member");
        pendingInvites.remove(player.getUniqueId());
        audit(civ, player.getName(), "Joined the civilization");
        player.sendMessage(messages.withPrefix("join.success", "civ", civ.getName()));
        // Notify existing members
        for (UUID memberId : civ.getMemberIds()) {
            // The new member is skipped so only existing online members get the broadcast.
            if (memberId.equals(player.getUniqueId())) continue;
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                member.sendMessage(msg("join.broadcast", "player", player.getName()));
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Removes a non-leader from their civilization; leaders must disband instead.
     */
    private boolean handleLeave(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.leave")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        // Refusing the leader keeps every civilization with members led by one of them.
        if (civ.isLeader(player.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("leave.leader-cannot-leave"));
            return true;
        }
        // Removed from the index and the civilization before broadcasting, so the leaver is not
        // among those notified.
        playerCivilizations.remove(player.getUniqueId());
        civ.removeMember(player.getUniqueId());
        audit(civ, player.getName(), "Left the civilization");
        player.sendMessage(messages.withPrefix("leave.success", "civ", civ.getName()));
        // Notify remaining members
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                member.sendMessage(msg("leave.broadcast", "player", player.getName()));
            }
        }
        saveConfiguration();
        return true;
    }

    /**
     * Teleports the player to their civilization's spawn, subject to the shared teleport cooldown.
     */
    private boolean handleSpawn(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.spawn")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        // A spawn whose world cannot be resolved is treated the same as no spawn.
        Location spawn = civ.getSpawnPoint() == null ? null : civ.getSpawnPoint().resolve();
        if (spawn == null) {
            sender.sendMessage(messages.withPrefix("spawn.not-set"));
            return true;
        }
        // The cooldown is checked only after all other checks pass, so a failed attempt does not
        // start it.
        if (!isPlayerCooldownReady(player, "spawn")) return true;
        player.teleport(spawn);
        player.sendMessage(messages.withPrefix("spawn.teleported"));
        return true;
    }

    /**
     * Opens a three-row summary window with a single icon; its title is the civilization name with
     * a formatting prefix, and onInventoryClick recognizes the window by that exact title.
     */
    private boolean handleMyCiv(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.myciv")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        // The title built here must stay identical to the one compared in onInventoryClick, or
        // clicks in this window would not be routed.
        Inventory gui = Bukkit.createInventory(null, 27, "§6" + civ.getName());
        ItemStack icon = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            UUID leaderId = civ.getLeaderId();
            OfflinePlayer leader = leaderId == null ? null : Bukkit.getOfflinePlayer(leaderId);
            meta.setDisplayName("§6" + civ.getName());
            List<String> lore = new ArrayList<>();
            // A non-positive member cap is shown as an infinity sign.
            lore.add("§7Members: §f" + civ.getMemberCount() + "/" + (civ.getEffectiveMaxMembers() > 0 ? civ.getEffectiveMaxMembers() : "∞"));
            lore.add("§7Leader: §f" + (leader != null && leader.getName() != null ? leader.getName() : "Unknown"));
            lore.add("§7Level: §f" + civ.getLevel());
            lore.add(" ");
            lore.add("§eClick to view members");
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        // Slot 13 is the centre of the 27-slot window: row 1, column 4, counting from zero.
        gui.setItem(13, icon);
        player.openInventory(gui);
        return true;
    }

    /**
     * Changes the civilization's name and moves every structure keyed by the old lower-cased name
     * to the new one.
     */
    private boolean handleRename(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.rename")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("general.leader-only"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ rename <newname>"));
            return true;
        }
        String newName = args[1];
        if (!newName.matches("[A-Za-z0-9_-]{2,24}")) {
            sender.sendMessage(messages.withPrefix("create.invalid-name"));
            return true;
        }
        // Keys are derived from the current and new names; the civilization object itself stays
        // the same instance.
        String oldKey = civ.getName().toLowerCase();
        String newKey = newName.toLowerCase();
        // A change of case only, such as "rome" to "Rome", is allowed because the new key equals
        // the old key.
        if (civilizations.containsKey(newKey) && !newKey.equals(oldKey)) {
            sender.sendMessage(messages.withPrefix("create.exists"));
            return true;
        }

        String oldName = civ.getName();
        // The old key is removed before the new one is added, so a case-only rename leaves exactly
        // one entry.
        civilizations.remove(oldKey);
        civ.setName(newName);
        civilizations.put(newKey, civ);

        // Iterates a copy while writing to the original map, repointing every member whose index
        // entry holds the old key.
        for (Map.Entry<UUID, String> entry : new HashMap<>(playerCivilizations).entrySet()) {
            if (entry.getValue().equalsIgnoreCase(oldKey)) {
                playerCivilizations.put(entry.getKey(), newKey);
            }
        }
        // Claims move to the new key and every owned chunk's reverse-index entry is repointed;
        // chunk flag overrides are keyed by chunk, so they need no change.
        if (claimedChunks.containsKey(oldKey)) {
            Set<String> chunks = claimedChunks.remove(oldKey);
            claimedChunks.put(newKey, chunks);
            // Update reverse index
            for (String chunkKey : chunks) {
                chunkOwnerIndex.put(chunkKey, newKey);
            }
        }
        // Outstanding invites to this civilization are repointed so they can still be accepted
        // after the rename.
        for (Map.Entry<UUID, String> entry : new HashMap<>(pendingInvites).entrySet()) {
            if (entry.getValue().equalsIgnoreCase(oldKey)) {
                pendingInvites.put(entry.getKey(), newKey);
            }
        }

        // Diplomacy relations and audit history are keyed by civilization name and are moved as
        // well.
        diplomacyManager.renameCiv(oldKey, newKey);
        auditLog.rename(oldKey, newKey);

        audit(civ, player.getName(), "Renamed from " + oldName + " to " + newName);
        player.sendMessage(messages.withPrefix("rename.success", "old", oldName, "new", newName));
        saveConfiguration();
        return true;
    }

    /**
     * Removes an online member from the kicker's civilization, provided the kicker holds the kick
     * rank permission.
     */
    private boolean handleKick(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.kick")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.KICK)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ kick <player>"));
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(messages.withPrefix("general.player-not-found"));
            return true;
        }
        // Checks run in this order: the target must be a member, must not be the kicker, and must
        // not be the leader.
        if (!civ.getMemberIds().contains(target.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("kick.not-a-member"));
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("kick.self"));
            return true;
        }
        if (civ.isLeader(target.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("kick.leader"));
            return true;
        }
        // The target is removed from both the index and the civilization before the remaining
        // members are notified.
        playerCivilizations.remove(target.getUniqueId());
        civ.removeMember(target.getUniqueId());
        audit(civ, player.getName(), "Kicked " + target.getName());
        player.sendMessage(messages.withPrefix("kick.success", "player", target.getName()));
        target.sendMessage(messages.withPrefix("kick.notify", "civ", civ.getName()));
        // Notify remaining members
        for (UUID memberId : civ.getMemberIds()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                member.sendMessage(msg("kick.broadcast", "player", target.getName()));
            }
        }
        saveConfiguration();
        return true;
    }

    private boolean handleChat(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.chat")) return true;
        // Everything after the player checks is handed to the chat manager, which receives the
        // full argument array and decides the result.
        return chatManager.handleChatCommand((Player) sender, args);
    }

    /**
     * Dissolves the caller's civilization in two steps: a first call records a request, and a
     * "confirm" within 30 seconds performs it.
     */
    private boolean handleDisband(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.disband")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!civ.isLeader(player.getUniqueId())) {
            sender.sendMessage(messages.withPrefix("general.leader-only"));
            return true;
        }
        // Two-step confirmation
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            // Any call without "confirm" restarts the 30-second window.
            disbandConfirmations.put(player.getUniqueId(), System.currentTimeMillis());
            player.sendMessage(messages.withPrefix("disband.confirm", "civ", civ.getName()));
            return true;
        }
        Long requested = disbandConfirmations.remove(player.getUniqueId());
        // The request is consumed whether or not it is still valid: one at t = 0 confirmed at t =
        // 31 s times out and needs a new request.
        if (requested == null || System.currentTimeMillis() - requested > 30_000L) {
            player.sendMessage(messages.withPrefix("disband.confirm-timeout"));
            return true;
        }

        // The key is taken from the current name, matching the key under which claims, relations
        // and audit entries are stored.
        String key = civ.getName().toLowerCase();
        // Notify all members before disbanding
        for (UUID memberId : civ.getMemberIds()) {
            // Online members other than the leader are notified while the member list still
            // exists.
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.equals(player)) {
                member.sendMessage(messages.withPrefix("disband.notify", "civ", civ.getName()));
            }
        }
        // All members leave the index, so none of them belong to any civilization afterwards.
        for (UUID memberId : civ.getMemberIds()) {
            playerCivilizations.remove(memberId);
        }
        // The civilization's chunks are freed from both indexes, with their flag overrides, so the
        // land can be claimed again.
        Set<String> chunks = claimedChunks.remove(key);
        // The forward set was already removed, so each removeClaim call finds no set and only
        // drops the reverse-index entry and flag overrides; iterating the detached set avoids
        // modifying it during the loop.
        if (chunks != null) {
            for (String chunkKey : chunks) {
                removeClaim(key, chunkKey);
            }
        }
        // Relations with other civilizations and this civilization's audit history are removed
        // before the civilization itself.
        diplomacyManager.removeAllFor(key);
        auditLog.clear(key);
        civilizations.remove(key);
        player.sendMessage(messages.withPrefix("disband.success", "civ", civ.getName()));
        saveConfiguration();
        return true;
    }

    /**
     * Only the reload subcommand is supported; anything else prints usage.
     */
    private boolean handleConfig(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "civilizations.config")) return true;
        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            // The file is reread, messages are reloaded, and all in-memory maps are rebuilt from
            // the fresh file.
            reloadConfig();
            messages.reload();
            loadConfiguration();
            sender.sendMessage(messages.withPrefix("config.reloaded"));
            return true;
        }
        sender.sendMessage(msg("general.usage", "usage", "/civ config reload"));
        return true;
    }

    /**
     * Claims the chunk the player stands in for the player's civilization, subject to the claim
     * rank permission and the civilization's claim limit.
     */
    private boolean handleClaim(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.claim")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.CLAIM)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }

        String civKey = civ.getName().toLowerCase();
        String chunkKey = chunkKey(player.getLocation());
        // An unmodifiable empty set stands in when the civilization has no claims; it is only read
        // here, and registerClaim creates the real set.
        Set<String> claims = claimedChunks.getOrDefault(civKey, Collections.emptySet());
        if (claims.contains(chunkKey)) {
            sender.sendMessage(messages.withPrefix("claim.already-yours"));
            return true;
        }
        // Ownership by another civilization is found through the reverse index and reported with
        // that civilization's display name.
        String owner = chunkOwnerIndex.get(chunkKey);
        if (owner != null) {
            sender.sendMessage(messages.withPrefix("claim.taken", "civ", getCivDisplayName(owner)));
            return true;
        }
        // The claim count is compared before adding, so with a limit of 5 and 5 claims the sixth
        // is refused.
        if (claims.size() >= civ.getEffectiveMaxClaims()) {
            sender.sendMessage(messages.withPrefix("claim.limit", "max", String.valueOf(civ.getEffectiveMaxClaims())));
            return true;
        }

        // Both indexes are updated together and the change is saved immediately.
        registerClaim(civKey, chunkKey);
        audit(civ, player.getName(), "Claimed a chunk");
        sender.sendMessage(messages.withPrefix("claim.success"));
        saveConfiguration();
        return true;
    }

    /**
     * Releases the current chunk only when the reverse index shows it belongs to the player's own
     * civilization.
     */
    private boolean handleUnclaim(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.unclaim")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.UNCLAIM)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }

        String civKey = civ.getName().toLowerCase();
        String chunkKey = chunkKey(player.getLocation());
        // Use reverse index for O(1) ownership lookup
        String owner = chunkOwnerIndex.get(chunkKey);
        // removeClaim also drops the chunk's flag overrides, so a later re-claim starts from
        // default flags.
        if (owner != null && owner.equalsIgnoreCase(civKey)) {
            removeClaim(civKey, chunkKey);
            audit(civ, player.getName(), "Unclaimed a chunk");
            sender.sendMessage(messages.withPrefix("unclaim.success"));
            saveConfiguration();
        } else {
            sender.sendMessage(messages.withPrefix("unclaim.not-yours"));
        }
        return true;
    }

    /**
     * Forms or ends an alliance; the ally flag selects which, and also chooses the server
     * permission node and the usage text.
     */
    private boolean handleDiplomacy(CommandSender sender, String[] args, boolean ally) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, ally ? "civilizations.ally" : "civilizations.unally")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.DIPLOMACY)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage",
                    ally ? "/civ ally <civilization>" : "/civ unally <civilization>"));
            return true;
        }

        String ownKey = civ.getName().toLowerCase();
        String targetKey = args[1].toLowerCase();
        Civilization target = civilizations.get(targetKey);
        if (target == null) {
            sender.sendMessage(messages.withPrefix("general.civ-not-found"));
            return true;
        }
        // A civilization cannot ally or unally itself.
        if (targetKey.equalsIgnoreCase(ownKey)) {
            sender.sendMessage(messages.withPrefix("diplomacy.self"));
            return true;
        }

        if (ally) {
            // Only this civilization's side is checked before setting the relation symmetrically,
            // so both sides end up allied.
            if (diplomacyManager.getAllies(ownKey).contains(targetKey)) {
                sender.sendMessage(messages.withPrefix("diplomacy.already-allied"));
                return true;
            }
            diplomacyManager.setSymmetric(ownKey, targetKey, DiplomacyManager.ALLY);
            audit(civ, player.getName(), "Formed an alliance with " + target.getName());
            // The target's audit entry has no acting player, so a null actor is passed.
            audit(target, null, "Formed an alliance with " + civ.getName());
            sender.sendMessage(messages.withPrefix("diplomacy.ally-success", "civ", target.getName()));
            UUID targetLeader = target.getLeaderId();
            if (targetLeader != null) {
                Player leader = Bukkit.getPlayer(targetLeader);
                if (leader != null) {
                    leader.sendMessage(messages.withPrefix("diplomacy.ally-notify", "civ", civ.getName()));
                }
            }
        } else {
            // endRelationship reports whether a relation existed; when none did, nothing is
            // audited or saved.
            if (!diplomacyManager.endRelationship(ownKey, targetKey)) {
                sender.sendMessage(messages.withPrefix("diplomacy.not-allied"));
                return true;
            }
            audit(civ, player.getName(), "Ended the alliance with " + target.getName());
            sender.sendMessage(messages.withPrefix("diplomacy.unally-success", "civ", target.getName()));
        }
        saveConfiguration();
        return true;
    }

    /**
     * Balance viewing needs only the server permission; deposits and withdrawals also need the
     * economy plugin, and withdrawals need the civilization's withdraw rank permission.
     */
    private boolean handleBank(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ bank <balance|deposit|withdraw> [amount]"));
            return true;
        }
        String action = args[1].toLowerCase();
        // Balance is answered before the economy check, so it works without Vault using plain
        // number formatting.
        if (action.equals("balance")) {
            if (!requirePermission(sender, "civilizations.bank.balance")) return true;
            sender.sendMessage(messages.withPrefix("bank.balance", "balance", formatMoney(civ.getBankBalance().doubleValue())));
            return true;
        }
        if (!vaultEnabled) {
            sender.sendMessage(messages.withPrefix("bank.no-economy"));
            return true;
        }
        if (action.equals("deposit")) {
            if (!requirePermission(sender, "civilizations.bank.deposit")) return true;
            if (args.length < 3) {
                sender.sendMessage(msg("general.usage", "usage", "/civ bank deposit <amount>"));
                return true;
            }
            double amount = parseAmount(sender, args[2]);
            // parseAmount returns -1 only after messaging the sender, and valid amounts are
            // strictly positive, so a negative result simply ends the command.
            if (amount < 0) return true; // parseAmount already messaged
            // Checking the player's balance first gives a clear message instead of relying on the
            // economy's failure response.
            if (econ.getBalance(player) < amount) {
                sender.sendMessage(messages.withPrefix("bank.not-enough-money"));
                return true;
            }
            // Money is taken from the player first, and the civilization is credited only after
            // the economy reports success, so a failed withdrawal changes nothing.
            EconomyResponse response = econ.withdrawPlayer(player, amount);
            if (response.transactionSuccess()) {
                civ.deposit(amount);
                civ.addDepositTotal(BigDecimal.valueOf(amount));
                audit(civ, player.getName(), "Deposited " + formatMoney(amount));
                sender.sendMessage(messages.withPrefix("bank.deposit-success", "amount", formatMoney(amount)));
                saveConfiguration();
            } else {
                sender.sendMessage(messages.withPrefix("bank.error", "error", response.errorMessage));
            }
            return true;
        }
        if (action.equals("withdraw")) {
            if (!requirePermission(sender, "civilizations.bank.withdraw")) return true;
            if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.WITHDRAW)) {
                sender.sendMessage(messages.withPrefix("bank.leader-only"));
                return true;
            }
            if (args.length < 3) {
                sender.sendMessage(msg("general.usage", "usage", "/civ bank withdraw <amount>"));
                return true;
            }
            double amount = parseAmount(sender, args[2]);
            if (amount < 0) return true;
            // The civilization balance is checked before withdrawing; civ.withdraw's own result is
            // checked again below.
            if (civ.getBankBalance().doubleValue() < amount) {
                sender.sendMessage(messages.withPrefix("bank.not-enough-funds"));
                return true;
            }
            // The treasury is debited before the player is paid; if the payment fails, the amount
            // is deposited back so the balance is unchanged.
            if (civ.withdraw(amount)) {
                EconomyResponse response = econ.depositPlayer(player, amount);
                if (response.transactionSuccess()) {
                    audit(civ, player.getName(), "Withdrew " + formatMoney(amount));
                    sender.sendMessage(messages.withPrefix("bank.withdraw-success", "amount", formatMoney(amount)));
                    saveConfiguration();
                } else {
                    civ.deposit(amount); // rollback
                    sender.sendMessage(messages.withPrefix("bank.error", "error", response.errorMessage));
                }
            }
            return true;
        }
        sender.sendMessage(msg("general.usage", "usage", "/civ bank <balance|deposit|withdraw> [amount]"));
        return true;
    }

    /** Parses, validates, and messages amount errors from /civ bank. Returns -1 on failure. */
    private double parseAmount(CommandSender sender, String raw) {
        // Returns a strictly positive finite amount, or -1 after sending the invalid-amount
        // message.
        try {
            double amount = Double.parseDouble(raw);
            // Double.parseDouble accepts "NaN" and "Infinity", and NaN compares false to 0, so the
            // explicit checks are needed to reject them.
            if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
                sender.sendMessage(messages.withPrefix("bank.invalid-amount"));
                return -1;
            }
            return amount;
        } catch (NumberFormatException e) {
            sender.sendMessage(messages.withPrefix("bank.invalid-amount"));
            return -1;
        }
    }

    private boolean handleGroup(CommandSender sender, String[] args) {
        // groupManager is created in onEnable even without the companion plugin, so this branch is
        // reached only before enable has completed.
        if (groupManager == null) {
            sender.sendMessage(messages.withPrefix("group.disabled"));
            return true;
        }
        return groupManager.handleCivilizationsGroupCommand(sender, args);
    }

    /**
     * Manages the civilization's custom ranks; every subcommand requires the manage-ranks rank
     * permission.
     */
    private boolean handleRank(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.MANAGE_RANKS)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ rank <list|create|delete|set|perm>"));
            return true;
        }
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "list":
                sender.sendMessage(msg("rank.header"));
                // The leader is listed first as holding all permissions, since the leader has no
                // entry in the rank map.
                sender.sendMessage(msg("rank.line", "rank", "Leader", "perms", "all permissions"));
                for (String rank : civ.getRankNames()) {
                    sender.sendMessage(msg("rank.line", "rank", rank, "perms", rankManager.describeRank(civ, rank)));
                }
                return true;
            case "create":
                if (args.length < 3) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ rank create <name>"));
                    return true;
                }
                // Rank names are 2 to 16 letters, digits, underscores or hyphens, which keeps them
                // usable as configuration path segments under ranks.
                String name = args[2];
                // Restrict rank names to safe config-key characters
                if (!name.matches("[A-Za-z0-9_-]{2,16}")) {
                    sender.sendMessage(messages.withPrefix("rank.invalid-name"));
                    return true;
                }
                // A non-null permission set means the rank already exists.
                if (civ.getRankPermissions(name) != null) {
                    sender.sendMessage(messages.withPrefix("rank.exists"));
                    return true;
                }
                civ.setRankPermissions(name, new HashSet<>());
                audit(civ, player.getName(), "Created rank " + name);
                sender.sendMessage(messages.withPrefix("rank.created", "rank", name));
                saveConfiguration();
                return true;
            case "delete":
                if (args.length < 3) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ rank delete <name>"));
                    return true;
                }
                if (!civ.removeRank(args[2])) {
                    sender.sendMessage(messages.withPrefix("rank.not-found"));
                    return true;
                }
                // Members who held the deleted rank, compared case-insensitively, fall back to the
                // plain Member rank.
                for (Map.Entry<UUID, String> entry : civ.getMemberRanks().entrySet()) {
                    if (entry.getValue().equalsIgnoreCase(args[2])) {
                        civ.setRankOf(entry.getKey(), "Member");
                    }
                }
                audit(civ, player.getName(), "Deleted rank " + args[2]);
                sender.sendMessage(messages.withPrefix("rank.deleted", "rank", args[2]));
                saveConfiguration();
                return true;
            case "set":
                if (args.length < 4) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ rank set <player> <rank>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null || !civ.getMemberIds().contains(target.getUniqueId())) {
                    sender.sendMessage(messages.withPrefix("rank.target-not-member"));
                    return true;
                }
                if (civ.isLeader(target.getUniqueId())) {
                    sender.sendMessage(messages.withPrefix("rank.cannot-change-leader"));
                    return true;
                }
                // "Member" is always accepted even without a permission set; any other rank must
                // exist.
                if (!args[3].equalsIgnoreCase("Member") && civ.getRankPermissions(args[3]) == null) {
                    sender.sendMessage(messages.withPrefix("rank.not-found"));
                    return true;
                }
                civ.setRankOf(target.getUniqueId(), args[3]);
                audit(civ, player.getName(), "Set " + target.getName() + "'s rank to " + args[3]);
                sender.sendMessage(messages.withPrefix("rank.set", "player", target.getName(), "rank", args[3]));
                saveConfiguration();
                return true;
            case "perm":
                if (args.length < 5) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ rank perm <rank> <permission> <true|false>"));
                    return true;
                }
                Set<String> perms = civ.getRankPermissions(args[2]);
                if (perms == null) {
                    sender.sendMessage(messages.withPrefix("rank.not-found"));
                    return true;
                }
                // Validate the permission id is a real one
                String permission = rankManager.normalizePermission(args[3]);
                if (permission == null) {
                    sender.sendMessage(messages.withPrefix("rank.invalid-permission"));
                    return true;
                }
                // Only "true", in any case, grants the permission; any other word, such as "yes",
                // revokes it.
                boolean enabled = args[4].equalsIgnoreCase("true");
                if (enabled) {
                    perms.add(permission);
                } else {
                    perms.remove(permission);
                }
                // The edited set is stored back under the rank name so the civilization holds the
                // change.
                civ.setRankPermissions(args[2], perms);
                audit(civ, player.getName(), (enabled ? "Granted " : "Revoked ") + permission + " for " + args[2]);
                sender.sendMessage(messages.withPrefix("rank.perm-updated",
                        "rank", args[2], "perm", permission, "state", String.valueOf(enabled)));
                saveConfiguration();
                return true;
            default:
                sender.sendMessage(msg("general.usage", "usage", "/civ rank <list|create|delete|set|perm>"));
                return true;
        }
    }

    /**
     * Without a subcommand, or with "list", shows every upgrade with its current tier; "buy"
     * delegates the purchase to the upgrade manager.
     */
    private boolean handleUpgrade(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            player.sendMessage(msg("upgrade.header",
                    "balance", formatMoney(civ.getBankBalance().doubleValue())));
            for (UpgradeManager.Upgrade upgrade : upgradeManager.getUpgrades()) {
                // The displayed cost is that of the next tier, getCost(tier); at the maximum tier
                // a dash is shown instead.
                int tier = civ.getUpgradeTier(upgrade.getId());
                player.sendMessage(msg("upgrade.line",
                        "upgrade", upgrade.getDisplayName(),
                        "tier", tier + "/" + upgrade.getMaxTier(),
                        "cost", tier >= upgrade.getMaxTier() ? "-" : formatMoney(upgrade.getCost(tier))));
                player.sendMessage(msg("upgrade.line-description", "description", upgrade.getDescription()));
            }
            return true;
        }
        if (!args[1].equalsIgnoreCase("buy")) {
            player.sendMessage(msg("general.usage", "usage", "/civ upgrade <list|buy <upgrade>>"));
            return true;
        }
        // Listing is open to every member, but buying requires the upgrade rank permission and the
        // economy plugin.
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.UPGRADE)) {
            player.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        if (!vaultEnabled) {
            player.sendMessage(messages.withPrefix("bank.no-economy"));
            return true;
        }
        if (args.length < 3) {
            player.sendMessage(msg("general.usage", "usage", "/civ upgrade buy <upgrade>"));
            return true;
        }
        // The upgrade manager performs the purchase and returns the text to show; the
        // configuration is saved afterwards whatever the outcome.
        player.sendMessage(messages.withPrefix("upgrade.result", "result", upgradeManager.purchase(civ, args[2])));
        saveConfiguration();
        return true;
    }

    /**
     * "borders" toggles the continuous border view; otherwise a numeric argument sets the radius
     * of a one-off text map.
     */
    private boolean handleMap(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.map")) return true;
        Player player = (Player) sender;
        if (args.length >= 2 && args[1].equalsIgnoreCase("borders")) {
            boolean enabled = mapManager.toggleBorders(player);
            player.sendMessage(messages.withPrefix(enabled ? "map.borders-on" : "map.borders-off"));
            return true;
        }
        int radius = 4;
        if (args.length >= 2) {
            try {
                // The radius is clamped to 1–8: "20" becomes 8, "0" becomes 1, and a non-number
                // keeps the default 4.
                radius = Math.max(1, Math.min(8, Integer.parseInt(args[1])));
            } catch (NumberFormatException ignored) {}
        }
        player.sendMessage(mapManager.render(player, radius));
        return true;
    }

    /**
     * Opens the flag editor for the chunk the player stands in, only on land owned by the player's
     * civilization.
     */
    private boolean handleFlags(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.flags")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        String key = chunkKey(player.getLocation());
        String owner = chunkOwnerIndex.get(key);
        // The owner key is compared with the player's civilization key, so standing in an ally's
        // chunk is refused.
        if (owner == null || !owner.equalsIgnoreCase(civ.getName().toLowerCase())) {
            sender.sendMessage(messages.withPrefix("flags.not-your-land"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.FLAGS)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        // The chunk key and owner are handed to the GUI; clicks are later routed back through
        // onInventoryClick using the player's location at that time.
        flagGuiManager.open(player, key, owner);
        return true;
    }

    /**
     * Lists, sets, deletes or teleports to named civilization warps; all but listing require the
     * warps rank permission.
     */
    private boolean handleWarp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        // Listing needs only membership and reports when there are no warps.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            Set<String> names = civ.getWarpNames();
            if (names.isEmpty()) {
                player.sendMessage(messages.withPrefix("warp.none"));
            } else {
                player.sendMessage(msg("warp.list", "warps", String.join(", ", names)));
            }
            return true;
        }
        String sub = args[1].toLowerCase();
        if (sub.equals("set")) {
            if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.WARPS)) {
                player.sendMessage(messages.withPrefix("general.no-permission"));
                return true;
            }
            // A period would split the name into nested sections of the saved configuration.
            if (args.length < 3 || args[2].contains(".")) {
                player.sendMessage(msg("general.usage", "usage", "/civ warp set <name>"));
                return true;
            }
            int max = getConfig().getInt("warps.max-per-civilization", 5);
            // Replacing an existing warp is allowed even at the cap: with a limit of 5 and five
            // warps, setting an existing name passes while a sixth new name is refused.
            if (civ.getWarpNames().size() >= max && civ.getWarp(args[2]) == null) {
                player.sendMessage(messages.withPrefix("warp.limit", "max", String.valueOf(max)));
                return true;
            }
            civ.addWarp(args[2], StoredLocation.from(player.getLocation()));
            audit(civ, player.getName(), "Set the warp " + args[2]);
            player.sendMessage(messages.withPrefix("warp.set", "name", args[2]));
            saveConfiguration();
            return true;
        }
        if (sub.equals("delete")) {
            if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.WARPS)) {
                player.sendMessage(messages.withPrefix("general.no-permission"));
                return true;
            }
            if (args.length < 3 || !civ.removeWarp(args[2])) {
                player.sendMessage(messages.withPrefix("warp.not-found"));
                return true;
            }
            audit(civ, player.getName(), "Deleted the warp " + args[2]);
            player.sendMessage(messages.withPrefix("warp.deleted", "name", args[2]));
            saveConfiguration();
            return true;
        }
        // Teleport to warp
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.WARPS)) {
            player.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        // Any other word is treated as a warp name to teleport to.
        StoredLocation warp = civ.getWarp(args[1]);
        if (warp == null) {
            player.sendMessage(messages.withPrefix("warp.not-found"));
            return true;
        }
        // A warp whose world is not loaded cannot be resolved and gets its own message.
        Location location = warp.resolve();
        if (location == null) {
            player.sendMessage(messages.withPrefix("warp.world-unloaded"));
            return true;
        }
        // Warp and spawn teleports share one per-player cooldown.
        if (!isPlayerCooldownReady(player, "warp")) return true;
        player.teleport(location);
        player.sendMessage(messages.withPrefix("warp.teleported", "name", args[1]));
        return true;
    }

    private boolean handleVault(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.vault")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        // The vault manager opens the treasury window; its contents are handed back through
        // onInventoryClose.
        vaultManager.open(player, civ);
        return true;
    }

    /**
     * Shows a leaderboard for a metric, "level" by default; an invalid metric is rejected before
     * the player-only check, so the console sees the metric error first.
     */
    private boolean handleTop(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "civilizations.top")) return true;
        if (args.length >= 2 && !statsManager.isValidMetric(args[1])) {
            sender.sendMessage(messages.withPrefix("stats.invalid-metric"));
            return true;
        }
        // Only metrics accepted by isValidMetric reach here when an argument is given.
        String metric = args.length >= 2 ? args[1] : "level";
        if (sender instanceof Player) {
            statsManager.sendLeaderboard((Player) sender, metric);
        } else {
            sender.sendMessage(messages.withPrefix("general.players-only"));
        }
        return true;
    }

    private boolean handleLog(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.withPrefix("general.players-only"));
            return true;
        }
        if (!requirePermission(sender, "civilizations.log")) return true;
        Player player = (Player) sender;
        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            sender.sendMessage(messages.withPrefix("general.not-in-civ"));
            return true;
        }
        if (!rankManager.hasPermission(civ, player.getUniqueId(), RankManager.LOG)) {
            sender.sendMessage(messages.withPrefix("general.no-permission"));
            return true;
        }
        int page = 1;
        if (args.length >= 2) {
            // A non-numeric page stays 1; the audit log manager is given the raw number to open.
            try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
        }
        auditLog.open(player, civ, page);
        return true;
    }

    // ─── GUI click routing ─────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Windows are recognized by title in this order: flag editor, audit log, treasury vault,
        // then the civilization summary and member list.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // Flag GUI, matched by title.
        if (flagGuiManager != null && title.equals(FlagGuiManager.TITLE)) {
            // Clicks in the flag editor never move items; the chunk key is recomputed from the
            // player's current location.
            event.setCancelled(true);
            Civilization civ = getCivilizationFor(player);
            if (civ == null) return;
            String key = chunkKey(player.getLocation());
            flagGuiManager.handleClick(player, event.getRawSlot(), key, chunkOwnerIndex.get(key), civ);
            return;
        }

        // Audit log pagination
        if (auditLog != null && auditLog.isLogTitle(title)) {
            // Clicks in the audit log are cancelled; raw slot 18 opens the previous page and 26
            // the next, using the page number parsed from the title.
            event.setCancelled(true);
            Civilization civ = getCivilizationFor(player);
            if (civ == null) return;
            int page = auditLog.parsePage(title);
            if (event.getRawSlot() == 18) {
                auditLog.open(player, civ, page - 1);
            } else if (event.getRawSlot() == 26) {
                auditLog.open(player, civ, page + 1);
            }
            return;
        }

        // Treasury vault GUI is a real container — arbitrary item moves allowed
        if (vaultManager != null && vaultManager.isVaultTitle(title)) {
            // The treasury is a real container, so clicks are not cancelled and item moves are
            // allowed.
            return;
        }

        Civilization civ = getCivilizationFor(player);
        if (civ == null) {
            return;
        }
        // Titles are compared with the clicking player's own civilization name, so the windows
        // respond only to members of the civilization shown.
        if (title.equals("§6" + civ.getName())) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) {
                return;
            }
            // Clicking any non-empty slot of the summary window opens the member list.
            openMembersGui(player, civ);
        } else if (title.equals("§6" + civ.getName() + " Members")) {
            // The member list is read-only: clicks are cancelled and do nothing else.
            event.setCancelled(true);
        }
    }

    /** A closing vault window hands its contents to the vault manager to be kept. */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only treasury windows closed by a player are handed to the vault manager.
        if (event.getPlayer() instanceof Player && vaultManager != null && vaultManager.isVaultTitle(event.getView().getTitle())) {
            vaultManager.handleClose((Player) event.getPlayer(), event.getInventory());
        }
    }

    /**
     * Fills a 27-slot window with heads; addItem places each in the next free slot, so at most 27
     * heads are shown.
     */
    private void openMembersGui(Player player, Civilization civ) {
        Inventory gui = Bukkit.createInventory(null, 27, "§6" + civ.getName() + " Members");
        UUID leaderId = civ.getLeaderId();
        if (leaderId != null) {
            // The leader is added first with the Leader label, then skipped in the loop below.
            gui.addItem(head(leaderId, "§6", "Leader"));
        }
        for (UUID memberId : civ.getMemberIds()) {
            if (memberId.equals(leaderId)) continue;
            gui.addItem(head(memberId, "§f", civ.getRankOf(memberId)));
        }
        player.openInventory(gui);
    }

    private ItemStack head(UUID uuid, String color, String rank) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            // Players the server has no name for are shown by UUID string.
            meta.setDisplayName(color + (offline.getName() == null ? uuid.toString() : offline.getName()));
            meta.setLore(Collections.singletonList("§6Rank: §f" + rank));
            item.setItemMeta(meta);
        }
        return item;
    }

    // ─── PvP rules ─────────────────────────────────────────────────────────────

    /** The player behind the damage: the damager, or the shooter of a projectile that hit another. */
    static Player attackingPlayer(EntityDamageByEntityEvent event) {
        // A projectile's shooter counts as the attacker unless the shooter is also the one hit.
        Object damager = event.getDamager();
        // A self-hit keeps the projectile as damager, which is not a Player, so null is returned
        // and no rule applies.
        if (damager instanceof Projectile && ((Projectile) damager).getShooter() != event.getEntity()) {
            damager = ((Projectile) damager).getShooter();
        }
        return damager instanceof Player ? (Player) damager : null;
    }

    /**
     * Cancels player-on-player damage between members of the same civilization, between
     * civilizations whose diplomacy protects them from PvP, and between players the group manager
     * shields.
     */
    @EventHandler
    public void onFriendlyFire(EntityDamageByEntityEvent event) {
        Player attacker = attackingPlayer(event);
        if (attacker == null || !(event.getEntity() instanceof Player)) {
            return;
        }
        Player victim = (Player) event.getEntity();
        String attackerCiv = playerCivilizations.get(attacker.getUniqueId());
        String victimCiv = playerCivilizations.get(victim.getUniqueId());
        // The civilization rules apply only when both players belong to one; players outside
        // civilizations are still checked for group protection.
        if (attackerCiv != null && victimCiv != null) {
            if (attackerCiv.equalsIgnoreCase(victimCiv)) {
                attacker.sendMessage(messages.withPrefix("pvp.same-civ"));
                event.setCancelled(true);
                return;
            }
            // The diplomacy manager decides protection from the two civilization keys, after the
            // same-civilization case has already returned.
            if (diplomacyManager.isPvpProtected(attackerCiv, victimCiv)) {
                attacker.sendMessage(messages.withPrefix("pvp.allied"));
                event.setCancelled(true);
                return;
            }
        }
        // Group friendly-fire protection
        if (groupManager != null && groupManager.shouldBlockGroupFriendlyFire(attacker, victim)) {
            // Group protection is checked last, so a same-civilization or allied hit shows only
            // its own message.
            attacker.sendMessage(messages.withPrefix("pvp.same-group"));
            event.setCancelled(true);
        }
    }

    /** Mark stats dirty whenever a player-kill occurs. */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only deaths with a killing player count, credited to the killer's civilization.
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            Civilization civ = getCivilizationFor(killer);
            if (civ != null) {
                civ.incrementPlayerKills();
                markStatsDirty();
            }
        }
    }

    // ─── Events ────────────────────────────────────────────────────────────────

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Flush pending stat changes when a player joins.
        if (isStatsDirty()) {
            // Joins flush kill counts changed since the last save; other changes are saved at the
            // moment they happen.
            saveConfiguration();
        }
    }

    /**
     * Drops the leaving player's transient state so invites, disband requests and cooldowns do not
     * survive a reconnect.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        pendingInvites.remove(id);
        disbandConfirmations.remove(id);
        teleportCooldowns.remove(id);
        if (territoryManager != null) territoryManager.clearNotices(id);
        if (chatManager != null) chatManager.clear(id);
        if (vaultManager != null) vaultManager.clear(id);
    }

    // ─── Tab completion ────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returns completions for the word being typed; beyond the first word, candidates are
        // gathered per subcommand and then filtered by prefix.
        List<String> result = new ArrayList<>();
        // The first word is matched case-insensitively against the subcommand list, in its listed
        // order.
        if (args.length == 1) {
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0].toLowerCase())) {
                    result.add(sub);
                }
            }
            return result;
        }
        // Group completions are delegated in full and bypass the final filtering.
        if (args[0].equalsIgnoreCase("group")) {
            return groupManager == null ? Collections.emptyList() : groupManager.tabCompleteGroup(args);
        }
        // The second word is used to narrow the civilization and player lists, while the final
        // filter uses the last word; for a two-word command they are the same.
        String second = args.length >= 2 ? args[1].toLowerCase() : "";
        // Suggestions for the word being typed are matched against that word, the last one.
        String last = args[args.length - 1].toLowerCase();
        switch (args[0].toLowerCase()) {
            case "info":
            case "setspawn":
            case "ally":
            case "unally":
                // Civilization keys are matched by prefix, but display names are suggested, so
                // typing "ro" offers "Rome".
                for (String key : civilizations.keySet()) {
                    if (key.startsWith(second)) {
                        result.add(civilizations.get(key).getName());
                    }
                }
                break;
            case "invite":
            case "kick":
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.getName().toLowerCase().startsWith(second)) {
                        result.add(online.getName());
                    }
                }
                break;
            case "rank":
                // Rank completion depends on position: the action at word two, online players for
                // set at word three, and permission ids for perm at word four.
                if (args.length == 2) {
                    result.addAll(Arrays.asList("list", "create", "delete", "set", "perm"));
                } else if (args.length == 3 && args[1].equalsIgnoreCase("set")) {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (online.getName().toLowerCase().startsWith(last)) {
                            result.add(online.getName());
                        }
                    }
                } else if (args.length == 4 && args[1].equalsIgnoreCase("perm")) {
                    result.addAll(Arrays.asList(RankManager.permissionSuggestions()));
                }
                break;
            case "upgrade":
                if (args.length == 2) {
                    result.addAll(Arrays.asList("list", "buy"));
                } else if (args.length == 3 && args[1].equalsIgnoreCase("buy")) {
                    for (UpgradeManager.Upgrade upgrade : upgradeManager.getUpgrades()) {
                        result.add(upgrade.getId());
                    }
                }
                break;
            case "bank":
                result.addAll(Arrays.asList("balance", "deposit", "withdraw"));
                break;
            case "warp":
                if (args.length == 2) {
                    result.addAll(Arrays.asList("list", "set", "delete"));
                }
                break;
            case "map":
                result.add("borders");
                break;
            case "top":
                result.addAll(Arrays.asList(StatsManager.METRICS));
                break;
        }
        // Every candidate is kept only if it starts with the last word, ignoring case: "/civ rank
        // pe" yields "perm".
        List<String> filtered = new ArrayList<>();
        for (String entry : result) {
            if (entry.toLowerCase().startsWith(last)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

}
