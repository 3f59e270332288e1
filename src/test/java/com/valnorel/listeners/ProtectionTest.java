/*
 * Checks the claim protection rules on one fixed layout: before each test Steve, with 1000 blocks,
 * claims chunk (0, 0) from (5, 5), and Alex joins untrusted at (8, 8) inside it. Each test
 * performs an action through the test server, whose result is true when the action went through
 * and false when it was cancelled. Tests then raise Alex's trust or set a config key to show what
 * that unlocks. Config changes take effect on the next action with no restart.
 */
package com.valnorel.listeners;

import com.valnorel.ServerTest;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J12 to J18: Steve owns chunk (0, 0) (blocks 0..15); Alex stands inside it. */
class ProtectionTest extends ServerTest {
    /**
     * The exact chat line expected whenever an action is refused.
     */
    private static final String DENIED = "You don't have permission to do that here!";
    private StandInPlayer steve;
    private StandInPlayer alex;
    /**
     * Steve's claim, kept so tests can change trust on it directly instead of through commands.
     */
    private Claim claim;

    @BeforeEach
    void claimChunk() {
        start();
        steve = join("Steve", 5, 5);
        giveBlocks(steve, 1000);
        claim = claimHere(steve);
        alex = join("Alex", 8, 8);
    }

    private Block block(int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }

    private boolean empty(StandInPlayer p, Material bucket, Block target) {
        // The bucket is put in hand first so the empty action uses it; the result says whether the
        // placement went through.
        server.hold(p, bucket);
        return server.emptyBucket(p, target);
    }

    @Test
    void breakingAndPlacingNeedBuildTrust() {
        // (3, 64, 3) is the grass surface inside the claim; a refused break must leave it in
        // place.
        assertFalse(server.breakBlock(alex, block(3, 64, 3)));
        assertShown(alex, DENIED);
        assertEquals(Material.GRASS_BLOCK, block(3, 64, 3).getType());
        assertFalse(server.placeBlock(alex, block(3, 65, 3), Material.STONE));
        assertTrue(server.breakBlock(alex, block(40, 64, 40)));
        assertTrue(server.placeBlock(steve, block(3, 65, 3), Material.STONE));

        // CONTAINER ranks below BUILD and still cannot break; the next addTrust replaces it with
        // BUILD.
        claim.addTrust(alex.getUniqueId(), TrustLevel.CONTAINER);
        assertFalse(server.breakBlock(alex, block(3, 64, 3)));
        claim.addTrust(alex.getUniqueId(), TrustLevel.BUILD);
        assertTrue(server.breakBlock(alex, block(3, 64, 3)));
        assertTrue(server.placeBlock(alex, block(4, 65, 4), Material.STONE));
    }

    @Test
    void containersNeedContainerTrustAndDoorsNeedAccess() {
        block(2, 65, 2).setType(Material.CHEST);
        block(3, 65, 3).setType(Material.OAK_DOOR);
        block(4, 65, 4).setType(Material.LEVER);
        // Untrusted Alex is refused on a chest, a door and a lever alike.
        assertFalse(server.interact(alex, true, block(2, 65, 2)));
        assertShown(alex, DENIED);
        assertFalse(server.interact(alex, true, block(3, 65, 3)));
        assertFalse(server.interact(alex, true, block(4, 65, 4)));
        block(5, 65, 5).setType(Material.RED_SHULKER_BOX);
        block(6, 65, 6).setType(Material.MANGROVE_DOOR);
        // A dyed shulker box and a mangrove door show that the rules cover variants beyond the
        // plain chest and oak door.
        assertFalse(server.interact(alex, true, block(5, 65, 5)), "a dyed shulker box is a container");
        assertFalse(server.interact(alex, true, block(6, 65, 6)), "a mangrove door needs access");
        // Steve's hand is emptied so his click is a plain use of the chest with no tool held.
        server.hold(steve, Material.AIR);
        assertTrue(server.interact(steve, true, block(2, 65, 2)));

        // ACCESS opens the door and lever but not the chest; CONTAINER then adds the chest and
        // still opens the door.
        claim.addTrust(alex.getUniqueId(), TrustLevel.ACCESS);
        assertTrue(server.interact(alex, true, block(3, 65, 3)));
        assertTrue(server.interact(alex, true, block(4, 65, 4)));
        assertFalse(server.interact(alex, true, block(2, 65, 2)));
        claim.addTrust(alex.getUniqueId(), TrustLevel.CONTAINER);
        assertTrue(server.interact(alex, true, block(2, 65, 2)));
        assertTrue(server.interact(alex, true, block(3, 65, 3)));
    }

    @Test
    void bucketsNeedBuildTrustUnlessStrangersAreAllowed() {
        // Water, lava and powder snow buckets are all refused and leave the target air; filling
        // from claimed water is refused too, while lava outside at (40, 65, 40) is allowed.
        assertFalse(empty(alex, Material.WATER_BUCKET, block(3, 65, 3)));
        assertShown(alex, DENIED);
        assertFalse(empty(alex, Material.LAVA_BUCKET, block(3, 65, 3)));
        assertFalse(empty(alex, Material.POWDER_SNOW_BUCKET, block(3, 65, 3)));
        assertEquals(Material.AIR, block(3, 65, 3).getType());
        block(6, 64, 6).setType(Material.WATER);
        server.hold(alex, Material.BUCKET);
        assertFalse(server.fillBucket(alex, block(6, 64, 6)));
        assertTrue(empty(alex, Material.LAVA_BUCKET, block(40, 65, 40)));

        // The two stranger keys let water be placed and buckets be filled, but lava stays refused
        // until Alex has BUILD.
        plugin.getConfig().set("fluid-protection.water.allow-placement-by-strangers", true);
        plugin.getConfig().set("fluid-protection.allow-bucket-fill-by-strangers", true);
        assertTrue(empty(alex, Material.WATER_BUCKET, block(3, 65, 3)));
        assertFalse(empty(alex, Material.LAVA_BUCKET, block(5, 65, 5)));
        server.hold(alex, Material.BUCKET);
        assertTrue(server.fillBucket(alex, block(6, 64, 6)));

        claim.addTrust(alex.getUniqueId(), TrustLevel.BUILD);
        assertTrue(empty(alex, Material.LAVA_BUCKET, block(5, 65, 5)));
    }

    @Test
    void fluidsDoNotFlowIntoAClaimFromOutsideOrAnotherClaim() {
        block(-1, 64, 5).setType(Material.WATER);
        // Flow from x -1 in the wilderness into x 0 in the claim is blocked for water and lava,
        // while flow inside the claim and out of it from x 15 to x 16 is allowed.
        assertFalse(server.flow(block(-1, 64, 5), block(0, 64, 5)));
        block(-1, 64, 6).setType(Material.LAVA);
        assertFalse(server.flow(block(-1, 64, 6), block(0, 64, 6)));
        block(2, 64, 2).setType(Material.WATER);
        assertTrue(server.flow(block(2, 64, 2), block(3, 64, 2)));
        block(15, 64, 2).setType(Material.WATER);
        assertTrue(server.flow(block(15, 64, 2), block(16, 64, 2)));

        // Alex claims the neighbouring chunk (-1, 0)
        alex.teleport(at(-5, 5));
        giveBlocks(alex, 256);
        claimHere(alex);
        // x -1 is now in Alex's chunk (-1, 0), so the same flow runs from one claim into another
        // and is still blocked.
        assertFalse(server.flow(block(-1, 64, 5), block(0, 64, 5)));

        plugin.getConfig().set("fluid-protection.water.allow-flow-into-claims", true);
        // The key opens flow into claims for water only; lava on the next row is still blocked.
        assertTrue(server.flow(block(-1, 64, 5), block(0, 64, 5)));
        assertFalse(server.flow(block(-1, 64, 6), block(0, 64, 6)));
    }

    @Test
    void damageRulesInAClaim() {
        StandInEntity cow = server.spawn(EntityType.COW, at(3, 3));
        StandInEntity zombie = server.spawn(EntityType.ZOMBIE, at(4, 4));
        // Player against player in a claim is refused with a message, by melee or arrow; the
        // claim's cow is shielded from untrusted Alex, but the zombie is not.
        assertFalse(server.damage(alex, steve, 2));
        assertShown(alex, "PvP is disabled in claims!");
        assertFalse(server.shoot(alex, steve, 2));
        assertFalse(server.shoot(alex, cow, 2));
        assertFalse(server.damage(alex, cow, 2));
        assertTrue(server.damage(alex, zombie, 2));
        // Mob damage is stopped against the owner and the cow, but the zombie may still hit
        // untrusted Alex.
        assertFalse(server.damage(zombie, steve, 2));
        assertFalse(server.damage(zombie, cow, 2));
        assertTrue(server.damage(zombie, alex, 2));
        StandInEntity skeleton = server.spawn(EntityType.SKELETON, at(8, 8));
        assertFalse(server.shoot(skeleton, steve, 2), "a mob's arrow is mob damage to the owner");
        StandInEntity wildCow = server.spawn(EntityType.COW, at(40, 40));
        // Outside the claim the wild cow can be hurt, and Alex at (40, 40) can be shot by the
        // skeleton.
        assertTrue(server.damage(alex, wildCow, 2));
        alex.teleport(at(40, 40));
        assertTrue(server.shoot(skeleton, alex, 2));

        claim.addTrust(alex.getUniqueId(), TrustLevel.BUILD);
        // BUILD trust lets Alex hurt the cow; the two protection keys then allow PvP and mob
        // damage against the owner.
        assertTrue(server.damage(alex, cow, 2));
        plugin.getConfig().set("protection.allow-pvp", true);
        assertTrue(server.damage(alex, steve, 2));
        plugin.getConfig().set("protection.prevent-mob-damage", false);
        assertTrue(server.damage(zombie, steve, 2));
    }

    @Test
    void explosionsSpareClaimedBlocksUnlessAllowed() {
        Location edge = new Location(world, 16, 64, 5);
        // The blast at (16, 64, 5) is one block outside the claim's edge; with radius 2 it removes
        // wilderness blocks such as x 17 but spares the claimed x 15.
        assertTrue(server.explode(edge, 2) > 0);
        assertEquals(Material.GRASS_BLOCK, block(15, 64, 5).getType());
        assertEquals(Material.AIR, block(17, 64, 5).getType());

        plugin.getConfig().set("protection.allow-explosions", true);
        server.explode(edge, 2);
        assertEquals(Material.AIR, block(15, 64, 5).getType());
    }

    @Test
    void bypassAndWorldListsTurnProtectionOff() {
        server.setPermission("Alex", "valnorel.bypass", true);
        // The bypass permission skips the break, bucket and animal checks; revoking it brings the
        // refusal back.
        assertTrue(server.breakBlock(alex, block(3, 64, 3)));
        assertTrue(empty(alex, Material.LAVA_BUCKET, block(3, 65, 3)));
        StandInEntity cow = server.spawn(EntityType.COW, at(3, 3));
        assertTrue(server.damage(alex, cow, 2));
        server.setPermission("Alex", "valnorel.bypass", false);
        assertFalse(server.breakBlock(alex, block(4, 64, 4)));

        // Blacklisting "world" turns protection off there and refuses new claims, so Alex's
        // attempt leaves the total at 1.
        plugin.getConfig().set("claims.blacklisted-worlds", List.of("world"));
        assertTrue(server.breakBlock(alex, block(4, 64, 4)));
        assertTrue(empty(alex, Material.WATER_BUCKET, block(5, 65, 5)));
        giveBlocks(alex, 1000);
        alex.teleport(at(40, 40));
        alex.clearShown();
        claimHere(alex);
        assertShown(alex, "Claiming is not allowed in this world!");
        assertEquals(1, plugin.getClaimManager().getTotalClaims());

        plugin.getConfig().set("claims.blacklisted-worlds", List.of());
        // An allowed list naming only the nether leaves "world" out, which likewise turns off
        // protection in Steve's claim.
        plugin.getConfig().set("claims.allowed-worlds", List.of("world_nether"));
        assertTrue(server.placeBlock(alex, block(6, 65, 6), Material.STONE));
    }
}
