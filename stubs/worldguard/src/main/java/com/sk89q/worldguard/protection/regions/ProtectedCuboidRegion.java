// Stand-in for WorldGuard's ProtectedCuboidRegion: only what ValnoRel calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/** A box between two corners given in any order. */
public class ProtectedCuboidRegion extends ProtectedRegion {

    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id,
                BlockVector3.at(Math.min(pt1.getX(), pt2.getX()), Math.min(pt1.getY(), pt2.getY()),
                        Math.min(pt1.getZ(), pt2.getZ())),
                BlockVector3.at(Math.max(pt1.getX(), pt2.getX()), Math.max(pt1.getY(), pt2.getY()),
                        Math.max(pt1.getZ(), pt2.getZ())));
    }
}
