package com.valnorel.config;

/**
 * Claim mode enumeration
 */
public enum ClaimMode {
    CHUNK,  // Minecraft chunks (16x16)
    FREE;   // User-defined sizes
    
    /**
     * Gets claim mode from string
     * @param mode The mode string
     * @return The ClaimMode
     */
    public static ClaimMode fromString(String mode) {
        try {
            // Matching ignores case, and any name that is not an enum constant falls back to
            // CHUNK.
            return ClaimMode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            return CHUNK; // Default fallback
        }
    }
}
