/*
 * Builds a 27-slot chest menu listing seven chunk flags and toggles one flag when its slot is
 * clicked. open places flag i in slot i, reading each flag's stored value for the chunk; when none
 * is stored, it uses the config key territory.protection.<flag>, which itself defaults to true.
 * handleClick checks the clicker's rank permission, flips the value, logs and saves it, then calls
 * open again so the icons show the new state.
 */
package me.example.civilizations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for the chunk flags panel.
 *
 * One slot per flag: block-break / block-place / pvp / explosions /
 * mob-spawning / fire-spread / interact. Each button's lore names the
 * current state and tells the clicker the click affordance.
 */
public class FlagGuiManager {

    public static final String TITLE = "§8Territory Flags";

    /** The flag names we expose, in GUI order. */
    private static final String[] FLAGS = {
            "block-break", "block-place", "pvp", "explosions",
            "mob-spawning", "fire-spread", "interact"
    };

    /**
     * ICONS and LABELS run parallel to FLAGS, so index i in all three arrays describes the same
     * flag; the three arrays must keep the same length and order.
     */
    private static final Material[] ICONS = {
            Material.IRON_PICKAXE, Material.BRICKS, Material.IRON_SWORD,
            Material.TNT, Material.ROTTEN_FLESH, Material.FLINT_AND_STEEL,
            Material.OAK_DOOR
    };

    private static final String[] LABELS = {
            "Block Break", "Block Place", "PvP", "Explosions",
            "Mob Spawning", "Fire Spread", "Interact"
    };

    private final CivilizationsPlugin plugin;

    public FlagGuiManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, String chunkKey, String ownerCiv) {
        // The menu has no holder and is recognised only by TITLE, so click handling elsewhere has
        // to match that exact string.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE);
        for (int i = 0; i < FLAGS.length; i++) {
            // true means protected. For example, with no stored flag and territory.protection.pvp
            // set to false, the PvP button reads Open.
            boolean protectedNow = plugin.getChunkFlag(
                    chunkKey, FLAGS[i],
                    plugin.getConfig().getBoolean(
                            "territory.protection." + FLAGS[i], true));
            ItemStack item = new ItemStack(ICONS[i]);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§e" + LABELS[i]);
                List<String> lore = new ArrayList<>();
                lore.add(protectedNow ? "§aProtected" : "§cOpen");
                lore.add("§7Click to toggle for this chunk.");
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(i, item);
        }
        player.openInventory(inv);
    }

    public void handleClick(Player player, int slot, String chunkKey,
                            String ownerCiv, Civilization civ) {
        // Only slots 0 to 6 hold buttons, so clicks on the empty slots 7 to 26, or on negative
        // slots, do nothing.
        if (slot < 0 || slot >= FLAGS.length) return;
        if (!plugin.rankManager.hasPermission(civ, player.getUniqueId(),
                RankManager.FLAGS)) {
            player.sendMessage(plugin.messages.withPrefix(
                    "general.no-permission"));
            return;
        }
        String flag = FLAGS[slot];
        boolean current = plugin.getChunkFlag(chunkKey, flag,
                plugin.getConfig().getBoolean(
                        "territory.protection." + flag, true));
        // The value is inverted, so a protected flag becomes open. The audit wording follows the
        // old value: when current is true, the entry reads "Opened the PvP flag".
        plugin.setChunkFlag(chunkKey, flag, !current);
        plugin.audit(civ, player.getName(),
                (current ? "Opened" : "Protected") + " the " + LABELS[slot] +
                        " flag");
        plugin.saveConfiguration();
        // Re-open to refresh the icons.
        open(player, chunkKey, ownerCiv);
    }
}
