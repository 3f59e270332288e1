package com.valnorel.migration;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.PlayerData;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.BoundingBox;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The core migration engine for GriefPrevention → ValnoRel.
 *
 * <h2>Two-Phase Architecture</h2>
 * <pre>
 * Phase 1 — Player Data (all players in GP PlayerData/)
 *   • Parse AccruedClaimBlocks + BonusClaimBlocks from YAML
 *   • Apply player-migration-mode (SKIP / MERGE / OVERWRITE)
 *   • Populate ULC's in-memory PlayerDataManager cache
 *
 * Phase 2 — Claims (all files in GP ClaimData/)
 *   • Parse owner, world, corners, trust entries
 *   • Skip sub-claims (they are not top-level ULC claims)
 *   • Guard against overlapping claims
 *   • Insert ULC Claim objects directly into ClaimManager cache
 *
 * Everything is saved afterwards in a single task on the main thread.
 *
 * CORNERS:
 *   GP stores two corners (lesser and greater).  We normalise them to
 *   min/max X/Z before building the BoundingBox.  Y is ignored.
 *
 * WORLD NOT LOADED?
 *   If GP claims reference a world that is not loaded (and not remapped),
 *   the claim cannot be placed.  We skip it, increment claimsSkipped, and
 *   record a warning with the world name.
 *
 * DUPLICATE PREVENTION:
 *   MigrationStateManager tracks every processed GP claim filename
 *   and every migrated player UUID.  On re-run, already-migrated
 *   entries are skipped before any YAML parsing.
 */
public class GriefPreventionMigrator {

    // ── Constants ─────────────────────────────────────────────────────

    private static final String GP_FOLDER_NAME    = "GriefPrevention";
    private static final String GP_CLAIM_SUBDIR   = "ClaimData";
    private static final String GP_PLAYER_SUBDIR  = "PlayerData";

    // GP YAML keys
    private static final String KEY_LESSER       = "Lesser Boundary Corner";
    private static final String KEY_GREATER      = "Greater Boundary Corner";
    private static final String KEY_OWNER        = "Owner";
    private static final String KEY_BUILDERS     = "Builders";
    private static final String KEY_CONTAINERS   = "Containers";
    private static final String KEY_ACCESSORS    = "Accessors";
    private static final String KEY_MANAGERS     = "Managers";
    private static final String KEY_PARENT_ID    = "Parent Claim ID";
    private static final String KEY_ACCRUED      = "AccruedClaimBlocks";
    private static final String KEY_BONUS        = "BonusClaimBlocks";

    // Timestamp format for log files
    private static final DateTimeFormatter LOG_TS_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
                    .withZone(ZoneId.systemDefault());

    // ── Fields ────────────────────────────────────────────────────────

    private final ValnoRel      plugin;
    private final Logger                 log;

    private final File gpClaimDir;
    private final File gpPlayerDir;

    private final MigrationStateManager  stateManager;
    private final MigrationBackupManager backupManager;

    // ── Constructor ────────────────────────────────────────────────────

    public GriefPreventionMigrator(ValnoRel plugin) {
        this.plugin       = plugin;
        this.log          = plugin.getLogger();

        // The GP folder is looked up as a sibling of this plugin's data folder.
        File gpRoot        = new File(plugin.getDataFolder().getParentFile(), GP_FOLDER_NAME);
        this.gpClaimDir    = new File(gpRoot, GP_CLAIM_SUBDIR);
        this.gpPlayerDir   = new File(gpRoot, GP_PLAYER_SUBDIR);

        // Migration state and backups live in this plugin's own data folder.
        this.stateManager  = new MigrationStateManager(plugin.getDataFolder(), log);
        this.backupManager = new MigrationBackupManager(plugin.getDataFolder(), log);
    }

    // ── Entry Guards ──────────────────────────────────────────────────

    /**
     * Check that the GriefPrevention data directories exist.
     */
    public boolean canMigrate() {
        boolean ok = true;
        // Both directories are checked and logged, even when the first is missing.
        if (!gpClaimDir.exists() || !gpClaimDir.isDirectory()) {
            log.warning("[Migration] ClaimData directory not found: "
                    + gpClaimDir.getAbsolutePath());
            ok = false;
        }
        if (!gpPlayerDir.exists() || !gpPlayerDir.isDirectory()) {
            log.warning("[Migration] PlayerData directory not found: "
                    + gpPlayerDir.getAbsolutePath());
            ok = false;
        }
        return ok;
    }

    // ── Public Migration Entry Points ─────────────────────────────────

    /**
     * Migrate ALL players and ALL claims from GriefPrevention.
     * Already-migrated players/claims are skipped.
     *
     * @return a {@link MigrationResult} with full statistics
     */
    public MigrationResult migrateAll() {
        return migrateAll(plugin.getConfigManager().isMigrationPreviewMode());
    }

    /** As {@link #migrateAll()}, with preview set by the caller (/ulc migrate preview). */
    public MigrationResult migrateAll(boolean preview) {
        MigrationPlayerMode mode    = plugin.getConfigManager().getPlayerMigrationMode();
        MigrationResult     result  = new MigrationResult(mode, preview);

        // Without GP data nothing runs, not even a backup.
        if (!canMigrate()) {
            result.addError("GriefPrevention data directories not found. "
                    + "Ensure GriefPrevention has been run at least once.");
            result.markComplete();
            return result;
        }

        printMigrationHeader(null, mode, preview);

        // Sanity-check: if ULC already has claims, warn the admin
        if (plugin.getClaimManager().getTotalClaims() > 0) {
            log.warning("[Migration] ULC already contains "
                    + plugin.getClaimManager().getTotalClaims()
                    + " claims. Duplicate prevention is active.");
        }

        // Back up before touching anything
        if (!preview && plugin.getConfigManager().isMigrationAutoBackup()) {
            MigrationBackupManager.BackupResult backup = backupManager.createBackup();
            if (!backup.isSuccess()) {
                result.addWarning(
                        "Backup encountered errors — proceeding anyway. " +
                                "Check console for details.");
            }
        }

        // Phase 1 — Players first
        log.info("[Migration] Phase 1 of 2: Migrating player data...");
        migrateAllPlayerData(result, mode, preview);

        // Phase 2 — Claims
        log.info("[Migration] Phase 2 of 2: Migrating claims...");
        // A null owner filter means claims of every owner.
        migrateAllClaims(result, null, preview);

        // Persist everything on the main thread
        if (!preview) {
            // Nothing was injected in preview, so there is nothing to save.
            scheduleMainThreadSave(result);
        }

        result.markComplete();

        // Written in preview too, so a dry run leaves a report.
        if (plugin.getConfigManager().isWriteMigrationLog()) {
            writeAuditLog(result);
        }

        log.info("[Migration] Full migration complete. "
                + result.getClaimsMigrated() + " claims, "
                + result.getPlayersMigrated() + " players migrated in "
                + result.getDurationMs() + "ms.");
        return result;
    }

    /**
     * Migrate a single player and all their claims from GriefPrevention.
     *
     * @param playerUUID the UUID of the player to migrate
     * @return a {@link MigrationResult} with full statistics
     */
    public MigrationResult migrateSinglePlayer(UUID playerUUID) {
        MigrationPlayerMode mode    = plugin.getConfigManager().getPlayerMigrationMode();
        boolean             preview = plugin.getConfigManager().isMigrationPreviewMode();
        MigrationResult     result  = new MigrationResult(mode, preview);

        if (!canMigrate()) {
            result.addError("GriefPrevention data directories not found.");
            result.markComplete();
            return result;
        }

        printMigrationHeader(playerUUID, mode, preview);

        if (!preview && plugin.getConfigManager().isMigrationAutoBackup()) {
            MigrationBackupManager.BackupResult backup = backupManager.createBackup();
            if (!backup.isSuccess()) {
                result.addWarning("Backup encountered errors — proceeding anyway.");
            }
        }

        // Phase 1 — Player data
        migrateSinglePlayerData(playerUUID, result, mode, preview);

        // Phase 2 — Claims (filtered to this player)
        migrateAllClaims(result, playerUUID, preview);

        if (!preview) {
            scheduleMainThreadSave(result);
        }

        result.markComplete();

        if (plugin.getConfigManager().isWriteMigrationLog()) {
            writeAuditLog(result);
        }

        log.info("[Migration] Single-player migration for " + playerUUID + " complete. "
                + result.getClaimsMigrated() + " claims, "
                + result.getPlayersMigrated() + " players migrated.");
        return result;
    }

    // ── Phase 1: Player Data ──────────────────────────────────────────

    /**
     * Iterate all .yml files in the GP PlayerData/ directory and migrate them.
     * GP player files are named [UUID].yml with keys at the root level:
     *   AccruedClaimBlocks: 250
     *   BonusClaimBlocks: 0
     */
    private void migrateAllPlayerData(
            MigrationResult    result,
            MigrationPlayerMode mode,
            boolean             preview) {

        // listFiles returns null when the directory cannot be read; that case and an empty
        // directory are treated alike.
        File[] files = gpPlayerDir.listFiles(f -> f.isFile() && f.getName().endsWith(".yml"));
        if (files == null || files.length == 0) {
            result.addWarning("No player data files found in GP PlayerData directory.");
            return;
        }

        log.info("[Migration] Found " + files.length + " player file(s) to process.");

        for (File file : files) {
            // The file name must be a plain UUID; anything else is warned about and skipped.
            String uuidRaw = file.getName().replace(".yml", "");
            UUID   uuid;
            try {
                uuid = UUID.fromString(uuidRaw);
            } catch (IllegalArgumentException e) {
                result.addWarning("Skipping non-UUID player file: " + file.getName());
                continue;
            }
            migrateSinglePlayerData(uuid, result, mode, preview);
        }
    }

    /**
     * Migrate one player's data from GP to ULC.
     *
     * GP block calculation:
     *   effective total = AccruedClaimBlocks + BonusClaimBlocks
     *
     * The total is raised to the starting-block floor, combined with existing
     * ULC data according to the mode, and capped at the max claim blocks.
     */
    private void migrateSinglePlayerData(
            UUID               uuid,
            MigrationResult    result,
            MigrationPlayerMode mode,
            boolean             preview) {

        // Recorded before any guard, so every call ends as exactly one of skipped, failed or
        // migrated.
        result.recordPlayerAttempt();

        // ── SKIP guard ──────────────────────────────────────────────
        if (mode == MigrationPlayerMode.SKIP && stateManager.isPlayerAlreadyMigrated(uuid)) {
            plugin.debug("[Migration] Player " + uuid + " already migrated (state) — skipping.");
            result.recordPlayerSkipped();
            return;
        }

        // ── Parse GP player YAML ────────────────────────────────────
        File gpFile = new File(gpPlayerDir, uuid + ".yml");
        // A missing GP file counts as skipped, not failed. In a single-player run the claims phase
        // still runs.
        if (!gpFile.exists()) {
            plugin.debug("[Migration] No GP player file for " + uuid + " — skipping.");
            result.recordPlayerSkipped();
            return;
        }

        try {
            YamlConfiguration gpCfg = YamlConfiguration.loadConfiguration(gpFile);

            int accrued = 0;
            int bonus   = 0;

            // Values may be stored as integers or as strings
            if (gpCfg.isInt(KEY_ACCRUED)) {
                accrued = gpCfg.getInt(KEY_ACCRUED, 0);
            } else if (gpCfg.isString(KEY_ACCRUED)) {
                try { accrued = Integer.parseInt(gpCfg.getString(KEY_ACCRUED, "0").trim()); }
                catch (NumberFormatException ignored) {
                    log.warning("[Migration] Cannot parse " + KEY_ACCRUED + " for " + uuid + " — defaulting to 0");
                }
            }

            if (gpCfg.isInt(KEY_BONUS)) {
                bonus = gpCfg.getInt(KEY_BONUS, 0);
            } else if (gpCfg.isString(KEY_BONUS)) {
                try { bonus = Integer.parseInt(gpCfg.getString(KEY_BONUS, "0").trim()); }
                catch (NumberFormatException ignored) {
                    log.warning("[Migration] Cannot parse " + KEY_BONUS + " for " + uuid + " — defaulting to 0");
                }
            }

            int gpTotal = accrued + bonus;
            plugin.debug("[Migration] Player " + uuid
                    + " GP accrued=" + accrued + " bonus=" + bonus + " total=" + gpTotal);

            int startingBlocks = plugin.getConfigManager().getStartingClaimBlocks();
            int maxBlocks      = plugin.getConfigManager().getMaxClaimBlocks();

            // Apply starting block floor
            gpTotal = Math.max(gpTotal, startingBlocks);

            // Get existing ULC data (may be null for first-time players)
            PlayerData existing = plugin.getPlayerDataManager().getPlayerDataIfExists(uuid);

            int finalBlocks;
            switch (mode) {
                // A player who already has ULC data is skipped even when the state file does not
                // list them.
                case SKIP -> {
                    if (existing != null) {
                        plugin.debug("[Migration] Player " + uuid + " has ULC data (SKIP mode) — skipping.");
                        result.recordPlayerSkipped();
                        return;
                    }
                    finalBlocks = gpTotal;
                }
                case MERGE -> {
                    if (existing != null) {
                        // MERGE never lowers an existing balance, except through the cap below.
                        finalBlocks = Math.max(existing.getClaimBlocks(), gpTotal);
                        plugin.debug("[Migration] MERGE player " + uuid
                                + " existing=" + existing.getClaimBlocks()
                                + " gp=" + gpTotal + " final=" + finalBlocks);
                    } else {
                        finalBlocks = gpTotal;
                    }
                }
                case OVERWRITE -> {
                    finalBlocks = gpTotal;
                    plugin.debug("[Migration] OVERWRITE player " + uuid + " gp=" + gpTotal);
                }
                // Reached only if the mode enum has a value not handled above.
                default -> {
                    result.addError("Unknown player migration mode: " + mode);
                    result.recordPlayerFailed();
                    return;
                }
            }

            // Enforce hard cap
            finalBlocks = Math.min(finalBlocks, maxBlocks);

            // Preserve playtime from existing data
            long existingPlaytime = (existing != null) ? existing.getTotalPlaytime() : 0L;

            // In preview the player still counts as migrated, but nothing is stored or marked.
            if (!preview) {
                // Replaces any existing entry. Only playtime is carried over, and the timestamp is
                // the current time.
                PlayerData newData = new PlayerData(
                        uuid,
                        finalBlocks,
                        System.currentTimeMillis(),
                        existingPlaytime
                );
                // Inject directly into PlayerDataManager cache
                plugin.getPlayerDataManager().putPlayerData(uuid, newData);
                stateManager.markPlayerMigrated(uuid);
                plugin.debug("[Migration] Player " + uuid
                        + " saved with " + finalBlocks + " blocks.");
            }

            result.recordPlayerMigrated();

        } catch (Exception e) {
            result.recordPlayerFailed();
            result.addError("Error migrating player " + uuid + ": " + e.getMessage());
            log.warning("[Migration] Player migration error for " + uuid + ": " + e.getMessage());
            if (plugin.isDebugMode()) e.printStackTrace();
        }
    }

    // ── Phase 2: Claims ───────────────────────────────────────────────

    /**
     * Iterate all .yml files in the GP ClaimData/ directory and migrate them.
     *
     * Expected GP keys:
     *
     * <pre>
     *   Lesser Boundary Corner: world;x;y;z     ← semicolon-delimited
     *   Greater Boundary Corner: world;x;y;z    ← semicolon-delimited
     *   Owner: 8f2c1e3d-....                    ← UUID of owner
     *                                              (empty for admin claims)
     *   Accessors: uuid1;uuid2                  ← YAML list OR
     *                                              comma/semicolon UUID string
     *   Builders:  uuid1;uuid2
     *   Containers: uuid1;uuid2
     *   Managers:  uuid1;uuid2
     *   Parent Claim ID: -1                     ← "-1" or empty means top-level claim
     * </pre>
     */
    private void migrateAllClaims(
            MigrationResult result,
            UUID            ownerFilter,   // null = all owners
            boolean         preview) {

        File[] files = gpClaimDir.listFiles(f -> f.isFile() && f.getName().endsWith(".yml"));
        if (files == null || files.length == 0) {
            result.addWarning("No claim files found in GP ClaimData directory.");
            return;
        }

        log.info("[Migration] Found " + files.length + " claim file(s) to process.");

        int processed = 0;
        for (File file : files) {
            processed++;
            // Logged every 100 files. The counts shown exclude the current file, which has not
            // been processed yet.
            if (processed % 100 == 0) {
                log.info("[Migration] Claim progress: " + processed + "/" + files.length
                        + " — migrated=" + result.getClaimsMigrated()
                        + " skipped=" + result.getClaimsSkipped()
                        + " failed=" + result.getClaimsFailed());
            }
            migrateClaimFile(file, ownerFilter, result, preview);
        }
    }

    /**
     * Migrate a single GP claim YAML file to a ULC Claim.
     */
    private void migrateClaimFile(
            File            file,
            UUID            ownerFilter,
            MigrationResult result,
            boolean         preview) {

        result.recordClaimAttempt();
        String fileName = file.getName();

        // Duplicate guard
        if (plugin.getConfigManager().isPreventDuplicateClaims()
                && stateManager.isClaimAlreadyMigrated(fileName)) {
            plugin.debug("[Migration] Claim " + fileName + " already migrated — skipping.");
            result.recordClaimSkipped();
            return;
        }

        try {
            YamlConfiguration gpCfg = YamlConfiguration.loadConfiguration(file);

            // ── Sub-claim filter (critical) ─────────────────────────
            // Top-level claims have an empty or "-1" parent ID; anything else is a sub-claim.
            String parentIdRaw = gpCfg.getString(KEY_PARENT_ID, "").trim();
            // Runs before the owner is read, so sub-claims are skipped whatever their owner.
            if (!parentIdRaw.isEmpty() && !parentIdRaw.equals("-1")) {
                plugin.debug("[Migration] Sub-claim " + fileName + " — skipping.");
                result.recordClaimSkipped();
                return;
            }

            // ── Owner ───────────────────────────────────────────────
            String ownerRaw = gpCfg.getString(KEY_OWNER, "").trim();

            // Admin claims have an empty owner; the literal "public" is skipped too.
            if (ownerRaw.isEmpty() || ownerRaw.equalsIgnoreCase("public")) {
                plugin.debug("[Migration] Admin/public claim " + fileName + " — skipping.");
                result.recordClaimSkipped();
                return;
            }

            UUID ownerUUID = parseGPUUID(ownerRaw);
            // Counted as failed, but reported as a warning, not an error.
            if (ownerUUID == null) {
                result.addWarning("Cannot parse owner UUID '" + ownerRaw
                        + "' in " + fileName);
                result.recordClaimFailed();
                return;
            }

            // ── Owner filter (single-player migration) ─────────────
            if (ownerFilter != null && !ownerFilter.equals(ownerUUID)) {
                result.recordClaimSkipped();
                return;
            }

            // ── Corners ─────────────────────────────────────────────
            // GP stores corners as: world;x;y;z
            String lesserRaw  = gpCfg.getString(KEY_LESSER,  "").trim();
            String greaterRaw = gpCfg.getString(KEY_GREATER, "").trim();

            GPCorner lesser  = parseCorner(lesserRaw);
            GPCorner greater = parseCorner(greaterRaw);

            if (lesser == null || greater == null) {
                result.addError("Cannot parse corners in " + fileName
                        + " (lesser='" + lesserRaw + "' greater='" + greaterRaw + "')");
                result.recordClaimFailed();
                return;
            }

            // Both corners must be in the same world
            if (!lesser.world.equals(greater.world)) {
                result.addError("Corners in different worlds in " + fileName
                        + " (" + lesser.world + " vs " + greater.world + ")");
                result.recordClaimFailed();
                return;
            }

            // ── World must be loaded ─────────────────────────────────
            String worldName = lesser.world;
            World world = Bukkit.getWorld(worldName);

            // Lower-case fallback for mismatched world-name case
            if (world == null) {
                // Lower-case lookup is tried before remapping. The remap key below still uses the
                // name exactly as GP stored it.
                world = Bukkit.getWorld(worldName.toLowerCase());
            }

            // World remapping support:
            // Allows GP claims in world "sky_world" to be placed in another world
            // via migration.world-remapping.sky_world in config.yml.
            if (world == null) {
                // Consulted only when neither lookup found a world. The remapped name gets no
                // lower-case retry.
                String remapped = plugin.getConfig()
                        .getString("migration.world-remapping." + worldName, null);
                if (remapped != null) {
                    world = Bukkit.getWorld(remapped);
                    if (world != null) {
                        log.info("[Migration] World remapped: '" + worldName
                                + "' → '" + remapped + "'");
                    }
                }
            }

            if (world == null) {
                result.addWarning("World '" + worldName + "' not loaded — skipping "
                        + fileName + ". "
                        + "Tip: add 'migration.world-remapping." + worldName
                        + ": <yourWorldName>' to config.yml");
                result.recordClaimSkipped();
                return;
            }

            // ── Build BoundingBox from normalised corners ────────────
            int minX = Math.min(lesser.x, greater.x);
            int minZ = Math.min(lesser.z, greater.z);
            int maxX = Math.max(lesser.x, greater.x);
            int maxZ = Math.max(lesser.z, greater.z);
            BoundingBox box = new BoundingBox(minX, minZ, maxX, maxZ);

            // ── Overlap check ────────────────────────────────────────
            if (plugin.getClaimManager().hasOverlap(box, world)) {
                result.addWarning("Claim " + fileName
                        + " overlaps an existing ULC claim — skipping.");
                result.recordClaimSkipped();
                return;
            }

            // ── Parse trust entries ──────────────────────────────────
            Map<UUID, TrustLevel> trusted = buildTrustMap(gpCfg);

            if (!preview) {
                // Create and inject ULC Claim object
                Claim claim = new Claim(
                        UUID.randomUUID(),
                        box,
                        world.getName(),
                        ownerUUID,
                        trusted,
                        System.currentTimeMillis(),
                        null
                );

                // Saved to disk later on the main thread.
                plugin.getClaimManager().injectClaim(claim);
                // Marked only in a real run, so a later non-preview run still processes this file.
                stateManager.markClaimMigrated(fileName);
            }

            // Counted as migrated in preview as well, though nothing is injected or marked.
            result.recordClaimMigrated();
            plugin.debug("[Migration] Claim " + fileName
                    + " | owner=" + ownerUUID
                    + " | (" + minX + "," + minZ
                    + ")→(" + maxX + "," + maxZ + ")"
                    + " | world=" + world.getName()
                    + " | trusted=" + trusted.size()
                    + (preview ? " [PREVIEW]" : ""));

        } catch (Exception e) {
            result.recordClaimFailed();
            result.addError("Exception on " + fileName + ": " + e.getMessage());
            log.warning("[Migration] Error processing " + fileName + ": " + e.getMessage());
            if (plugin.isDebugMode()) e.printStackTrace();
        }
    }

    // ── Trust Map Builder ─────────────────────────────────────────────

    /**
     * Parse all four GP trust levels from the claim YAML and build the ULC
     * trusted-players map.  When a UUID appears in multiple lists, the
     * TrustLevel with the highest enum ordinal takes precedence.
     */
    private Map<UUID, TrustLevel> buildTrustMap(YamlConfiguration gpCfg) {
        Map<UUID, TrustLevel> map = new HashMap<>();
        // Call order does not matter because the higher ordinal wins. The result does depend on
        // TrustLevel declaring its constants from weakest to strongest.
        parseTrustList(gpCfg, KEY_ACCESSORS,  TrustLevel.ACCESS,    map);
        parseTrustList(gpCfg, KEY_CONTAINERS, TrustLevel.CONTAINER, map);
        parseTrustList(gpCfg, KEY_BUILDERS,   TrustLevel.BUILD,     map);
        parseTrustList(gpCfg, KEY_MANAGERS,   TrustLevel.MANAGER,   map);
        return map;
    }

    /**
     * Parse one GP trust list key and merge entries into the trust map.
     * GP may store the list as:
     *   A) A singular semicolon/comma-delimited string:
     *        Accessors: uuid1;uuid2;uuid3
     *        Accessors: uuid1, uuid2, uuid3
     *   B) A YAML list (one per line):
     *        Accessors:
     *          - uuid1
     *          - uuid2
     *   C) Bracketed Array:
     *        Accessors: [uuid1, uuid2]
     * All forms are handled.
     */
    private void parseTrustList(
            YamlConfiguration gpCfg,
            String            key,
            TrustLevel        level,
            Map<UUID, TrustLevel> map) {

        // Try as a proper YAML list first (case B)
        List<String> list = gpCfg.getStringList(key);
        if (!list.isEmpty()) {
            for (String entry : list) {
                entry = entry.trim();
                if (entry.isEmpty() || entry.equalsIgnoreCase("public")) continue;
                UUID uuid = parseGPUUID(entry);
                if (uuid == null) continue;
                // Higher trust level wins on duplicate
                TrustLevel existing = map.get(uuid);
                if (existing == null || level.ordinal() > existing.ordinal()) {
                    map.put(uuid, level);
                }
            }
            // A non-empty list never falls back to string parsing, even when none of its entries
            // parse as a UUID.
            return;
        }

        // Fall back to a raw string value (cases A and C)
        String raw = gpCfg.getString(key, "").trim();
        parseTrustEntry(raw, level, map);
    }

    /**
     * Parse a GP trust entry string (UUID or UUID list) and merge into the map.
     * Handles semicolon (;), comma (,), comma with space (, ), and
     * bracketed [uuid1, uuid2] syntax.
     * The "public" keyword is skipped.
     */
    private void parseTrustEntry(String raw, TrustLevel level, Map<UUID, TrustLevel> map) {
        if (raw == null || raw.isBlank()) return;

        // Strip any square brackets
        raw = raw.replaceAll("[\\[\\]]", "").trim();
        if (raw.isEmpty()) return;

        // Split on ; if present, otherwise on ,
        String[] entries = raw.contains(";") ? raw.split(";") : raw.split(",");

        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty() || entry.equalsIgnoreCase("public")) continue;

            UUID uuid = parseGPUUID(entry);
            // Unparseable entries are dropped; parseGPUUID logs them only at FINE level.
            if (uuid == null) continue;

            TrustLevel existing = map.get(uuid);
            if (existing == null || level.ordinal() > existing.ordinal()) {
                map.put(uuid, level);
            }
        }
    }

    // ── UUID Parsing ──────────────────────────────────────────────────

    /**
     * Parse a UUID field that may be in standard 8-4-4-4-12 format with
     * optional surrounding whitespace or a trailing name hint after '#'.
     */
    private UUID parseGPUUID(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Strip anything after '#'
        String uuidStr = raw.contains("#") ? raw.substring(0, raw.indexOf('#')) : raw;
        try {
            return UUID.fromString(uuidStr.trim());
        } catch (IllegalArgumentException e) {
            log.fine("[Migration] Cannot parse UUID: '" + uuidStr.trim() + "'");
            return null;
        }
    }

    // ── Corner Parsing ────────────────────────────────────────────────

    /**
     * Lightweight holder for a parsed GP corner.
     * Only the X/Z columns are kept — Y is discarded.
     */
    private record GPCorner(String world, int x, int z) {}

    /**
     * Parse a GP serialized corner string.
     *
     * Accepted formats:
     *   1. "world;x;y;z"         (semicolons)
     *   2. "world,x,y,z"         (commas, used when no semicolon is present)
     *
     * At least 4 parts are required; only world, x and z are used.
     */
    private GPCorner parseCorner(String raw) {
        if (raw == null || raw.isBlank()) return null;

        String[] parts;
        // Semicolons win when both separators appear.
        if (raw.contains(";")) {
            parts = raw.split(";");
        } else if (raw.contains(",")) {
            // Format 2
            parts = raw.split(",");
        } else {
            log.warning("[Migration] Unexpected corner format: '" + raw + "'");
            return null;
        }

        // Extra parts beyond four are ignored. Y (parts[2]) is never parsed, so a non-numeric Y is
        // accepted. Example: "world;10;64;-5" gives world, x=10, z=-5.
        if (parts.length < 4) {
            log.warning("[Migration] Too few parts in corner: '" + raw
                    + "' (got " + parts.length + ", need 4)");
            return null;
        }

        try {
            String world = parts[0].trim();
            int    x     = Integer.parseInt(parts[1].trim());
            int    z     = Integer.parseInt(parts[3].trim()); // [2] is Y — skip it

            // This check runs after the coordinates parse, so a corner with bad numbers reports a
            // coordinate error instead.
            if (world.isEmpty()) {
                log.warning("[Migration] Empty world name in corner: '" + raw + "'");
                return null;
            }

            return new GPCorner(world, x, z);
        } catch (NumberFormatException e) {
            log.warning("[Migration] Cannot parse coordinates in: '" + raw + "'");
            return null;
        }
    }

    // ── Persistence ───────────────────────────────────────────────────

    /**
     * Schedule a synchronous save of all ULC data on the main thread
     * via the BukkitScheduler.
     */
    private void scheduleMainThreadSave(MigrationResult result) {
        // runTask only queues the save for a later tick, so the caller's "complete" log and audit
        // log come before anything is written to disk. Save errors are logged here and never reach
        // the MigrationResult.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                plugin.getClaimManager().saveClaims();
                // Claims are always saved, even when nothing was migrated; player data only when
                // at least one player counted as migrated.
                if (result.getPlayersMigrated() > 0) {
                    plugin.getPlayerDataManager().saveAllData();
                }
                // Migration state is persisted only here, after claims and player data. Until this
                // task runs, re-run protection lives only in memory.
                stateManager.save();
                plugin.getLogger().info("[Migration] All data saved to disk.");
            } catch (Exception e) {
                plugin.getLogger().severe("[Migration] Error saving data: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    // ── Audit Log ─────────────────────────────────────────────────────

    /**
     * Write a plain-text migration audit log to
     * &lt;dataFolder&gt;/migration-logs/migration-YYYY-MM-DD_HH-mm-ss.txt,
     * containing the result's plain summary.
     */
    private void writeAuditLog(MigrationResult result) {
        try {
            File logDir = new File(plugin.getDataFolder(), "migration-logs");
            // The mkdirs result is ignored; a failure shows up as an exception from the write
            // below.
            if (!logDir.exists()) logDir.mkdirs();

            // Second resolution: two runs within the same second write to the same file, and the
            // later one overwrites it.
            String        timestamp = LOG_TS_FMT.format(Instant.now());
            File          logFile   = new File(logDir, "migration-" + timestamp + ".txt");

            Files.writeString(logFile.toPath(), result.buildPlainSummary());

            log.info("[Migration] Audit log written: " + logFile.getName());
        } catch (Exception e) {
            // Non-fatal — don't abort on logging failure
            log.warning("[Migration] Could not write audit log: " + e.getMessage());
        }
    }

    // ── Header ────────────────────────────────────────────────────────

    private void printMigrationHeader(UUID singlePlayer, MigrationPlayerMode mode, boolean preview) {
        log.info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        log.info("║    GriefPrevention → ValnoRel       ║");
        if (singlePlayer != null) {
            log.info("║    Scope   : Single player                   ║");
            log.info("║    Player  : " + String.format("%-30s", singlePlayer) + "║");
        } else {
            log.info("║    Scope   : All players + claims            ║");
        }
        log.info("║    Mode    : " + String.format("%-30s", mode.name()) + "║");
        log.info("║    Preview : " + String.format("%-30s",
                preview ? "YES — nothing will be saved" : "NO  — data WILL be saved") + "║");
        log.info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }

    // ── Accessors ─────────────────────────────────────────────────────

    public MigrationStateManager getStateManager() { return stateManager; }
}
