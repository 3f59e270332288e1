/*
 * Checks the per-player settings for territory notices and the notices shown when a player crosses
 * a claim border. The shared notices field holds the plugin's notification manager and is set once
 * the server starts. walk clears the player's shown lines, moves the player through the server and
 * returns only what that one move produced, so each list comparison is exact and ordered. Config
 * values are changed in the middle of tests and take effect on the next move.
 */
package com.valnorel.gui;

import com.valnorel.ServerTest;
import com.valnorel.managers.TerritoryNotificationManager;
import com.valnorel.utils.BoundingBox;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J24 and J25: /claim notifications and the territory enter and leave notices. */
class NotificationsTest extends ServerTest {

    /**
     * Assigned right after start in each test; the helpers and assertions read it only after that.
     */
    private TerritoryNotificationManager notices;

    /** Alex's claim on chunk 0; Alex is left standing in the wilderness. */
    private StandInPlayer startWithAlexClaim() {
        start();
        notices = plugin.getTerritoryNotificationManager();
        StandInPlayer alex = join("Alex", 8, 8);
        giveBlocks(alex, 1000);
        claimHere(alex);
        // Leaves Alex in the wilderness at X 40, Z 40, so a later walk back into chunk 0 counts as
        // entering.
        alex.teleport(at(40, 40));
        return alex;
    }

    /** Walks the player to x, z and returns what that showed, one line each. */
    private List<String> walk(StandInPlayer player, int x, int z) {
        // Cleared first so that the returned list holds only this move's output.
        player.clearShown();
        server.move(player, at(x, z));
        return player.getShown();
    }

    /**
     * Slot 11 toggles notices, and slots 13, 14, 15 and 22 pick TITLE, ACTIONBAR, CHAT and
     * TITLE_AND_CHAT, each marking the picked style with a tick; slot 26 closes. Settings stay
     * with the player across a quit and rejoin. A new player gets TITLE with notices on.
     */
    @Test
    void notificationsGuiTogglesAndPicksTheStylePerPlayer() {
        start();
        notices = plugin.getTerritoryNotificationManager();
        StandInPlayer steve = join("Steve");
        run(steve, "claim notifications");
        assertShown(steve, "inventory: Territory Notifications");
        assertTrue(slot(steve, 11).contains("Notifications: ENABLED"));
        assertTrue(slot(steve, 13).startsWith("✔ Title"), "the default style is selected");

        server.click(steve, 11, ClickType.LEFT);
        assertShown(steve, "Territory notifications disabled.");
        assertFalse(notices.isPlayerNotificationsEnabled(steve));
        assertTrue(slot(steve, 11).contains("Notifications: DISABLED"));
        server.click(steve, 11, ClickType.LEFT);
        assertShown(steve, "Territory notifications enabled.");
        assertTrue(notices.isPlayerNotificationsEnabled(steve));
        steve.getInventory().setItem(11, new ItemStack(Material.STONE));
        // The top inventory has 27 slots, so 27 + 11 is slot 11 of the player's own inventory. The
        // stone put there makes the click land on a real item at the toggle's index.
        server.click(steve, 27 + 11, ClickType.LEFT);
        assertTrue(notices.isPlayerNotificationsEnabled(steve), "a click in the player's own inventory is no button");

        int[] slots = {15, 22, 14, 13};
        String[] styles = {"CHAT", "TITLE_AND_CHAT", "ACTIONBAR", "TITLE"};
        for (int i = 0; i < slots.length; i++) {
            server.click(steve, slots[i], ClickType.LEFT);
            assertShown(steve, "Notification style set to: " + styles[i]);
            assertEquals(styles[i], notices.getPlayerStyle(steve));
            assertTrue(slot(steve, slots[i]).startsWith("✔ ") && slot(steve, slots[i]).contains("Currently Selected"));
        }
        // Leaves Steve on CHAT with notices off before the quit, the state the rejoin must
        // restore.
        server.click(steve, 15, ClickType.LEFT);
        server.click(steve, 11, ClickType.LEFT);
        server.click(steve, 26, ClickType.LEFT);
        assertNull(gui(steve));

        StandInPlayer alex = join("Alex");
        assertEquals("TITLE", notices.getPlayerStyle(alex));
        assertTrue(notices.isPlayerNotificationsEnabled(alex));
        server.quit(steve);
        steve = join("Steve");
        assertEquals("CHAT", notices.getPlayerStyle(steve), "kept for the player");
        assertFalse(notices.isPlayerNotificationsEnabled(steve));
    }

    /**
     * Entering a claim shows a title, plays the pling sound at volume 1.0 and pitch 1.2, and gives
     * the configured effect for 60 ticks. The leave sound comes from the config value set here.
     * The owner gets a welcome back with the bell sound on entry, and a leave title with no sound.
     */
    @Test
    void enteringAndLeavingShowTheNoticeSoundAndEffect() {
        StandInPlayer alex = startWithAlexClaim();
        // Set after start and before any walk, so these values are read when each notice is shown.
        plugin.getConfig().set("territory-notifications.effects.enter.type", "SPEED");
        plugin.getConfig().set("territory-notifications.effects.enter.amplifier", 1);
        plugin.getConfig().set("territory-notifications.sounds.leave.sound", "BLOCK_NOTE_BLOCK_BASS");
        StandInPlayer steve = join("Steve", 40, 8);

        assertEquals(List.of("title: Alex's Claim | subtitle: Owner: Alex", "sound: BLOCK_NOTE_BLOCK_PLING 1.0 1.2",
                "effect: SPEED 1 60 ticks"), walk(steve, 8, 8));
        assertEquals(List.of(), walk(steve, 9, 12), "moving inside the claim shows nothing");
        assertEquals(List.of("title: Leaving claim | subtitle: Alex's Claim", "sound: BLOCK_NOTE_BLOCK_BASS 1.0 0.8"),
                walk(steve, 40, 8));

        assertEquals(List.of("title: Welcome back | subtitle: Alex's Claim", "sound: BLOCK_NOTE_BLOCK_BELL 1.0 1.2"),
                walk(alex, 8, 8));
        assertEquals(List.of("title: Leaving your claim | subtitle: Alex's Claim"), walk(alex, 40, 40));
    }

    /**
     * Steve's own claim on X 16..31, Z 0..15 lies next to Alex's chunk 0, so one walk from X 24 to
     * X 8 goes from claim to claim and shows a leave and then an enter. The style name is also
     * accepted in lower case, and each style produces its own lines.
     */
    @Test
    void eachStyleShowsItsNoticeAndClaimToClaimShowsLeaveThenEnter() {
        startWithAlexClaim();
        plugin.getClaimManager().createClaim(new BoundingBox(16, 0, 31, 15), world, StandInServer.uuidOf("Steve"));
        StandInPlayer steve = join("Steve", 24, 8);

        notices.setPlayerStyle(steve, "chat");
        assertEquals(List.of("chat: You left your claim Steve's Claim in world.",
                "chat: You entered Alex's Claim, owned by Alex.", "sound: BLOCK_NOTE_BLOCK_PLING 1.0 1.2"),
                walk(steve, 8, 8), "joining inside a claim counts as being in it");

        notices.setPlayerStyle(steve, "ACTIONBAR");
        assertEquals(List.of("actionbar: Leaving Alex's Claim (Alex)"), walk(steve, 40, 8));

        notices.setPlayerStyle(steve, "TITLE_AND_CHAT");
        assertEquals(List.of("title: Alex's Claim | subtitle: Owner: Alex", "chat: You entered Alex's Claim, owned by Alex.",
                "sound: BLOCK_NOTE_BLOCK_PLING 1.0 1.2"), walk(steve, 8, 8));
    }

    /**
     * With notices off for the player, walks show nothing but still track the claim the player is
     * in. So after turning them back on in the wilderness, no stale leave notice appears. With
     * show-leave off and an unknown enter sound, only the title is shown and a warning goes to the
     * console. The global switch then silences everything.
     */
    @Test
    void noticesOffForAPlayerOrInConfigShowNothing() {
        startWithAlexClaim();
        StandInPlayer steve = join("Steve", 40, 8);

        walk(steve, 8, 8);
        notices.setPlayerNotificationsEnabled(steve, false);
        assertEquals(List.of(), walk(steve, 40, 8));
        assertEquals(List.of(), walk(steve, 8, 8));
        assertEquals(List.of(), walk(steve, 40, 8));
        notices.setPlayerNotificationsEnabled(steve, true);
        assertEquals(List.of(), walk(steve, 41, 8), "the claim seen last followed the player while notices were off");

        plugin.getConfig().set("territory-notifications.show-leave", false);
        plugin.getConfig().set("territory-notifications.sounds.enter.sound", "NO_SUCH_SOUND");
        assertEquals(List.of("title: Alex's Claim | subtitle: Owner: Alex"), walk(steve, 8, 8));
        assertTrue(server.getOutput().stream().anyMatch(l -> l.contains("Invalid territory sound: NO_SUCH_SOUND")));
        assertEquals(List.of(), walk(steve, 40, 8), "no leave notice while show-leave is off");

        plugin.getConfig().set("territory-notifications.enabled", false);
        assertEquals(List.of(), walk(steve, 8, 8));
    }
}
