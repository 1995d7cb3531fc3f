/*
 * Listens for world events and cancels or trims those that happen inside chunks owned by a
 * civilization. Each handler first resolves the chunk owner and returns early for unclaimed land.
 * Block break, place and interact actions then pass through canEdit, so bypass holders, members of
 * the owning civilization and anyone the diplomacy manager lets through are not blocked. What
 * remains is blocked only when that chunk's flag for the action is on. Denied players are told
 * through deny, which rate-limits notices per player in lastProtectionNotice.
 */
package me.example.civilizations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Enforces chunk-level territory protection.
 *
 * Breaking / placing blocks, interacting with containers, triggering door
 * and button mechanisms, starting fires, explosions, monster spawning and
 * fighting inside claimed land can all be permitted or denied per chunk.
 */
public class TerritoryProtectionManager implements Listener {

    private final CivilizationsPlugin plugin;
    /**
     * Epoch milliseconds of the last protection notice sent to each player; an entry stays until
     * clearNotices removes it.
     */
    private final Map<UUID, Long> lastProtectionNotice = new HashMap<>();

    public TerritoryProtectionManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean hasBypass(Player player) {
        return player.hasPermission("civilizations.bypass") || player.isOp();
    }

    /**
     * The config value territory.protection.<flag>, itself true when the key is missing, is passed
     * to getChunkFlag as the default, so every protection starts out on.
     */
    private boolean flagEnabled(Location location, String flag) {
        String chunkKey = CivilizationsPlugin.chunkKey(location);
        boolean defaultValue = plugin.getConfig().getBoolean("territory.protection." + flag, true);
        return plugin.getChunkFlag(chunkKey, flag, defaultValue);
    }

    /**
     * Bypass is checked first, then a case-insensitive match of the player's civilization with the
     * owner. Last, the diplomacy manager decides, and it receives null for players who belong to
     * no civilization.
     */
    private boolean canEdit(Player player, String ownerCiv) {
        if (hasBypass(player)) {
            return true;
        }
        String playerCiv = plugin.playerCivilizations.get(player.getUniqueId());
        if (playerCiv != null && playerCiv.equalsIgnoreCase(ownerCiv)) {
            return true;
        }
        return plugin.diplomacyManager.canBypassProtection(playerCiv, ownerCiv);
    }

    /**
     * Sends at most one notice per player every two seconds, and the stored time moves only when a
     * message goes out. The caller has already cancelled the event; only the chat message is
     * dropped. Example: a notice at 0 ms silences one at 1500 ms, while one at 2100 ms is sent and
     * becomes the new reference.
     */
    private void deny(Player player, String message) {
        long now = System.currentTimeMillis();
        Long last = lastProtectionNotice.get(player.getUniqueId());
        if (last != null && now - last < 2000L) {
            return;
        }
        lastProtectionNotice.put(player.getUniqueId(), now);
        player.sendMessage(message);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Location location = event.getBlock().getLocation();
        String owner = plugin.getChunkOwnerCiv(location);
        if (owner == null) {
            return;
        }
        if (canEdit(event.getPlayer(), owner)) {
            return;
        }
        if (flagEnabled(location, "block-break")) {
            event.setCancelled(true);
            deny(event.getPlayer(), plugin.msg("territory.block-break", "civ", plugin.getCivDisplayName(owner)));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Location location = event.getBlock().getLocation();
        String owner = plugin.getChunkOwnerCiv(location);
        if (owner == null) {
            return;
        }
        if (canEdit(event.getPlayer(), owner)) {
            return;
        }
        if (flagEnabled(location, "block-place")) {
            event.setCancelled(true);
            deny(event.getPlayer(), plugin.msg("territory.block-place", "civ", plugin.getCivDisplayName(owner)));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (event.blockList().isEmpty()) {
            return;
        }
        // Iterates over a copy so that removing blocks from the event's own list cannot disturb
        // the loop.
        for (Block block : new ArrayList<>(event.blockList())) {
            String owner = plugin.getChunkOwnerCiv(block.getLocation());
            if (owner == null) {
                continue;
            }
            if (flagEnabled(block.getLocation(), "explosions")) {
                // Only blocks in claimed chunks with explosion protection are spared, whoever
                // caused the blast; the explosion still destroys blocks elsewhere.
                event.blockList().remove(block);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Only hostile mobs are filtered; other entities spawn in claimed land whatever the flag
        // says.
        if (!(event.getEntity() instanceof Monster)) {
            return;
        }
        String owner = plugin.getChunkOwnerCiv(event.getLocation());
        if (owner == null) {
            return;
        }
        if (flagEnabled(event.getLocation(), "mob-spawning")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        Location location = event.getBlock().getLocation();
        String owner = plugin.getChunkOwnerCiv(location);
        if (owner == null) {
            return;
        }
        if (!flagEnabled(location, "fire-spread")) {
            return;
        }
        // An ignition with no player, such as lightning or lava, is always cancelled while the
        // flag is on. Only players who can edit may light fires.
        Player player = event.getPlayer();
        if (player != null && canEdit(player, owner)) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        // Only spread whose source is fire is handled, and the owner and flag are taken from the
        // block being spread into, not from the source.
        if (event.getSource().getType() != Material.FIRE) {
            return;
        }
        Location location = event.getBlock().getLocation();
        String owner = plugin.getChunkOwnerCiv(location);
        if (owner == null) {
            return;
        }
        if (flagEnabled(location, "fire-spread")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        if (!isProtectedInteraction(block.getType())) {
            return;
        }
        Location location = block.getLocation();
        String owner = plugin.getChunkOwnerCiv(location);
        if (owner == null) {
            return;
        }
        if (canEdit(event.getPlayer(), owner)) {
            return;
        }
        if (flagEnabled(location, "interact")) {
            event.setCancelled(true);
            deny(event.getPlayer(), plugin.msg("territory.interact", "civ", plugin.getCivDisplayName(owner)));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        Player attacker = CivilizationsPlugin.attackingPlayer(event);
        if (attacker == null || !(event.getEntity() instanceof Player)) {
            return;
        }
        // The victim's position decides whose land the fight is in.
        Location location = event.getEntity().getLocation();
        String owner = plugin.getChunkOwnerCiv(location);
        // Unlike the block handlers, membership of the owning civilization does not exempt the
        // attacker. canFightIn alone decides, given the attacker's civilization (null without one)
        // and the owner.
        if (owner == null || hasBypass(attacker) || !flagEnabled(location, "pvp")) {
            return;
        }
        if (!plugin.diplomacyManager.canFightIn(plugin.playerCivilizations.get(attacker.getUniqueId()), owner)) {
            event.setCancelled(true);
            deny(attacker, plugin.msg("territory.pvp", "civ", plugin.getCivDisplayName(owner)));
        }
    }

    /**
     * Matches on the enum name, so suffixes cover whole families of variants: names ending in
     * SHULKER_BOX, _DOOR, _TRAPDOOR, _GATE, _BUTTON or _LEVER count, as do the listed containers
     * and plain LEVER. Example: OAK_TRAPDOOR matches _TRAPDOOR, but CRAFTING_TABLE matches
     * nothing.
     */
    private boolean isProtectedInteraction(Material type) {
        String name = type.name();
        if (name.endsWith("SHULKER_BOX")) {
            return true;
        }
        switch (name) {
            case "CHEST":
            case "TRAPPED_CHEST":
            case "BARREL":
            case "FURNACE":
            case "BLAST_FURNACE":
            case "SMOKER":
            case "HOPPER":
            case "DISPENSER":
            case "DROPPER":
            case "LECTERN":
            case "LEVER":
                return true;
            default:
                return name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_GATE")
                    || name.endsWith("_BUTTON") || name.endsWith("_LEVER");
        }
    }

    public void clearNotices(UUID uuid) {
        lastProtectionNotice.remove(uuid);
    }
}
