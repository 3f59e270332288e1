package com.valnorel.utils;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Asks WorldGuard whether a claim would overlap one of its regions. WorldGuard is optional: every
 * WorldGuard type is used only inside {@link Regions}, which is loaded only after the plug-in is
 * found, so this class runs without WorldGuard and then always answers false.
 */
public class WorldGuardUtil {

    /**
     * True when WorldGuard is enabled and one of its regions in the location's world overlaps the
     * box's X/Z columns at any height.
     */
    public static boolean overlapsRegion(BoundingBox box, Location location) {
        if (box == null || location == null || location.getWorld() == null) return false;
        Plugin worldGuard = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (worldGuard == null || !worldGuard.isEnabled()) return false;
        return Regions.overlaps(box, location.getWorld());
    }

    private static class Regions {

        static boolean overlaps(BoundingBox box, World world) {
            RegionManager regions = WorldGuard.getInstance().getPlatform().getRegionContainer()
                    .get(BukkitAdapter.adapt(world));
            if (regions == null) return false;
            // The claim covers its columns at every height, so the test region does too.
            ProtectedRegion claimArea = new ProtectedCuboidRegion("valnorel_claim_check",
                    BlockVector3.at(box.getMinX(), Integer.MIN_VALUE, box.getMinZ()),
                    BlockVector3.at(box.getMaxX(), Integer.MAX_VALUE, box.getMaxZ()));
            return regions.getApplicableRegions(claimArea).size() > 0;
        }
    }
}
