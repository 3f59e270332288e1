// Stand-in for WorldGuard's ApplicableRegionSet: only what ValnoRel calls.
package com.sk89q.worldguard.protection;

/** The regions a query found. */
public interface ApplicableRegionSet {

    int size();
}
