// Stand-in for the Bukkit API: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null when the server knows no name for this UUID. */
    String getName();

    UUID getUniqueId();
}
