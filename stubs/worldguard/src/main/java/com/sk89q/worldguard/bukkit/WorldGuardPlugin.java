// Stand-in for the WorldGuard plug-in's main class: a console line that defines cuboid regions.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Registers the console line {@code region <world> <id> <x1> <z1> <x2> <z2>}, which defines (or
 * redefines) a region over the block columns between the two corners, at every height.
 */
public class WorldGuardPlugin extends JavaPlugin {

    private static final String USAGE = "region <world> <id> <x1> <z1> <x2> <z2>";

    @Override
    public void onEnable() {
        WorldGuard.reset();
        StandInServer.get().registerConsoleLine("region", USAGE, this::runRegionLine);
    }

    private String runRegionLine(String[] args) {
        if (args.length != 6) return "Usage: " + USAGE;
        World world = Bukkit.getWorld(args[0]);
        if (world == null) return "No world named " + args[0] + ".";
        int x1;
        int z1;
        int x2;
        int z2;
        try {
            x1 = Integer.parseInt(args[2]);
            z1 = Integer.parseInt(args[3]);
            x2 = Integer.parseInt(args[4]);
            z2 = Integer.parseInt(args[5]);
        } catch (NumberFormatException e) {
            return "Coordinates must be whole numbers.";
        }
        ProtectedCuboidRegion region = new ProtectedCuboidRegion(args[1],
                BlockVector3.at(x1, Integer.MIN_VALUE, z1), BlockVector3.at(x2, Integer.MAX_VALUE, z2));
        WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(world)).addRegion(region);
        return "Region " + args[1] + " in " + world.getName() + " covers " + Math.min(x1, x2) + ","
                + Math.min(z1, z2) + " to " + Math.max(x1, x2) + "," + Math.max(z1, z2) + ".";
    }
}
