/*
 * Runs /ulc migrate against small GP data written under the GP plugin folder before start(). Each
 * test writes player files holding accrued and bonus blocks, and claim files holding an owner, two
 * corners such as "world;x;y;z" and optional extra YAML lines. It then starts with migration
 * enabled and a player-data mode, runs a subcommand, and checks the printed summary, the resulting
 * claims and balances, and the files under plugins/ValnoRel. migration-state.yml survives a
 * restart and decides what a later run skips.
 */
package com.valnorel.migration;

import com.valnorel.ServerTest;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J34: /ulc migrate and the GriefPrevention migrator, on small GP files written by the tests. */
class MigrationTest extends ServerTest {
    /**
     * UUIDs the test server derives from names; Bob's also matches the player created by a later
     * join("Bob").
     */
    private static final UUID ALICE = StandInServer.uuidOf("Alice");
    private static final UUID BOB = StandInServer.uuidOf("Bob");
    private static final UUID CAROL = StandInServer.uuidOf("Carol");
    private static final UUID DAVE = StandInServer.uuidOf("Dave");

    /** Writes a file under plugins/GriefPrevention, making sure both GP folders exist. */
    private void gp(String file, String text) {
        try {
            Path root = dir.resolve("plugins/GriefPrevention");
            // Both GP folders are created whichever file is written, so every test has the full
            // folder layout.
            Files.createDirectories(root.resolve("ClaimData"));
            Files.createDirectories(root.resolve("PlayerData"));
            Files.writeString(root.resolve(file), text);
        } catch (IOException e) {
            // Rethrown unchecked so the helpers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    private void gpPlayer(UUID id, String accrued, String bonus) {
        // Values are written raw, so a test can pass quoted strings or non-numbers to exercise
        // parsing.
        gp("PlayerData/" + id + ".yml", "AccruedClaimBlocks: " + accrued + "\nBonusClaimBlocks: " + bonus + "\n");
    }

    private void gpClaim(String id, String owner, String lesser, String greater, String... extra) {
        // Owner and corners go in as single-quoted YAML strings; extra lines are appended as
        // given, for example "Builders:" followed by "- <uuid>" items.
        gp("ClaimData/" + id + ".yml", "Owner: '" + owner + "'\nLesser Boundary Corner: '" + lesser
                + "'\nGreater Boundary Corner: '" + greater + "'\n" + String.join("\n", extra) + "\n");
    }

    private void startEnabled(String mode) {
        start();
        // The keys are set after start() and are read when a command runs, so no restart is
        // needed.
        plugin.getConfig().set("migration.enabled", true);
        plugin.getConfig().set("migration.player-data-mode", mode);
    }

    /** Runs /ulc migrate from the console and returns every line printed meanwhile. */
    private String migrate(String sub) {
        // Remembers how many lines already existed, so only this command's lines are returned;
        // three ticks pass before collecting, so lines printed on later ticks are included.
        int from = server.getOutput().size();
        console("ulc migrate " + sub);
        server.tick(3);
        List<String> out = server.getOutput();
        return String.join("\n", out.subList(from, out.size()));
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "expected '" + part + "' in:\n" + text);
        }
    }

    private Claim claimAt(String worldName, int x, int z) {
        // Adding 0.5 to x and z probes the middle of the block column.
        return plugin.getClaimManager().getClaimAt(new Location(server.getWorld(worldName), x + 0.5, 65, z + 0.5));
    }

    private int blocks(UUID id) {
        return plugin.getPlayerDataManager().getPlayerData(id).getClaimBlocks();
    }

    private void setBlocks(UUID id, int n) {
        // Sets a balance directly so a test can give a player blocks here before migrating.
        plugin.getPlayerDataManager().getPlayerData(id).setClaimBlocks(n);
    }

    private File data(String name) {
        return dir.resolve("plugins/ValnoRel/" + name).toFile();
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Test
    void migrateAllThroughConsoleMovesClaimsAndBlocksWithBackupAndAuditLog() throws IOException {
        Files.createDirectories(dir.resolve("plugins/ValnoRel"));
        // An existing claims.yml holding an empty map, so the backup can later be compared with
        // this exact text.
        Files.writeString(dir.resolve("plugins/ValnoRel/claims.yml"), "claims: {}\n");
        gpPlayer(ALICE, "300", "50");
        gpClaim("1", ALICE.toString(), "world;0;64;0", "world;9;70;9", "Builders:", "- " + BOB);
        start();

        // While migration is disabled the console is refused and nothing is created; once it is
        // enabled, Steve without permission is still refused.
        assertHas(migrate("all"), "Migration is disabled in config.yml.");
        assertNull(claimAt("world", 5, 5));
        StandInPlayer steve = join("Steve");
        plugin.getConfig().set("migration.enabled", true);
        run(steve, "ulc migrate all");
        assertShown(steve, "permission");
        assertNull(claimAt("world", 5, 5));

        String out = migrate("all");
        assertHas(out, "Starting full GriefPrevention migration", "Players     : 1 migrated, 0 skipped, 0 failed (1 processed)",
                "Claims      : 1 migrated, 0 skipped, 0 failed (1 processed)", "Migration complete. Data saved to disk.");
        // Corners 0..9 give 10 by 10 = 100; Bob from the Builders list gets BUILD, and Alice's
        // balance is 300 accrued + 50 bonus = 350.
        Claim claim = claimAt("world", 9, 0);
        assertNotNull(claim);
        assertEquals(ALICE, claim.getOwnerUUID());
        assertEquals(100, claim.getArea());
        assertEquals(TrustLevel.BUILD, claim.getTrustLevel(BOB));
        assertEquals(350, blocks(ALICE));
        // saved on the main thread: claims, player data and the state file
        assertHas(read(data("claims.yml")), ALICE.toString());
        assertHas(read(data("playerdata.yml")), ALICE.toString());
        assertHas(read(data("migration-state.yml")), "1.yml", ALICE.toString());

        // One run makes exactly one backup folder, holding the claims.yml from before the
        // migration, and exactly one audit log.
        File[] backups = data("migration-backups").listFiles();
        assertEquals(1, backups.length);
        assertEquals("claims: {}\n", read(new File(backups[0], "claims.yml")));
        File[] logs = data("migration-logs").listFiles();
        assertEquals(1, logs.length);
        assertHas(read(logs[0]), "Claims migrated   : 1", "Players migrated  : 1", "Preview     : no");
    }

    @Test
    void playerBlocksFollowSkipMergeAndOverwrite() {
        gpPlayer(ALICE, "200", "100");     // 300 in GP, 500 here
        gpPlayer(DAVE, "900", "0");        // 900 in GP, 100 here
        gpPlayer(BOB, "'40'", "'x'");      // string values, unparseable bonus: floor of 100 starting blocks
        gpPlayer(CAROL, "20000", "5");     // capped at 10000
        startEnabled("SKIP");
        plugin.getConfig().set("migration.safety.auto-backup", false);
        setBlocks(ALICE, 500);
        setBlocks(DAVE, 100);

        // In SKIP mode Alice and Dave, who already have balances here, keep 500 and 100; Bob and
        // Carol have none and are migrated, giving 2 migrated and 2 skipped.
        assertHas(migrate("all"), "Player mode : SKIP", "Players     : 2 migrated, 2 skipped, 0 failed (4 processed)");
        assertEquals(500, blocks(ALICE));
        assertEquals(100, blocks(DAVE));
        assertEquals(100, blocks(BOB));
        assertEquals(10000, blocks(CAROL));

        // MERGE keeps the larger figure: Alice keeps 500 over 300, while Dave rises from 100 to
        // 900.
        plugin.getConfig().set("migration.player-data-mode", "MERGE");
        assertHas(migrate("all"), "Players     : 4 migrated");
        assertEquals(500, blocks(ALICE));
        assertEquals(900, blocks(DAVE));
        assertEquals(10000, blocks(CAROL));

        setBlocks(DAVE, 100);
        // OVERWRITE takes the GP figure, so Alice drops to 300; Dave is reset to 100 first so his
        // 900 shows the overwrite again.
        plugin.getConfig().set("migration.player-data-mode", "OVERWRITE");
        assertHas(migrate("all"), "Players     : 4 migrated");
        assertEquals(300, blocks(ALICE));
        assertEquals(900, blocks(DAVE));
    }

    @Test
    void claimFilesSkipSubAndAdminClaimsAndParseCornerFormats() {
        // Twelve claim files. Migrated: the top-level claim, the owner with a "#name" suffix and
        // comma corners, the reversed corners, and the upper-case world with a non-number y.
        // Skipped: the sub-claim, the empty and "public" owners, and the overlap. Failed: the
        // short and lettered corners, the split worlds and the bad owner. That gives 4 + 4 + 4 =
        // 12.
        gpClaim("top", ALICE.toString(), "world;0;64;0", "world;4;64;4", "Parent Claim ID: -1");
        gpClaim("sub", ALICE.toString(), "world;20;64;20", "world;24;64;24", "Parent Claim ID: 7");
        gpClaim("admin", "", "world;40;64;40", "world;44;64;44");
        gpClaim("public", "public", "world;60;64;60", "world;64;64;64");
        gpClaim("commas", BOB + "#Bob", "world,100,64,100", "world,104,64,104");
        gpClaim("reversed", BOB.toString(), "world;-200;64;-195", "world;-205;64;-200");
        gpClaim("upper", BOB.toString(), "WORLD;300;x;300", "WORLD;302;x;302");
        gpClaim("short", BOB.toString(), "world;0;0", "world;1;1");
        gpClaim("letters", BOB.toString(), "world;a;64;0", "world;5;64;5");
        gpClaim("split", BOB.toString(), "world;500;64;500", "world_nether;505;64;505");
        gpClaim("badowner", "not-a-uuid", "world;600;64;600", "world;605;64;605");
        gpClaim("overlap", CAROL.toString(), "world;690;64;690", "world;695;64;695");
        startEnabled("MERGE");
        // Eve's chunk claim at (700, 700) covers 688..703, which overlaps the 690..695 file.
        StandInPlayer eve = join("Eve", 700, 700);
        giveBlocks(eve, 1000);
        assertNotNull(claimHere(eve));

        String out = migrate("all");
        assertHas(out, "Claims      : 4 migrated, 4 skipped, 4 failed (12 processed)",
                "Cannot parse corners in short.yml", "Cannot parse corners in letters.yml",
                "Corners in different worlds in split.yml", "Cannot parse owner UUID 'not-a-uuid' in badowner.yml",
                "Claim overlap.yml overlaps an existing ULC claim");
        assertEquals(25, claimAt("world", 0, 0).getArea());
        for (int[] empty : new int[][] {{22, 22}, {42, 42}, {62, 62}, {602, 602}, {502, 502}}) {
            assertNull(claimAt("world", empty[0], empty[1]));
        }
        assertEquals(BOB, claimAt("world", 104, 100).getOwnerUUID());
        // x -200 and -205 with z -195 and -200 sort to 6 by 6 = 36 columns.
        Claim reversed = claimAt("world", -205, -195);
        assertEquals(BOB, reversed.getOwnerUUID());
        assertEquals(36, reversed.getArea());
        // "WORLD" resolves to the loaded world "world", and the y part does not stop the claim.
        assertEquals("world", claimAt("world", 301, 301).getWorldName());
        // Four migrated claims plus Eve's own make 5.
        assertEquals(5, plugin.getClaimManager().getTotalClaims());
    }

    @Test
    void trustListsInEveryFormKeepTheHighestLevel() {
        // Trust lists appear as YAML sequences or as one string split by semicolons, by commas, or
        // inside brackets; "#name" suffixes are stripped, and "public" and "nonsense" add nobody.
        gpClaim("list", ALICE.toString(), "world;0;64;0", "world;4;64;4",
                "Accessors:", "- " + BOB + "#Bob", "- public", "- nonsense", "Managers:", "- " + BOB);
        gpClaim("semi", ALICE.toString(), "world;10;64;0", "world;14;64;4",
                "Containers: '" + BOB + ";" + CAROL + "'", "Builders: '" + CAROL + "'");
        gpClaim("comma", ALICE.toString(), "world;20;64;0", "world;24;64;4", "Accessors: '" + BOB + ", public, " + DAVE + "'");
        gpClaim("bracket", ALICE.toString(), "world;30;64;0", "world;34;64;4", "Builders: '[" + BOB + ", " + DAVE + "]'");
        startEnabled("MERGE");

        assertHas(migrate("all"), "Claims      : 4 migrated");
        Claim list = claimAt("world", 0, 0);
        // Bob is both an accessor and a manager, so the higher MANAGER wins and he is the only
        // entry.
        assertEquals(TrustLevel.MANAGER, list.getTrustLevel(BOB));
        assertEquals(1, list.getTrustedPlayers().size());
        Claim semi = claimAt("world", 10, 0);
        // Bob is only in Containers; Carol, in both Containers and Builders, ends up with BUILD.
        assertEquals(TrustLevel.CONTAINER, semi.getTrustLevel(BOB));
        assertEquals(TrustLevel.BUILD, semi.getTrustLevel(CAROL));
        Claim comma = claimAt("world", 20, 0);
        assertEquals(TrustLevel.ACCESS, comma.getTrustLevel(BOB));
        assertEquals(TrustLevel.ACCESS, comma.getTrustLevel(DAVE));
        assertEquals(2, comma.getTrustedPlayers().size());
        Claim bracket = claimAt("world", 30, 0);
        assertEquals(TrustLevel.BUILD, bracket.getTrustLevel(BOB));
        assertEquals(TrustLevel.BUILD, bracket.getTrustLevel(DAVE));
    }

    @Test
    void unloadedWorldIsRemappedOrSkipped() {
        gpClaim("sky", ALICE.toString(), "sky;0;64;0", "sky;4;64;4");
        gpClaim("mars", ALICE.toString(), "mars;0;64;0", "mars;4;64;4");
        startEnabled("MERGE");
        // "sky" is remapped to world_nether, while "mars", unloaded and unmapped, is skipped with
        // a hint naming the key to add.
        plugin.getConfig().set("migration.world-remapping.sky", "world_nether");

        String out = migrate("all");
        assertHas(out, "Claims      : 1 migrated, 1 skipped", "World remapped: 'sky' → 'world_nether'",
                "World 'mars' not loaded — skipping mars.yml. Tip: add 'migration.world-remapping.mars: <yourWorldName>'");
        assertEquals("world_nether", claimAt("world_nether", 2, 2).getWorldName());
        assertNull(claimAt("world", 2, 2));
        assertEquals(1, plugin.getClaimManager().getTotalClaims());
    }

    @Test
    void stateFileStopsASecondRunUntilResetConfirm() throws IOException {
        gpPlayer(ALICE, "300", "0");
        gpClaim("1", ALICE.toString(), "world;0;64;0", "world;4;64;4");
        startEnabled("SKIP");
        migrate("all");
        // Status reports the tracked counts and whether GP data was found.
        assertHas(migrate("status"), "Claims migrated  (tracked): 1", "Players migrated (tracked): 1", "GP data found  : YES");

        // a new start reads migration-state.yml; the claim is skipped by it, not by the overlap check
        server.stop();
        startEnabled("SKIP");
        plugin.getConfig().set("migration.safety.auto-backup", false);
        // After the restart the state file marks the player and the claim as done, so each counts
        // as skipped and the run reports that nothing moved.
        String again = migrate("all");
        assertHas(again, "Players     : 0 migrated, 1 skipped", "Claims      : 0 migrated, 1 skipped",
                "Nothing was migrated. Check warnings and errors above.");
        assertFalse(again.contains("overlaps"), again);

        // Reset without "confirm" only prints the hint and keeps the history; with it the tracked
        // counts drop to 0 and 1.yml leaves the state file, so the next run reaches the overlap
        // check against the claim made earlier.
        assertHas(migrate("reset"), "To confirm, run: /ulc migrate reset confirm");
        assertHas(migrate("status"), "Claims migrated  (tracked): 1");
        assertHas(migrate("reset confirm"), "Migration history cleared.");
        assertHas(migrate("status"), "Claims migrated  (tracked): 0", "Players migrated (tracked): 0");
        String state = read(data("migration-state.yml"));
        assertFalse(state.contains("1.yml"), state);
        assertHas(migrate("all"), "Claim 1.yml overlaps an existing ULC claim");
    }

    @Test
    void previewWritesNothing() {
        gpPlayer(ALICE, "300", "0");
        gpClaim("1", ALICE.toString(), "world;0;64;0", "world;4;64;4");
        startEnabled("OVERWRITE");
        setBlocks(ALICE, 500);

        // The preview subcommand and the preview-mode key both report a result without applying
        // it.
        assertHas(migrate("preview"), "Running migration in PREVIEW mode", "Preview complete!",
                "Migration Result (PREVIEW)", "Claims      : 1 migrated", "Preview complete — run without preview to apply.");
        plugin.getConfig().set("migration.preview-mode", true);
        assertHas(migrate("all"), "Preview mode     : YES", "Migration Result (PREVIEW)");
        // Nothing changed: no claim, Alice still has 500 despite OVERWRITE, no state, backup or
        // claims.yml file exists, and status tracks 0.
        assertNull(claimAt("world", 0, 0));
        assertEquals(500, blocks(ALICE));
        assertFalse(data("migration-state.yml").exists());
        assertFalse(data("migration-backups").exists());
        assertFalse(data("claims.yml").exists());
        assertHas(migrate("status"), "Claims migrated  (tracked): 0", "Players migrated (tracked): 0");
    }

    @Test
    void playerScopeMigratesOnlyThatOwner() {
        gpPlayer(ALICE, "300", "0");
        gpPlayer(BOB, "400", "0");
        gpClaim("a", ALICE.toString(), "world;0;64;0", "world;4;64;4");
        gpClaim("b", BOB.toString(), "world;10;64;0", "world;14;64;4");
        startEnabled("MERGE");
        join("Bob");

        // The player subcommand needs an argument, rejects an unknown name, and accepts a raw UUID
        // for a player who never joined; only that owner's claim migrates, and the other counts as
        // skipped.
        assertHas(migrate("player"), "Usage: /ulc migrate player <name|uuid>");
        assertHas(migrate("player Nobody"), "Cannot find player: Nobody");
        assertHas(migrate("player " + ALICE), "Migrating player: " + ALICE,
                "Players     : 1 migrated, 0 skipped, 0 failed (1 processed)", "Claims      : 1 migrated, 1 skipped");
        assertEquals(ALICE, claimAt("world", 0, 0).getOwnerUUID());
        assertNull(claimAt("world", 10, 0));
        assertEquals(300, blocks(ALICE));

        // Bob has joined, so his name resolves to his UUID.
        assertHas(migrate("player Bob"), "Migrating player: " + BOB, "Claims      : 1 migrated, 1 skipped");
        assertEquals(BOB, claimAt("world", 10, 0).getOwnerUUID());
        assertEquals(400, blocks(BOB));
    }

    @Test
    void summariesListCountsWarningsAndErrorsInChatAndAuditLog() throws IOException {
        for (int i = 0; i < 11; i++) {
            // Eleven player files with non-UUID names each raise a warning; the "bad" claim has
            // only three parts in its lesser corner and fails.
            gp("PlayerData/notes" + i + ".yml", "x: 1\n");
        }
        gpClaim("bad", ALICE.toString(), "world;0;64", "world;4;64;4");
        gpClaim("good", ALICE.toString(), "world;0;64;0", "world;4;64;4");
        startEnabled("MERGE");

        String chat = migrate("all");
        // Chat shortens the warning list and counts the rest ("...and 1 more" for 11), while the
        // error shows both raw corners.
        assertHas(chat, "Players     : 0 migrated, 0 skipped, 0 failed (0 processed)",
                "Claims      : 1 migrated, 0 skipped, 1 failed (2 processed)", "Warnings    : 11",
                "  • Skipping non-UUID player file: notes", "...and 1 more", "Errors      : 1",
                "  • Cannot parse corners in bad.yml (lesser='world;0;64' greater='world;4;64;4')");
        File[] logs = data("migration-logs").listFiles();
        assertEquals(1, logs.length);
        String log = read(logs[0]);
        // The audit log lists all eleven warnings in full and holds no § colour codes.
        assertHas(log, "Player mode : MERGE", "Claims processed  : 2", "Claims migrated   : 1", "Claims failed     : 1",
                "Warnings (11):", "Errors (1):", "  - Cannot parse corners in bad.yml");
        for (int i = 0; i < 11; i++) {
            assertHas(log, "  - Skipping non-UUID player file: notes" + i + ".yml");
        }
        assertFalse(log.contains("§"), log);
    }
}
