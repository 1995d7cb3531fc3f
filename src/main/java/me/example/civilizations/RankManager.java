package me.example.civilizations;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Resolves whether a given player can do a given action inside their
 * civilization. The check is two-step:
 *
 * <ol>
 *   <li>Leader is always allowed.</li>
 *   <li>For everyone else, the permission set of the player's current
 *       rank must contain the permission; ranks without a stored set
 *       fall back to built-in defaults.</li>
 * </ol>
 *
 * Players with no rank get no permissions.
 */
public class RankManager {

    /**
     * hasPermission() uses an exact contains() check, so permission strings stored in rank sets
     * must match these constants exactly.
     */
    public static final String CLAIM = "claim";
    public static final String UNCLAIM = "unclaim";
    public static final String INVITE = "invite";
    public static final String KICK = "kick";
    public static final String SET_SPAWN = "set-spawn";
    public static final String WARPS = "warps";
    public static final String BUILD = "build";
    public static final String WITHDRAW = "withdraw";
    public static final String DIPLOMACY = "diplomacy";
    public static final String FLAGS = "flags";
    public static final String UPGRADE = "upgrade";
    public static final String MANAGE_RANKS = "manage-ranks";
    public static final String VAULT = "vault";
    public static final String LOG = "log";

    /** The full permission set, also used for suggestions. */
    public static final String[] ALL_PERMISSIONS = {
            CLAIM, UNCLAIM, INVITE, KICK, SET_SPAWN, WARPS, BUILD,
            WITHDRAW, DIPLOMACY, FLAGS, UPGRADE, MANAGE_RANKS,
            VAULT, LOG
    };

    private final CivilizationsPlugin plugin;

    public RankManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Seed the Officer and Member rank permissions when a civ's
     * rankPermissions map is empty. The defaults match what
     * {@link #defaultPermissions(String)} produces.
     */
    public void ensureDefaults(Civilization civ) {
        // Seeding happens only when the map is completely empty. A civ with any stored rank keeps
        // the rest unset, and those ranks fall back to defaultPermissions().
        if (!civ.getRankPermissionsMap().isEmpty()) return;
        // These sets must be kept identical to the ones in defaultPermissions(). Otherwise seeded
        // and unseeded civs grant different rights.
        civ.setRankPermissions("Officer", new HashSet<>(Arrays.asList(
                CLAIM, UNCLAIM, INVITE, WARPS, BUILD,
                FLAGS, VAULT, LOG)));
        civ.setRankPermissions("Member", new HashSet<>(Arrays.asList(
                WARPS, BUILD, VAULT)));
        // Officer / Member do NOT get WITHDRAW by default.
    }

    public boolean hasPermission(Civilization civ, UUID uuid, String permission) {
        if (civ == null || uuid == null) {
            return false;
        }
        // The leader bypasses rank sets entirely, including an empty stored set.
        if (civ.isLeader(uuid)) {
            return true;
        }
        Set<String> rankPerms = civ.getRankPermissions(civ.getRankOf(uuid));
        // A stored empty set is not null, so it grants nothing rather than falling back to the
        // defaults.
        if (rankPerms == null) {
            // No permissions stored for this player's rank; use the defaults.
            rankPerms = defaultPermissions(civ.getRankOf(uuid));
        }
        // The check is case-sensitive. Callers should pass one of the constants or the result of
        // normalizePermission().
        return rankPerms.contains(permission);
    }

    /**
     * The default-permissions set used when no rankPermissions entry
     * exists for a rank. Unknown or missing ranks get an empty set.
     */
    private Set<String> defaultPermissions(String rank) {
        if (rank == null) {
            // No rank, no grant.
            return new HashSet<>();
        }
        if (rank.equalsIgnoreCase("Officer")) {
            return new HashSet<>(Arrays.asList(
                    CLAIM, UNCLAIM, INVITE, WARPS, BUILD,
                    FLAGS, VAULT, LOG));
        }
        if (rank.equalsIgnoreCase("Member")) {
            return new HashSet<>(Arrays.asList(WARPS, BUILD, VAULT));
        }
        // Unknown ranks, including Leader, get nothing here. hasPermission() never reaches this
        // for a leader.
        return new HashSet<>();
    }

    /** Returns the canonical permission name for the given user input. */
    public String normalizePermission(String input) {
        if (input == null) {
            return null;
        }
        // Input is matched ignoring case and returned in the constant's spelling; for example,
        // "SET-SPAWN" becomes "set-spawn". Unknown input gives null.
        for (String perm : ALL_PERMISSIONS) {
            if (perm.equalsIgnoreCase(input)) {
                return perm;
            }
        }
        return null;
    }

    /**
     * Returns a short human-readable summary of what a rank grants.
     */
    public String describeRank(Civilization civ, String rank) {
        Set<String> perms = civ.getRankPermissions(rank);
        // rank must not be null whenever no set is stored for it. A Leader without a stored set is
        // described as having everything.
        if (perms == null && rank.equalsIgnoreCase("Leader")) {
            return "all permissions";
        }
        if (perms == null) {
            perms = defaultPermissions(rank);
        }
        if (perms.isEmpty()) {
            return "none";
        }
        // Copying into a LinkedHashSet keeps the source set's iteration order, not the
        // ALL_PERMISSIONS order.
        return String.join(", ", new LinkedHashSet<>(perms));
    }

    public static String[] permissionSuggestions() {
        // This returns the shared array itself, so callers must not modify it.
        return ALL_PERMISSIONS;
    }
}
