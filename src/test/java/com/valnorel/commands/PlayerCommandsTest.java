/*
 * Drives /claim, /unstuck and tab completion through the server as players would, checking the
 * messages each player is shown and the claim and balance state afterwards. Players are placed by
 * block position: (8, 8) and (3, 3) fall in Steve's chunk 0,0, while (40, 8) lies in chunk 2,0
 * outside it. Trust is sometimes added straight on the Claim object to set up a case without going
 * through commands. The ALEX and BOB ids match the players who join later under those names.
 */
package com.valnorel.commands;

import com.valnorel.ServerTest;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /claim, /unstuck and tab-completion jobs (J1 to J7), run by players through the server. */
class PlayerCommandsTest extends ServerTest {

    /**
     * uuidOf gives the same id the joining player later has, so trust can be granted before Alex
     * or Bob join and still apply to them.
     */
    private static final UUID ALEX = StandInServer.uuidOf("Alex");
    private static final UUID BOB = StandInServer.uuidOf("Bob");

    /** Steve joins at (8, 8) and claims chunk 0,0 (blocks 0..15). */
    private Claim steveClaims(StandInPlayer steve) {
        // 1000 blocks cover the 256-block chunk, leaving 744.
        giveBlocks(steve, 1000);
        Claim claim = claimHere(steve);
        assertNotNull(claim);
        // The claim messages are cleared so tests assert only on what follows.
        steve.clearShown();
        return claim;
    }

    @Test
    void claimAloneTellsHowToClaimInEachMode() {
        start();
        StandInPlayer steve = join("Steve");
        run(steve, "claim");
        assertShown(steve, "Right-click with a Golden Shovel to claim the chunk you're standing in.");
        // Setting the in-memory config switches the mode with no reload, so the hint changes on
        // the next command.
        plugin.getConfig().set("claim-mode", "FREE");
        run(steve, "claim");
        assertShown(steve, "Right-click with a Golden Shovel to select two corners.");
        int before = server.getOutput().size();
        console("claim");
        // Only this command's console lines are searched, starting at the log size taken before
        // it.
        assertTrue(server.getOutput().subList(before, server.getOutput().size())
                .contains("[console] This command can only be used by players!"));
    }

    @Test
    void ownerTrustsAndUntrustsInTheClaimStoodIn() {
        start();
        StandInPlayer steve = join("Steve", 8, 8);
        Claim claim = steveClaims(steve);
        run(steve, "claim trust Alex build");
        assertShown(steve, "Alex now has BUILD trust.");
        // The lower-case word build is accepted and stored as TrustLevel.BUILD.
        assertEquals(TrustLevel.BUILD, claim.getTrustLevel(ALEX));
        run(steve, "claim untrust Alex");
        assertShown(steve, "Alex has been untrusted.");
        // Untrusting removes the entry entirely, so the level reads null rather than a lower
        // level.
        assertNull(claim.getTrustLevel(ALEX));
    }

    @Test
    void trustChangesAreRefusedUnlessUsageLevelPlaceAndRightAreGood() {
        start();
        StandInPlayer steve = join("Steve", 8, 8);
        Claim claim = steveClaims(steve);
        run(steve, "claim trust Alex");
        assertShown(steve, "Usage: /claim trust <player> <level>");
        assertShown(steve, "Levels: ACCESS, CONTAINER, BUILD, MANAGER");
        run(steve, "claim untrust");
        assertShown(steve, "Usage: /claim untrust <player>");
        run(steve, "claim trust Alex god");
        assertShown(steve, "Invalid trust level! Use: ACCESS, CONTAINER, BUILD, MANAGER");
        // None of the three refused commands added a trust entry.
        assertTrue(claim.getTrustedPlayers().isEmpty());

        StandInPlayer bob = join("Bob", 40, 8);
        run(bob, "claim trust Alex build");
        run(bob, "claim untrust Alex");
        // Both commands give the same refusal, so the test counts two matching chat lines.
        assertEquals(2, lines(bob, "chat").stream().filter(l -> l.contains("You must be standing in a claim!")).count());

        // Trusted below MANAGER: refused both ways; MANAGER: allowed.
        claim.addTrust(ALEX, TrustLevel.BUILD);
        claim.addTrust(BOB, TrustLevel.ACCESS);
        StandInPlayer alex = join("Alex", 8, 8);
        run(alex, "claim trust Bob build");
        run(alex, "claim untrust Bob");
        assertEquals(2, lines(alex, "chat").stream().filter(l -> l.contains("You don't own this claim!")).count());
        // Bob keeps ACCESS: Alex's attempts at BUILD level changed nothing.
        assertEquals(TrustLevel.ACCESS, claim.getTrustLevel(BOB));
        // Adding trust for a player already trusted replaces the level, raising Alex to MANAGER,
        // as the last check confirms.
        claim.addTrust(ALEX, TrustLevel.MANAGER);
        run(alex, "claim trust Bob container");
        // A MANAGER can change another player's level, here ACCESS to CONTAINER.
        assertEquals(TrustLevel.CONTAINER, claim.getTrustLevel(BOB));
        run(alex, "claim untrust Bob");
        assertNull(claim.getTrustLevel(BOB));

        // The bypass permission passes the location check but not the owner-or-MANAGER rule.
        server.setOp("Admin", true);
        StandInPlayer admin = join("Admin", 8, 8);
        run(admin, "claim trust Bob build");
        assertShown(admin, "Failed to add trust!");
        run(admin, "claim untrust Alex");
        assertShown(admin, "Failed to remove trust!");
        assertNull(claim.getTrustLevel(BOB));
        // Both failed attempts changed nothing: Bob stays untrusted and Alex keeps MANAGER.
        assertEquals(TrustLevel.MANAGER, claim.getTrustLevel(ALEX));
    }

    @Test
    void infoShowsOwnerAreaAndTrustedCount() {
        start();
        StandInPlayer steve = join("Steve", 8, 8);
        steveClaims(steve).addTrust(ALEX, TrustLevel.ACCESS);
        // (3, 3) is inside chunk 0,0, so Alex, a trusted non-owner, can read the info.
        StandInPlayer alex = join("Alex", 3, 3);
        run(alex, "claim info");
        assertShown(alex, "Owner: Steve");
        // One chunk is 16 × 16 = 256 blocks.
        assertShown(alex, "Area: 256 blocks");
        assertShown(alex, "Trusted Players: 1");
        StandInPlayer bob = join("Bob", 40, 8);
        run(bob, "claim info");
        assertShown(bob, "You must be standing in a claim!");
    }

    @Test
    void ownerDeletesTheClaimStoodInAndGetsItsAreaBack() {
        start();
        StandInPlayer steve = join("Steve", 8, 8);
        Claim claim = steveClaims(steve);
        UUID id = steve.getUniqueId();
        // 1000 − 256 = 744 before the delete.
        assertEquals(744, plugin.getPlayerDataManager().getPlayerData(id).getClaimBlocks());
        claim.addTrust(ALEX, TrustLevel.MANAGER);
        StandInPlayer alex = join("Alex", 8, 8);
        // Even MANAGER trust can't delete; only the owner can, and the same Claim object stays
        // registered.
        run(alex, "claim delete");
        assertShown(alex, "You don't own this claim!");
        assertSame(claim, plugin.getClaimManager().getClaim(claim.getId()));

        // remove works as an alias of delete.
        run(steve, "claim remove");
        assertShown(steve, "Claim deleted! Refunded 256 claim blocks.");
        assertNull(plugin.getClaimManager().getClaimAt(steve.getLocation()));
        // The full 256 comes back: 744 + 256 = 1000.
        assertEquals(1000, plugin.getPlayerDataManager().getPlayerData(id).getClaimBlocks());
        run(steve, "claim delete");
        assertShown(steve, "You must be standing in a claim!");
        // A refused second delete refunds nothing.
        assertEquals(1000, plugin.getPlayerDataManager().getPlayerData(id).getClaimBlocks());
    }

    @Test
    void autoIsRefusedOutsideChunkMode() {
        start();
        StandInPlayer steve = join("Steve");
        run(steve, "claim auto");
        // In CHUNK mode the command is accepted but only answers that it is not implemented.
        assertShown(steve, "Auto-claim is not yet implemented in this version.");
        // Clearing here makes the final check look only at the FREE-mode run.
        steve.clearShown();
        plugin.getConfig().set("claim-mode", "FREE");
        // The sub-command matches in upper case too; in FREE mode the mode check refuses before
        // any not-implemented reply.
        run(steve, "claim AUTO");
        assertShown(steve, "Auto-claim only works in CHUNK mode!");
        assertFalse(shown(steve).contains("not yet implemented"));
    }

    @Test
    void tabCompletesClaimAndUlcWithPlayerNamesForNullAnswers() {
        start();
        server.setOp("Steve", true);
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        join("Bob");
        // Suggestions come in this fixed order.
        assertEquals(List.of("trust", "untrust", "info", "list", "auto", "delete", "notifications"),
                server.tabComplete(steve, "/claim "));
        // Prefixes match regardless of case: TR finds trust.
        assertEquals(List.of("trust"), server.tabComplete(steve, "/claim TR"));
        // Player names are filtered by prefix regardless of case; of Steve, Alex and Bob only Alex
        // starts with a.
        assertEquals(List.of("Alex"), server.tabComplete(steve, "/claim untrust a"));
        assertEquals(List.of("BUILD"), server.tabComplete(steve, "/claim trust Alex bu"));
        // info takes no argument, so nothing is offered.
        assertEquals(List.of(), server.tabComplete(steve, "/claim info "));

        assertEquals(List.of("reload", "language", "admin", "deleteclaim", "migrate"), server.tabComplete(steve, "/ulc "));
        // Online players whose names start with the typed text are offered, case ignored.
        assertEquals(List.of("Bob"), server.tabComplete(steve, "/ulc admin b"));
        assertEquals(List.of("Bob"), server.tabComplete(steve, "/ulc deleteclaim B"));
        // cb works in completion too; of the actions only remove and reset start with re.
        assertEquals(List.of("remove", "reset"), server.tabComplete(steve, "/ulc admin Bob cb re"));
        assertEquals(List.of("list", "delete"), server.tabComplete(steve, "/ulc admin Bob claims "));
        // Amounts are offered from a fixed set filtered by prefix: 500 and 5000 both start with 5.
        assertEquals(List.of("500", "5000"), server.tabComplete(steve, "/ulc admin Bob cb add 5"));
        assertEquals(List.of("de"), server.tabComplete(steve, "/ulc lang d"));
        assertEquals(List.of("preview", "player"), server.tabComplete(steve, "/ulc migrate p"));
        assertEquals(List.of("Alex"), server.tabComplete(steve, "/ulc migrate player A"));
        // Without valnorel.admin nothing is suggested, not even player names.
        assertEquals(List.of(), server.tabComplete(alex, "/ulc "));
        assertEquals(List.of(), server.tabComplete(alex, "/ulc admin "));
    }

    @Test
    void unstuckMovesOutOfAnothersClaimOnly() {
        start();
        StandInPlayer steve = join("Steve", 8, 8);
        steveClaims(steve);
        // Steve is standing in his own claim.
        run(steve, "unstuck");
        assertShown(steve, "You can't unstuck from your own claim!");
        StandInPlayer bob = join("Bob", 40, 8);
        run(bob, "unstuck");
        assertShown(bob, "You're not inside a claim!");
        // A refused unstuck records no teleport.
        assertTrue(lines(bob, "teleport").isEmpty());

        StandInPlayer alex = join("Alex", 8, 8);
        run(alex, "unstuck");
        assertShown(alex, "Teleported to safety!");
        // Exactly one teleport, to a spot no claim covers, at height 65.
        assertEquals(1, lines(alex, "teleport").size());
        assertNull(plugin.getClaimManager().getClaimAt(alex.getLocation()));
        assertEquals(65, alex.getLocation().getBlockY());
        // The nearest unclaimed column: just past the claim edge (block 16), 8 blocks from (8, 8).
        int x = alex.getLocation().getBlockX(), z = alex.getLocation().getBlockZ();
        // The larger of the x and z offsets is a square-ring distance: 8 is reached at x = 16 or z
        // = 16, while block −1 on the other sides is 9 away, so Alex lands on the positive x or z
        // edge.
        assertEquals(8, Math.max(Math.abs(x - 8), Math.abs(z - 8)), x + "," + z);
    }
}
