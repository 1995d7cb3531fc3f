package me.example.civilizations;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps a rolling, per-civilization audit log. Entries are stored as
 * pre-formatted strings ("MM-dd HH:mm &lt;actor&gt; &lt;message&gt;") under a {@code log} list
 * on each civilization's config section, capped by {@code log.max-entries}.
 *
 * <p>The log GUI shows entries newest-first across paginated items; its inventory
 * titles start with {@link #TITLE}.</p>
 */
public class AuditLogManager {

    public static final String TITLE = ChatColor.DARK_GRAY + "Civilization Log";

    private final CivilizationsPlugin plugin;
    /**
     * Keys are always lowercased, so every lookup by civilization name is case-insensitive. Each
     * deque holds entries newest-first.
     */
    private final Map<String, Deque<String>> logs = new HashMap<>();
    private final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
    private int maxEntries;

    public AuditLogManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
        // The cap is read only once, here; a changed config value applies only to a new manager.
        this.maxEntries = plugin.getConfig().getInt("log.max-entries", 45);
    }

    /** Records a new entry for the given civilization. */
    public void add(String civKey, String actor, String message) {
        if (civKey == null) return;
        // With a null actor the entry is just the timestamp and the message, with no doubled
        // space.
        String entry = format.format(new Date()) + " " + (actor == null ? "" : actor + " ") + message;
        Deque<String> deque = logs.computeIfAbsent(civKey.toLowerCase(), k -> new ArrayDeque<>());
        deque.addFirst(entry);
        // Drops the oldest entries from the tail; with a cap of 45, the 46th add removes the
        // oldest entry.
        while (deque.size() > maxEntries) {
            deque.removeLast();
        }
    }

    /** Clears the log for a civilization. */
    public void clear(String civKey) {
        // A null key throws NullPointerException here, as it does in rename and getEntries.
        logs.remove(civKey.toLowerCase());
    }

    /** Moves a log to a new civilization key. */
    public void rename(String oldKey, String newKey) {
        Deque<String> deque = logs.remove(oldKey.toLowerCase());
        if (deque != null) {
            logs.put(newKey.toLowerCase(), deque);
        }
    }

    /** Snapshot of a civilization's log entries, newest first. */
    public List<String> getEntries(String civKey) {
        Deque<String> deque = logs.get(civKey.toLowerCase());
        // Returns a copy, so callers may modify it; an unknown key yields an empty list.
        return deque == null ? new ArrayList<>() : new ArrayList<>(deque);
    }

    /** Restores logs from the applicable section of the config. */
    public void load(ConfigurationSection civsSection) {
        logs.clear();
        for (String key : civsSection.getKeys(false)) {
            List<String> entries = civsSection.getStringList(key + ".log");
            // A civilization with no stored entries gets no deque, which matches the empty-list
            // fallback in getEntries.
            if (entries.isEmpty()) continue;
            Deque<String> deque = new ArrayDeque<>(entries);
            logs.put(key.toLowerCase(), deque);
        }
    }

    /** Writes every civilization's log back into the config. */
    public void save(FileConfiguration config) {
        for (Map.Entry<String, Deque<String>> entry : logs.entrySet()) {
            // Entries are written in deque order, newest first, and load restores that order
            // unchanged.
            config.set("civilizations." + entry.getKey() + ".log", new ArrayList<>(entry.getValue()));
        }
    }

    /** Opens the log GUI for a player at a given 1-based page. */
    public void open(Player player, Civilization civ, int page) {
        List<String> entries = getEntries(civ.getName());
        int perPage = 18;
        // There is always at least one page, even for an empty log. 40 entries give ceil(40/18) =
        // 3 pages, and the last page starts at index 36 with 4 entries.
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / perPage));
        page = Math.max(1, Math.min(page, totalPages));

        // The title must hold TITLE, a space, then "N/M" for parsePage to read the page back.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE + " " + page + "/" + totalPages);
        int start = (page - 1) * perPage;
        for (int i = 0; i < perPage && start + i < entries.size(); i++) {
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.YELLOW + entries.get(start + i));
                meta.setLore(Arrays.asList(ChatColor.GRAY + "Page " + page + " of " + totalPages));
                item.setItemMeta(meta);
            }
            inv.setItem(i, item);
        }
        // Slots 0-17 hold entries and the bottom row is for navigation: previous at slot 18, next
        // at slot 26.
        if (page > 1) {
            inv.setItem(18, navItem(Material.ARROW, ChatColor.GREEN + "Previous Page"));
        }
        if (page < totalPages) {
            inv.setItem(26, navItem(Material.ARROW, ChatColor.GREEN + "Next Page"));
        }
        player.openInventory(inv);
    }

    private ItemStack navItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Whether an inventory title belongs to the log GUI. */
    public boolean isLogTitle(String title) {
        return title != null && title.startsWith(TITLE);
    }

    /** The 1-based page number encoded in a log GUI title. */
    public int parsePage(String title) {
        try {
            // "Civilization Log 2/5" gives the tail "2/5" and page 2; a null or malformed title
            // falls back to page 1.
            String tail = title.substring(TITLE.length()).trim();
            return Integer.parseInt(tail.split("/")[0]);
        } catch (Exception e) {
            return 1;
        }
    }
}
