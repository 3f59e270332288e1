// Stand-in for WorldEdit's World: only what ValnoRel calls.
package com.sk89q.worldedit.world;

/** A world as WorldGuard sees it, known by its name. */
public interface World {

    String getName();
}
