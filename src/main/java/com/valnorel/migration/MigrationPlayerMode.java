/*
 * Lists the ways migrated player data can be combined with existing data, and parses a mode from
 * text, with MERGE as the fallback.
 */
package com.valnorel.migration;

public enum MigrationPlayerMode {

    SKIP,
    MERGE,
    OVERWRITE;

    /**
     * Trims and upper-cases before lookup, so " skip " gives SKIP. Null, blank or unknown text
     * such as "copy" gives MERGE instead of throwing.
     */
    public static MigrationPlayerMode fromString(String raw) {
        if (raw == null || raw.isBlank()) return MERGE;
        try {
            return MigrationPlayerMode.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return MERGE;
        }
    }

    /**
     * The labels are padded so the dashes line up when the modes are printed one under another.
     */
    public String describe() {
        return switch (this) {
            case SKIP -> "SKIP      — existing ULC data is preserved, GP data ignored";
            case MERGE -> "MERGE     — highest block total between GP and ULC is kept";
            case OVERWRITE -> "OVERWRITE — existing ULC data replaced with GP totals";
        };
    }
}
