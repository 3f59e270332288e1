/*
 * Copies a fixed set of YAML data files from the plugin data folder into a new subfolder of
 * migration-backups named after the current time, and reports what was copied and what failed.
 * createBackup creates that folder first and returns at once if it cannot. It then copies each
 * target that exists, collecting per-file errors instead of stopping at the first one.
 * BackupResult carries the folder, the copied names, the error messages and a success flag back to
 * the caller.
 */
package com.valnorel.migration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MigrationBackupManager {

    /**
     * The folder name uses the system time zone and has one-second resolution, so two backups
     * started within the same second resolve to the same folder.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneId.systemDefault());

    /**
     * Names are resolved relative to dataFolder, both to find the source and to name the copy
     * inside the backup folder.
     */
    private static final String[] BACKUP_TARGETS = {
            "claims.yml",
            "playerdata.yml",
            "migration-state.yml"
    };

    private final File dataFolder;
    private final Logger log;

    public MigrationBackupManager(File dataFolder, Logger log) {
        this.dataFolder = dataFolder;
        this.log        = log;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public BackupResult createBackup() {
        String timestamp    = TIMESTAMP_FORMAT.format(Instant.now());
        File   backupDir    = new File(dataFolder, "migration-backups/" + timestamp);
        List<String> backedUp = new ArrayList<>();
        List<String> errors   = new ArrayList<>();

        // mkdirs returns false when the folder already exists as well as when it cannot be
        // created, so in both cases nothing is copied and the result has success false.
        if (!backupDir.mkdirs()) {
            String msg = "Could not create backup directory: " + backupDir.getAbsolutePath();
            log.severe("[Migration] " + msg);
            errors.add(msg);
            return new BackupResult(backupDir, backedUp, errors, false);
        }

        log.info("[Migration] Creating backup in: " + backupDir.getAbsolutePath());

        for (String fileName : BACKUP_TARGETS) {
            File source = new File(dataFolder, fileName);

            // A missing file is neither recorded as backed up nor as an error, so success can be
            // true with no files copied at all.
            if (!source.exists()) {
                log.info("[Migration] Backup skipping (not found): " + fileName);
                continue;
            }

            File destination = new File(backupDir, fileName);

            try {
                // REPLACE_EXISTING lets the copy overwrite a file of the same name already in the
                // backup folder.
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                backedUp.add(fileName);
                log.info("[Migration] Backed up: " + fileName);
            } catch (IOException e) {
                String msg = "Failed to back up " + fileName + ": " + e.getMessage();
                log.severe("[Migration] " + msg);
                errors.add(msg);
            }
        }

        // Success means only that no copy or folder error was recorded. hasBackups tells whether
        // anything was actually saved.
        boolean success = errors.isEmpty();

        if (success) {
            log.info("[Migration] Backup complete — " + backedUp.size() + " file(s) saved to: " + backupDir.getAbsolutePath());
        } else {
            log.warning("[Migration] Backup completed with " + errors.size() + " error(s). Check logs before proceeding.");
        }

        return new BackupResult(backupDir, backedUp, errors, success);
    }

    // ── Result ────────────────────────────────────────────────────────────────

    public static final class BackupResult {

        private final File backupDirectory;
        private final List<String> backedUpFiles;
        private final List<String> errors;
        private final boolean success;

        /**
         * The lists are stored as passed, and the getters hand back those same list objects.
         */
        BackupResult(File backupDirectory, List<String> backedUpFiles, List<String> errors, boolean success) {
            this.backupDirectory = backupDirectory;
            this.backedUpFiles   = backedUpFiles;
            this.errors          = errors;
            this.success         = success;
        }

        public File getBackupDirectory() { return backupDirectory; }
        public List<String> getBackedUpFiles() { return backedUpFiles; }
        public List<String> getErrors() { return errors; }
        public boolean isSuccess() { return success; }
        public boolean hasBackups() { return !backedUpFiles.isEmpty(); }
    }
}
