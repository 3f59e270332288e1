/*
 * Drives the claim GUIs through the test server: commands open a GUI, clicks on slot numbers press
 * its buttons, and chat lines feed the rename prompt. Each test then checks the slot text and the
 * player's shown lines. Each test calls setup first, which starts the server and fills the shared
 * steve field that openDetails and blocks read. Details are always reached through the list's
 * first claim at slot 10. Several flows hand the player from one GUI to the next, so the GUI type
 * asserted after each click is what pins the navigation.
 */
package com.valnorel.gui;

import com.valnorel.ServerTest;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.BoundingBox;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J19 to J23: the claim list, claim details, rename by chat, trust management and confirmation GUIs. */
class ClaimGuiTest extends ServerTest {

    /**
     * Set by setup and replaced when a test rejoins the player, so the helpers act on the Steve
     * currently online.
     */
    private StandInPlayer steve;

    /** Steve claims chunk 0 with 1000 blocks (744 left) and claims {@code more} further chunks. */
    private Claim setup(int more) {
        // One chunk costs 256 blocks, so 1000 leaves 744. The further claims go straight through
        // the claim manager and do not change that 744, as the list test shows.
        start();
        steve = join("Steve", 8, 8);
        giveBlocks(steve, 1000);
        Claim claim = claimHere(steve);
        for (int i = 1; i <= more; i++) {
            plugin.getClaimManager().createClaim(new BoundingBox(i * 16, 0, i * 16 + 15, 15), world, steve.getUniqueId());
        }
        return claim;
    }

    /**
     * Opens the list and clicks the first claim head, so this only reaches the claim listed first.
     * The instance check fails the test if the click did not land on a details screen.
     */
    private ClaimDetailGUI openDetails() {
        run(steve, "claim list");
        server.click(steve, 10, ClickType.LEFT);
        return assertInstanceOf(ClaimDetailGUI.class, gui(steve));
    }

    /**
     * Steve's current claim block balance, read fresh from player data on each call.
     */
    private int blocks() {
        return plugin.getPlayerDataManager().getPlayerData(steve.getUniqueId()).getClaimBlocks();
    }

    /**
     * The list shows 28 claims per page, so 29 claims make two pages, with claim #29 alone on page
     * 2. Slot 4 holds the stats head, 53 and 45 page forward and back, 50 rebuilds the list from
     * the current claims and 48 closes it.
     */
    @Test
    void claimListShowsStatsAndPagesAndOpensDetailsOrConfirmation() {
        Claim first = setup(28);
        run(steve, "claim list");
        ClaimListGUI list = assertInstanceOf(ClaimListGUI.class, gui(steve));
        assertShown(steve, "inventory: ⚑ Your Claims");
        assertTrue(slot(steve, 4).contains("Total Claims: 29"), slot(steve, 4));
        assertTrue(slot(steve, 4).contains("Named Claims: 0"));
        // 29 claims of 256 blocks use 7,424, shown as 7.4K. With 744 left the total is 8,168,
        // shown as 8.2K. 7,424 / 8,168 is 90.9%, shown as 90%.
        assertTrue(slot(steve, 4).contains("Total: 8.2K\nUsed: 7.4K\nAvailable: 744"), slot(steve, 4));
        assertTrue(slot(steve, 4).contains(" 90%"), "used of used + left");
        assertTrue(slot(steve, 10).startsWith("Claim #1\n"));
        assertTrue(slot(steve, 49).startsWith("Page 1 of 2"));

        server.click(steve, 53, ClickType.LEFT);
        assertTrue(slot(steve, 49).startsWith("Page 2 of 2"));
        assertTrue(slot(steve, 10).startsWith("Claim #29\n"));
        assertTrue(slot(steve, 11).isBlank());
        server.click(steve, 45, ClickType.LEFT);
        assertTrue(slot(steve, 49).startsWith("Page 1 of 2"));

        // The name is set on the claim object directly; only the refresh click makes the open list
        // show it.
        first.setName("Home");
        server.click(steve, 50, ClickType.LEFT);
        assertTrue(slot(steve, 4).contains("Named Claims: 1"), "refresh reads the claims again");
        server.click(steve, 48, ClickType.LEFT);
        assertNull(gui(steve));

        // The list is reopened and its claim order kept, so the heads at slots 10 and 11 can be
        // matched to indices 0 and 1.
        run(steve, "claim list");
        list = (ClaimListGUI) gui(steve);
        server.click(steve, 10, ClickType.LEFT);
        assertSame(list.getClaims().get(0), assertInstanceOf(ClaimDetailGUI.class, gui(steve)).getClaim());
        run(steve, "claim list");
        // A shift-click on a head opens the confirmation screen instead of deleting, so the count
        // below stays at 29.
        server.click(steve, 11, ClickType.SHIFT_LEFT);
        assertSame(list.getClaims().get(1), assertInstanceOf(ConfirmationGUI.class, gui(steve)).getClaim());
        assertEquals(29, plugin.getClaimManager().getClaimsByOwner(steve.getUniqueId()).size());
    }

    /**
     * Alex is trusted first so that the details show his head at slot 21. Slots 20 and 30 both
     * open trust management, whose slot 45 comes back. A plain click on slot 33 only warns; a
     * shift-click is needed to reach confirmation. Slot 32 closes the GUI and marks the claim's
     * corners, 45 returns to the list and 53 closes.
     */
    @Test
    void claimDetailsManageTrustShowBoundariesDeleteBackAndClose() {
        Claim claim = setup(0);
        join("Alex", 100, 100);
        run(steve, "claim trust Alex ACCESS");
        ClaimDetailGUI details = openDetails();
        assertSame(claim, details.getClaim());
        assertShown(steve, "inventory: ⚑ Claim #1 Details");
        assertTrue(slot(steve, 4).contains("This is your claim #1"));
        // Chunk 0 is 16 by 16 blocks, hence 256.
        assertTrue(slot(steve, 14).contains("Area: 256 blocks²"));
        assertTrue(slot(steve, 21).startsWith("Alex\n") && slot(steve, 21).contains("Trust Level: ACCESS"));

        for (int trustSlot : new int[] {20, 30}) {
            server.click(steve, trustSlot, ClickType.LEFT);
            assertInstanceOf(TrustManagementGUI.class, gui(steve));
            server.click(steve, 45, ClickType.LEFT);
            assertInstanceOf(ClaimDetailGUI.class, gui(steve));
        }

        server.click(steve, 33, ClickType.LEFT);
        assertShown(steve, "Shift+Click to delete the claim!");
        assertShown(steve, "sound: ENTITY_VILLAGER_NO");
        assertInstanceOf(ClaimDetailGUI.class, gui(steve));
        server.click(steve, 33, ClickType.SHIFT_LEFT);
        assertSame(claim, assertInstanceOf(ConfirmationGUI.class, gui(steve)).getClaim());
        assertSame(claim, plugin.getClaimManager().getClaim(claim.getId()), "nothing deleted before confirming");

        openDetails();
        // Cleared so that the boundary lines checked below come only from this click.
        steve.clearShown();
        server.click(steve, 32, ClickType.LEFT);
        assertNull(gui(steve));
        assertShown(steve, "Showing claim boundaries...");
        // The claim's corner at X 0, Z 0 gets a diamond block change at Y 64.
        assertTrue(lines(steve, "block-change").contains("0 64 0 DIAMOND_BLOCK"), shown(steve));

        openDetails();
        server.click(steve, 45, ClickType.LEFT);
        assertInstanceOf(ClaimListGUI.class, gui(steve));
        openDetails();
        server.click(steve, 53, ClickType.LEFT);
        assertNull(gui(steve));
    }

    /**
     * A click on slot 29 closes the GUI and arms a rename that captures the player's next chat
     * line; chat returns false when that line is kept out of public chat. The rename is applied a
     * tick later and saved to claims.yml, and five ticks after that the details reopen under the
     * new name. A right-click on slot 29 clears the name instead of prompting.
     */
    @Test
    void renameByChatSetsTheNameAndRightClickClearsIt() throws Exception {
        Claim claim = setup(0);
        openDetails();
        server.click(steve, 29, ClickType.LEFT);
        assertNull(gui(steve));
        assertShown(steve, "Type the new name for your claim in chat.");
        assertFalse(server.chat(steve, "Home Base"), "the name is not said in public");
        // The rename is applied on the next tick, not inside the chat call.
        server.tick(1);
        assertShown(steve, "Claim renamed to: Home Base");
        assertEquals("Home Base", claim.getName());
        assertTrue(Files.readString(Path.of(plugin.getDataFolder().getPath(), "claims.yml")).contains("Home Base"));
        server.tick(5);
        assertInstanceOf(ClaimDetailGUI.class, gui(steve));
        assertShown(steve, "inventory: ⚑ Home Base");
        // Once the rename is done, the capture is gone and chat goes through again.
        assertTrue(server.chat(steve, "hello"), "the next line is chat again");

        run(steve, "claim list");
        assertTrue(slot(steve, 10).startsWith("Home Base\n"));
        server.click(steve, 10, ClickType.LEFT);
        server.click(steve, 29, ClickType.RIGHT);
        assertShown(steve, "Claim name cleared.");
        assertFalse(claim.hasCustomName());
        assertShown(steve, "inventory: ⚑ Claim #1 Details");
    }

    /**
     * A second claim is made so that it can hold the name Farm for the duplicate check, which
     * ignores case. Each refused name is swallowed and leaves the rename pending, so one click on
     * slot 29 covers all four attempts. Cancel and clear end a rename, and quitting drops a
     * pending one.
     */
    @Test
    void renameRefusesBadNamesAndHandlesCancelClearAndQuit() {
        setup(1);
        // The details show the first listed claim, which may be either of the two, so the other
        // one is found by identity.
        Claim claim = openDetails().getClaim();
        Claim other = plugin.getClaimManager().getClaimsByOwner(steve.getUniqueId()).stream()
                .filter(c -> c != claim).findFirst().orElseThrow();
        other.setName("Farm");
        server.click(steve, 29, ClickType.LEFT);
        String[][] refused = {
            {"   ", "Name cannot be empty!"},
            {"bad$name", "Invalid characters!"},
            {"FARM", "You already have a claim with that name!"},
        };
        for (String[] attempt : refused) {
            steve.clearShown();
            assertFalse(server.chat(steve, attempt[0]));
            server.tick(1);
            assertShown(steve, attempt[1]);
            assertFalse(claim.hasCustomName(), attempt[0]);
        }
        // Forty characters are not refused but cut to 32 and accepted, still on the first click
        // after three refusals.
        assertFalse(server.chat(steve, "A".repeat(40)), "a refused name keeps the rename going");
        server.tick(1);
        assertShown(steve, "Name truncated to 32 characters.");
        assertEquals("A".repeat(32), claim.getName());

        // Waits out the five ticks after which the details reopen, so the next slot click lands on
        // the reopened GUI.
        server.tick(5);
        server.click(steve, 29, ClickType.LEFT);
        // The word Cancel ends the rename and keeps the 32-character name.
        assertFalse(server.chat(steve, "Cancel"));
        server.tick(1);
        assertShown(steve, "Rename cancelled.");
        assertEquals("A".repeat(32), claim.getName());

        server.tick(5);
        server.click(steve, 29, ClickType.LEFT);
        // The word clear removes the custom name instead of setting it.
        assertFalse(server.chat(steve, "clear"));
        server.tick(1);
        assertFalse(claim.hasCustomName());

        server.tick(5);
        server.click(steve, 29, ClickType.LEFT);
        // Quits while the rename is pending; after rejoining, the first line is public chat and
        // the claim stays unnamed.
        server.quit(steve);
        steve = join("Steve", 8, 8);
        assertTrue(server.chat(steve, "Later"), "quitting drops the pending rename");
        assertFalse(claim.hasCustomName());
    }

    /**
     * Trust management lists trusted players from slot 10. A left-click moves a player to the next
     * level in the order ACCESS, CONTAINER, BUILD, MANAGER and back to ACCESS, and a right-click
     * removes them. Slot 48 closes the GUI and asks for a name in chat, and 53 closes it. When
     * there are more players than fit on one page, 52 and 46 page forward and back.
     */
    @Test
    void trustManagementCyclesRemovesExplainsAddAndNavigates() {
        Claim claim = setup(0);
        StandInPlayer alex = join("Alex", 100, 100);
        run(steve, "claim trust Alex ACCESS");
        openDetails();
        server.click(steve, 30, ClickType.LEFT);
        assertTrue(slot(steve, 10).startsWith("Alex\n"));
        for (TrustLevel next : List.of(TrustLevel.CONTAINER, TrustLevel.BUILD, TrustLevel.MANAGER, TrustLevel.ACCESS)) {
            server.click(steve, 10, ClickType.LEFT);
            assertShown(steve, "Changed Alex to " + next.name());
            assertEquals(next, claim.getTrustLevel(alex.getUniqueId()));
        }
        server.click(steve, 10, ClickType.RIGHT);
        assertShown(steve, "Removed Alex from claim.");
        assertTrue(claim.getTrustedPlayers().isEmpty());
        // With no one trusted, slot 22 shows the empty-list item.
        assertTrue(slot(steve, 22).startsWith("No Trusted Players"));

        server.click(steve, 48, ClickType.LEFT);
        assertNull(gui(steve));
        assertShown(steve, "Type the player name in chat:");
        assertShown(steve, "Use: /claim trust <player> <level>");

        openDetails();
        server.click(steve, 30, ClickType.LEFT);
        server.click(steve, 53, ClickType.LEFT);
        assertNull(gui(steve));

        // 23 trusted players take two pages; the arrows page and the heads count the page
        for (int i = 0; i < 23; i++) claim.addTrust(UUID.randomUUID(), TrustLevel.ACCESS);
        // Page 1 holds 21 heads, so page 2 shows indices 21 and 22 at slots 10 and 11. It leaves
        // slot 12 empty and has no next arrow at 52.
        openDetails();
        server.click(steve, 30, ClickType.LEFT);
        server.click(steve, 52, ClickType.LEFT);
        assertTrue(slot(steve, 49).startsWith("Page 2 of 2"), slot(steve, 49));
        assertTrue(slot(steve, 12).isBlank() && slot(steve, 52).isBlank());
        server.click(steve, 46, ClickType.LEFT);
        assertTrue(slot(steve, 49).startsWith("Page 1 of 2"));
        server.click(steve, 52, ClickType.LEFT);
        server.click(steve, 11, ClickType.LEFT);
        // Clicking slot 11 on page 2 moves index 22 of the trusted map from ACCESS to CONTAINER,
        // which holds only if the pages follow the map's key order.
        assertEquals(TrustLevel.CONTAINER, claim.getTrustLevel(new ArrayList<>(claim.getTrustedPlayers().keySet()).get(22)));
    }

    /**
     * Slot 13 of the confirmation screen names the refund, and slot 15 cancels back to the list.
     * The operator reaches Steve's claim through slot 20 of the admin GUI, the first claim at 10,
     * a shift-click on delete at 33 and confirm at 11. The 256 blocks go back to the owner, 744 +
     * 256 = 1000, while the operator's 500 stay as they were.
     */
    @Test
    void confirmationCancelReturnsToListAndConfirmDeletesWithRefund() {
        Claim claim = setup(0);
        assertEquals(744, blocks());
        run(steve, "claim list");
        server.click(steve, 10, ClickType.SHIFT_LEFT);
        assertTrue(slot(steve, 13).contains("256 claim blocks"));
        server.click(steve, 15, ClickType.LEFT);
        assertInstanceOf(ClaimListGUI.class, gui(steve));
        assertSame(claim, plugin.getClaimManager().getClaimAt(at(8, 8)));

        // an operator confirms the delete from the admin GUI's claim details: the owner is refunded
        server.setOp("Boss", true);
        StandInPlayer boss = join("Boss", 100, 100);
        giveBlocks(boss, 500);
        run(boss, "ulc admin");
        server.click(boss, 20, ClickType.LEFT);
        server.click(boss, 10, ClickType.LEFT);
        server.click(boss, 33, ClickType.SHIFT_LEFT);
        server.click(boss, 11, ClickType.LEFT);
        assertNull(gui(boss));
        assertNull(plugin.getClaimManager().getClaimAt(at(8, 8)));
        assertEquals(1000, blocks());
        assertEquals(500, plugin.getPlayerDataManager().getPlayerData(boss.getUniqueId()).getClaimBlocks());
        assertShown(boss, "Claim deleted! Refunded 256 claim blocks.");
        assertShown(boss, "sound: ENTITY_EXPERIENCE_ORB_PICKUP");
    }
}
