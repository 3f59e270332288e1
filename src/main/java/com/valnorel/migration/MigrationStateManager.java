/*
 * Records which claim files and players have already been migrated, so a repeated migration can
 * skip them. The state lives in migration-state.yml as two string lists. The constructor loads
 * these into sets. The mark methods change only memory until save writes both sets back. reset
 * clears both sets and saves at once.
 */
package com.valnorel.migration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public class MigrationStateManager {

    private static final String KEY_CLAIMS = "migrated-claims";
    private static final String KEY_PLAYERS = "migrated-players";

    private final File stateFile;
    private final YamlConfiguration config;
    private final Set<String> migratedClaims;
    private final Set<String> migratedPlayers;
    private final Logger log;

    public MigrationStateManager(File dataFolder, Logger log) {
        this.log = log;
        this.stateFile = new File(dataFolder, "migration-state.yml");
        // Loaded once here. Later changes to the file on disk are not seen by this instance.
        this.config = YamlConfiguration.loadConfiguration(stateFile);

        List<String> savedClaims = config.getStringList(KEY_CLAIMS);
        List<String> savedPlayers = config.getStringList(KEY_PLAYERS);

        // Copying into sets removes any duplicate entries that were saved in the file.
        this.migratedClaims = new HashSet<>(savedClaims);
        this.migratedPlayers = new HashSet<>(savedPlayers);

        log.info("[Migration] State loaded — " + migratedClaims.size() + " claims already tracked, " + migratedPlayers.size() + " players already tracked.");
    }

    public boolean isClaimAlreadyMigrated(String claimFileName) {
        return migratedClaims.contains(claimFileName);
    }

    /**
     * Changes memory only, so marks made since the last save are lost unless save is called.
     */
    public void markClaimMigrated(String claimFileName) {
        migratedClaims.add(claimFileName);
    }

    public boolean isPlayerAlreadyMigrated(UUID playerUUID) {
        // Players are kept as UUID strings, the same form in which they are written to the file.
        return migratedPlayers.contains(playerUUID.toString());
    }

    public void markPlayerMigrated(UUID playerUUID) {
        migratedPlayers.add(playerUUID.toString());
    }

    public void reset() {
        migratedClaims.clear();
        migratedPlayers.clear();
        save();
        log.info("[Migration] State reset — all migration history cleared.");
    }

    public void save() {
        // The lists come from hash sets, so the order of entries in the file is not stable between
        // saves.
        config.set(KEY_CLAIMS, new ArrayList<>(migratedClaims));
        config.set(KEY_PLAYERS, new ArrayList<>(migratedPlayers));

        try {
            // A write failure is only logged, not thrown. The caller cannot tell, and the
            // in-memory sets stay as they were.
            config.save(stateFile);
        } catch (IOException e) {
            log.severe("[Migration] Failed to save migration state: " + e.getMessage());
        }
    }

    public int getMigratedClaimCount() {
        return migratedClaims.size();
    }

    public int getMigratedPlayerCount() {
        return migratedPlayers.size();
    }
}
