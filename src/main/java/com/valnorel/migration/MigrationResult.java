package com.valnorel.migration;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts and messages of one migration run. Built and filled on the migration thread, then read
 * on the main thread for the chat summary and written to the audit log.
 */
public class MigrationResult {

    /**
     * At most this many warnings and errors are listed in chat; the audit log lists them all.
     */
    private static final int MAX_CHAT_MESSAGES = 10;

    private final MigrationPlayerMode mode;
    private final boolean preview;
    private final long startTime;
    /**
     * 0 until markComplete is called.
     */
    private long endTime;

    private int playersAttempted;
    private int playersMigrated;
    private int playersSkipped;
    private int playersFailed;

    private int claimsAttempted;
    private int claimsMigrated;
    private int claimsSkipped;
    private int claimsFailed;

    private final List<String> warnings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public MigrationResult(MigrationPlayerMode mode, boolean preview) {
        this.mode = mode;
        this.preview = preview;
        this.startTime = System.currentTimeMillis();
    }

    // ── Recording ─────────────────────────────────────────────────────

    public void recordPlayerAttempt()  { playersAttempted++; }
    public void recordPlayerMigrated() { playersMigrated++; }
    public void recordPlayerSkipped()  { playersSkipped++; }
    public void recordPlayerFailed()   { playersFailed++; }

    public void recordClaimAttempt()   { claimsAttempted++; }
    public void recordClaimMigrated()  { claimsMigrated++; }
    public void recordClaimSkipped()   { claimsSkipped++; }
    public void recordClaimFailed()    { claimsFailed++; }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public void addError(String error) {
        errors.add(error);
    }

    /**
     * Stops the clock; getDurationMs reports the time up to here.
     */
    public void markComplete() {
        endTime = System.currentTimeMillis();
    }

    // ── Queries ───────────────────────────────────────────────────────

    public int getPlayersMigrated() { return playersMigrated; }
    public int getClaimsMigrated()  { return claimsMigrated; }
    public int getClaimsSkipped()   { return claimsSkipped; }
    public int getClaimsFailed()    { return claimsFailed; }

    /**
     * Time from creation to markComplete, or to now while the run is still going.
     */
    public long getDurationMs() {
        return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
    }

    /**
     * True when at least one player or claim was migrated (or would be, in preview).
     */
    public boolean hasAnySuccess() {
        return playersMigrated > 0 || claimsMigrated > 0;
    }

    public boolean isPreviewMode() {
        return preview;
    }

    // ── Summaries ─────────────────────────────────────────────────────

    /**
     * Multi-line chat summary with colour codes; the caller sends it line by line.
     */
    public String buildColouredSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("§e═══ Migration Result").append(preview ? " §7(PREVIEW)" : "").append(" §e═══\n");
        sb.append("§7Player mode : §f").append(mode.name()).append('\n');
        sb.append("§7Players     : §a").append(playersMigrated).append(" migrated§7, §e")
            .append(playersSkipped).append(" skipped§7, §c").append(playersFailed).append(" failed §8(")
            .append(playersAttempted).append(" processed)\n");
        sb.append("§7Claims      : §a").append(claimsMigrated).append(" migrated§7, §e")
            .append(claimsSkipped).append(" skipped§7, §c").append(claimsFailed).append(" failed §8(")
            .append(claimsAttempted).append(" processed)\n");
        sb.append("§7Duration    : §f").append(getDurationMs()).append(" ms\n");
        appendColouredList(sb, "§e", "§7Warnings    : ", warnings);
        appendColouredList(sb, "§c", "§7Errors      : ", errors);
        sb.append("§e═══════════════════════");
        return sb.toString();
    }

    private void appendColouredList(StringBuilder sb, String colour, String label, List<String> lines) {
        sb.append(label).append(colour).append(lines.size()).append('\n');
        for (int i = 0; i < Math.min(lines.size(), MAX_CHAT_MESSAGES); i++) {
            sb.append(colour).append("  • §7").append(lines.get(i)).append('\n');
        }
        if (lines.size() > MAX_CHAT_MESSAGES) {
            sb.append("§8  ...and ").append(lines.size() - MAX_CHAT_MESSAGES).append(" more\n");
        }
    }

    /**
     * Plain text for the audit log, with every warning and error.
     */
    public String buildPlainSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("ValnoRel migration from GriefPrevention\n");
        sb.append("Started     : ").append(Instant.ofEpochMilli(startTime)).append('\n');
        sb.append("Duration    : ").append(getDurationMs()).append(" ms\n");
        sb.append("Player mode : ").append(mode.name()).append('\n');
        sb.append("Preview     : ").append(preview ? "yes (nothing saved)" : "no").append('\n');
        sb.append('\n');
        sb.append("Players processed : ").append(playersAttempted).append('\n');
        sb.append("Players migrated  : ").append(playersMigrated).append('\n');
        sb.append("Players skipped   : ").append(playersSkipped).append('\n');
        sb.append("Players failed    : ").append(playersFailed).append('\n');
        sb.append("Claims processed  : ").append(claimsAttempted).append('\n');
        sb.append("Claims migrated   : ").append(claimsMigrated).append('\n');
        sb.append("Claims skipped    : ").append(claimsSkipped).append('\n');
        sb.append("Claims failed     : ").append(claimsFailed).append('\n');
        sb.append('\n');
        sb.append("Warnings (").append(warnings.size()).append("):\n");
        for (String warning : warnings) {
            sb.append("  - ").append(warning).append('\n');
        }
        sb.append("Errors (").append(errors.size()).append("):\n");
        for (String error : errors) {
            sb.append("  - ").append(error).append('\n');
        }
        return sb.toString();
    }
}
