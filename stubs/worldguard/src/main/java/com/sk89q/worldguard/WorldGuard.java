// Stand-in for WorldGuard's WorldGuard entry point: only what ValnoRel calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The single entry point to WorldGuard's regions. */
public final class WorldGuard {

    private static WorldGuard instance = new WorldGuard();

    private final RegionContainer regionContainer = new RegionContainer();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return instance;
    }

    /** Starts with no regions; the WorldGuard plug-in calls this when it is enabled. */
    public static void reset() {
        instance = new WorldGuard();
    }

    public WorldGuardPlatform getPlatform() {
        return () -> regionContainer;
    }
}
