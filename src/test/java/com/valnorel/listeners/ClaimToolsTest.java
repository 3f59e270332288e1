/*
 * Drives the claim tools through the test server by holding an item and right-clicking ground
 * blocks at y 64. It then checks the claim manager, the player's stored claim-block balance and
 * the lines the player was shown, including "block-change" lines for boundary blocks the player
 * alone sees. Chunk mode applies after start() unless a test switches the "claim-mode" key to FREE
 * before joining. Boundary timers and the particle outline are driven by advancing ticks, so each
 * check on them depends on how many ticks have passed since the click or item change.
 */
package com.valnorel.listeners;

import com.valnorel.ServerTest;
import com.valnorel.models.Claim;
import com.valnorel.utils.BoundingBox;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J8 to J11: the golden shovel in CHUNK and FREE mode, stick inspection and the particle outline. */
class ClaimToolsTest extends ServerTest {

    /**
     * Reads the live balance from the player data manager, so checks see exactly what a claim
     * deducted or a refusal left alone.
     */
    private int blocks(StandInPlayer p) {
        return plugin.getPlayerDataManager().getPlayerData(p.getUniqueId()).getClaimBlocks();
    }

    /** Two golden-shovel right-clicks on ground blocks. */
    private void select(StandInPlayer p, int x1, int z1, int x2, int z2) {
        // The shovel must be held before both clicks: in FREE mode the first click only records a
        // corner, and the second creates or refuses the claim.
        server.hold(p, Material.GOLDEN_SHOVEL);
        server.interact(p, true, world.getBlockAt(x1, 64, z1));
        server.interact(p, true, world.getBlockAt(x2, 64, z2));
    }

    private long count(StandInPlayer p, String line) {
        // Counts exact matches, so one block-change line sent twice gives 2 rather than passing a
        // plain contains check.
        return p.getShown().stream().filter(line::equals).count();
    }

    @Test
    void chunkModeClaimsTheChunkAtItsCostAndShowsTheBoundary() {
        start();
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 300);
        Claim claim = claimHere(steve);
        assertNotNull(claim);
        BoundingBox box = claim.getBoundingBox();
        assertEquals(0, box.getMinX());
        assertEquals(15, box.getMaxZ());
        assertEquals(steve.getUniqueId(), claim.getOwnerUUID());
        // 300 given minus 256 for the 16 by 16 chunk leaves 44.
        assertEquals(44, blocks(steve));
        assertShown(steve, "Claim created! Cost: 256 blocks | Remaining: 44");
        assertShown(steve, "Claimed chunk (0, 0)");
        // Each corner gets one gold block, so a count of 1 shows the outline was sent once and not
        // repeated.
        assertEquals(1, count(steve, "block-change: 0 64 0 GOLD_BLOCK"));
        assertEquals(1, count(steve, "block-change: 15 64 15 GOLD_BLOCK"));
        // After 200 ticks the outline has expired and the original block is sent back, which is
        // why grass reappears at the corner.
        server.tick(200);
        assertShown(steve, "Boundary visualization ended.");
        assertEquals(1, count(steve, "block-change: 0 64 0 GRASS_BLOCK"));
    }

    @Test
    void chunkModeRefusesOverlapAndTooFewBlocks() {
        start();
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 300);
        claimHere(steve);
        // Alex at (9, 9) stands inside Steve's chunk 0..15, so his chunk claim overlaps; the
        // refusal must leave his 300 blocks and create no claim.
        StandInPlayer alex = join("Alex", 9, 9);
        giveBlocks(alex, 300);
        claimHere(alex);
        assertShown(alex, "This area overlaps with an existing claim!");
        assertEquals(300, blocks(alex));
        assertTrue(plugin.getClaimManager().getClaimsByOwner(alex.getUniqueId()).isEmpty());

        // chunk (-1, -1): blocks -16..-1
        alex.teleport(at(-5, -5));
        // giveBlocks sets the balance rather than adding to it: after 300 it reads back as 255,
        // one short of the 256 a chunk costs.
        giveBlocks(alex, 255);
        assertNull(claimHere(alex));
        assertShown(alex, "Not enough claim blocks!");
        assertShown(alex, "Required: 256");
        assertEquals(255, blocks(alex));
        giveBlocks(alex, 256);
        Claim claim = claimHere(alex);
        assertEquals(-16, claim.getBoundingBox().getMinX());
        assertEquals(-1, claim.getBoundingBox().getMaxZ());
        assertEquals(0, blocks(alex));
        // what is left is the stored figure; the claimed area is not taken off again
        alex.teleport(at(-21, -5));
        // (-21, -5) lies in chunk (-2, -1), beside the one just claimed, so the only reason left
        // for refusal is the empty balance.
        assertNull(claimHere(alex));
        assertShown(alex, "Required: 256 | Available: 0");
    }

    @Test
    void freeModeTwoCornersMakeARectangle() {
        start();
        plugin.getConfig().set("claim-mode", "FREE");
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 1000);
        server.hold(steve, Material.GOLDEN_SHOVEL);
        // The first click returns false, meaning the event was cancelled, and creates no claim;
        // the corner is marked with an emerald block one above it and a beacon two above.
        assertFalse(server.interact(steve, true, world.getBlockAt(10, 64, 20)));
        assertShown(steve, "Corner 1 selected at (10, 20)");
        assertShown(steve, "Now right-click the opposite corner.");
        assertShown(steve, "block-change: 10 65 20 EMERALD_BLOCK");
        assertShown(steve, "block-change: 10 66 20 BEACON");
        assertNull(plugin.getClaimManager().getClaimAt(at(10, 20)));

        server.interact(steve, true, world.getBlockAt(-5, 64, 5));
        assertShown(steve, "Corner 2 selected at (-5, 5)");
        // Corners (10, 20) and (-5, 5) are sorted into x -5..10 and z 5..20; counted inclusively
        // that is 16 by 16 = 256, and 1000 - 256 = 744.
        Claim claim = plugin.getClaimManager().getClaimAt(at(0, 10));
        assertNotNull(claim);
        BoundingBox box = claim.getBoundingBox();
        assertEquals(-5, box.getMinX());
        assertEquals(5, box.getMinZ());
        assertEquals(10, box.getMaxX());
        assertEquals(20, box.getMaxZ());
        assertShown(steve, "Area: 16x16 = 256 blocks");
        assertShown(steve, "Remaining: 744");
        assertEquals(744, blocks(steve));
        // the preview, then the boundary
        assertEquals(2, count(steve, "block-change: -5 64 5 GOLD_BLOCK"));
    }

    @Test
    void freeModeRefusals() {
        start();
        plugin.getConfig().set("claim-mode", "FREE");
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 20000);
        select(steve, 0, 0, 3, 3);
        // (0, 0) to (3, 3) is 4 by 4 = 16 columns, under the minimum; (0, 0) to (200, -200) is 201
        // by 201 = 40401, over the maximum. Neither refusal costs blocks.
        assertShown(steve, "Claim too small! Minimum: 25 blocks");
        select(steve, 0, 0, 200, -200);
        assertShown(steve, "Claim too large! Maximum: 10000 blocks");
        assertEquals(0, plugin.getClaimManager().getTotalClaims());
        assertEquals(20000, blocks(steve));

        // both limits are inclusive
        select(steve, 4, 4, 0, 0);
        assertEquals(25, plugin.getClaimManager().getClaimAt(at(2, 2)).getArea());
        // x -1..98 and z -100..-1 are 100 columns each, exactly 10000.
        select(steve, -1, -1, 98, -100);
        assertEquals(10000, plugin.getClaimManager().getClaimAt(at(50, -50)).getArea());

        steve.clearShown();
        // x -3..2 and z 2..10 reach into the 25-block claim at 0..4.
        select(steve, -3, 2, 2, 10);
        assertShown(steve, "This area overlaps with an existing claim!");

        giveBlocks(steve, 35);
        // 20..25 is 6 by 6 = 36, one more than the 35 just set, so nothing is created and the
        // balance stays 35.
        select(steve, 20, 20, 25, 25);
        assertShown(steve, "Not enough claim blocks!");
        assertShown(steve, "Required: 36");
        assertNull(plugin.getClaimManager().getClaimAt(at(22, 22)));
        assertEquals(35, blocks(steve));

        // The first corner is set in the overworld; after the move to the nether, a click with no
        // target block is refused as a cross-world pair, leaving only the two earlier claims.
        server.interact(steve, true, world.getBlockAt(30, 64, 30));
        steve.teleport(new org.bukkit.Location(server.getWorld("world_nether"), 35.5, 65, 35.5));
        server.interact(steve, true, null);
        assertShown(steve, "Both corners must be in the same world!");
        assertEquals(2, plugin.getClaimManager().getTotalClaims());
    }

    @Test
    void stickOrShovelOnAClaimShowsItsInfoAndBoundary() {
        start();
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 300);
        claimHere(steve);
        StandInPlayer alex = join("Alex", 40, 40);
        server.hold(alex, Material.STICK);
        // A stick click on a claimed block is cancelled and prints the claim's owner, corners,
        // size and trust count, then outlines it with diamond blocks.
        assertFalse(server.interact(alex, true, world.getBlockAt(3, 64, 3)));
        assertShown(alex, "Owner: Steve");
        assertShown(alex, "Location: 0,0 to 15,15");
        assertShown(alex, "Dimensions: 16x16");
        assertShown(alex, "Area: 256 blocks");
        assertShown(alex, "Trusted: 0 players");
        assertShown(alex, "Showing claim boundaries...");
        assertShown(alex, "block-change: 15 64 0 DIAMOND_BLOCK");
        // Inspecting again before the first boundary ends: the old timer leaves the new one alone.
        server.tick(100);
        server.interact(alex, true, world.getBlockAt(3, 64, 3));
        alex.clearShown();
        // The checks fall 80 ticks after the second inspection, when nothing may have ended, and
        // 180 ticks after it, when the end message must have come.
        server.tick(80);
        assertFalse(shown(alex).contains("visualization ended"), shown(alex));
        server.tick(100);
        assertShown(alex, "Boundary visualization ended.");

        alex.clearShown();
        // A click with no target block reports wilderness and points to the shovel.
        server.interact(alex, true, null);
        assertShown(alex, "Wilderness (no ULC claim)");
        assertShown(alex, "You can claim here with a Golden Shovel!");

        steve.clearShown();
        // The owner clicking inside his own claim gets its info, not a second claim: his balance
        // stays 44 and the total stays 1.
        server.interact(steve, true, world.getBlockAt(8, 64, 8));
        assertShown(steve, "Owner: You");
        assertShown(steve, "block-change: 0 64 15 DIAMOND_BLOCK");
        assertEquals(44, blocks(steve));
        assertEquals(1, plugin.getClaimManager().getTotalClaims());
    }

    @Test
    void holdingAStickInAClaimDrawsARefreshedParticleOutline() {
        start();
        StandInPlayer steve = join("Steve", 5, 5);
        giveBlocks(steve, 300);
        claimHere(steve);
        server.hold(steve, Material.STICK);
        // One tick after taking the stick the outline has been drawn once; 20 ticks later the
        // count has doubled, so one more full outline was drawn in that span.
        server.tick(1);
        int first = steve.getParticleCount();
        assertTrue(first > 0);
        server.tick(20);
        assertEquals(2 * first, steve.getParticleCount());

        server.hold(steve, Material.GOLDEN_SHOVEL);
        steve.clearShown();
        // With the shovel held and the shown log cleared, 40 ticks must add no particles, so the
        // redraw has stopped.
        server.tick(40);
        assertEquals(0, steve.getParticleCount());

        // walking into the claim with a stick in the off hand starts it again; leaving ends it
        steve.teleport(at(40, 40));
        steve.getInventory().setItemInOffHand(new org.bukkit.inventory.ItemStack(Material.STICK));
        // Entering the claim with the stick only in the off hand is enough to start the outline
        // again.
        server.move(steve, at(6, 6));
        server.tick(1);
        assertTrue(steve.getParticleCount() > 0);
        server.move(steve, at(40, 40));
        steve.clearShown();
        server.tick(40);
        assertEquals(0, steve.getParticleCount());
    }
}
