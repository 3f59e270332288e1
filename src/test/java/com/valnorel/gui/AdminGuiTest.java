/*
 * Tests the admin GUI and the per-player admin panel by clicking inventory slots as an operator
 * and checking the page shown, item text, messages and the plugin's claim and balance data. setup
 * must run first: it starts the server, gives Steve and Alex one chunk each from 1000 blocks (744
 * left apiece) and stores the operator in admin and Steve in steve. page and slot read what the
 * admin's open GUI shows, so each click can be followed by a check of where it led. Chat input for
 * an exact amount is covered too; its expiry is forced by editing a pending input's expiresAt and
 * registering it on the listener found by reflection.
 */
package com.valnorel.gui;

import com.valnorel.ServerTest;
import com.valnorel.listeners.GUIListener;
import com.valnorel.models.Claim;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J29 and J30: the admin GUI and the per-player admin panel, with set-exact-amount by chat. */
class AdminGuiTest extends ServerTest {

    /**
     * Both fields are set by setup and stay null until it runs.
     */
    private StandInPlayer admin;
    private StandInPlayer steve;

    /** Steve claims chunk 0 and Alex chunk 2, each left with 744 of 1000 blocks; Boss is an operator. */
    private StandInPlayer setup() {
        start();
        steve = join("Steve", 8, 8);
        giveBlocks(steve, 1000);
        claimHere(steve);
        StandInPlayer alex = join("Alex", 40, 8);
        giveBlocks(alex, 1000);
        claimHere(alex);
        server.setOp("Boss", true);
        // (100, 100) is far from both claims, so Boss stands on unclaimed ground.
        admin = join("Boss", 100, 100);
        return alex;
    }

    private int blocks(UUID player) {
        return plugin.getPlayerDataManager().getPlayerData(player).getClaimBlocks();
    }

    private List<Claim> claimsOf(UUID player) {
        return plugin.getClaimManager().getClaimsByOwner(player);
    }

    private AdminGUI.AdminPage page() {
        // Fails unless the open GUI is an AdminGUI, then reads which page it shows.
        return assertInstanceOf(AdminGUI.class, gui(admin)).getCurrentPage();
    }

    @Test
    void adminGuiBrowsesClaimsPlayersAndStatisticsAndDeletesWithRefund() {
        StandInPlayer alex = setup();
        // Steve is not an operator, so no GUI opens for him.
        run(steve, "ulc admin");
        assertShown(steve, "You don't have permission to do that!");
        assertNull(gui(steve));

        run(admin, "ulc admin");
        assertShown(admin, "inventory: Admin Panel - MAIN MENU");
        assertShown(admin, "Opened admin panel.");
        // Slot 24 of the main menu opens server statistics.
        server.click(admin, 24, ClickType.LEFT);
        assertEquals(AdminGUI.AdminPage.SERVER_STATS, page());
        // Two chunk claims of 256 cover 512 blocks, owned by two players.
        assertTrue(slot(admin, 11).contains("2 claims") && slot(admin, 13).contains("512 blocks")
                && slot(admin, 15).contains("2 players"));
        // Slot 49 on the statistics page leads back to the main menu.
        server.click(admin, 49, ClickType.LEFT);
        assertEquals(AdminGUI.AdminPage.MAIN_MENU, page());

        server.click(admin, 20, ClickType.LEFT);
        assertEquals(AdminGUI.AdminPage.ALL_CLAIMS, page());
        assertTrue(slot(admin, 49).contains("Total Claims: 2"));
        // A left-click on a claim opens its detail view, so the panel is reopened before the
        // shift-click delete.
        server.click(admin, 10, ClickType.LEFT);
        assertInstanceOf(ClaimDetailGUI.class, gui(admin));
        run(admin, "ulc admin");
        server.click(admin, 20, ClickType.LEFT);
        // Shift-left on the same slot deletes that claim and refunds its owner.
        server.click(admin, 10, ClickType.SHIFT_LEFT);
        assertShown(admin, "Refunded 256 claim blocks.");
        assertTrue(slot(admin, 49).contains("Total Claims: 1"));
        // Which claim sits in slot 10 isn't fixed, so the owner whose list is now empty is the one
        // refunded: 744 + 256 = 1000, while the other keeps 744.
        UUID gone = claimsOf(steve.getUniqueId()).isEmpty() ? steve.getUniqueId() : alex.getUniqueId();
        UUID kept = gone.equals(steve.getUniqueId()) ? alex.getUniqueId() : steve.getUniqueId();
        assertEquals(1000, blocks(gone), "the owner is refunded");
        assertEquals(744, blocks(kept));

        // Slot 48 and then slot 22 reach player management.
        server.click(admin, 48, ClickType.LEFT);
        server.click(admin, 22, ClickType.LEFT);
        assertEquals(AdminGUI.AdminPage.PLAYER_MANAGEMENT, page());
        // Only the owner who kept a claim is listed, so slot 10 holds that player with 744
        // available.
        assertTrue(slot(admin, 10).contains("Available: 744 blocks"), slot(admin, 10));
        server.click(admin, 10, ClickType.LEFT);
        // A left-click opens that player's own panel.
        assertEquals(kept, assertInstanceOf(AdminPlayerGUI.class, gui(admin)).getTargetUUID());
        // Slot 45 in the player panel leads back to player management.
        server.click(admin, 45, ClickType.LEFT);
        assertEquals(AdminGUI.AdminPage.PLAYER_MANAGEMENT, page());
        // Shift-left deletes all of that player's claims, refunding 256 to bring the balance to
        // 1000.
        server.click(admin, 10, ClickType.SHIFT_LEFT);
        assertShown(admin, "Deleted 1 claims of " + server.getPlayer(kept).getName());
        assertTrue(claimsOf(kept).isEmpty());
        assertEquals(1000, blocks(kept));
        // With no claims left, the footer counts zero players.
        assertTrue(slot(admin, 49).contains("Players with claims: 0"));

        // Slot 48 and then slot 49 end with no GUI open.
        server.click(admin, 48, ClickType.LEFT);
        server.click(admin, 49, ClickType.LEFT);
        assertNull(gui(admin));
    }

    @Test
    void playerPanelChangesBlocksListsTeleportsResetsAndDeletes() {
        setup();
        UUID id = steve.getUniqueId();
        run(admin, "ulc admin Steve");
        assertShown(admin, "inventory: Admin Panel - Steve");
        // Claim Blocks and Available both show the 744 balance; Used is the one 256-block chunk.
        assertTrue(slot(admin, 20).contains("Claim Blocks: 744") && slot(admin, 20).contains("Used: 256")
                && slot(admin, 20).contains("Available: 744"));

        // Slot 12 adds by its current step, +100 at first: 744 + 100 = 844, and Steve is told.
        server.click(admin, 12, ClickType.LEFT);
        assertEquals(844, blocks(id));
        assertShown(steve, "An admin gave you +100 claim blocks. Total: 844");
        // A right-click changes the step instead of adding.
        server.click(admin, 12, ClickType.RIGHT);
        assertTrue(slot(admin, 12).startsWith("Add Claim Blocks (+500)"));
        server.click(admin, 12, ClickType.LEFT);
        // 844 + 500 = 1344.
        assertEquals(1344, blocks(id));
        // Four right-clicks in all bring the step back to +100.
        for (int i = 0; i < 3; i++) server.click(admin, 12, ClickType.RIGHT);
        assertTrue(slot(admin, 12).startsWith("Add Claim Blocks (+100)"), "the steps wrap round");
        // Slot 13 removes; after two right-clicks its step takes 1000: 1344 − 1000 = 344.
        server.click(admin, 13, ClickType.RIGHT);
        server.click(admin, 13, ClickType.RIGHT);
        server.click(admin, 13, ClickType.LEFT);
        assertEquals(344, blocks(id));
        // Another 1000 would take 344 below zero, so the balance stops at 0.
        server.click(admin, 13, ClickType.LEFT);
        assertEquals(0, blocks(id), "removing stops at zero");

        // Slot 16 lists the claims in chat and closes the panel, so it is reopened before the next
        // click.
        server.click(admin, 16, ClickType.LEFT);
        assertShown(admin, "Claims of: Steve (1 total)");
        assertNull(gui(admin));
        run(admin, "ulc admin Steve");
        // Slot 31 teleports the admin into Steve's claim, at block 7, 65, 7 within chunk 0,0.
        server.click(admin, 31, ClickType.LEFT);
        assertTrue(lines(admin, "teleport").contains("world 7 65 7"), shown(admin));

        run(admin, "ulc admin Steve");
        // A plain click on reset only asks for confirmation; the balance stays 0 until the
        // shift-click.
        server.click(admin, 29, ClickType.LEFT);
        assertShown(admin, "Shift-Click to confirm reset to default!");
        assertEquals(0, blocks(id));
        server.click(admin, 29, ClickType.SHIFT_LEFT);
        assertEquals(100, blocks(id));
        assertShown(steve, "Your claim blocks were reset to default: 100");

        // Deleting all claims also needs shift: a plain click leaves the one claim.
        server.click(admin, 25, ClickType.LEFT);
        assertEquals(1, claimsOf(id).size());
        server.click(admin, 25, ClickType.SHIFT_LEFT);
        assertTrue(claimsOf(id).isEmpty());
        // The refund adds to the current balance: 100 + 256 = 356.
        assertEquals(356, blocks(id));
        assertShown(steve, "An admin deleted all your claims.");
        admin.clearShown();
        // With no claims left, both delete and teleport refuse with a message.
        server.click(admin, 25, ClickType.SHIFT_LEFT);
        assertShown(admin, "This player has no claims to delete!");
        server.click(admin, 31, ClickType.LEFT);
        assertShown(admin, "This player has no claims to teleport to!");

        // Slot 45 returns to player management, and slot 49 of a reopened panel closes it.
        server.click(admin, 45, ClickType.LEFT);
        assertEquals(AdminGUI.AdminPage.PLAYER_MANAGEMENT, page());
        run(admin, "ulc admin Steve");
        server.click(admin, 49, ClickType.LEFT);
        assertNull(gui(admin));
    }

    @Test
    void setExactAmountByChat() {
        setup();
        run(admin, "ulc admin Steve");
        // Slot 14 closes the panel and waits for the admin's next chat line.
        server.click(admin, 14, ClickType.LEFT);
        assertNull(gui(admin));
        assertShown(admin, "Type the exact claim block amount for Steve:");
        // chat returns false when the line is held back from public chat; the spaces around the
        // number are accepted.
        assertFalse(server.chat(admin, " 2500 "), "the amount is not said in public");
        // The amount is applied one tick later, not inside the chat call.
        server.tick(1);
        assertEquals(2500, blocks(steve.getUniqueId()));
        assertShown(admin, "Set Steve's claim blocks: 744 → 2500");
        assertShown(steve, "Your claim blocks were set to 2500 by an admin.");
        // The panel opens again once the amount is set.
        assertInstanceOf(AdminPlayerGUI.class, gui(admin));
        // One line uses up the pending input.
        assertTrue(server.chat(admin, "hi"), "the next line is chat again");
    }

    @Test
    void setExactAmountRefusesCancelNotANumberNegativeAndExpired() throws Exception {
        setup();
        // Each row pairs a typed line with the reply expected for it.
        String[][] inputs = {
            {"CANCEL", "Input cancelled."},
            {"12x", "Invalid number: 12x"},
            {"-5", "Amount cannot be negative!"},
        };
        for (String[] input : inputs) {
            run(admin, "ulc admin Steve");
            server.click(admin, 14, ClickType.LEFT);
            admin.clearShown();
            // Every refused line is still held back from chat, and the balance stays 744.
            assertFalse(server.chat(admin, input[0]));
            server.tick(1);
            assertShown(admin, input[1]);
            assertInstanceOf(AdminPlayerGUI.class, gui(admin), "the panel opens again");
            assertEquals(744, blocks(steve.getUniqueId()));
        }

        // A pending input for Steve's claim blocks is built by hand so its expiry can be set.
        GUIListener.PendingInput late = new GUIListener.PendingInput(
                GUIListener.InputType.SET_CLAIM_BLOCKS, steve.getUniqueId());
        Field expiresAt = GUIListener.PendingInput.class.getField("expiresAt");
        expiresAt.setAccessible(true);
        // One millisecond in the past makes the input already expired when the chat line arrives.
        expiresAt.setLong(late, System.currentTimeMillis() - 1);
        // Registered for the admin, it is what the admin's next chat line answers.
        guiListener().registerPendingInput(admin.getUniqueId(), late);
        admin.clearShown();
        assertFalse(server.chat(admin, "2500"));
        server.tick(1);
        assertShown(admin, "Input session expired. Please try again.");
        // An expired session leaves the balance unchanged.
        assertEquals(744, blocks(steve.getUniqueId()));
    }

    /**
     * The GUIListener the plug-in registered; the stand-in server lists no listeners publicly, and
     * a pending input expires only after 30 real seconds, so expiry is reached this way.
     */
    private GUIListener guiListener() throws Exception {
        // Reads the plugin manager's private registrations list; each entry holds its listener in
        // a field named listener.
        Field registrations = server.getPluginManager().getClass().getDeclaredField("registrations");
        registrations.setAccessible(true);
        for (Object registration : (List<?>) registrations.get(server.getPluginManager())) {
            Field listener = registration.getClass().getDeclaredField("listener");
            listener.setAccessible(true);
            // The first GUIListener found is returned.
            if (listener.get(registration) instanceof GUIListener gl) return gl;
        }
        // Reaching here means no registration held a GUIListener.
        throw new AssertionError("GUIListener is not registered");
    }
}
