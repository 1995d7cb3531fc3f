/*
 * Tracks which chat channel each player has chosen and reroutes their chat to a limited audience.
 * Choices live in a concurrent map keyed by player UUID, where a missing entry means GLOBAL; the
 * command handler writes to it and the chat listener reads it. For a non-global channel the
 * listener cancels the normal broadcast and builds the recipients from online civilization members
 * plus any allies or origin-group members. It fills in the configured format template, sends it to
 * each recipient, and sends a prefixed copy to other online players holding the spy permission. A
 * failed lookup during chat, a mute, or a quit puts the player back in GLOBAL.
 */
package me.example.civilizations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Routes optional private chat channels for members of a civilization
 * (GLOBAL / CIV / ALLY / GROUP) via the {@code /civ chat} command. Plain
 * {@code /civ chat} with no arguments toggles the CIV channel.
 *
 * <p>Message formats are read from the config ({@code chat.civ-format},
 * {@code chat.ally-format}, {@code chat.group-format}, {@code chat.spy-prefix}),
 * and the leader may mute members from the civilization's channels.</p>
 */
public class ChatChannelManager implements Listener {

    /**
     * GLOBAL is the default and is never stored in the channel map.
     */
    public enum Channel { GLOBAL, CIV, ALLY, GROUP }

    private final CivilizationsPlugin plugin;
    /**
     * Holds only non-global choices. It is a ConcurrentHashMap because the async chat event can
     * read it off the main thread while commands and quit events write to it.
     */
    private final Map<UUID, Channel> playerChannels = new ConcurrentHashMap<>();

    public ChatChannelManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Players with no entry count as GLOBAL, so removing an entry is how a player returns to
     * global chat.
     */
    public Channel getChannel(UUID uuid) {
        return playerChannels.getOrDefault(uuid, Channel.GLOBAL);
    }

    /**
     * GLOBAL is stored by removing the entry, which keeps the map limited to players in a private
     * channel.
     */
    public void setChannel(UUID uuid, Channel channel) {
        if (channel == Channel.GLOBAL) {
            playerChannels.remove(uuid);
        } else {
            playerChannels.put(uuid, channel);
        }
    }

    public void clear(UUID uuid) {
        playerChannels.remove(uuid);
    }

    /** Maps a non-GLOBAL channel to its config key for the chat message format string. */
    private String formatKey(Channel channel) {
        // The chat listener returns early for GLOBAL before calling this, so the null branch is
        // not reached from there.
        switch (channel) {
            case CIV:   return "chat.civ-format";
            case ALLY:  return "chat.ally-format";
            case GROUP: return "chat.group-format";
            default:     return null; // GLOBAL has no custom format
        }
    }

    /**
     * Handles {@code /civ chat [civ|ally|group|off|mute <player>]}. With no sub-command
     * it toggles the CIV channel on/off.
     */
    public boolean handleChatCommand(Player player, String[] args) {
        // Both lookups must succeed before any channel changes. The civilizations map is keyed by
        // the name stored in playerCivilizations, so a stale name is reported as a missing
        // civilization.
        String civName = plugin.playerCivilizations.get(player.getUniqueId());
        if (civName == null) {
            player.sendMessage(ChatColor.RED + "You're not currently in any civilization!");
            return true;
        }
        Civilization civ = plugin.civilizations.get(civName);
        if (civ == null) {
            player.sendMessage(ChatColor.RED + "Your civilization couldn't be found!");
            return true;
        }

        // Shortcut: plain `/civ chat` toggles the CIV channel.
        if (args.length < 2) {
            if (getChannel(player.getUniqueId()) == Channel.CIV) {
                setChannel(player.getUniqueId(), Channel.GLOBAL);
                player.sendMessage(ChatColor.GREEN + "Civilization chat disabled. Everyone can see your messages again.");
            } else {
                setChannel(player.getUniqueId(), Channel.CIV);
                player.sendMessage(ChatColor.GREEN + "Civilization chat enabled. Only your civilization members will see your messages.");
            }
            return true;
        }

        // Sub-commands are matched case-insensitively. mute is handled separately because it needs
        // a leader check and a target name.
        String sub = args[1].toLowerCase();
        if (sub.equals("mute")) {
            return handleMuteCommand(player, civ, args);
        }

        switch (sub) {
            case "off":
                setChannel(player.getUniqueId(), Channel.GLOBAL);
                player.sendMessage(ChatColor.GREEN + "You are now chatting in global chat.");
                return true;
            case "civ":
                setChannel(player.getUniqueId(), Channel.CIV);
                player.sendMessage(ChatColor.GREEN + "Civilization chat enabled. Only your civilization members will see your messages.");
                return true;
            case "ally":
                setChannel(player.getUniqueId(), Channel.ALLY);
                player.sendMessage(ChatColor.LIGHT_PURPLE + "Allied chat enabled. Your civilization and its allies will see your messages.");
                return true;
            case "group":
                // Group chat is refused up front when there is no group manager or the sender's
                // origin has no group. collectRecipients checks both again each time a message is
                // sent.
                if (plugin.getGroupManager() == null || plugin.getGroupManager().getGroupNameForOriginOf(player) == null) {
                    player.sendMessage(ChatColor.RED + "You are not part of any origin group, so group chat is unavailable.");
                    return true;
                }
                setChannel(player.getUniqueId(), Channel.GROUP);
                player.sendMessage(ChatColor.GREEN + "Group chat enabled. Only members of your origin group will see your messages.");
                return true;
            default:
                player.sendMessage(ChatColor.RED + "Usage: /civ chat <civ|ally|group|off|mute>");
                return true;
        }
    }

    /** Leader-only chat mute toggle: {@code /civ chat mute <player>}. */
    private boolean handleMuteCommand(Player player, Civilization civ, String[] args) {
        // A non-leader is rejected before the arguments are even checked.
        if (!civ.isLeader(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Only the leader can mute members from civilization chat!");
            return true;
        }

        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /civ chat mute <player>");
            return true;
        }

        // Bukkit.getPlayer resolves only online players by name, so offline members cannot be
        // muted or unmuted with this command.
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Player not found!");
            return true;
        }

        // Check if target is in the same civilization
        if (!plugin.playerCivilizations.containsKey(target.getUniqueId()) ||
                !plugin.playerCivilizations.get(target.getUniqueId()).equalsIgnoreCase(civ.getName().toLowerCase())) {
            player.sendMessage(ChatColor.RED + "That player is not a member of your civilization!");
            return true;
        }

        // removeChatMuted returns true only if the target was muted, so repeated calls alternate
        // between unmute and mute. The membership check above compares the stored civilization
        // name case-insensitively with this civilization's name.
        if (civ.removeChatMuted(target.getUniqueId())) {
            target.sendMessage(ChatColor.GREEN + "You have been unmuted in civilization chat.");
            player.sendMessage(ChatColor.GREEN + target.getName() + " can now speak in civilization chat again.");
        } else {
            civ.addChatMuted(target.getUniqueId());
            target.sendMessage(ChatColor.RED + "You have been muted in civilization chat by your leader.");
            player.sendMessage(ChatColor.GREEN + target.getName() + " is now muted in civilization chat.");
        }
        // Saves right after each toggle instead of waiting for AutosaveTask, which saves only when
        // stats are flagged dirty.
        plugin.saveConfiguration();
        return true;
    }

    /** Intercepts non-global channel messages and routes them to the right recipient set. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // The handler runs at HIGHEST priority and skips cancelled events, so an earlier listener
        // can still block a message. GLOBAL players fall through to normal chat untouched.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Channel channel = getChannel(uuid);
        if (channel == Channel.GLOBAL) return; // not in a private channel — let chat through

        // If the civilization or its record is gone, the choice is dropped and the event is not
        // cancelled, so this message goes out as ordinary global chat.
        String civName = plugin.playerCivilizations.get(uuid);
        if (civName == null) {
            clear(uuid);
            return;
        }
        Civilization civ = plugin.civilizations.get(civName);
        if (civ == null) {
            clear(uuid);
            return;
        }
        // A muted member is reset to GLOBAL and the message is cancelled, so it reaches no one.
        // Their next message goes to global chat.
        if (civ.isChatMuted(uuid)) {
            clear(uuid);
            player.sendMessage(ChatColor.RED + "You are muted in your civilization's chat channels.");
            event.setCancelled(true);
            return;
        }

        // A null set means the group channel has become invalid. Unlike the lookups above, the
        // message is cancelled here instead of falling through to global chat.
        Set<UUID> recipients = collectRecipients(player, civ, channel);
        if (recipients == null) {
            clear(uuid);
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "That channel is no longer available. Your message was not sent; you are back in global chat.");
            return;
        }

        // formatKey is non-null here because GLOBAL returned early, and the fallback template is
        // used when the key is missing. {message} is replaced last, so placeholders the player
        // types, such as {civ}, stay literal. {group} is blank except on the GROUP channel.
        String formatKey = formatKey(channel);
        String rawFormat = plugin.getConfig().getString(formatKey, "{player}: {message}");
        String message = event.getMessage();
        String formatted = rawFormat.replace("{civ}", civ.getName())
                .replace("{group}", channel == Channel.GROUP && plugin.getGroupManager() != null
                        ? plugin.getGroupManager().getGroupNameForOriginOf(player) : "")
                .replace("{player}", player.getName())
                .replace("{message}", message);

        // The event is cancelled and every recipient is messaged directly; the null check skips
        // anyone who went offline after the set was built.
        event.setCancelled(true);
        for (UUID memberId : recipients) {
            Player recipient = Bukkit.getPlayer(memberId);
            if (recipient != null) {
                recipient.sendMessage(formatted);
            }
        }
        // Online players outside the recipient set who hold the spy permission get a prefixed copy.
        String spyPrefix = plugin.getConfig().getString("chat.spy-prefix", ChatColor.DARK_GRAY + "[Spy] ");
        // Spies who are already recipients get only the normal copy, not a duplicate.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!recipients.contains(online.getUniqueId()) && online.hasPermission("civilizations.chat.spy")) {
                online.sendMessage(spyPrefix + formatted);
            }
        }
    }

    /**
     * Resolves which online players should receive a channel message. For the GROUP
     * channel this checks the sender still belongs to a group; null means the channel is
     * no longer valid and the caller should cancel the send and reset the sender to
     * GLOBAL chat.
     */
    private Set<UUID> collectRecipients(Player player, Civilization civ, Channel channel) {
        // The sender's own civilization is included for every channel, and only members online at
        // this moment are added.
        Set<UUID> recipients = new HashSet<>();
        for (UUID memberId : civ.getMemberIds()) {
            if (Bukkit.getPlayer(memberId) != null) {
                recipients.add(memberId);
            }
        }
        if (channel == Channel.ALLY) {
            // Allies are looked up by the lowercased civilization name, and each ally name is used
            // directly as a key into the civilizations map. Unknown allies are skipped, and the
            // set removes overlapping members.
            for (String allyName : plugin.diplomacyManager.getAllies(civ.getName().toLowerCase())) {
                Civilization ally = plugin.civilizations.get(allyName);
                if (ally == null) continue;
                for (UUID memberId : ally.getMemberIds()) {
                    if (Bukkit.getPlayer(memberId) != null) {
                        recipients.add(memberId);
                    }
                }
            }
        } else if (channel == Channel.GROUP) {
            // Group membership is checked again at send time because the sender's origin group can
            // change after the channel was chosen. Returning null tells the caller to cancel the
            // message and reset the sender.
            CivilizationsGroupManager groupManager = plugin.getGroupManager();
            if (groupManager == null) return null;
            String groupName = groupManager.getGroupNameForOriginOf(player);
            if (groupName == null) return null;
            for (UUID memberId : groupManager.getGroupMemberIds(groupName)) {
                if (Bukkit.getPlayer(memberId) != null) {
                    recipients.add(memberId);
                }
            }
        }
        return recipients;
    }

    /**
     * Dropping the choice on quit means a player who rejoins starts in GLOBAL.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clear(event.getPlayer().getUniqueId());
    }
}
