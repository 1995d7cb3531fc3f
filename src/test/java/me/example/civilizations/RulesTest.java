/*
 * Each test pushes one rule to its edges through Harness: name checks, member caps, rank
 * permissions, bank amounts, claim limits, upkeep and tribute, xp levels, pvp and territory by
 * relationship, disband, warps, origin groups and the respawn order. Settings change in one of two
 * ways. getConfig().set changes only the settings held in memory. Harness.config also saves the
 * file and reloads it, so any set made before it is written at the same time. Results are read
 * from the plugin's objects and from the messages that players received.
 */
package me.example.civilizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    @TempDir
    File folder;
    Harness h;

    @BeforeEach
    void start() {
        // Vault and Origins are present unless a restart passes --no-vault or --no-origins.
        h = new Harness(folder);
    }

    @Test
    void namesAreCheckedAndUniqueIgnoringCase() {
        // A one-letter name is refused as too short.
        h.run("join Alice", "join Bob", "Alice /civ create x");
        assertTrue(h.said("Alice").contains("Names are 2 to 24"));
        // "ROME" clashes with Rome because names are compared ignoring case.
        h.run("Alice /civ create bad.name", "Alice /civ create Rome", "Bob /civ create ROME");
        assertTrue(h.said("Bob").contains("already exists"));
        // A rename to a different case of the same name is allowed. The key stays "rome" and only
        // the shown name changes.
        h.run("Alice /civ rename ROME");
        assertEquals("ROME", h.civ("rome").getName());
        assertEquals(1, h.plugin().civilizations.size());
    }

    @Test
    void memberCapGrowsWithLevelAndUpgrades() {
        // With a cap of 1, the leader alone fills Rome, so the invitation is refused.
        h.config("max-members-per-civilization", 1);
        h.run("join Alice", "join Bob", "Alice /civ create Rome", "Alice /civ invite Bob");
        assertTrue(h.said("Alice").contains("full (1 members)"));
        h.config("leveling.xp-per-block-broken", 100);
        // One block at 100 xp brings level 2, which raises the cap from 1 to 3, so Bob can be
        // invited and join.
        h.run("break Alice 5 64 5", "Alice /civ invite Bob", "Bob /civ join");
        assertEquals(3, h.civ("rome").getEffectiveMaxMembers());
        assertEquals(2, h.civ("rome").getMemberCount());
        // With the setting at 0 the cap reads 0, yet placement from the console still adds Carol
        // and Dave.
        h.config("max-members-per-civilization", 0);
        h.run("join Carol", "join Dave", "console /civ create Gaul", "console /civ choose Carol Gaul", "console /civ choose Dave Gaul");
        assertEquals(0, h.civ("gaul").getEffectiveMaxMembers());
        assertEquals(2, h.civ("gaul").getMemberCount());
    }

    @Test
    void rankPermissionsAndDefaults() {
        h.rome();
        // A plain Member may neither claim chunk 1,0 nor withdraw money.
        h.run("tp Bob 20 65 0", "Bob /civ claim", "Bob /civ bank withdraw 1");
        assertNull(h.owner("world,1,0"));
        assertTrue(h.said("Bob").contains("may not withdraw"));
        // The default Officer rank may claim but may not kick.
        h.run("Alice /civ rank set Bob Officer", "Bob /civ claim", "Bob /civ kick Alice");
        assertEquals("rome", h.owner("world,1,0"));
        assertTrue(h.said("Bob").contains("permission"));
        // The value "yes" does not count as true, so it removes claim from Officer. "fly" is not a
        // known permission.
        h.run("Alice /civ rank perm Officer claim yes", "Bob /civ unclaim", "Alice /civ rank perm Officer fly true");
        assertFalse(h.civ("rome").getRankPermissions("Officer").contains("claim"));
        assertTrue(h.said("Alice").contains("Unknown permission"));
        // There are three refusals here: the leader's rank is fixed, Officer already exists, and
        // Nobody is not a rank, so Bob stays an Officer.
        h.run("Alice /civ rank set Alice Officer", "Alice /civ rank create Officer", "Alice /civ rank set Bob Nobody");
        assertEquals("Officer", h.civ("rome").getRankOf(h.player("Bob").getUniqueId()));
        // The refusals are not the last message, so the whole message list is searched.
        assertTrue(h.player("Alice").getMessages().stream().anyMatch(m -> m.contains("leader's rank cannot be changed")));
        assertTrue(h.player("Alice").getMessages().stream().anyMatch(m -> m.contains("rank already exists")));
    }

    @Test
    void bankAmountsAndRefusals() {
        h.rome();
        h.run("money Alice 100");
        // Text, a negative, NaN and 1e309 are all refused as not positive numbers. 1e309 overflows
        // a double to infinity.
        for (String amount : new String[] {"abc", "-5", "NaN", "1e309"}) {
            h.run("Alice /civ bank deposit " + amount);
            assertTrue(h.said("Alice").contains("positive number"), amount);
        }
        // Alice holds 100, so 101 is more than she has.
        h.run("Alice /civ bank deposit 101");
        assertTrue(h.said("Alice").contains("don't have that much"));
        // After all 100 is deposited, a withdrawal one cent above the balance is refused and the
        // balance stays at 100.
        h.run("Alice /civ bank deposit 100", "Alice /civ bank withdraw 100.01");
        assertTrue(h.said("Alice").contains("doesn't hold that much"));
        assertEquals(100.0, h.civ("rome").getBankBalance().doubleValue());
        // Without Vault, deposits are refused, but the saved balance can still be shown.
        h.restart("--no-vault");
        h.run("join Alice", "Alice /civ bank deposit 5");
        assertTrue(h.said("Alice").contains("economy is not available"));
        h.run("Alice /civ bank balance");
        // The expected text is formatted with the default locale in the same way, rather than
        // written out as a literal.
        assertTrue(h.said("Alice").contains(String.format("%.2f", 100.0)));
    }

    @Test
    void claimsAreLimitedAndOwned() {
        // Claiming the same chunk twice is refused.
        h.run("join Alice", "Alice /civ create Rome", "Alice /civ claim", "Alice /civ claim");
        assertTrue(h.said("Alice").contains("already owns"));
        // A one-member civilization is held to one chunk, while the two-member Rome in other tests
        // claims a second.
        h.run("tp Alice 20 65 0", "Alice /civ claim");
        assertTrue(h.said("Alice").contains("more than 1 chunks"));
        h.gaul();
        // Carol can neither claim nor unclaim Rome's chunk, and the chunk stays Rome's.
        h.run("tp Carol 0 65 0", "Carol /civ claim", "Carol /civ unclaim");
        assertTrue(h.player("Carol").getMessages().stream().anyMatch(m -> m.contains("belongs to Rome")));
        assertTrue(h.said("Carol").contains("does not own"));
        assertEquals("rome", h.owner("world,0,0"));
    }

    @Test
    void upkeepDiscountAndVassalTribute() {
        h.rome();
        h.gaul();
        h.run("money Alice 1000", "Alice /civ bank deposit 1000", "money Carol 1000", "Carol /civ bank deposit 1000");
        // Rome is Gaul's overlord and Gaul is Rome's vassal. Both values stay in memory until
        // h.config saves them together with the xp setting and reloads.
        h.plugin().getConfig().set("diplomacy.relationships.rome.gaul", "overlord");
        h.plugin().getConfig().set("diplomacy.relationships.gaul.rome", "vassal");
        h.config("leveling.xp-per-block-broken", 250);
        // 250 xp takes Rome to level 3, which carries the upkeep discount. One day of ticks then
        // runs the upkeep.
        h.run("break Alice 5 64 5", "tick 1728000");
        assertEquals(3, h.civ("rome").getLevel());
        // Rome pays 90 after its 10% discount, Gaul pays 100, then Gaul pays 10% of 900 to Rome.
        assertEquals(1000.0, h.civ("rome").getBankBalance().doubleValue());
        assertEquals(810.0, h.civ("gaul").getBankBalance().doubleValue());
        // Carol is told about the tribute of 90 that Gaul paid.
        assertTrue(h.said("Carol").contains("paid tribute of §a90.00"));
    }

    @Test
    void xpLevelsUpSeveralTimesAndUpgradesBoostIt() {
        h.rome();
        // 260 xp covers 100 for level 2 and 150 for level 3, leaving 10. The plugin reads the
        // setting at each break, so no reload is needed.
        h.plugin().getConfig().set("leveling.xp-per-block-broken", 260);
        h.run("break Alice 5 64 5");
        assertEquals(3, h.civ("rome").getLevel());
        assertEquals(10, h.civ("rome").getXp());
        // At 0 xp per block the break is still counted but adds nothing.
        h.plugin().getConfig().set("leveling.xp-per-block-broken", 0);
        h.run("break Alice 6 64 6");
        assertEquals(10, h.civ("rome").getXp());
        assertEquals(2, h.civ("rome").getBlocksBroken());
        h.plugin().getConfig().set("leveling.xp-per-block-broken", 4);
        // The xp upgrade, bought with the 2000 deposited, turns 4 xp per block into 5.
        h.run("money Alice 2000", "Alice /civ bank deposit 2000", "Alice /civ upgrade buy xp", "break Alice 8 64 8");
        assertEquals(15, h.civ("rome").getXp());
        // With leveling disabled, the break is still counted among blocks broken.
        h.plugin().getConfig().set("leveling.enabled", false);
        h.run("break Alice 7 64 7");
        assertEquals(3, h.civ("rome").getBlocksBroken());
    }

    @Test
    void pvpByRelationshipAndGroup() {
        h.rome();
        h.gaul();
        // Rome sees Gaul as nap while Gaul sees Rome as embargo, and the outcome follows the
        // attacker's side.
        h.plugin().getConfig().set("diplomacy.relationships.rome.gaul", "nap");
        h.config("diplomacy.relationships.gaul.rome", "embargo");
        assertTrue(h.run("attack Alice Carol").contains("attack cancelled"));
        assertTrue(h.said("Alice").contains("friendly civilization"));
        // Carol's side is embargo, so her attack on Alice goes through even inside Rome's land.
        assertTrue(h.run("attack Carol Alice").contains("attack allowed"));
        // Dave and Eve share the elf origin and so the Elves group. Eve stands outside any claim.
        h.run("join Dave", "join Eve", "tp Eve 99 65 99", "origin Dave elf", "origin Eve elf", "console /civ group create elf Elves");
        // Members of a group cannot hurt each other until friendly fire is turned on.
        assertTrue(h.run("attack Dave Eve").contains("attack cancelled"));
        h.config("groups.friendly-fire", true);
        assertTrue(h.run("attack Dave Eve").contains("attack allowed"));
    }

    @Test
    void territoryRulesByRelationshipAndFlags() {
        h.rome();
        h.gaul();
        // In Rome's land Carol may not open a chest, though she may use plain dirt, and she may
        // not place blocks.
        assertTrue(h.run("interact Carol 3 65 3 chest").contains("interact cancelled"));
        assertTrue(h.run("interact Carol 3 65 3 dirt").contains("interact allowed"));
        assertTrue(h.run("place Carol 3 65 3 dirt").contains("place cancelled"));
        // Fire lit by Carol is blocked, while fire lit by Alice is allowed.
        assertTrue(h.run("ignite 3 65 3 Carol").contains("ignite cancelled"));
        assertTrue(h.run("ignite 3 65 3 Alice").contains("ignite allowed"));
        // Spreading inside the claim is cancelled.
        assertTrue(h.run("spread 4 65 4").contains("spread cancelled"));
        // Monsters cannot spawn in the claimed land of either civilization, since 3,3 is Rome's
        // and 40,40 is Gaul's. Animals can, and monsters can at 100,100 in the wild.
        assertTrue(h.run("spawn zombie 3 65 3").contains("spawn zombie cancelled"));
        assertTrue(h.run("spawn cow 3 65 3").contains("spawn cow allowed"));
        assertTrue(h.run("spawn zombie 40 65 40").contains("spawn zombie cancelled"));
        assertTrue(h.run("spawn zombie 100 65 100").contains("spawn zombie allowed"));
        // Of the explosion's blocks only 16,64,5 may break, because it lies in the unclaimed chunk
        // 1,0.
        assertTrue(h.run("explode 15 64 5 1").contains("breaks 1 blocks: [16,64,5]"));
        // Carol cannot hit Bob in Rome's land, Bob may hit Carol once she stands there, and she
        // may hit him in the wild.
        assertTrue(h.run("attack Carol Bob").contains("attack cancelled"));
        assertTrue(h.run("tp Carol 3 65 3", "attack Bob Carol").contains("attack allowed"));
        assertTrue(h.run("tp Bob 99 65 99", "attack Carol Bob").contains("attack allowed"));
        // Dave is an operator, so he passes the land rules for both breaking and fighting.
        h.run("op Dave");
        assertTrue(h.run("join Dave", "op Dave", "break Dave 5 64 5").contains("break allowed"));
        assertTrue(h.run("attack Dave Carol").contains("attack allowed"));
        // Allies may build in each other's land while territory.allow-allies is true, as it is
        // until the next setting turns it off.
        h.run("Alice /civ ally Gaul");
        assertTrue(h.run("break Carol 6 64 6").contains("break allowed"));
        assertTrue(h.run("attack Carol Dave").contains("attack allowed"));
        h.config("territory.allow-allies", false);
        assertTrue(h.run("break Carol 7 64 7").contains("break cancelled"));
        // With both sides at embargo, Carol may still attack Dave, but Eve, who belongs to no
        // civilization, is refused in Rome's land.
        h.plugin().getConfig().set("diplomacy.relationships.rome.gaul", "embargo");
        h.config("diplomacy.relationships.gaul.rome", "embargo");
        assertTrue(h.run("attack Carol Dave").contains("attack allowed"));
        assertTrue(h.run("join Eve", "attack Eve Dave").contains("attack cancelled"));
        assertTrue(h.said("Eve").contains("cannot fight in the land of Rome"));
        // Slot 2 of the flags window changes the chunk's pvp flag, and after that Eve's attack
        // goes through.
        assertTrue(h.run("Alice /civ flags", "click Alice 2", "attack Eve Dave").contains("attack allowed"));
    }

    @Test
    void disbandOnlyByLeaderAfterRequest() {
        h.rome();
        h.gaul();
        // Bob is not the leader, and Alice confirms with no request open, so she finds the request
        // expired.
        h.run("Alice /civ ally Gaul", "Bob /civ disband", "Alice /civ disband confirm");
        assertTrue(h.said("Bob").contains("Only the leader"));
        assertTrue(h.said("Alice").contains("expired"));
        // A request followed by a confirm disbands Rome. Bob loses his membership, the alliance
        // disappears from Gaul's side, and Rome can no longer be found.
        h.run("Alice /civ disband", "Alice /civ disband confirm");
        assertNull(h.plugin().playerCivilizations.get(h.player("Bob").getUniqueId()));
        assertTrue(h.plugin().diplomacyManager.getAllies("gaul").isEmpty());
        h.run("Carol /civ info rome");
        assertTrue(h.said("Carol").contains("does not exist"));
    }

    @Test
    void warpRulesAndSharedCooldown() {
        h.rome();
        // The cap is one warp, so a second name is refused.
        h.config("warps.max-per-civilization", 1);
        h.run("Alice /civ warp set a", "Alice /civ warp set b");
        assertTrue(h.said("Alice").contains("more than 1 warps"));
        // Spawn and warps share one cooldown, and no ticks have passed, so the warp must wait the
        // whole 10 seconds.
        h.run("Alice /civ setspawn Rome", "Alice /civ spawn", "Alice /civ warp a");
        assertTrue(h.said("Alice").contains("wait 10 more seconds"));
        // Setting an existing name again replaces that warp even at the cap, which moves warp a
        // into the nether.
        h.run("tp Alice 5 65 5 nether", "Alice /civ warp set a", "Bob /civ warp nowhere");
        assertTrue(h.said("Bob").contains("no such warp"));
        // After the restart the nether is not loaded, so StoredLocation.resolve gives null and the
        // warp is refused.
        h.restart();
        h.run("join Alice", "Alice /civ warp a");
        assertTrue(h.said("Alice").contains("world is not loaded"));
    }

    @Test
    void groupRules() {
        // No player has the orc origin, so creation fails and lists the origins that are present.
        h.run("join Alice", "join Bob", "origin Alice elf", "Alice /civ group create orc Orcs");
        assertTrue(h.said("Alice").contains("Available origins: elf"));
        // The second name clashes because names are compared ignoring case. Bob, who is outside
        // the group, may not set or use its spawn. Alice's spawn finds none set.
        h.run("Alice /civ group create elf Elves", "Alice /civ group create elf elves", "Bob /civ group setspawn Elves",
                "Bob /civ group spawn Elves", "Alice /civ group spawn Elves");
        assertTrue(h.said("Alice").contains("has no spawn"));
        assertTrue(h.player("Alice").getMessages().stream().anyMatch(m -> m.contains("already exists")));
        assertTrue(h.said("Bob").contains("not a member of the group Elves"));
        // Without Origins, group commands are refused.
        h.restart("--no-origins");
        h.run("join Alice", "Alice /civ group info Elves");
        assertTrue(h.said("Alice").contains("need the Origins999 plugin"));
    }

    @Test
    void respawnFallsBackFromGroupToCivilizationToDefault() {
        h.rome();
        // Alice's group spawn at x 30 wins over Rome's spawn at x 10.
        h.run("origin Alice elf", "Alice /civ group create elf Elves", "tp Alice 30 65 30", "Alice /civ group setspawn Elves",
                "tp Alice 10 65 10", "Alice /civ setspawn Rome", "respawn Alice", "join Dave", "tp Dave 70 65 70", "respawn Dave");
        assertEquals(30, h.player("Alice").getLocation().getX());
        // Dave belongs to neither, so he respawns at the default point, x 0.5.
        assertEquals(0.5, h.player("Dave").getLocation().getX());
        UUID bob = h.player("Bob").getUniqueId();
        // Bob is in Rome but in no group, so he respawns at Rome's spawn. His UUID labels the
        // assertion if it fails.
        h.run("respawn Bob");
        assertEquals(10, h.player("Bob").getLocation().getX(), bob.toString());
    }
}
