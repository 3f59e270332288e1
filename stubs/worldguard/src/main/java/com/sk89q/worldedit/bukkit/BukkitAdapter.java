// Stand-in for WorldEdit's BukkitAdapter: only what ValnoRel calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** Turns a server world into the world type WorldGuard works with. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return world::getName;
    }
}
