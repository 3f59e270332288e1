// Stand-in for WorldGuard's RegionManager: only what ValnoRel calls.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The regions of one world, by id. */
public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    /** A region with the id of one already here replaces it. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    /** The regions that share at least one block with the given one. */
    public ApplicableRegionSet getApplicableRegions(ProtectedRegion region) {
        List<ProtectedRegion> found = regions.values().stream()
                .filter(other -> intersects(other, region))
                .toList();
        return found::size;
    }

    private static boolean intersects(ProtectedRegion a, ProtectedRegion b) {
        BlockVector3 aMin = a.getMinimumPoint();
        BlockVector3 aMax = a.getMaximumPoint();
        BlockVector3 bMin = b.getMinimumPoint();
        BlockVector3 bMax = b.getMaximumPoint();
        return aMin.getX() <= bMax.getX() && bMin.getX() <= aMax.getX()
                && aMin.getY() <= bMax.getY() && bMin.getY() <= aMax.getY()
                && aMin.getZ() <= bMax.getZ() && bMin.getZ() <= aMax.getZ();
    }
}
