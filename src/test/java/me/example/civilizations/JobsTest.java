/*
 * Each test drives the plugin through Harness with console lines that act as players, the console
 * and the server clock, then checks the plugin's own objects, the saved config.yml or the messages
 * players received. Most tests first build Rome through Harness.rome, with Alice leading, Bob a
 * member and chunk 0,0 claimed, and Gaul through Harness.gaul, with Carol leading from chunk 2,2.
 * Chunk keys are block coordinates divided by 16, rounded down. So a teleport to x 20 lands in
 * chunk 1,0, and one to 99,99 lands in chunk 6,6, which no test claims.
 */
package me.example.civilizations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plugin, run as a user runs it on the stand-in server. */
class JobsTest {
    /**
     * JUnit gives each test its own empty directory and Harness uses it as the server folder, so a
     * restart within one test finds only what that test saved.
     */
    @TempDir
    File folder;
    Harness h;

    @BeforeEach
    void start() {
        // No options are passed, so the server starts with both Vault and Origins present.
        h = new Harness(folder);
    }

    /**
     * The plugin's maps are keyed by UUID, and a player exists only after a "join" line, so this
     * lookup works only for names that have already joined.
     */
    private UUID id(String name) {
        return h.player(name).getUniqueId();
    }

    @Test
    void pagedHelp() {
        h.run("join Alice");
        // By its header, help has four pages, and the line for /civ spawn falls on page 2.
        String page = h.run("Alice /civ help 2");
        assertTrue(page.contains("page 2 of 4") && page.contains("/civ spawn"), page);
        // A bare /civ falls back to the first help page.
        assertTrue(h.run("Alice /civ").contains("page 1 of 4"));
    }

    @Test
    void foundCivilization() {
        // The words after the name become the description. A civilization made from the console
        // starts with no members at all.
        h.run("join Alice", "Alice /civ create Rome An old city", "console /civ create Gaul");
        assertTrue(h.civ("rome").isLeader(id("Alice")));
        assertEquals("An old city", h.civ("rome").getDescription());
        assertEquals(0, h.civ("gaul").getMemberCount());
    }

    @Test
    void adminChoosesCivilization() {
        // The console may spell the command "chose", and Bob is both placed into Gaul and told so.
        h.run("join Alice", "join Bob", "console /civ create Gaul", "console /civ chose Bob Gaul");
        assertEquals("gaul", h.plugin().playerCivilizations.get(id("Bob")));
        assertTrue(h.said("Bob").contains("placed in the civilization Gaul"));
        // Alice lacks the admin permission, so the same command from a player is refused.
        h.run("Alice /civ choose Alice Gaul");
        assertTrue(h.said("Alice").contains("permission"));
    }

    @Test
    void setHomeSpawn() {
        h.rome();
        // Only the leader may set the spawn, so Alice's call takes effect and Bob's is refused.
        h.run("tp Alice 10 70 -5", "Alice /civ setspawn Rome", "Bob /civ setspawn Rome");
        // describe floors each coordinate, so the block coordinates of the teleport come back
        // exactly as typed.
        assertEquals("world (10, 70, -5)", h.civ("rome").getSpawnPoint().describe());
        assertTrue(h.said("Bob").contains("permission"));
    }

    @Test
    void infoListsAndShows() {
        h.rome();
        // Without a name, info lists civilizations as members over cap, and 10 is the cap at level
        // 1 with no upgrades. The §7 shows that the '&' colours arrive already translated.
        assertTrue(h.run("Alice /civ info").contains("Rome §7(2/10 members)"));
        String one = h.run("Alice /civ info Rome");
        // With a name, info shows a single civilization, and a spawn that was never set reads "not
        // set".
        assertTrue(one.contains("Members: §f2/10") && one.contains("Spawn: §fnot set"), one);
    }

    @Test
    void inviteAndJoin() {
        h.rome();
        // Harness.rome already ran the invite and the join, so Bob's membership proves that both
        // worked.
        assertEquals("rome", h.plugin().playerCivilizations.get(id("Bob")));
        // Carol was never invited, so her join is refused.
        h.run("join Carol", "Carol /civ join");
        assertTrue(h.said("Carol").contains("no pending invitation"));
    }

    @Test
    void leave() {
        h.rome();
        // Bob leaves first, then Alice tries, but a leader cannot leave.
        h.run("Bob /civ leave", "Alice /civ leave");
        assertFalse(h.civ("rome").getMemberIds().contains(id("Bob")));
        // The refusal arrives after the notice about Bob, so the whole message list is searched
        // rather than only the last message.
        assertTrue(h.player("Alice").getMessages().contains("§eBob left your civilization."));
        assertTrue(h.said("Alice").contains("leader cannot leave"));
    }

    @Test
    void spawnTeleportHasCooldown() {
        h.rome();
        // The first spawn teleport moves Alice back to x 10.
        h.run("tp Alice 10 65 10", "Alice /civ setspawn Rome", "tp Alice 99 65 99", "Alice /civ spawn");
        assertEquals(10, h.player("Alice").getLocation().getX());
        // A second try straight away falls within the cooldown, so she stays at 99 and is told to
        // wait.
        h.run("tp Alice 99 65 99", "Alice /civ spawn");
        assertEquals(99, h.player("Alice").getLocation().getX());
        assertTrue(h.said("Alice").contains("wait"));
    }

    @Test
    void overviewWindowOpensMembers() {
        h.rome();
        // Slot 13 of the overview window opens the member list.
        h.run("Alice /civ myciv", "click Alice 13");
        assertEquals("§6Rome Members", h.player("Alice").getOpenInventory().getTitle());
        // Bob, the second member, appears in slot 1 with his name in white.
        assertEquals("§fBob", h.player("Alice").getOpenInventory().getTopInventory().getItem(1).getItemMeta().getDisplayName());
    }

    @Test
    void renameMovesEverything() {
        h.rome();
        h.gaul();
        // Membership, chunk ownership, alliances and the log all sit under the lower-case key, so
        // the rename must carry each of them over to "roma" and drop "rome".
        h.run("Alice /civ invite Dave", "Alice /civ ally Gaul", "Alice /civ rename Roma");
        assertNull(h.civ("rome"));
        assertEquals("roma", h.plugin().playerCivilizations.get(id("Bob")));
        assertEquals("roma", h.owner("world,0,0"));
        assertTrue(h.plugin().diplomacyManager.getAllies("gaul").contains("roma"));
        // The newest log entry comes first, so index 0 holds the rename.
        assertTrue(h.plugin().auditLog.getEntries("roma").get(0).contains("Renamed from Rome to Roma"));
    }

    @Test
    void kickMember() {
        h.rome();
        h.run("Alice /civ kick Bob");
        assertNull(h.plugin().playerCivilizations.get(id("Bob")));
        // Bob is told the civilization's name even though he is no longer a member.
        assertTrue(h.said("Bob").contains("kicked from Rome"));
    }

    @Test
    void chatChannelsSpiesAndMutes() {
        h.rome();
        h.gaul();
        // Dave is an operator and receives spy copies of civilization chat. Carol belongs to Gaul
        // and must not see Rome's chat.
        h.run("join Dave", "op Dave", "Alice /civ chat civ", "chat Alice hi all");
        assertEquals("§a[Rome] §fAlice: hi all", h.said("Bob"));
        assertEquals("§8[Spy] §a[Rome] §fAlice: hi all", h.said("Dave"));
        assertTrue(h.player("Carol").getMessages().stream().noneMatch(m -> m.contains("hi all")));
        // Once Rome and Gaul are allied, the ally channel reaches Carol, with the ally tag placed
        // before the civilization tag.
        h.run("Alice /civ ally Gaul", "Alice /civ chat ally", "chat Alice to allies");
        assertEquals("§d[Ally] [Rome] §fAlice: to allies", h.said("Carol"));
        // A muted member who switches to civilization chat is refused with a notice about the
        // mute.
        h.run("Alice /civ chat mute Bob", "Bob /civ chat", "chat Bob hello");
        assertTrue(h.said("Bob").contains("muted"));
        // Turning chat off returns Alice to ordinary server chat, which everyone sees in the plain
        // "<name> text" form.
        h.run("Alice /civ chat off", "chat Alice everyone");
        assertEquals("<Alice> everyone", h.said("Carol"));
    }

    @Test
    void disbandNeedsConfirmation() {
        h.rome();
        // The first disband only asks for confirmation, so Rome must still exist.
        h.run("Alice /civ disband");
        assertTrue(h.civ("rome") != null);
        // The confirmation removes Rome, frees its chunk and tells its members.
        h.run("Alice /civ disband confirm");
        assertNull(h.civ("rome"));
        assertNull(h.owner("world,0,0"));
        assertTrue(h.said("Bob").contains("Rome has been disbanded"));
    }

    @Test
    void reloadReadsMessagesFromDisk() throws Exception {
        h.run("join Alice");
        Path file = folder.toPath().resolve("plugins/Civilizations/messages.yml");
        // The text is changed on disk, the way an admin would edit it, before the reload.
        Files.writeString(file, Files.readString(file).replace("You are not in a civilization.", "No civilization here."));
        // config reload also rereads messages.yml. Alice belongs to no civilization, so her leave
        // brings up the edited text.
        h.run("console /civ config reload", "Alice /civ leave");
        // A prefix may come before the text, so only the end is compared.
        assertTrue(h.said("Alice").endsWith("No civilization here."));
    }

    @Test
    void claimAndUnclaim() {
        h.rome();
        assertEquals("rome", h.owner("world,0,0"));
        // Unclaiming from inside the chunk frees it.
        h.run("Alice /civ unclaim");
        assertNull(h.owner("world,0,0"));
    }

    @Test
    void allyAndUnally() {
        h.rome();
        h.gaul();
        h.run("Alice /civ ally Gaul");
        // The alliance is recorded on both sides, so Gaul's list holds Rome.
        assertTrue(h.plugin().diplomacyManager.getAllies("gaul").contains("rome"));
        assertTrue(h.said("Carol").contains("Rome has formed an alliance"));
        h.run("Alice /civ unally Gaul");
        assertTrue(h.plugin().diplomacyManager.getAllies("rome").isEmpty());
        // An alliance from the legacy list stays ended after a restart.
        h.config("alliances.rome", List.of("gaul"));
        // h.config has just written alliances.rome into config.yml and reloaded it, which revives
        // the alliance that this second unally must end.
        h.run("Alice /civ unally Gaul");
        h.restart();
        assertTrue(h.plugin().diplomacyManager.getAllies("rome").isEmpty());
    }

    @Test
    void treasury() {
        h.rome();
        // Alice's 500 drops to 300 after she deposits 200 and rises to 350 after she withdraws 50.
        // The bank is left with 150.
        h.run("money Alice 500", "Alice /civ bank deposit 200", "Alice /civ bank withdraw 50", "Alice /civ bank balance");
        assertTrue(h.said("Alice").contains("$150.00"));
        assertTrue(h.run("balance Alice").contains("$350.00"));
    }

    @Test
    void originGroups() {
        // Alice's elf origin lets her create the Elves group. Group spawn then takes her from x 0
        // back to the spot set at x 30.
        h.run("join Alice", "origin Alice elf", "Alice /civ group create elf Elves", "tp Alice 30 65 30",
                "Alice /civ group setspawn Elves", "tp Alice 0 65 0", "Alice /civ group spawn Elves");
        assertEquals(30, h.player("Alice").getLocation().getX());
        h.run("Alice /civ group info Elves");
        // Info reports the origin, the member count and the spawn in the form written by
        // StoredLocation.describe.
        assertTrue(h.said("Alice").contains("origin elf, 1 members, spawn world (30, 65, 30)"));
    }

    @Test
    void ranks() {
        h.rome();
        // Bob, a plain Member, may not claim chunk 1,0.
        h.run("tp Bob 20 65 0", "Bob /civ claim");
        assertNull(h.owner("world,1,0"));
        // A new Guard rank that is granted claim lets Bob claim that chunk.
        h.run("Alice /civ rank create Guard", "Alice /civ rank perm Guard claim true", "Alice /civ rank set Bob Guard", "Bob /civ claim");
        assertEquals("rome", h.owner("world,1,0"));
        // The rank list shows each rank together with its granted permissions.
        assertTrue(h.run("Alice /civ rank list").contains("Guard§7: claim"));
        h.run("Alice /civ rank delete Guard");
        // Deleting a rank moves its holders back to Member.
        assertEquals("Member", h.civ("rome").getRankOf(id("Bob")));
    }

    @Test
    void upgrades() {
        h.rome();
        // The first members tier costs 2500, since 3000 is deposited and 500 is left. It lifts the
        // cap from 10 to 12.
        h.run("money Alice 3000", "Alice /civ bank deposit 3000", "Alice /civ upgrade buy members");
        assertEquals(1, h.civ("rome").getUpgradeTier("members"));
        assertEquals(12, h.civ("rome").getEffectiveMaxMembers());
        assertEquals(500.0, h.civ("rome").getBankBalance().doubleValue());
        h.run("Alice /civ upgrade buy members");
        // The second tier costs 4375, 1.75 times the first, which the 500 left cannot pay.
        assertTrue(h.said("Alice").contains("costs $4,375.00"));
        // The list shows the current tier out of three.
        assertTrue(h.run("Alice /civ upgrade list").contains("Member Capacity §7tier 1/3"));
    }

    @Test
    void mapAndBorders() {
        h.rome();
        // Alice stands in chunk 1,0, and her row must show green, white and grey marks side by
        // side. That order fits Rome's claim at 0,0, her own chunk and the unclaimed chunk 2,0. No
        // untranslated '&' may remain.
        String map = h.run("tp Alice 20 65 0", "Alice /civ map 1");
        assertTrue(map.contains("§a#§f+§7-") && !map.contains("&"), map);
        h.run("Alice /civ map borders");
        // With borders turned on, 40 ticks of the clock are enough for particles to reach Alice.
        assertTrue(h.run("tick 40").contains("[Alice] particle END_ROD"));
    }

    @Test
    void chunkFlagsWindow() {
        h.rome();
        h.gaul();
        // Slot 0 of the flags window changes the block-break flag of Alice's chunk, and that flag
        // reads true when it is unset.
        h.run("Alice /civ flags", "click Alice 0");
        assertFalse(h.plugin().getChunkFlag("world,0,0", "block-break", true));
        // With the flag now false, Carol may break blocks in Rome's land, which she otherwise
        // could not.
        assertTrue(h.run("break Carol 5 64 5").contains("break allowed"));
    }

    @Test
    void warps() {
        h.rome();
        // Warp names are stored in lower case, so "Market" is listed, used and deleted as
        // "market".
        h.run("tp Alice 50 70 50", "Alice /civ warp set Market", "tp Alice 0 65 0", "Alice /civ warp list");
        assertTrue(h.said("Alice").contains("market"));
        h.run("Alice /civ warp market");
        assertEquals(50, h.player("Alice").getLocation().getX());
        h.run("Alice /civ warp delete market");
        assertNull(h.civ("rome").getWarp("market"));
    }

    @Test
    void vaultKeptWhenClosed() {
        h.rome();
        // Closing the window writes the diamonds in slot 4 into the vault contents, which must
        // then survive the restart.
        h.run("Alice /civ vault", "put Alice 4 diamond 2", "close Alice");
        h.restart();
        // Bob, also a member, opens the same vault after the restart.
        h.run("join Bob", "Bob /civ vault");
        assertEquals(Material.DIAMOND, h.player("Bob").getOpenInventory().getTopInventory().getItem(4).getType());
        // Leader-only access leaves the size to the tier, and items stored beyond it are kept.
        h.run("close Bob");
        h.config("vault.leader-only", true);
        // Adding 27 arrows straight to the stored list puts items beyond what the window can show.
        h.civ("rome").getVaultContents().addAll(Collections.nCopies(27, new ItemStack(Material.ARROW)));
        // Alice's window opens with 27 slots. The arrow at index 40 must still be there after she
        // closes it, so closing the smaller window must not cut the list short.
        assertTrue(h.run("join Alice", "Alice /civ vault", "close Alice").contains("(27 slots)"));
        assertEquals(Material.ARROW, h.civ("rome").getVaultContents().get(40).getType());
    }

    @Test
    void leaderboards() {
        h.rome();
        h.gaul();
        h.run("Carol /civ top members");
        // Rome, with 2 members, ranks first on the members board.
        assertTrue(h.player("Carol").getMessages().contains("§e1. Rome §7- 2"));
    }

    @Test
    void auditLogPages() {
        h.rome();
        // Twenty rank creations add enough log entries to fill a second page.
        for (int i = 10; i < 30; i++) {
            h.run("Alice /civ rank create R" + i);
        }
        // Slot 26 turns to the next page and slot 18 turns back.
        h.run("Alice /civ log", "click Alice 26");
        assertEquals("§8Civilization Log 2/2", h.player("Alice").getOpenInventory().getTitle());
        h.run("click Alice 18");
        assertEquals("§8Civilization Log 1/2", h.player("Alice").getOpenInventory().getTitle());
    }

    @Test
    void tabCompletion() {
        h.rome();
        // Completion matches the typed prefix at each depth: the subcommand, the upgrade name, the
        // member name and the permission name.
        assertEquals("tab: [upgrade]", h.run("tab Alice /civ up").trim());
        assertEquals("tab: [claims]", h.run("tab Alice /civ upgrade buy c").trim());
        assertEquals("tab: [Bob]", h.run("tab Alice /civ rank set B").trim());
        assertEquals("tab: [warps, withdraw]", h.run("tab Alice /civ rank perm Member w").trim());
        // With an empty prefix every permission name is offered, fourteen in all.
        assertEquals(14, h.run("tab Alice /civ rank perm Member ").split(",").length);
    }

    @Test
    void territoryRefusesOutsiders() {
        h.rome();
        h.gaul();
        // Carol, from Gaul, cannot break blocks in Rome's chunk and is told whose land it is.
        assertTrue(h.run("break Carol 5 64 5").contains("break cancelled"));
        assertTrue(h.said("Carol").contains("cannot break blocks in the land of Rome"));
        // Opening a container such as a shulker box is blocked as well.
        assertTrue(h.run("interact Carol 3 64 3 shulker_box").contains("interact cancelled"));
    }

    @Test
    void levelsFromBlocksAndMonsters() {
        h.rome();
        // 100 xp for one block is exactly enough for level 2, and the level-up is announced.
        h.config("leveling.xp-per-block-broken", 100);
        h.run("break Alice 5 64 5");
        assertEquals(2, h.civ("rome").getLevel());
        assertTrue(h.said("Alice").contains("has reached level"));
        // Xp starts again from 0 at the level-up, so the zombie leaves 5. The cow adds neither xp
        // nor a mob kill.
        h.run("kill Alice zombie", "kill Alice cow");
        assertEquals(1, h.civ("rome").getMobsKilled());
        assertEquals(5, h.civ("rome").getXp());
    }

    @Test
    void pvpRules() {
        h.rome();
        h.gaul();
        // Members of one civilization cannot hurt each other, whether in melee or with a
        // projectile.
        assertTrue(h.run("attack Alice Bob").contains("attack cancelled"));
        assertTrue(h.run("shoot Alice Bob").contains("shoot cancelled"));
        // Carol cannot shoot Bob while he stands in Rome's land.
        assertTrue(h.run("shoot Carol Bob").contains("shoot cancelled"));
        // In the unclaimed chunk 6,6, Carol is open to attack.
        assertTrue(h.run("tp Carol 99 65 99", "attack Alice Carol").contains("attack allowed"));
        h.run("kill Alice Carol");
        // Killing a player from another civilization counts toward Rome's player kills.
        assertEquals(1, h.civ("rome").getPlayerKills());
    }

    @Test
    void respawnAtCivilizationSpawn() {
        h.rome();
        // Bob is a member with no group, so he respawns at Rome's spawn at x 10.
        h.run("tp Alice 10 65 10", "Alice /civ setspawn Rome", "tp Bob 99 65 99", "respawn Bob");
        assertEquals(10, h.player("Bob").getLocation().getX());
    }

    @Test
    void groupMembershipFollowsOrigins() {
        // The group is created while Alice is offline, and her next join puts her into it.
        h.run("join Alice", "origin Alice elf", "quit Alice", "console /civ group create elf Elves", "join Alice");
        assertTrue(h.plugin().groupManager.getGroupMemberIds("elves").contains(id("Alice")));
        // Bob's origin is set while he is online, and it is picked up within 200 ticks.
        h.run("join Bob", "origin Bob elf", "tick 200");
        assertTrue(h.said("Bob").contains("joined the origin group elves"));
        // Changing his origin away from elf removes him from the group at the next check.
        h.run("origin Bob dwarf", "tick 200");
        assertFalse(h.plugin().groupManager.getGroupMemberIds("elves").contains(id("Bob")));
    }

    @Test
    void upkeepChargedAndLandLost() {
        h.rome();
        // 1728000 ticks is one day at 20 ticks a second. One upkeep charge of 100 takes the bank
        // from 150 to 50.
        h.run("money Alice 150", "Alice /civ bank deposit 150", "tick 1728000");
        assertEquals(50.0, h.civ("rome").getBankBalance().doubleValue());
        h.run("tick 1728000");
        // The next day the 50 left cannot pay 100, so Rome loses chunk 0,0 and Alice is told.
        assertNull(h.owner("world,0,0"));
        assertTrue(h.said("Alice").contains("could not pay $100.00"));
    }

    @Test
    void everythingSurvivesRestart() {
        h.rome();
        h.gaul();
        // One long run builds each kind of saved state: an upgrade, a spawn and a warp, an
        // alliance, a rank, a mute, a vault item, a chunk flag, an origin group and a block count.
        h.run("money Alice 3000", "Alice /civ bank deposit 3000", "Alice /civ upgrade buy xp", "tp Alice 10 70 10",
                "Alice /civ setspawn Rome", "Alice /civ warp set Home", "Alice /civ ally Gaul", "Alice /civ rank create Guard",
                "Alice /civ rank set Bob Guard", "Alice /civ chat mute Bob", "Alice /civ vault", "put Alice 1 diamond 5",
                "close Alice", "tp Alice 0 65 0", "Alice /civ flags", "click Alice 2", "origin Alice elf",
                "Alice /civ group create elf Elves", "Alice /civ group setspawn Elves", "break Alice 1 64 1");
        // The block break is counted but is not written to config.yml straight away.
        assertEquals(0, h.saved().getLong("civilizations.rome.blocks-broken"));
        // 6000 ticks, five minutes, bring a save that carries the count.
        h.run("tick 6000");
        assertEquals(1, h.saved().getLong("civilizations.rome.blocks-broken"));
        h.run("kill Alice Carol", "join Dave");
        // The player kill is in the file by the time Dave has joined.
        assertEquals(1, h.saved().getLong("civilizations.rome.player-kills"));
        UUID alice = id("Alice");
        UUID bob = id("Bob");
        h.restart();
        Civilization rome = h.civ("rome");
        assertTrue(rome.isLeader(alice));
        assertEquals("Guard", rome.getRankOf(bob));
        // The xp upgrade took 2000 of the 3000 deposited.
        assertEquals(1000.0, rome.getBankBalance().doubleValue());
        assertEquals(1, rome.getUpgradeTier("xp"));
        assertEquals("world (10, 70, 10)", rome.getSpawnPoint().describe());
        assertEquals("world (10, 70, 10)", rome.getWarp("home").describe());
        assertTrue(rome.isChatMuted(bob));
        assertEquals(Material.DIAMOND, rome.getVaultContents().get(1).getType());
        assertEquals(1, rome.getBlocksBroken());
        assertEquals("rome", h.owner("world,0,0"));
        // The pvp flag changed through slot 2 of the flags window is kept as false.
        assertFalse(h.plugin().getChunkFlag("world,0,0", "pvp", true));
        assertTrue(h.plugin().diplomacyManager.getAllies("rome").contains("gaul"));
        assertTrue(h.plugin().auditLog.getEntries("rome").size() > 5);
        h.run("join Alice", "Alice /civ group info Elves");
        // The group spawn was set at 0,65,0, where Alice had been teleported just before.
        assertTrue(h.said("Alice").contains("1 members, spawn world (0, 65, 0)"));
    }

    @Test
    void quitDropsSessionState() {
        h.rome();
        // Dave's invitation and Alice's pending disband are both tied to a session, and each owner
        // quits before using them.
        h.run("join Dave", "Alice /civ invite Dave", "Alice /civ disband", "quit Dave", "quit Alice", "join Dave", "join Alice",
                "Dave /civ join", "Alice /civ disband confirm");
        // After rejoining, Dave has no invitation left, and Alice's confirm finds that her request
        // has expired.
        assertTrue(h.said("Dave").contains("no pending invitation"));
        assertTrue(h.said("Alice").contains("expired"));
    }
}
