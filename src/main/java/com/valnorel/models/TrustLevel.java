package com.valnorel.models;

/**
 * Trust a claim owner grants to another player. Declared weakest first, so a higher ordinal
 * includes every level before it.
 */
public enum TrustLevel {
    ACCESS,     // Buttons, levers, doors
    CONTAINER,  // Chests and other containers
    BUILD,      // Place and break blocks
    MANAGER;    // Add and remove trust

    /**
     * True when this level grants at least the given one. MANAGER includes BUILD, CONTAINER and
     * ACCESS; ACCESS includes only itself.
     */
    public boolean includes(TrustLevel level) {
        return ordinal() >= level.ordinal();
    }

    /**
     * Matches a level name ignoring case; null for null or any other text.
     */
    public static TrustLevel fromString(String name) {
        if (name == null) return null;
        for (TrustLevel level : values()) {
            if (level.name().equalsIgnoreCase(name)) {
                return level;
            }
        }
        return null;
    }
}
