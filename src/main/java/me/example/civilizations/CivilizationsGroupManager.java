/*
 * Keeps named groups, each tied to one Origins999 origin name and holding member UUIDs plus an
 * optional spawn, and mirrors them to groups.yml in the plugin data folder. The constructor loads
 * the file once. The create and setspawn subcommands, and any join that adds a member, rewrite the
 * whole file at once, and onDisable writes it again. Commands and tab completion branch on
 * args[1], because args[0] is the "group" word. The listeners choose a respawn point (group spawn,
 * then civilization spawn, then default spawn) and add joining players to the group matching their
 * chosen origin.
 */
package me.example.civilizations;

import com.origins999.Data;
import com.origins999.Origin;
import com.origins999.Origins999;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Optional integration with Origins999. Groups are created per origin, letting you run
 * /civ group <create|setspawn|spawn|info>. Group membership and per-group spawns
 * are auto-managed based on a player's chosen origin, and persisted in groups.yml.
 */
public class CivilizationsGroupManager implements Listener {
    private final CivilizationsPlugin plugin;
    private final Origins999 origins999Plugin;
    /**
     * Keyed by lower-cased group name at every write in this class, so lookups must lower-case the
     * name first.
     */
    private final Map<String, GroupData> groups = new HashMap<>();
    /**
     * Shares its keys with groups; saveGroupsConfig writes a spawn only when a group with the same
     * key exists, so a spawn without a group is lost on the next save.
     */
    private final Map<String, StoredLocation> groupSpawns = new HashMap<>();
    /**
     * A single YamlConfiguration is reused for load and save, so top-level keys other than
     * "groups" read from the file survive each save.
     */
    private final FileConfiguration groupsConfig;

    /**
     * origins999Plugin may be null. Commands then report group.disabled, tab completion is empty
     * and origin lookups return null, but groups loaded from file still count for friendly fire.
     */
    public CivilizationsGroupManager(CivilizationsPlugin plugin, Origins999 origins999Plugin) {
        this.plugin = plugin;
        this.origins999Plugin = origins999Plugin;
        this.groupsConfig = new YamlConfiguration();
        // Loading here fills both maps before any command or event method on this instance can
        // run.
        loadGroupsConfig();
    }

    private Logger getLogger() {
        return plugin.getLogger();
    }

    private String msg(String key, String... replacements) {
        return plugin.msg(key, replacements);
    }

    public void onEnable() {
    }

    /**
     * Final write on shutdown; earlier writes happen after each change.
     */
    public void onDisable() {
        saveGroupsConfig();
    }

    /**
     * For args ["group", "se"] the first branch returns ["setspawn"]. For "create" the third word
     * completes Origins999 origin names; for the other subcommands it completes existing group
     * keys, which are lower-case.
     */
    public List<String> tabCompleteGroup(String[] args) {
        if (origins999Plugin == null) {
            return Collections.emptyList();
        }
        if (args.length == 2) {
            return Arrays.asList("create", "setspawn", "info", "spawn").stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 3) {
            String sub = args[1].toLowerCase();
            if (sub.equals("create")) {
                return origins999Plugin.getOrigins().stream()
                        .map(Origin::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            }
            if (sub.equals("setspawn") || sub.equals("info") || sub.equals("spawn")) {
                return getGroups().keySet().stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }

    /**
     * A missing file is first copied from the bundled groups.yml resource. Any exception is logged
     * as severe and keeps whatever groups were read before it. A YAML key "Elves" is stored as
     * "elves".
     */
    private void loadGroupsConfig() {
        File groupsFile = new File(plugin.getDataFolder(), "groups.yml");
        if (!groupsFile.exists()) {
            plugin.saveResource("groups.yml", false);
        }
        try {
            groupsConfig.load(groupsFile);
            ConfigurationSection groupsSection = groupsConfig.getConfigurationSection("groups");
            if (groupsSection == null) return;
            for (String groupName : groupsSection.getKeys(false)) {
                ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);
                if (groupSection == null) continue;
                Set<UUID> members = new HashSet<>();
                // A bad entry drops only that UUID, with a warning; the rest of the group still
                // loads.
                for (String uuidStr : groupSection.getStringList("members")) {
                    try {
                        members.add(UUID.fromString(uuidStr));
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID in group " + groupName + ": " + uuidStr);
                    }
                }
                // A group with no "origin" entry gets the empty string.
                String originName = groupSection.getString("origin", "");
                groups.put(groupName.toLowerCase(), new GroupData(originName, members));
                StoredLocation spawn = StoredLocation.from(groupSection.getConfigurationSection("spawn"));
                if (spawn != null) groupSpawns.put(groupName.toLowerCase(), spawn);
            }
        } catch (Exception e) {
            getLogger().severe("Could not load groups.yml: " + e.getMessage());
        }
    }

    /**
     * Clearing the "groups" section first makes the file hold exactly the in-memory groups. For
     * key "elves" this writes groups.elves.members as UUID strings, groups.elves.origin, and
     * groups.elves.spawn when a spawn is stored.
     */
    public void saveGroupsConfig() {
        File groupsFile = new File(plugin.getDataFolder(), "groups.yml");
        groupsConfig.set("groups", null); // clear the old groups
        for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
            String path = "groups." + entry.getKey();
            // Store a list of UUIDs rather than the display names
            List<String> uuidStrings = new ArrayList<>();
            for (UUID uuid : entry.getValue().getMembers()) {
                uuidStrings.add(uuid.toString());
            }
            groupsConfig.set(path + ".members", uuidStrings);
            groupsConfig.set(path + ".origin", entry.getValue().getOriginName());
            StoredLocation spawn = groupSpawns.get(entry.getKey());
            if (spawn != null) spawn.write(groupsConfig, path + ".spawn");
        }
        try {
            groupsConfig.save(groupsFile);
        } catch (Exception e) {
            getLogger().severe("Could not save groups.yml: " + e.getMessage());
        }
    }

    /**
     * Every path returns true and reports problems to the sender as a message. The checks run in
     * order: integration present, permission (civilizations.group or op), then argument count.
     */
    public boolean handleCivilizationsGroupCommand(CommandSender sender, String[] args) {
        if (origins999Plugin == null) {
            sender.sendMessage(plugin.messages.withPrefix("group.disabled"));
            return true;
        }
        if (!sender.hasPermission("civilizations.group") && !sender.isOp()) {
            sender.sendMessage(plugin.messages.withPrefix("general.no-permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("general.usage", "usage", "/civ group <create|setspawn|spawn|info>"));
            return true;
        }
        switch (args[1].toLowerCase()) {
            case "create":
                if (args.length < 4) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ group create <origin_name> <group_name>"));
                    return true;
                }
                String requestedOriginName = args[2];
                String groupName = args[3];

                // The name is checked before the origin lookup, so an invalid name is reported
                // even when the origin is also unknown.
                if (!isValidName(groupName)) {
                    sender.sendMessage(plugin.messages.withPrefix("group.invalid-name"));
                    return true;
                }

                Origin origin = null;
                // Case-insensitive linear search; the first origin whose name matches wins.
                for (Origin o : origins999Plugin.getOrigins()) {
                    if (o.getName().equalsIgnoreCase(requestedOriginName)) {
                        origin = o;
                        break;
                    }
                }

                if (origin == null) {
                    sender.sendMessage(plugin.messages.withPrefix("group.unknown-origin", "origin", requestedOriginName));
                    String available = origins999Plugin.getOrigins().stream()
                            .map(Origin::getName)
                            .collect(Collectors.joining(", "));
                    sender.sendMessage(plugin.messages.withPrefix("group.available-origins", "origins", available));
                    return true;
                }

                // Existing groups are compared by lower-cased key, so "Elves" collides with
                // "elves".
                if (groups.containsKey(groupName.toLowerCase())) {
                    sender.sendMessage(plugin.messages.withPrefix("group.exists", "group", groupName));
                    return true;
                }

                // Find players currently online with this origin and seed the member set.
                Set<UUID> membersForGroup = new HashSet<>();
                // Only online players are seeded. Others are added later by onPlayerJoin, once
                // this group is the one getGroupNameForOriginOf returns for their origin.
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    Data.PlayerData playerData = origins999Plugin.getPlayerDataMap().get(onlinePlayer.getUniqueId());
                    if (playerData != null && playerData.hasChosenOrigin() && playerData.getOrigin().equalsIgnoreCase(origin.getName())) {
                        membersForGroup.add(onlinePlayer.getUniqueId());
                    }
                }
                // An empty group is still created; the sender only gets an extra notice.
                if (membersForGroup.isEmpty()) {
                    sender.sendMessage(plugin.messages.withPrefix("group.empty-created", "origin", origin.getName()));
                }

                // Stores the origin's own spelling from Origins999, not the typed argument, so
                // "elves" typed for origin "Elves" saves "Elves".
                groups.put(groupName.toLowerCase(), new GroupData(origin.getName(), membersForGroup));
                saveGroupsConfig();
                sender.sendMessage(plugin.messages.withPrefix("group.created", "group", groupName, "origin", origin.getName()));
                return true;

            case "setspawn":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(plugin.messages.withPrefix("general.players-only"));
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ group setspawn <group_name>"));
                    return true;
                }
                Player player = (Player) sender;
                String groupKey = args[2].toLowerCase();
                GroupData group = groups.get(groupKey);
                if (group == null) {
                    sender.sendMessage(plugin.messages.withPrefix("group.not-found", "group", args[2]));
                    return true;
                }

                // Verify the sender is actually a member of the named group.
                if (!group.contains(player.getUniqueId())) {
                    sender.sendMessage(plugin.messages.withPrefix("group.not-a-member", "group", args[2]));
                    return true;
                }

                Location loc = player.getLocation();
                // The sender's current location becomes the spawn, replacing any earlier one for
                // this key.
                groupSpawns.put(groupKey, StoredLocation.from(loc));
                saveGroupsConfig();
                sender.sendMessage(plugin.messages.withPrefix("group.spawn-set", "group", args[2]));
                return true;

            case "spawn":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(plugin.messages.withPrefix("general.players-only"));
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ group spawn <group_name>"));
                    return true;
                }
                Player player2 = (Player) sender;
                // The player's current origin decides membership. The typed name must equal that
                // group's key ignoring case, so "/civ group spawn Elves" passes for key "elves".
                String playerGroupName = getGroupNameForOriginOf(player2);
                if (playerGroupName == null) {
                    sender.sendMessage(plugin.messages.withPrefix("group.not-a-member", "group", args[2]));
                    return true;
                }
                if (!playerGroupName.equalsIgnoreCase(args[2])) {
                    sender.sendMessage(plugin.messages.withPrefix("group.not-a-member", "group", args[2]));
                    return true;
                }
                // playerGroupName is a map key, so it already matches groupSpawns' lower-case
                // keys.
                StoredLocation stored = groupSpawns.get(playerGroupName);
                Location spawnLoc = stored == null ? null : stored.resolve();
                // This covers both no stored spawn and a stored spawn that resolve() could not
                // turn into a Location.
                if (spawnLoc == null) {
                    sender.sendMessage(plugin.messages.withPrefix("group.no-spawn", "group", playerGroupName));
                    return true;
                }
                player2.teleport(spawnLoc);
                sender.sendMessage(plugin.messages.withPrefix("group.teleported", "group", playerGroupName));
                return true;

            // No player-only check, so the console can use info. The member count is the stored
            // set's size, whether or not those players are online.
            case "info":
                if (args.length < 3) {
                    sender.sendMessage(msg("general.usage", "usage", "/civ group info <group_name>"));
                    return true;
                }
                GroupData groupData = groups.get(args[2].toLowerCase());
                if (groupData == null) {
                    sender.sendMessage(plugin.messages.withPrefix("group.not-found", "group", args[2]));
                    return true;
                }
                StoredLocation groupStored = groupSpawns.get(args[2].toLowerCase());
                sender.sendMessage(plugin.messages.withPrefix("group.info",
                        "group", args[2],
                        "origin", groupData.getOriginName(),
                        "members", String.valueOf(groupData.getMembers().size()),
                        "spawn", groupStored == null ? msg("info.not-set") : groupStored.describe()));
                return true;

            default:
                sender.sendMessage(msg("general.usage", "usage", "/civ group <create|setspawn|spawn|info>"));
                return true;
        }
    }

    /** Group names are 1-32 letters, digits, underscores or hyphens. */
    private boolean isValidName(String name) {
        // "north_1" passes; "north folk" (space) and any 33-character name fail.
        return name != null && name.matches("[A-Za-z0-9_-]{1,32}");
    }

    /** Group name tied to a player's chosen Origins999 origin, or null if they have none/disabled. */
    public String getGroupNameForOriginOf(Player player) {
        // Matches the player's origin against each group's stored origin ignoring case. If several
        // groups share that origin, the first in HashMap iteration order is returned, as a
        // lower-case key.
        if (origins999Plugin == null) return null;
        Data.PlayerData playerData = origins999Plugin.getPlayerDataMap().get(player.getUniqueId());
        if (playerData == null || !playerData.hasChosenOrigin()) return null;
        String origin = playerData.getOrigin();
        for (Map.Entry<String, GroupData> entry : groups.entrySet()) {
            if (entry.getValue().getOriginName().equalsIgnoreCase(origin)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the read-only view from GroupData, or an empty set for an unknown group. A null
     * groupName throws NullPointerException from toLowerCase.
     */
    public Set<UUID> getGroupMemberIds(String groupName) {
        GroupData data = groups.get(groupName.toLowerCase());
        return data == null ? Collections.emptySet() : data.getMembers();
    }

    /**
     * True only when the group exists and the UUID was not already a member.
     */
    public boolean addMemberIfAbsent(String groupName, UUID uuid) {
        GroupData data = groups.get(groupName.toLowerCase());
        return data != null && data.addMemberIfAbsent(uuid);
    }

    /**
     * The live map is returned, so changes made by callers are written on the next save.
     */
    public Map<String, GroupData> getGroups() {
        return groups;
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        // Prefer Origins999 group spawn if the player is in a group
        String groupName = getGroupNameForOriginOf(player);
        if (groupName != null) {
            StoredLocation stored = groupSpawns.get(groupName);
            Location spawn = stored == null ? null : stored.resolve();
            if (spawn != null) {
                event.setRespawnLocation(spawn);
                return;
            }
        }

        // Otherwise use the player's civilization spawn, if any.
        String civKey = plugin.playerCivilizations.get(player.getUniqueId());
        // plugin.playerCivilizations maps a player UUID to a key in plugin.civilizations.
        if (civKey != null) {
            Civilization civ = plugin.civilizations.get(civKey);
            if (civ != null && civ.getSpawnPoint() != null) {
                Location spawn = civ.getSpawnPoint().resolve();
                if (spawn != null) {
                    event.setRespawnLocation(spawn);
                    return;
                }
            }
        }

        // No group spawn and no civilization spawn: fall back to the plugin's default spawn.
        if (plugin.defaultSpawn != null) {
            event.setRespawnLocation(plugin.defaultSpawn);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Without the integration, joins never change groups.
        if (origins999Plugin == null) return;
        // Only auto-join players who have already chosen an origin.
        Data.PlayerData playerData = origins999Plugin.getPlayerDataMap().get(player.getUniqueId());
        // This repeats the chosen-origin check that getGroupNameForOriginOf also makes, and
        // returns before the group scan.
        if (playerData == null || !playerData.hasChosenOrigin()) return;
        String groupName = getGroupNameForOriginOf(player);
        if (groupName == null) return;
        // The file is rewritten and the player told only when membership actually changed, so a
        // rejoining member causes no write.
        if (addMemberIfAbsent(groupName, player.getUniqueId())) {
            player.sendMessage(msg("group.auto-added", "group", groupName));
            saveGroupsConfig();
        }
    }

    /**
     * When "groups.friendly-fire" is true, nothing is blocked. Otherwise the hit is blocked if any
     * group's stored member set holds both players, for example both in "elves".
     */
    public boolean shouldBlockGroupFriendlyFire(Player attacker, Player victim) {
        if (plugin.getConfig().getBoolean("groups.friendly-fire", false)) return false;
        for (GroupData group : groups.values()) {
            if (group.contains(attacker.getUniqueId()) && group.contains(victim.getUniqueId())) return true;
        }
        return false;
    }

    /**
     * Keeps the member set passed in by reference. Callers of getMembers get a read-only view, so
     * changes go through addMemberIfAbsent and removeMember.
     */
    public static class GroupData {
        private final String originName;
        private final Set<UUID> members;

        public GroupData(String originName, Set<UUID> members) {
            this.originName = originName;
            this.members = members;
        }

        public boolean contains(UUID uniqueId) {
            return members.contains(uniqueId);
        }

        public boolean addMemberIfAbsent(UUID uniqueId) {
            // Set.add returns false for a UUID that is already present, which callers use to skip
            // saving and messaging.
            return members.add(uniqueId);
        }

        public boolean removeMember(UUID uniqueId) {
            return members.remove(uniqueId);
        }

        public String getOriginName() {
            return originName;
        }

        public Set<UUID> getMembers() {
            return Collections.unmodifiableSet(members);
        }
    }
}
