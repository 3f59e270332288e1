// Stand-in for WorldGuard's WorldGuardPlatform: only what ValnoRel calls.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The server WorldGuard runs on; it holds the regions. */
public interface WorldGuardPlatform {

    RegionContainer getRegionContainer();
}
