package me.example.civilizations;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Directional diplomatic relationships between civilizations, with a proposal/accept flow.
 *
 * <p>Types: ally, truce, nap (non-aggression pact), vassal, overlord, embargo.
 * Symmetric relations (ally/truce/nap/embargo) are stored twice; vassal/overlord are
 * stored one-directionally each way, and the vassal pays tribute to its overlord.</p>
 */
public class DiplomacyManager {
    public static final String ALLY = "ally", TRUCE = "truce", NAP = "nap", VASSAL = "vassal",
            OVERLORD = "overlord", EMBARGO = "embargo";

    private final CivilizationsPlugin plugin;
    /** from civ -> (to civ -> type). One-directional; type is what `from` feels toward `to`. */
    private final Map<String, Map<String, String>> relationships = new HashMap<>();
    /** pending proposals: target civ -> (sender civ -> type) */
    private final Map<String, Map<String, String>> invites = new HashMap<>();

    public DiplomacyManager(CivilizationsPlugin plugin) {
        this.plugin = plugin;
    }

    // ==========================================
    // Queries
    // ==========================================

    /** The relationship type civ `a` has toward civ `b`, or null if none. */
    public String getRelationship(String a, String b) {
        if (a == null || b == null) return null;
        Map<String, String> m = relationships.get(a.toLowerCase());
        return m == null ? null : m.get(b.toLowerCase());
    }

    public boolean hasRelationship(String a, String b) {
        return getRelationship(a, b) != null;
    }

    /** All civs that `key` holds a given relationship type toward (directional). */
    public Set<String> getCivsByType(String key, String type) {
        Map<String, String> m = relationships.get(key.toLowerCase());
        if (m == null) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (e.getValue().equalsIgnoreCase(type)) out.add(e.getKey());
        }
        return out;
    }

    public Set<String> getAllies(String key) {
        return getCivsByType(key, ALLY);
    }

    /** Every civ this one has declared any relationship toward. */
    public Set<String> getRelatedCivs(String key) {
        Map<String, String> m = relationships.get(key.toLowerCase());
        return m == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(m.keySet());
    }

    public int countAllies(String key) {
        return getCivsByType(key, ALLY).size();
    }

    public static String describe(String type) {
        if (type == null) return "Neutral";
        switch (type.toLowerCase()) {
            case ALLY: return "Ally";
            case TRUCE: return "Truce";
            case NAP: return "Non-Aggression Pact";
            case VASSAL: return "Vassal of theirs";
            case OVERLORD: return "Overlord of them";
            case EMBARGO: return "Embargo (hostile)";
            default: return type;
        }
    }

    // ==========================================
    // Mutation
    // ==========================================

    /** Set a symmetric relationship (ally, truce, nap, embargo). */
    public void setSymmetric(String a, String b, String type) {
        relate(a, b, type);
        relate(b, a, type);
    }

    /** `overlord` subjugates `vassal`: overlord gets OVERLORD over vassal, vassal gets VASSAL over overlord. */
    public void setVassalage(String overlord, String vassal) {
        relate(overlord, vassal, OVERLORD);
        relate(vassal, overlord, VASSAL);
    }

    private void relate(String from, String to, String type) {
        // Both keys are lowercased, so every lookup must lowercase too, as the query methods do.
        relationships.computeIfAbsent(from.toLowerCase(), k -> new HashMap<>()).put(to.toLowerCase(), type);
    }

    /** Remove any relationship between the two civs, both directions. Returns true if anything changed. */
    public boolean endRelationship(String a, String b) {
        String an = a.toLowerCase(), bn = b.toLowerCase();
        boolean removed = false;
        Map<String, String> ma = relationships.get(an);
        if (ma != null && ma.remove(bn) != null) removed = true;
        Map<String, String> mb = relationships.get(bn);
        if (mb != null && mb.remove(an) != null) removed = true;
        // Inner maps left empty are dropped so a civ with no relations has no entry at all.
        if (ma != null && ma.isEmpty()) relationships.remove(an);
        if (mb != null && mb.isEmpty()) relationships.remove(bn);
        return removed;
    }

    /** Remove every relationship and pending invite involving this civ. */
    public void removeAllFor(String key) {
        String k = key.toLowerCase();
        relationships.remove(k);
        invites.remove(k);
        // This also strips entries that other civs hold toward this one, not just its own map.
        for (Map<String, String> m : relationships.values()) m.remove(k);
        for (Map<String, String> m : invites.values()) m.remove(k);
    }

    /** Re-point every relationship and pending invite that references {@code oldName} to {@code newName}. */
    public void renameCiv(String oldName, String newName) {
        String o = oldName.toLowerCase(), n = newName.toLowerCase();
        // If the names differ only in case, the lowercased keys are the same, so nothing needs
        // moving.
        if (o.equals(n)) return;
        Map<String, String> own = relationships.remove(o);
        if (own != null) relationships.put(n, own);
        Map<String, String> ownInvites = invites.remove(o);
        if (ownInvites != null) invites.put(n, ownInvites);
        for (Map<String, String> m : relationships.values()) {
            // Every civ that points at the old name is re-pointed, keeping the same type.
            String type = m.remove(o);
            if (type != null) m.put(n, type);
        }
        for (Map<String, String> m : invites.values()) {
            String type = m.remove(o);
            if (type != null) m.put(n, type);
        }
    }

    // ==========================================
    // Invites (proposal flow)
    // ==========================================

    public boolean hasInvite(String target, String sender) {
        Map<String, String> m = invites.get(target.toLowerCase());
        return m != null && m.containsKey(sender.toLowerCase());
    }

    public String getInviteType(String target, String sender) {
        Map<String, String> m = invites.get(target.toLowerCase());
        return m == null ? null : m.get(sender.toLowerCase());
    }

    /**
     * A newer proposal from the same sender replaces the older one, since there is one type per
     * sender.
     */
    public void sendInvite(String sender, String target, String type) {
        invites.computeIfAbsent(target.toLowerCase(), k -> new HashMap<>()).put(sender.toLowerCase(), type);
    }

    public boolean declineInvite(String target, String sender) {
        Map<String, String> m = invites.get(target.toLowerCase());
        if (m == null) return false;
        return m.remove(sender.toLowerCase()) != null;
    }

    public Map<String, String> getInvitesFor(String target) {
        Map<String, String> m = invites.get(target.toLowerCase());
        return m == null ? Collections.emptyMap() : Collections.unmodifiableMap(m);
    }

    // ==========================================
    // Territory / warfare policy
    // ==========================================

    /** True if these two civs' relationship forbids deliberate harm (ally/truce/nap/vassal/overlord). */
    public boolean isPvpProtected(String a, String b) {
        String r = getRelationship(a, b);
        if (r == null) return false;
        r = r.toLowerCase();
        return r.equals(ALLY) || r.equals(TRUCE) || r.equals(NAP) || r.equals(VASSAL) || r.equals(OVERLORD);
    }

    /** True if a non-member is allowed inside the owner's borders (ally/NAP/vassal/overlord under config). */
    public boolean canBypassProtection(String guestCiv, String ownerCiv) {
        if (guestCiv == null || ownerCiv == null) return false;
        // Setting this config to false turns off every relationship-based bypass.
        if (!plugin.getConfig().getBoolean("territory.allow-allies", true)) return false;
        String r = getRelationship(guestCiv, ownerCiv);
        if (r == null) return false;
        r = r.toLowerCase();
        return r.equals(ALLY) || r.equals(NAP) || r.equals(VASSAL) || r.equals(OVERLORD);
    }

    /**
     * May an attacker from {@code attackerCiv} fight inside {@code ownerCiv}'s territory?
     * Allowed for the owner's own civ, for civs that may bypass protection, and under an embargo.
     */
    public boolean canFightIn(String attackerCiv, String ownerCiv) {
        // Members of a civ may fight inside their own territory.
        if (attackerCiv != null && ownerCiv != null && attackerCiv.equalsIgnoreCase(ownerCiv)) return true;
        if (canBypassProtection(attackerCiv, ownerCiv)) return true;
        String r = getRelationship(attackerCiv, ownerCiv);
        // An embargo allows fighting inside the owner's territory, though it blocks entry under
        // canBypassProtection.
        return r != null && r.equalsIgnoreCase(EMBARGO);
    }

    // ==========================================
    // Tribute (vassal pays part of its bank upward)
    // ==========================================

    /**
     * Each vassal pays the configured percent of its current bank balance to its overlord,
     * transferred directly between the two civs' banks.
     */
    public void processTribute() {
        double percent = plugin.getConfig().getDouble("diplomacy.vassal-tribute-percent", 10.0);
        // Zero or a negative percent turns tribute off entirely.
        if (percent <= 0) return;

        for (Map.Entry<String, Civilization> entry : plugin.civilizations.entrySet()) {
            Civilization overlord = entry.getValue();
            // An overlord holds OVERLORD toward each of its vassals, so this yields that civ's
            // vassals.
            Set<String> vassals = getCivsByType(entry.getKey(), OVERLORD);
            for (String vassalKey : vassals) {
                Civilization vassal = plugin.civilizations.get(vassalKey);
                if (vassal == null) continue;
                BigDecimal balance = vassal.getBankBalance();
                if (balance.signum() <= 0) continue;
                // Tribute is percent of balance, rounded half-up to two decimals. For example,
                // 1234.56 at 10.0 is 123.456, which becomes 123.46. A balance of 0.04 gives 0.004,
                // which becomes 0.00 and is skipped below.
                BigDecimal tribute = balance.multiply(BigDecimal.valueOf(percent))
                        .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                if (tribute.signum() <= 0) continue;
                // The deposit only happens after a successful withdraw, so a refused withdraw
                // moves no money.
                if (vassal.withdraw(tribute)) {
                    overlord.deposit(tribute);
                    plugin.getLogger().info("Vassal tribute of " + tribute.toPlainString()
                            + " transferred from " + vassal.getName() + " to " + overlord.getName() + ".");
                    notifyLeader(overlord.getLeaderId(), "§6Your vassal " + vassal.getName()
                            + " paid tribute of §a" + tribute.toPlainString() + "§6.");
                    notifyLeader(vassal.getLeaderId(), "§6Your civilization paid tribute of §a"
                            + tribute.toPlainString() + "§6 to your overlord " + overlord.getName() + ".");
                }
            }
        }
    }

    private void notifyLeader(UUID leaderId, String message) {
        // A leader who is offline or has no id is silently skipped.
        if (leaderId == null) return;
        Player leader = Bukkit.getPlayer(leaderId);
        if (leader != null) leader.sendMessage(message);
    }

    // ==========================================
    // Persistence (reads the legacy flat `alliances:` map for backwards compatibility)
    // ==========================================

    public void load(FileConfiguration config) {
        relationships.clear();
        invites.clear();

        // Legacy: alliances.<civ>: [<ally>, ...] stored both directions.
        ConfigurationSection legacy = config.getConfigurationSection("alliances");
        if (legacy != null) {
            for (String key : legacy.getKeys(false)) {
                for (String other : legacy.getStringList(key)) {
                    // Each legacy entry is applied in both directions, so a list held by only one
                    // side still yields a symmetric alliance.
                    setSymmetric(key, other, ALLY);
                }
            }
        }

        // New: diplomacy.relationships.<civ>.<other> = type
        ConfigurationSection section = config.getConfigurationSection("diplomacy.relationships");
        if (section != null) {
            for (String civ : section.getKeys(false)) {
                ConfigurationSection inner = section.getConfigurationSection(civ);
                if (inner == null) continue;
                for (String other : inner.getKeys(false)) {
                    // The new section is read after the legacy list, so an entry for the same pair
                    // overwrites the legacy ally. A missing or non-string value defaults to ally.
                    relate(civ, other, inner.getString(other, ALLY));
                }
            }
        }
    }

    public void save(FileConfiguration config) {
        // Legacy alliances were loaded into the relationships, so they are written to this section
        // and the legacy "alliances" section is dropped. Pending invites are not written at all.
        config.set("alliances", null);
        config.set("diplomacy.relationships", null);
        for (Map.Entry<String, Map<String, String>> e : relationships.entrySet()) {
            for (Map.Entry<String, String> r : e.getValue().entrySet()) {
                config.set("diplomacy.relationships." + e.getKey() + "." + r.getKey(), r.getValue());
            }
        }
    }
}
