/*
 * Covers persistence and the rule classes under claiming and protection. Some tests start the
 * server and use the plugin's managers; others build BoundingBox, Claim and TrustLevel values
 * directly without starting anything. Saved data is checked through a restart, or by writing
 * claims.yml and playerdata.yml under the plugin folder before start(), so loading has to cope
 * with bad entries. Warnings are checked by searching the joined server output.
 */
package com.valnorel.managers;

import com.valnorel.ServerTest;
import com.valnorel.config.ConfigManager;
import com.valnorel.models.Claim;
import com.valnorel.models.PlayerData;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.BoundingBox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J35, J36 and the rules under the claiming and protection jobs. */
class DataAndRulesTest extends ServerTest {
    /**
     * UUIDs the test server derives from names, so they match the players join creates under those
     * names.
     */
    private static final UUID STEVE = StandInServer.uuidOf("Steve");
    private static final UUID ALEX = StandInServer.uuidOf("Alex");

    private PlayerData data(UUID id) {
        // Gives null when no record exists, which the load test relies on to show that an entry
        // was skipped.
        return plugin.getPlayerDataManager().getPlayerDataIfExists(id);
    }

    private String log() {
        // Joins all output lines with newlines so one substring search covers the whole log.
        return String.join("\n", server.getOutput());
    }

    @Test
    void claimBlocksAccrueEveryMinuteUpToTheCap() {
        start();
        join("Steve");
        StandInPlayer alex = join("Alex");
        server.quit(alex);
        // At 20 ticks a second, 1200 ticks make a minute. After 1100 ticks no minute has passed
        // and Steve holds the starting 100; after 1300 he has earned 1 block and 1 minute of
        // playtime. Alex left before the first minute and earns nothing.
        server.tick(1100);
        assertEquals(100, data(STEVE).getClaimBlocks());
        server.tick(200);
        assertEquals(101, data(STEVE).getClaimBlocks());
        assertEquals(1, data(STEVE).getTotalPlaytime());
        assertEquals(100, data(ALEX).getClaimBlocks());
        assertEquals(0, data(ALEX).getTotalPlaytime());

        // At 5 per minute with a cap of 108, the next two minutes would reach 101 + 5 + 5 = 111,
        // so the balance stops at 108 while playtime still counts up to 3.
        plugin.getConfig().set("economy.claim-blocks-per-minute", 5);
        plugin.getConfig().set("economy.max-claim-blocks", 108);
        server.tick(2400);
        assertEquals(108, data(STEVE).getClaimBlocks());
        assertEquals(3, data(STEVE).getTotalPlaytime());
    }

    @Test
    void claimsAndPlayerDataSurviveARestart() {
        start();
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 300);
        Claim claim = claimHere(steve);
        claim.addTrust(ALEX, TrustLevel.BUILD);
        claim.setName("Home");
        // 1300 ticks add one minute of accrual, so 300 - 256 + 1 = 45 is expected after the
        // restart.
        server.tick(1300);
        restart();
        assertTrue(Files.exists(dir.resolve("plugins/ValnoRel/claims.yml")));
        Claim back = plugin.getClaimManager().getClaimAt(at(15, 15));
        assertNotNull(back);
        assertEquals(claim.getId(), back.getId());
        assertEquals(STEVE, back.getOwnerUUID());
        assertEquals(0, back.getBoundingBox().getMinX());
        assertEquals(15, back.getBoundingBox().getMaxZ());
        assertEquals("Home", back.getName());
        assertEquals(TrustLevel.BUILD, back.getTrustLevel(ALEX));
        assertEquals(claim.getCreatedTime(), back.getCreatedTime());
        assertEquals(45, data(STEVE).getClaimBlocks());
        assertEquals(1, data(STEVE).getTotalPlaytime());
    }

    @Test
    void savedFilesLoadAndBadEntriesAreSkipped() throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/ValnoRel"));
        UUID good = UUID.randomUUID();
        // Four claim entries: a valid one with reversed corners and a mixed trust map, one with no
        // owner, one whose key is not a UUID, and one whose trust map has a non-UUID key. Only the
        // first is expected to load.
        Files.writeString(folder.resolve("claims.yml"), String.join("\n",
                "claims:",
                "  " + good + ":",
                "    {minX: 10, minZ: -5, maxX: -10, maxZ: -20, world: world, owner: " + STEVE
                        + ", createdTime: 1234, name: Base,",
                "     trusted: {" + ALEX + ": container, " + UUID.randomUUID() + ": OWNER}}",
                "  " + UUID.randomUUID() + ": {minX: 0, maxX: 5, world: world}",
                "  not-a-uuid: {minX: 30, maxX: 40, world: world, owner: " + STEVE + "}",
                "  " + UUID.randomUUID() + ": {minX: 50, maxX: 60, world: world, owner: " + STEVE
                        + ", trusted: {bad-key: BUILD}}",
                ""));
        // Player entries: a full record for Steve, a non-UUID key, and Alex as a bare number
        // instead of a section. Only Steve is expected to load.
        Files.writeString(folder.resolve("playerdata.yml"), String.join("\n",
                "players:",
                "  " + STEVE + ": {claimBlocks: 777, lastLogin: 5, totalPlaytime: 42}",
                "  not-a-uuid: {claimBlocks: 5}",
                "  " + ALEX + ": 12",
                ""));
        start();
        assertEquals(1, plugin.getClaimManager().getTotalClaims());
        Claim claim = plugin.getClaimManager().getClaimAt(at(0, -10));
        assertEquals(good, claim.getId());
        // Corners written as x 10 / -10 and z -5 / -20 come back sorted into x -10..10 and z
        // -20..-5.
        assertEquals(-10, claim.getBoundingBox().getMinX());
        assertEquals(-20, claim.getBoundingBox().getMinZ());
        assertEquals(10, claim.getBoundingBox().getMaxX());
        assertEquals("Base", claim.getName());
        assertEquals(1234L, claim.getCreatedTime());
        // The lowercase "container" is accepted and the OWNER entry is not kept, leaving one
        // trusted player.
        assertEquals(1, claim.getTrustedPlayers().size());
        assertEquals(TrustLevel.CONTAINER, claim.getTrustLevel(ALEX));
        assertTrue(log().contains("Error deserializing claim"));

        assertEquals(777, data(STEVE).getClaimBlocks());
        assertEquals(42, data(STEVE).getTotalPlaytime());
        assertNull(data(ALEX));
        assertTrue(log().contains("Failed to load player data not-a-uuid"));
    }

    @Test
    void boundingBoxSortsCornersAndCountsInclusiveColumns() {
        // (10, 5) and (-3, -7) sort to x -3..10 and z -7..5; sizes count both ends, so width is 10
        // - (-3) + 1 = 14, length is 5 - (-7) + 1 = 13, area is 14 * 13 = 182, and a single column
        // has area 1.
        BoundingBox box = new BoundingBox(10, 5, -3, -7);
        assertEquals(-3, box.getMinX());
        assertEquals(-7, box.getMinZ());
        assertEquals(10, box.getMaxX());
        assertEquals(5, box.getMaxZ());
        assertEquals(14, box.getWidth());
        assertEquals(13, box.getLength());
        assertEquals(182, box.getArea());
        assertEquals(1, new BoundingBox(-4, -4, -4, -4).getArea());
        assertTrue(box.contains(-3, -7) && box.contains(10, 5));
        assertFalse(box.contains(11, 0) || box.contains(0, -8));

        BoundingBox chunk = new BoundingBox(15, 15, 0, 0);
        // Boxes that only touch side to side do not overlap, but sharing even the single column
        // (0, 0) does, and a thin strip across the box overlaps though none of its corners lie
        // inside.
        assertFalse(chunk.overlaps(new BoundingBox(16, 0, 31, 15)));
        assertFalse(chunk.overlaps(new BoundingBox(-1, -1, -16, -16)));
        assertTrue(chunk.overlaps(new BoundingBox(-16, -16, 0, 0)));
        assertTrue(new BoundingBox(0, 0, 0, 0).overlaps(chunk));
        assertTrue(chunk.overlaps(new BoundingBox(5, -100, 6, 100)));
        assertTrue(new BoundingBox(-100, 5, 100, 6).overlaps(chunk));
    }

    @Test
    void trustLevelsIncludeTheWeakerOnesAndClaimsCheckThem() {
        // includes counts a level as including itself and every weaker one, in the order MANAGER,
        // BUILD, CONTAINER, ACCESS; fromString ignores case and gives null for "owner" and for
        // null.
        assertTrue(TrustLevel.MANAGER.includes(TrustLevel.BUILD) && TrustLevel.MANAGER.includes(TrustLevel.ACCESS));
        assertTrue(TrustLevel.BUILD.includes(TrustLevel.CONTAINER) && TrustLevel.BUILD.includes(TrustLevel.BUILD));
        assertTrue(TrustLevel.CONTAINER.includes(TrustLevel.ACCESS));
        assertFalse(TrustLevel.BUILD.includes(TrustLevel.MANAGER));
        assertFalse(TrustLevel.CONTAINER.includes(TrustLevel.BUILD));
        assertFalse(TrustLevel.ACCESS.includes(TrustLevel.CONTAINER));
        assertEquals(TrustLevel.MANAGER, TrustLevel.fromString("Manager"));
        assertNull(TrustLevel.fromString("owner"));
        assertNull(TrustLevel.fromString(null));

        BoundingBox box = new BoundingBox(0, 0, 15, 15);
        Claim claim = new Claim(UUID.randomUUID(), box, "world", STEVE, null, 0, null);
        // The owner has every level up to MANAGER with no trust entry, and removeTrust takes an
        // added player back to no access.
        assertTrue(claim.hasTrust(STEVE, TrustLevel.MANAGER));
        assertFalse(claim.hasTrust(ALEX, TrustLevel.ACCESS));
        claim.addTrust(ALEX, TrustLevel.CONTAINER);
        assertTrue(claim.hasTrust(ALEX, TrustLevel.ACCESS));
        assertFalse(claim.hasTrust(ALEX, TrustLevel.BUILD));
        claim.removeTrust(ALEX);
        assertFalse(claim.hasTrust(ALEX, TrustLevel.ACCESS));
        // Claims in different worlds never overlap even with the same box; in one world, sharing
        // the corner (15, 15) is enough.
        assertFalse(claim.overlaps(new Claim(UUID.randomUUID(), box, "world_nether", ALEX, null, 0, null)));
        assertTrue(claim.overlaps(new Claim(UUID.randomUUID(), new BoundingBox(15, 15, 20, 20), "world",
                ALEX, null, 0, null)));
    }

    @Test
    void trustManagerLetsOnlyOwnersAndManagersChangeTrust() {
        start();
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 300);
        Claim claim = claimHere(steve);
        StandInPlayer alex = join("Alex", 6, 6);
        StandInPlayer bob = join("Bob", 7, 7);
        TrustManager tm = plugin.getTrustManager();
        // getTrustLevel gives MANAGER for the owner and null where there is no claim, and in the
        // wilderness anyone may build.
        assertEquals(TrustLevel.MANAGER, tm.getTrustLevel(steve, at(3, 3)));
        assertNull(tm.getTrustLevel(alex, at(3, 3)));
        assertNull(tm.getTrustLevel(steve, at(40, 40)));
        assertTrue(tm.canBuild(alex, at(40, 40)));
        assertFalse(tm.canAccess(alex, at(3, 3)));
        assertTrue(tm.canManage(steve, at(3, 3)));

        // Only the owner or a MANAGER may change trust: Alex is refused with no trust and again
        // with BUILD, then succeeds once made MANAGER. Bob with CONTAINER cannot remove Alex,
        // while Alex can remove Bob.
        assertFalse(tm.addTrust(alex, claim, bob.getUniqueId(), TrustLevel.ACCESS));
        assertTrue(tm.addTrust(steve, claim, alex.getUniqueId(), TrustLevel.BUILD));
        assertFalse(tm.addTrust(alex, claim, bob.getUniqueId(), TrustLevel.ACCESS));
        assertNull(claim.getTrustLevel(bob.getUniqueId()));
        assertTrue(tm.addTrust(steve, claim, alex.getUniqueId(), TrustLevel.MANAGER));
        assertTrue(tm.addTrust(alex, claim, bob.getUniqueId(), TrustLevel.CONTAINER));
        assertTrue(tm.canAccessContainers(bob, at(3, 3)));
        assertFalse(tm.canBuild(bob, at(3, 3)));
        assertFalse(tm.removeTrust(bob, claim, alex.getUniqueId()));
        assertTrue(tm.removeTrust(alex, claim, bob.getUniqueId()));
        assertFalse(tm.canAccess(bob, at(3, 3)));

        server.setPermission("Bob", "valnorel.bypass", true);
        // The bypass permission grants canManage with no trust entry at all.
        assertTrue(tm.canManage(bob, at(3, 3)));
    }

    @Test
    void configWorldListsMaterialFallbacksAndEdgeInterval() {
        start();
        ConfigManager cm = plugin.getConfigManager();
        FileConfiguration config = plugin.getConfig();
        // With the default lists every world is allowed; once an allowed list exists, worlds
        // missing from it are refused, and the blacklist wins over it for world_nether.
        assertTrue(cm.isWorldAllowed("world_the_end"));
        config.set("claims.allowed-worlds", List.of("world", "world_nether"));
        config.set("claims.blacklisted-worlds", List.of("world_nether"));
        assertTrue(cm.isWorldAllowed("world"));
        assertFalse(cm.isWorldAllowed("world_nether"));
        assertFalse(cm.isWorldAllowed("world_the_end"));

        // Material names are matched ignoring case; an unknown name or an item that is not a block
        // falls back to a default and logs a warning, and an empty string gives the emerald
        // default for the first corner.
        config.set("boundary-visualization.corner-material", "diamond_block");
        config.set("boundary-visualization.edge-material", "NOPE");
        config.set("boundary-visualization.inspection-material", "DIAMOND");
        config.set("boundary-visualization.first-corner-material", "");
        assertEquals(Material.DIAMOND_BLOCK, cm.getCornerMaterial());
        assertEquals(Material.GOLD_BLOCK, cm.getEdgeMaterial());
        assertTrue(log().contains("Invalid material 'NOPE'"));
        assertEquals(Material.DIAMOND_BLOCK, cm.getInspectionMaterial());
        assertTrue(log().contains("Material 'DIAMOND' is not a block"));
        assertEquals(Material.EMERALD_BLOCK, cm.getFirstCornerMaterial());

        // The intervals expected: 2 for a 10 by 10 claim, 5 for 40 by 60 and 10 for 300 by 200.
        // When the minimum of 8 is set above the maximum of 4, the minimum wins.
        assertEquals(2, cm.calculateEdgeInterval(10, 10));
        assertEquals(5, cm.calculateEdgeInterval(40, 60));
        assertEquals(10, cm.calculateEdgeInterval(300, 200));
        config.set("boundary-visualization.min-edge-interval", 8);
        config.set("boundary-visualization.max-edge-interval", 4);
        assertEquals(8, cm.calculateEdgeInterval(40, 60));
    }
}
