/*
 * Shares one live Inventory per civilization among everyone who opens its vault, and writes it
 * back to the civilization when a viewer closes it. open checks access, builds the inventory from
 * stored contents on first use and records the viewer in openVaults. handleClose removes the
 * viewer, drops the cached inventory once no viewer is left, and saves. clear forgets a viewer
 * without saving.
 */
package me.example.civilizations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A shared vault inventory for the members of a civilization.
 *
 * This manager opens the vault, stores its contents when it is closed and
 * tracks which player currently has which vault open.
 */
public class VaultManager {

    private static final String TITLE_PREFIX = "\u00a78Civilization Vault";

    private final CivilizationsPlugin plugin;
    private final Map<UUID, String> openVaults = new HashMap<>();
    private final Map<String, Inventory> activeInventories = new HashMap<>();

    public VaultManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    public int getSize(Civilization civ) {
        // Three rows plus one per vault tier, capped at six rows: tier 0 gives 27 slots and tier 3
        // gives 54.
        int rows = 3 + civ.getUpgradeTier("vault");
        return Math.min(54, rows * 9);
    }

    public String getTitle(Civilization civ) {
        return TITLE_PREFIX + " - " + civ.getName();
    }

    public void open(Player player, Civilization civ) {
        // Access is restricted only when vault.leader-only is true; then the leader or a rank with
        // the VAULT permission may open it.
        if (plugin.getConfig().getBoolean("vault.leader-only", false)
                && !civ.isLeader(player.getUniqueId())
                && !plugin.rankManager.hasPermission(civ, player.getUniqueId(), RankManager.VAULT)) {
            player.sendMessage(plugin.messages.withPrefix("vault.no-access"));
            return;
        }
        String civKey = civ.getName().toLowerCase();
        Inventory inv = activeInventories.get(civKey);
        // Reusing the cached inventory lets concurrent viewers see and edit the same slots. When
        // it is built, only stored items that fit the window are loaded.
        if (inv == null) {
            int size = getSize(civ);
            inv = Bukkit.createInventory(null, size, getTitle(civ));
            List<ItemStack> contents = civ.getVaultContents();
            for (int i = 0; i < Math.min(size, contents.size()); i++) {
                inv.setItem(i, contents.get(i));
            }
            activeInventories.put(civKey, inv);
        }
        openVaults.put(player.getUniqueId(), civKey);
        player.openInventory(inv);
    }

    public boolean isVaultTitle(String title) {
        return title != null && title.startsWith(TITLE_PREFIX);
    }

    public void handleClose(Player player, Inventory inventory) {
        String civKey = openVaults.remove(player.getUniqueId());
        if (civKey == null) {
            return;
        }
        if (!openVaults.containsValue(civKey)) {
            activeInventories.remove(civKey);
        }
        Civilization civ = plugin.civilizations.get(civKey);
        if (civ == null) {
            return;
        }
        List<ItemStack> contents = new ArrayList<>(Arrays.asList(inventory.getContents()));
        // Stored items beyond the window's size were not loaded, so they are kept after its slots.
        List<ItemStack> stored = civ.getVaultContents();
        // Example: 40 stored items and a 27-slot window save the 27 slots followed by stored items
        // 27 to 39.
        contents.addAll(stored.subList(Math.min(contents.size(), stored.size()), stored.size()));
        civ.setVaultContents(contents);
        plugin.saveConfiguration();
    }

    public void clear(UUID uuid) {
        String civKey = openVaults.remove(uuid);
        if (civKey != null && !openVaults.containsValue(civKey)) {
            activeInventories.remove(civKey);
        }
    }
}
