/*
 * Checks the /ulc admin commands end to end: each test starts the plugin through ServerTest,
 * drives it by console commands or by players, and asserts on the replies and on the plugin's
 * managers. Console replies are read through said, which slices the server's shared output log
 * from the point the command was issued, so each call sees only its own lines. Balances are read
 * straight from the player data manager. Config and language files are rewritten on disk with
 * edit, and a reload or restart then picks them up. Every test calls start first, because the
 * helpers use the plugin and server that ServerTest holds.
 */
package com.valnorel.commands;

import com.valnorel.ServerTest;
import com.valnorel.config.ClaimMode;
import com.valnorel.models.Claim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /ulc jobs (J26 to J28, J31 to J33), run from the console and by players. */
class AdminCommandsTest extends ServerTest {

    /** Runs a console command and returns what the console was told, one line each. */
    private String said(String command) {
        // The output list is the whole session's log, so its size before the command marks where
        // this command's lines begin.
        int before = server.getOutput().size();
        console(command);
        List<String> out = server.getOutput();
        // Only lines tagged for the console are kept, and substring(10) strips the ten-character
        // "[console] " tag; several lines are joined by newlines so assertHas can match any one of
        // them.
        return out.subList(before, out.size()).stream().filter(l -> l.startsWith("[console] "))
                .map(l -> l.substring(10)).collect(Collectors.joining("\n"));
    }

    private static void assertHas(String text, String part) {
        // The supplier builds the failure message only when the check fails, printing the whole
        // reply so a mismatch shows what was actually said.
        assertTrue(text.contains(part), () -> "expected '" + part + "' in:\n" + text);
    }

    private int blocks(StandInPlayer player) {
        // Reads the stored balance, which is what remains after claims are paid for; a player who
        // has just joined reads 100, the value the reset tests treat as the default.
        return plugin.getPlayerDataManager().getPlayerData(player.getUniqueId()).getClaimBlocks();
    }

    /** Steve claims chunks 0,0 and 2,0 from 1000 blocks. */
    private StandInPlayer steveWithTwoClaims() {
        // (8, 8) lies in chunk 0,0 and (40, 8) in chunk 2,0 since 40 / 16 = 2, so the two claims
        // don't touch.
        StandInPlayer steve = join("Steve", 8, 8);
        giveBlocks(steve, 1000);
        assertNotNull(claimHere(steve));
        steve.teleport(at(40, 8));
        assertNotNull(claimHere(steve));
        // Each chunk claim costs 16 × 16 = 256 blocks: 1000 − 2 × 256 = 488.
        assertEquals(488, blocks(steve));
        // Clearing what Steve was shown keeps the claim messages out of later assertShown checks.
        steve.clearShown();
        return steve;
    }

    private void edit(String file, String from, String to) throws IOException {
        // The plugin's files live under plugins/ValnoRel inside the server folder dir.
        Path path = dir.resolve("plugins/ValnoRel/" + file);
        String text = Files.readString(path);
        // Fails if the text to replace is absent, so a changed default file can't let the test
        // pass without editing anything; replace then swaps every occurrence.
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    void ulcAloneShowsVersionAndSubCommands() {
        start();
        String out = said("ulc");
        assertHas(out, "ValnoRel v1.0.0");
        assertHas(out, "/ulc reload - Reload config & messages");
        assertHas(out, "/ulc admin <player> claimblocks <set|add|remove|reset|get> [n]");
        assertHas(out, "/ulc deleteclaim <player> [#]");
        // An unknown sub-command gets a hint rather than the help list.
        assertHas(said("ulc nonsense"), "Unknown sub-command nonsense. Use /ulc for help.");
    }

    @Test
    void reloadRereadsConfigAndMessagesFromCommandAndAdminGui() throws IOException {
        start();
        StandInPlayer alex = join("Alex");
        run(alex, "ulc reload");
        assertShown(alex, "You don't have permission to do that!");

        // Editing the files alone changes nothing: the next check confirms the loaded mode is
        // still CHUNK until the reload runs.
        edit("config.yml", "claim-mode: CHUNK", "claim-mode: FREE");
        edit("languages/messages_en.yml", "to select two corners.", "to mark two corners.");
        assertEquals(ClaimMode.CHUNK, plugin.getConfigManager().getClaimMode());
        assertHas(said("ulc reload"), "Configuration reloaded successfully!");
        assertEquals(ClaimMode.FREE, plugin.getConfigManager().getClaimMode());
        run(alex, "claim");
        // The reworded hint shows both files were reread: FREE mode picks the corner message, and
        // its text now comes from the edited language file.
        assertShown(alex, "Right-click with a Golden Shovel to mark two corners.");

        // The admin GUI's reload button (slot 40 of the main menu) does the same.
        edit("config.yml", "claim-mode: FREE", "claim-mode: CHUNK");
        // Steve is made an operator before joining so he can open the admin GUI.
        server.setOp("Steve", true);
        StandInPlayer steve = join("Steve");
        run(steve, "ulc admin");
        assertNotNull(steve.getOpenView());
        server.click(steve, 40, ClickType.LEFT);
        // The test advances one tick before checking, so the GUI reload isn't expected within the
        // click itself.
        server.tick(1);
        assertShown(steve, "Plugin reloaded!");
        assertNull(steve.getOpenView());
        // CHUNK again proves the button reread config.yml after the second edit.
        assertEquals(ClaimMode.CHUNK, plugin.getConfigManager().getClaimMode());
    }

    @Test
    void languageSwitchesIsKeptAcrossRestartAndRefusesUnknownCodes() {
        start();
        StandInPlayer alex = join("Alex");
        run(alex, "ulc language de");
        assertShown(alex, "You don't have permission to do that!");
        // The refused player leaves the language at en.
        assertEquals("en", plugin.getMessageManager().getCurrentLanguage());

        String usage = said("ulc language");
        assertHas(usage, "Usage: /ulc language <code>");
        assertHas(usage, "Available: en, id, es, de, fr, pt");
        // The short alias lang and the upper-case code DE are accepted, and the reply gives the
        // lower-case code.
        assertHas(said("ulc lang DE"), "Language changed to: de");
        run(alex, "claim");
        // Player messages switch at once: the claim hint now comes from the German file.
        assertShown(alex, "Rechtsklicke mit einer Goldschaufel, um den Chunk zu beanspruchen");

        String refused = said("ulc language xx");
        assertHas(refused, "Language 'xx' not found or not supported!");
        assertHas(refused, "Available: en, id, es, de, fr, pt");
        // A refused code keeps the previous language rather than falling back to en.
        assertEquals("de", plugin.getMessageManager().getCurrentLanguage());

        restart();
        // The switch is persisted and read back on start.
        assertEquals("de", plugin.getMessageManager().getCurrentLanguage());
        StandInPlayer steve = join("Steve");
        run(steve, "claim info");
        assertShown(steve, "Du musst auf einem Grundstück stehen!");
    }

    @Test
    void claimBlocksGetSetAddRemoveResetAndTellTheTarget() {
        start();
        StandInPlayer steve = join("Steve");
        // A player who has just joined starts at 100, shown as the old value in the reply.
        assertHas(said("ulc admin Steve claimblocks set 2000"), "Set Steve's claim blocks: 100 → 2000");
        assertShown(steve, "Your claim blocks were set to 2000 by an admin.");
        // Names match regardless of case and cb is accepted for claimblocks; the target is told as
        // well as the console.
        assertHas(said("ulc admin steve cb add 500"), "Added +500 claim blocks to Steve. New total: 2500");
        assertShown(steve, "An admin gave you +500 claim blocks. Total: 2500");
        assertEquals(2500, blocks(steve));
        // Removing more than the balance stops at zero: 2500 − 3000 does not go negative.
        assertHas(said("ulc admin Steve claimblocks remove 3000"), "New total: 0");
        assertEquals(0, blocks(steve));
        assertHas(said("ulc admin Steve claimblocks reset"), "Reset Steve's claim blocks: 0 → 100 (default)");
        assertShown(steve, "Your claim blocks were reset to the default: 100.");
        // Balance changes are written to playerdata.yml in the plugin folder.
        assertTrue(plugin.getDataFolder().toPath().resolve("playerdata.yml").toFile().exists());

        // An offline player who has played before is found; get reports total, used and available.
        giveBlocks(steve, 1000);
        // 1000 less the 256-block chunk gives the 744 asserted below.
        claimHere(steve);
        // Steve quits first, so the lookup must find an offline player who has played before.
        server.quit(steve);
        String get = said("ulc admin Steve claimblocks get");
        // Total Assigned matches Available here: the stored balance already has the 256 used
        // blocks taken off.
        assertHas(get, "Total Assigned: 744");
        assertHas(get, "Used:           256");
        assertHas(get, "Available:      744");
        assertHas(get, "Claims owned:   1");
    }

    @Test
    void claimBlocksRefuseBadInputUnknownPlayersAndMissingPermissions() {
        start();
        StandInPlayer steve = join("Steve");
        // None of these malformed or unresolvable commands may touch the balance, which the check
        // after them confirms is still 100.
        assertHas(said("ulc admin Steve claimblocks set abc"), "Invalid number: abc");
        assertHas(said("ulc admin Steve claimblocks add -5"), "Amount cannot be negative!");
        assertHas(said("ulc admin Steve claimblocks remove"), "Usage: /ulc admin <player> claimblocks remove <amount>");
        assertHas(said("ulc admin Steve claimblocks"), "Usage: /ulc admin <player> claimblocks <set|add|remove|reset|get>");
        assertHas(said("ulc admin Steve claimblocks double 2"), "Unknown action 'double'");
        assertHas(said("ulc admin Steve bank"), "Unknown section 'bank'. Use: claimblocks, claims");
        assertHas(said("ulc admin Nobody claimblocks set 5"), "Player not found: Nobody");
        assertEquals(100, blocks(steve));

        StandInPlayer alex = join("Alex");
        // Two permissions are needed in turn: valnorel.admin for /ulc itself, then
        // valnorel.admin.player for editing a player's data.
        run(alex, "ulc admin Steve claimblocks set 5");
        assertShown(alex, "You don't have permission to do that!");
        server.setPermission("Alex", "valnorel.admin", true);
        run(alex, "ulc admin Steve claimblocks set 5");
        assertShown(alex, "You don't have permission to edit player data!");
        // The second refusal also leaves the balance at 100.
        assertEquals(100, blocks(steve));
        server.setPermission("Alex", "valnorel.admin.player", true);
        run(alex, "ulc admin Steve claimblocks set 5");
        assertEquals(5, blocks(steve));
        // /ulc admin with no player opens the admin GUI, which needs a player, so the console is
        // refused.
        assertHas(said("ulc admin"), "This action requires a player sender.");
    }

    @Test
    void adminListsAndDeletesAllClaimsOfAPlayer() {
        start();
        StandInPlayer steve = steveWithTwoClaims();
        String list = said("ulc admin Steve claims list");
        assertHas(list, "Claims of Steve (2 total):");
        // Claims are numbered from 1, and each chunk shows an area of 256.
        assertHas(list, "1. world | Area: 256");
        assertHas(list, "2. world | Area: 256");
        assertHas(said("ulc admin Steve claims"), "Usage: /ulc admin <player> claims <list|delete>");
        // Both chunks are refunded: 2 × 256 = 512, taking Steve from 488 back to 1000.
        assertHas(said("ulc admin Steve claims delete"), "Deleted 2 claims of Steve. Refunded 512 blocks.");
        assertShown(steve, "An admin deleted all your claims.");
        assertTrue(plugin.getClaimManager().getClaimsByOwner(steve.getUniqueId()).isEmpty());
        assertEquals(1000, blocks(steve));
        // With nothing left, delete and list give different answers.
        assertHas(said("ulc admin Steve claims delete"), "Steve has no claims!");
        assertHas(said("ulc admin Steve claims list"), "No claims found.");
    }

    @Test
    void deleteClaimByNumberOrAllRefundsTheOwner() {
        start();
        StandInPlayer steve = steveWithTwoClaims();
        UUID id = steve.getUniqueId();
        assertHas(said("ulc deleteclaim"), "Usage: /ulc deleteclaim <player> [#]");
        // Bad numbers are refused before anything is deleted; numbers run from 1 to the claim
        // count, so 3 and 0 are both out of range for two claims.
        assertHas(said("ulc deleteclaim Steve x"), "Invalid number: x");
        assertHas(said("ulc deleteclaim Steve 3"), "Invalid claim number! Steve has 2 claims.");
        assertHas(said("ulc deleteclaim Steve 0"), "Invalid claim number!");
        assertEquals(2, plugin.getClaimManager().getClaimsByOwner(id).size());

        // The first entry of getClaimsByOwner is claim #1, which the lookup by its id after the
        // delete confirms.
        Claim first = plugin.getClaimManager().getClaimsByOwner(id).get(0);
        assertHas(said("ulc deleteclaim Steve 1"), "Deleted claim #1 of Steve. Refunded 256 blocks.");
        assertNull(plugin.getClaimManager().getClaim(first.getId()));
        assertEquals(1, plugin.getClaimManager().getClaimsByOwner(id).size());
        // 488 + 256 = 744 after one refund.
        assertEquals(744, blocks(steve));

        // Without a number every remaining claim is deleted: 744 + 256 = 1000.
        String all = said("ulc deleteclaim Steve");
        assertHas(all, "Deleted 1 claims of Steve");
        assertHas(all, "Total refund: 256 claim blocks.");
        assertEquals(1000, blocks(steve));
        assertHas(said("ulc deleteclaim Steve"), "Steve has no claims!");

        // No claim returns after restart, so the deletions reached the saved data.
        restart();
        assertTrue(plugin.getClaimManager().getAllClaims().isEmpty());
        // Ghost never joined, so the name can't be resolved.
        assertHas(said("ulc deleteclaim Ghost"), "Player not found: Ghost");
    }
}
