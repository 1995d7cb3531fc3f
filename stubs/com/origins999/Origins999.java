// Stand-in for the Origins999 plugin: the known origins and each player's chosen origin, both
// set from the stand-in console's "origin" command.
package com.origins999;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class Origins999 extends JavaPlugin {
    private final Map<String, Origin> origins = new LinkedHashMap<>();
    private final Map<UUID, Data.PlayerData> playerData = new HashMap<>();

    public List<Origin> getOrigins() {
        return new ArrayList<>(origins.values());
    }

    public Map<UUID, Data.PlayerData> getPlayerDataMap() {
        return playerData;
    }

    /** The player has chosen the origin, which becomes known if it was not. */
    public void choose(UUID player, String originName) {
        Origin origin = origins.computeIfAbsent(originName.toLowerCase(), key -> new Origin(originName));
        playerData.put(player, new Data.PlayerData(origin.getName()));
    }
}
