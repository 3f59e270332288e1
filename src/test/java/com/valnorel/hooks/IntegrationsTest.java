/*
 * Tests the claim plugin's Towny, WorldGuard and PlaceholderAPI hooks by starting the test server
 * with the named plug-in and scripting it through console lines. Towns and regions are created
 * with town and region lines, and placeholders are resolved with papi lines. Config flags are
 * switched between claims through the TownyHook key constants. Changes add up within a test, so
 * the order of set calls and claims matters; chunk N spans block X 16N to 16N+15.
 */
package com.valnorel.hooks;

import com.valnorel.ServerTest;
import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J37 Towny, J38 WorldGuard and J39 PlaceholderAPI through their stand-ins. */
class IntegrationsTest extends ServerTest {

    /** Towny with Springfield (mayor Alice, resident Carl) holding chunks X 1, Z 0 to 3. */
    private void springfield() {
        // Town chunks 1,0 to 1,3 cover X 16..31 and Z 0..63. Players placed at X 20 with Z 5, 21,
        // 37 or 53 each stand in a different one of them.
        start("Towny");
        line("town Springfield create Alice");
        line("town Springfield resident Carl");
        for (int z = 0; z < 4; z++) {
            line("town Springfield claim world 1 " + z);
        }
    }

    /**
     * Runs a console line and drops its output.
     */
    private void line(String line) {
        server.runConsoleLine(line);
    }

    private void set(String key, Object value) {
        plugin.getConfig().set(key, value);
    }

    /**
     * Joins the player at X, Z with 1000 claim blocks, enough for a 256-block chunk.
     */
    private StandInPlayer player(String name, int x, int z) {
        StandInPlayer p = join(name, x, z);
        giveBlocks(p, 1000);
        return p;
    }

    /**
     * Teleports first, then clears shown lines so that later assertions see only what follows.
     */
    private void moveTo(StandInPlayer p, int x, int z) {
        p.teleport(at(x, z));
        p.clearShown();
    }

    /**
     * Right-clicks the air with a stick, which shows info for the spot the player stands on.
     */
    private void stick(StandInPlayer p) {
        server.hold(p, Material.STICK);
        server.interact(p, true, null);
    }

    // ── J37 Towny ──────────────────────────────────────────────────

    @Test
    void townChunkRefusesClaimWithTownName() {
        // Bob stands in town chunk 1,0. The refusal names the town, makes no claim and takes none
        // of his 1000 blocks.
        springfield();
        assertTrue(plugin.getTownyHook().isEnabled());
        StandInPlayer bob = player("Bob", 20, 5);
        assertNull(claimHere(bob));
        assertShown(bob, "This chunk belongs to the Towny town Springfield!");
        assertShown(bob, "Towny Town: Springfield");
        assertEquals(0, plugin.getClaimManager().getTotalClaims());
        assertEquals(1000, plugin.getPlayerDataManager().getPlayerData(bob.getUniqueId()).getClaimBlocks());
    }

    /**
     * Alice, Carl and Bob each stand in a different town chunk, so an earlier claim never blocks a
     * later one. Flags are turned on one at a time, so each assertion shows which rule lets a
     * claim through: mayor bypass for the mayor, coexist mode for residents, and the bypass
     * permission for anyone else.
     */
    @Test
    void townDenialRules() {
        springfield();
        StandInPlayer alice = player("Alice", 20, 5);
        StandInPlayer carl = player("Carl", 20, 21);
        StandInPlayer bob = player("Bob", 20, 37);
        // Neither mayor nor resident may claim while the bypass flags are off.
        assertNull(claimHere(alice));
        assertNull(claimHere(carl));
        set(TownyHook.CFG_MAYOR_BYPASS, true);
        assertNotNull(claimHere(alice));
        assertNull(claimHere(carl), "mayor bypass is for the mayor only");
        set(TownyHook.CFG_COEXIST_MODE, true);
        assertNotNull(claimHere(carl));
        assertNull(claimHere(bob), "coexist is for residents only");
        server.setPermission("Bob", "valnorel.bypass", true);
        assertNotNull(claimHere(bob));
        // With towns not blocked, town land is allowed even when the wilderness is blocked.
        set(TownyHook.CFG_BLOCK_IN_TOWNS, false);
        set(TownyHook.CFG_BLOCK_IN_WILD, true);
        // Dave's chunk 1,3 is still town land, which is allowed once town chunks are no longer
        // blocked.
        StandInPlayer dave = player("Dave", 20, 53);
        assertNotNull(claimHere(dave));
    }

    /**
     * X 100, Z 100 is chunk 6,6, outside Springfield, so only the wilderness flag decides.
     */
    @Test
    void wildernessRefusedWhenSet() {
        springfield();
        StandInPlayer bob = player("Bob", 100, 100);
        set(TownyHook.CFG_BLOCK_IN_WILD, true);
        assertNull(claimHere(bob));
        assertShown(bob, "Claiming in Towny wilderness is disabled on this server!");
        assertShown(bob, "Towny: Wilderness");
        set(TownyHook.CFG_BLOCK_IN_WILD, false);
        assertNotNull(claimHere(bob));
    }

    /**
     * The bundled config.yml is copied into the plugin folder with Towny turned off before the
     * server starts, so the plugin reads it on load. The replace relies on that exact two-line
     * text; if the bundled file differs, nothing is changed and the hook stays on.
     */
    @Test
    void townyTurnedOffInConfigIsNotHooked() throws Exception {
        String config;
        try (var in = ValnoRel.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path file = dir.resolve("plugins/ValnoRel/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config.replace("towny:\n  enabled: true", "towny:\n  enabled: false"));
        springfield();
        assertFalse(plugin.getTownyHook().isEnabled());
        assertNotNull(claimHere(player("Bob", 20, 5)));
    }

    /**
     * Town chunk -2,-1 covers X -32..-17 and Z -16..-1. The FREE box from -20,-10 to -5,-3 reaches
     * into it only along X -20..-17. Its first corner lies in the town chunk and its second in
     * wild chunk -1,-1.
     */
    @Test
    void townOverlapSamplesEveryChunkOfAFreeBox() {
        springfield();
        line("town Springfield claim world -2 -1");
        set("claim-mode", "FREE");
        StandInPlayer bob = player("Bob", -5, -3);
        // In FREE mode, two right-clicks with the golden shovel set the two corners and make the
        // claim.
        server.hold(bob, Material.GOLDEN_SHOVEL);
        // Only X -20..-17 of the box lies in the town's chunk -2,-1; the second corner is wild.
        server.interact(bob, true, world.getBlockAt(-20, World.GROUND_Y, -10));
        server.interact(bob, true, world.getBlockAt(-5, World.GROUND_Y, -3));
        assertShown(bob, "This chunk belongs to the Towny town Springfield!");
        assertEquals(0, plugin.getClaimManager().getTotalClaims());
        // The mayor bypass applies to the overlapped town although the second corner lies outside it.
        set(TownyHook.CFG_MAYOR_BYPASS, true);
        StandInPlayer alice = player("Alice", -5, -3);
        server.hold(alice, Material.GOLDEN_SHOVEL);
        server.interact(alice, true, world.getBlockAt(-20, World.GROUND_Y, -10));
        server.interact(alice, true, world.getBlockAt(-5, World.GROUND_Y, -3));
        assertEquals(1, plugin.getClaimManager().getTotalClaims());
    }

    /**
     * Steve claims chunks 1,0 and 3,0 before Springfield takes chunk 1,0. By default a claim
     * inside a town is left to Towny, which lets Bob break blocks there, while the claim in chunk
     * 3,0 lies outside the town and stays protected. Turning the skip flag off puts claims in town
     * land back under the plugin's protection.
     */
    @Test
    void protectionLeftToTownyInTowns() {
        start("Towny");
        line("town Springfield create Alice");
        StandInPlayer steve = player("Steve", 20, 5);
        assertNotNull(claimHere(steve));
        moveTo(steve, 52, 5);
        assertNotNull(claimHere(steve));
        line("town Springfield claim world 1 0");
        StandInPlayer bob = join("Bob", 0, 0);
        // breakBlock reports whether the break went through; the block turning to air confirms it.
        assertTrue(server.breakBlock(bob, world.getBlockAt(20, World.GROUND_Y, 5)), "town chunk: Towny decides");
        assertEquals(Material.AIR, world.getBlockAt(20, World.GROUND_Y, 5).getType());
        assertFalse(server.breakBlock(bob, world.getBlockAt(52, World.GROUND_Y, 5)), "outside towns: claim protected");
        set(TownyHook.CFG_SKIP_PROTECTION, false);
        assertFalse(server.breakBlock(bob, world.getBlockAt(21, World.GROUND_Y, 5)));
    }

    /**
     * Chunk 1,0 is town land with no claim, and X 100, Z 100 is wild. Chunk 3,0 holds Steve's
     * claim inside the town, where the town is shown under the claim info.
     */
    @Test
    void stickShowsTownAndMayor() {
        start("Towny");
        line("town Springfield create Alice");
        StandInPlayer steve = player("Steve", 52, 5);
        assertNotNull(claimHere(steve));
        line("town Springfield claim world 1 0");
        line("town Springfield claim world 3 0");
        StandInPlayer bob = join("Bob", 20, 5);
        stick(bob);
        assertShown(bob, "Towny Town: Springfield");
        assertShown(bob, "Mayor: Alice");
        assertShown(bob, "This chunk is owned by a Towny town");
        moveTo(bob, 100, 100);
        stick(bob);
        assertShown(bob, "Towny: Wilderness");
        // A claim inside a town shows the town under the claim info.
        moveTo(bob, 52, 5);
        stick(bob);
        assertShown(bob, "Claim Info");
        assertShown(bob, "--- Towny ---");
        assertShown(bob, "Mayor: Alice");
        set(TownyHook.CFG_SHOW_TOWN_INFO, false);
        moveTo(bob, 20, 5);
        stick(bob);
        assertShown(bob, "You can claim here with a Golden Shovel!");
        assertFalse(shown(bob).contains("Springfield"));
    }

    /**
     * Linking is checked a tick after each claim. Carl's first claim in chunk 1,-1 borders the
     * town but links no one while the flag is off. His second, in chunk 2,0, links the town's
     * members except himself, so only Alice gets ACCESS. Bob's chunk 0,0 also borders the town,
     * but Bob is not a resident.
     */
    @Test
    void autoLinkGivesTownResidentsAccess() {
        springfield();
        StandInPlayer carl = player("Carl", 20, -10);
        // Off by default: a resident's claim next to the town (chunk 1,-1) links no one.
        Claim unlinked = claimHere(carl);
        server.tick(1);
        assertTrue(unlinked.getTrustedPlayers().isEmpty());
        set(TownyHook.CFG_AUTO_LINK, true);
        moveTo(carl, 40, 5);
        Claim linked = claimHere(carl);
        server.tick(1);
        assertEquals(TrustLevel.ACCESS, linked.getTrustLevel(StandInServer.uuidOf("Alice")));
        assertEquals(1, linked.getTrustedPlayers().size(), "the claimer is not trusted in his own claim");
        assertShown(carl, "Auto-linked 1 members of Towny town Springfield with ACCESS trust.");
        // A stranger claiming next to the town links no one.
        StandInPlayer bob = player("Bob", 5, 5);
        Claim strangers = claimHere(bob);
        server.tick(1);
        assertTrue(strangers.getTrustedPlayers().isEmpty());
    }

    // ── J38 WorldGuard ─────────────────────────────────────────────

    @Test
    void worldGuardRegionRefusesClaim() {
        // Region spawn covers X 20..40, Z 20..40, region edge covers X 48..60, Z 0..10, and region
        // rim is the single column -1,-1. Steve's chunk 1,1 overlaps spawn. Alex's chunk 2,0 spans
        // X 32..47, Z 0..15; spawn starts at Z 20 and edge at X 48, so it overlaps neither. Bob's
        // chunk -1,-1 holds the rim column, so even a one-block region refuses a claim.
        start("WorldGuard");
        line("region world spawn 20 20 40 40");
        line("region world edge 48 0 60 10");
        line("region world rim -1 -1 -1 -1");
        StandInPlayer steve = player("Steve", 25, 25);
        assertNull(claimHere(steve));
        assertShown(steve, "You cannot claim inside a WorldGuard region!");
        // Chunk 2,0 (X 32..47) only touches the edge region; chunk -1,-1 holds the rim column.
        assertNotNull(claimHere(player("Alex", 40, 5)));
        assertNull(claimHere(player("Bob", -5, -5)));
        assertEquals(1, plugin.getClaimManager().getTotalClaims());
        // Without the WorldGuard plug-in the same spot may be claimed.
        restart();
        assertNotNull(claimHere(player("Steve", 25, 25)));
    }

    // ── J39 PlaceholderAPI ─────────────────────────────────────────

    /** Every placeholder PlaceholderAPIExpansion lists. */
    private static final List<String> PLACEHOLDERS = List.of(("blocks_claimed blocks_available "
            + "blocks_total claims_count total_claims play_time_hours last_login in_claim in_own_claim "
            + "in_wilderness claim_owner claim_owner_uuid claim_size claim_id claim_world claim_created "
            + "claim_trusted_count claim_width claim_length claim_min_x claim_min_z claim_max_x "
            + "claim_max_z claim_center_x claim_center_z trust_level trust_level_display can_build "
            + "can_access_containers can_access can_manage is_trusted server_total_claims mode "
            + "accrual_rate max_claim_blocks starting_blocks min_claim_size max_claim_size "
            + "chunk_claim_cost").split(" "));

    /** Each placeholder filled in for the player through the papi console line; all must answer. */
    private Map<String, String> placeholders(String name) {
        // Each placeholder is sent inside angle brackets, and the last output line is the answer.
        // A leftover %valnorel_ token fails the test. The text between the first < and the last >
        // is kept, so an empty value still parses.
        Map<String, String> values = new HashMap<>();
        for (String p : PLACEHOLDERS) {
            List<String> out = server.runConsoleLine("papi " + name + " <%valnorel_" + p + "%>");
            String answer = out.get(out.size() - 1);
            assertFalse(answer.contains("%valnorel_"), () -> p + " for " + name + " not answered: " + out);
            values.put(p, answer.substring(answer.indexOf('<') + 1, answer.lastIndexOf('>')));
        }
        return values;
    }

    /**
     * After the 256-block chunk, Steve has 1,000 blocks available, printed with a thousands
     * separator. Alex stands inside the claim with ACCESS trust. At X 100, Z 100 Steve is in the
     * wilderness. Once he quits, location placeholders read N/A while his stored counts remain,
     * and a name the server has never seen reads Never for last login.
     */
    @Test
    void everyPlaceholderAnswers() {
        start("PlaceholderAPI");
        StandInPlayer steve = player("Steve", 5, 5);
        giveBlocks(steve, 1256);
        Claim claim = claimHere(steve);
        StandInPlayer alex = join("Alex", 6, 6);
        claim.addTrust(alex.getUniqueId(), TrustLevel.ACCESS);

        Map<String, String> inside = placeholders("Steve");
        assertEquals("Yes", inside.get("in_claim"));
        assertEquals("OWNER", inside.get("trust_level"));
        assertEquals("Steve", inside.get("claim_owner"));
        assertEquals("256", inside.get("claim_size"));
        assertEquals("0", inside.get("claim_min_x"));
        assertEquals("15", inside.get("claim_max_z"));
        assertEquals("1,000", inside.get("blocks_total"));
        assertEquals("1,000", inside.get("blocks_available"));

        Map<String, String> trusted = placeholders("Alex");
        assertEquals("ACCESS", trusted.get("trust_level"));
        assertEquals("Yes", trusted.get("can_access"));
        assertEquals("No", trusted.get("can_build"));
        assertEquals("Yes", trusted.get("is_trusted"));

        moveTo(steve, 100, 100);
        Map<String, String> outside = placeholders("Steve");
        assertEquals("No", outside.get("in_claim"));
        assertEquals("Yes", outside.get("in_wilderness"));
        assertEquals("NONE", outside.get("trust_level"));
        assertEquals("world", outside.get("claim_world"));

        server.quit(steve);
        Map<String, String> offline = placeholders("Steve");
        assertEquals("N/A", offline.get("in_claim"));
        assertEquals("256", offline.get("blocks_claimed"));
        assertEquals("1", offline.get("claims_count"));
        assertEquals("CHUNK", offline.get("mode"));

        // a player the server has never seen: no login, and asking makes no record
        assertEquals("Never", placeholders("Nobody").get("last_login"));
        // getPlayerDataIfExists returns null, so resolving placeholders for an unknown player made
        // no record.
        assertNull(plugin.getPlayerDataManager().getPlayerDataIfExists(server.getOfflinePlayer("Nobody").getUniqueId()));
    }
}
