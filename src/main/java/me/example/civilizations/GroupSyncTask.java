/*
 * A repeating task that keeps group membership in line with each online player's origin from the
 * Origins999 plugin. Each run finds that plugin and the group manager, and returns early if either
 * is missing or if there are no groups or no player data. For each player who has chosen an
 * origin, it adds them to the first group whose origin name matches, ignoring case, and removes
 * them from every group whose origin differs. The groups config is written once at the end, and
 * only if anything changed.
 */
package me.example.civilizations;

import com.origins999.Data;
import com.origins999.Origins999;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class GroupSyncTask extends BukkitRunnable {

    private final CivilizationsPlugin plugin;

    public GroupSyncTask(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // The plugin is looked up on every run rather than cached. A missing plugin, or one of a
        // different type, makes the run a no-op.
        Origins999 origins999 = Bukkit.getPluginManager().getPlugin("Origins999") instanceof Origins999
                ? (Origins999) Bukkit.getPluginManager().getPlugin("Origins999")
                : null;
        if (origins999 == null) {
            return;
        }

        CivilizationsGroupManager groupManager = plugin.getGroupManager();
        if (groupManager == null) {
            return;
        }

        Map<String, CivilizationsGroupManager.GroupData> groups = groupManager.getGroups();
        Map<UUID, Data.PlayerData> playerDataMap = origins999.getPlayerDataMap();
        if (groups.isEmpty() || playerDataMap.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Data.PlayerData data = playerDataMap.get(player.getUniqueId());
            if (data == null || !data.hasChosenOrigin()) {
                continue;
            }

            String origin = data.getOrigin();
            String matchingGroup = null;
            // Only the first matching group in map order gets the add. Later groups with the same
            // origin are neither joined nor left.
            for (Map.Entry<String, CivilizationsGroupManager.GroupData> entry : groups.entrySet()) {
                if (entry.getValue().getOriginName().equalsIgnoreCase(origin)) {
                    matchingGroup = entry.getKey();
                    break;
                }
            }

            if (matchingGroup != null) {
                if (groupManager.addMemberIfAbsent(matchingGroup, player.getUniqueId())) {
                    changed = true;
                    player.sendMessage(plugin.msg("group.auto-added", "group", matchingGroup));
                }
            }

            // Removal goes through GroupData directly, unlike the add. The loop walks a copy of
            // the groups map.
            for (Map.Entry<String, CivilizationsGroupManager.GroupData> entry : new HashMap<>(groups).entrySet()) {
                if (!entry.getValue().getOriginName().equalsIgnoreCase(origin)) {
                    if (entry.getValue().removeMember(player.getUniqueId())) {
                        changed = true;
                        player.sendMessage(plugin.msg("group.auto-removed", "group", entry.getKey()));
                    }
                }
            }
        }

        if (changed) {
            groupManager.saveGroupsConfig();
        }
    }
}
