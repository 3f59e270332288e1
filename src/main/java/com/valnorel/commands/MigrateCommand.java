/*
 * Runs the admin migration subcommands for importing GriefPrevention data. handle first requires
 * migration to be enabled in config and the sender to hold the migrate permission, then dispatches
 * on the first argument. The full, single-player and preview runs check that GriefPrevention data
 * is present, then run the migrator on an asynchronous task and hop back to the main thread with
 * runTask to print a summary built from the MigrationResult. Status and reset work synchronously
 * against the migrator's state manager; resetting needs a second "confirm" argument.
 */
package com.valnorel.commands;

import com.valnorel.ValnoRel;
import com.valnorel.migration.GriefPreventionMigrator;
import com.valnorel.migration.MigrationPlayerMode;
import com.valnorel.migration.MigrationResult;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles all /ulc migrate sub-commands.
 *
 * All summary output uses Minecraft chat colour codes so the admin sees
 * a colour-coded, human-friendly report directly in-game.
 *
 * Usage:
 *   /ulc migrate all
 *   /ulc migrate player <name|uuid>
 *   /ulc migrate preview
 *   /ulc migrate status
 *   /ulc migrate reset
 */
public class MigrateCommand {

    // Colour shortcuts
    private static final String G  = "§a"; // green
    private static final String Y  = "§e"; // yellow
    private static final String R  = "§c"; // red
    private static final String GR = "§7"; // grey
    private static final String W  = "§f"; // white
    private static final String B  = "§9"; // blue

    private final ValnoRel    plugin;
    /**
     * Created once per command object, so every subcommand shares the same migrator and the same
     * tracked migration state.
     */
    private final GriefPreventionMigrator migrator;

    public MigrateCommand(ValnoRel plugin) {
        this.plugin   = plugin;
        this.migrator = new GriefPreventionMigrator(plugin);
    }

    /**
     * args[0] is the migrate subcommand, e.g. for "/ulc migrate player Alex" args are ["player",
     * "Alex"].
     */
    public void handle(CommandSender sender, String[] args) {
        // --- Guard: migration disabled in config ---
        if (!plugin.getConfigManager().isMigrationEnabled()) {
            sender.sendMessage("§cMigration is disabled in config.yml.");
            sender.sendMessage("§7Set §emigration.enabled: true§7 to enable it.");
            return;
        }

        // --- Guard: permission check ---
        if (!sender.hasPermission("valnorel.admin.migrate")) {
            sender.sendMessage("§cYou do not have permission to run migrations.");
            return;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return;
        }

        switch (args[0].toLowerCase()) {
            case "all"     -> handleAll(sender);
            case "player"  -> handlePlayer(sender, args);
            case "preview" -> handlePreview(sender);
            case "status"  -> handleStatus(sender);
            case "reset"   -> {
                // Only a second argument of "confirm" (any case) clears history; "reset" alone or
                // with any other word just repeats the warning.
                if (args.length > 1 && args[1].equalsIgnoreCase("confirm")) handleResetConfirm(sender);
                else handleReset(sender);
            }
            // Unknown subcommands show the help list instead of an error.
            default        -> sendHelp(sender);
        }
    }

    // =========================================================================
    //  Sub-commands
    // =========================================================================

    private void handleAll(CommandSender sender) {
        if (!migrator.canMigrate()) {
            sender.sendMessage("§cGriefPrevention data not found.");
            sender.sendMessage("§7Expected: §fplugins/GriefPrevention/ClaimData  §7and §fplugins/GriefPrevention/PlayerData");
            return;
        }

        // Both values are read on the calling thread and only echoed to the sender before the run
        // starts.
        MigrationPlayerMode mode    = plugin.getConfigManager().getPlayerMigrationMode();
        boolean             preview = plugin.getConfigManager().isMigrationPreviewMode();

        sender.sendMessage("§eStarting full GriefPrevention migration...");
        sender.sendMessage("§7Player data mode : §f" + mode.name());
        sender.sendMessage("§7Preview mode     : " + (preview ? "§eYES — nothing will be saved" : "§aNO"));
        sender.sendMessage("§7Check console for detailed progress.");

        // The migration runs off the main thread; the summary is then sent from a main-thread task
        // so chat output goes through the scheduler's main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            MigrationResult result = migrator.migrateAll();
            Bukkit.getScheduler().runTask(plugin, () -> sendColouredResult(sender, result));
        });
    }

    private void handlePlayer(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: §e/ulc migrate player <name|uuid>");
            return;
        }

        // The name or UUID is resolved before the data check, so a bad player argument is reported
        // even when GriefPrevention data is missing.
        UUID target = resolvePlayerUUID(args[1]);
        if (target == null) {
            sender.sendMessage("§cCannot find player: §e" + args[1]);
            sender.sendMessage("§7Tip: if the player never joined this server, use their full UUID instead.");
            return;
        }

        if (!migrator.canMigrate()) {
            sender.sendMessage("§cGriefPrevention data not found.");
            return;
        }

        MigrationPlayerMode mode    = plugin.getConfigManager().getPlayerMigrationMode();
        boolean             preview = plugin.getConfigManager().isMigrationPreviewMode();

        sender.sendMessage("§eMigrating player: §f" + target);
        sender.sendMessage("§7Mode    : §f" + mode.name());
        sender.sendMessage("§7Preview : " + (preview ? "§eYES — nothing will be saved" : "§aNO"));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            MigrationResult result = migrator.migrateSinglePlayer(target);
            Bukkit.getScheduler().runTask(plugin, () -> sendColouredResult(sender, result));
        });
    }

    private void handlePreview(CommandSender sender) {
        if (!migrator.canMigrate()) {
            sender.sendMessage("§cGriefPrevention data not found.");
            return;
        }

        sender.sendMessage("§eRunning migration in PREVIEW mode...");
        sender.sendMessage("§7No data will be written. This is a dry-run.");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Passes true to migrateAll, unlike handleAll, which calls it with no argument; the
            // sender is told that no data is written.
            MigrationResult result = migrator.migrateAll(true);
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage("§ePreview complete!");
                sendColouredResult(sender, result);
            });
        });
    }

    private void handleStatus(CommandSender sender) {
        // The counts come straight from the state manager on the calling thread.
        int     claimCount     = migrator.getStateManager().getMigratedClaimCount();
        int     playerCount    = migrator.getStateManager().getMigratedPlayerCount();
        MigrationPlayerMode mode = plugin.getConfigManager().getPlayerMigrationMode();
        boolean preview        = plugin.getConfigManager().isMigrationPreviewMode();
        boolean enabled        = plugin.getConfigManager().isMigrationEnabled();
        boolean autoBackup     = plugin.getConfigManager().isMigrationAutoBackup();
        boolean dupePrevention = plugin.getConfigManager().isPreventDuplicateClaims();
        boolean writeLog       = plugin.getConfigManager().isWriteMigrationLog();

        sender.sendMessage("§e═══ Migration Status ═══");
        sender.sendMessage("§7Enabled        : " + (enabled        ? "§aYES" : "§cNO"));
        sender.sendMessage("§7Player mode    : §f" + mode.name());
        sender.sendMessage("§7Preview mode   : " + (preview        ? "§eYES" : "§aNO"));
        sender.sendMessage("§7Auto-backup    : " + (autoBackup     ? "§aYES" : "§cNO"));
        sender.sendMessage("§7Dupe-prevent   : " + (dupePrevention ? "§aYES" : "§cNO"));
        sender.sendMessage("§7Write log      : " + (writeLog       ? "§aYES" : "§cNO"));
        sender.sendMessage("\u00a7e\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        sender.sendMessage("§7Claims migrated  (tracked): §f" + claimCount);
        sender.sendMessage("§7Players migrated (tracked): §f" + playerCount);
        // canMigrate is evaluated again at display time, so this line reflects whether the data
        // files are present now, not when migration last ran.
        sender.sendMessage("§7GP data found  : " + (migrator.canMigrate() ? "§aYES" : "§cNO"));
        sender.sendMessage("\u00a7e\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    /**
     * This only prompts. Nothing is cleared here; "reset confirm" goes to handleResetConfirm,
     * which clears.
     */
    private void handleReset(CommandSender sender) {
        sender.sendMessage("§c⚠ This will clear all migration history.");
        sender.sendMessage("§c  Claims and players will be eligible for re-migration.");
        sender.sendMessage("§eTo confirm, run: §f/ulc migrate reset confirm");
    }

    /** Called when the admin confirms the reset. */
    public void handleResetConfirm(CommandSender sender) {
        // Clears the tracked history so previously migrated claims and players count as eligible
        // again, as the prompt in handleReset warns.
        migrator.getStateManager().reset();
        sender.sendMessage("§aMigration history cleared.");
        sender.sendMessage("§7You may now re-run /ulc migrate all or /ulc migrate player.");
    }

    // =========================================================================
    //  Colour-coded result summary
    // =========================================================================

    /**
     * Sends the migration result as a colour-coded multi-line in-chat summary.
     * Each line uses Minecraft colour codes via buildColouredSummary() so the
     * output is easy to read at a glance.
     */
    private void sendColouredResult(CommandSender sender, MigrationResult result) {
        // Build coloured summary and send each line separately for readability
        String  summary = result.buildColouredSummary();
        // The summary is one newline-separated string; each line is sent as its own chat message.
        for (String line : summary.split("\n")) {
            sender.sendMessage(line);
        }

        // Extra action hint based on outcome
        if (result.isPreviewMode()) {
            sender.sendMessage("§ePreview complete — run without preview to apply.");
        } else if (result.hasAnySuccess()) {
            sender.sendMessage("§a✔ Migration complete. Data saved to disk.");
            // The log-path hint depends on the current config value, read when the summary is
            // printed.
            if (plugin.getConfigManager().isWriteMigrationLog()) {
                sender.sendMessage("§7Audit log written to: §fplugins/ValnoRel/migration-logs/");
            }
        } else {
            sender.sendMessage("§c✗ Nothing was migrated. Check warnings and errors above.");
        }
    }

    // =========================================================================
    //  Help
    // =========================================================================

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§e═══ /ulc migrate — Help ═══");
        sender.sendMessage("§7/ulc migrate all§e           — migrate all GP claims & players");
        sender.sendMessage("§7/ulc migrate player <name|uuid>§e — migrate one player");
        sender.sendMessage("§7/ulc migrate preview§e       — dry-run (no data written)");
        sender.sendMessage("§7/ulc migrate status§e        — show migration config & stats");
        sender.sendMessage("§7/ulc migrate reset§e         — clear migration history");
        sender.sendMessage("§7Configure behavior in §fconfig.yml§7 under §emigration:");
        sender.sendMessage("\u00a7e\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    // =========================================================================
    //  Player UUID resolution
    // =========================================================================

    private UUID resolvePlayerUUID(String input) {
        // Try raw UUID first
        try {
            // A well-formed UUID is returned as is, with no lookup, so players who never joined
            // can still be targeted by UUID.
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {}

        // Online player
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) return online.getUniqueId();

        // Offline player — only works if they've been on this server
        OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
        // Otherwise a name only resolves if that player has joined this server before; anything
        // else yields null and handlePlayer reports the player as not found.
        if (offline.hasPlayedBefore()) return offline.getUniqueId();

        return null;
    }
}
