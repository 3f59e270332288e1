// Stand-in for the Towny plug-in's main class: console lines that make towns, residents and claims.
package com.palmergames.bukkit.towny;

import com.palmergames.bukkit.towny.object.Town;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Registers the console line {@code town}, which builds the towns {@link TownyAPI} answers from:
 * <ul>
 *   <li>{@code town <name> create <mayor>}</li>
 *   <li>{@code town <name> resident <player>}</li>
 *   <li>{@code town <name> claim <world> <chunkX> <chunkZ>}</li>
 * </ul>
 * Players are looked up by name, so each name keeps one UUID.
 */
public class Towny extends JavaPlugin {

    private static final String USAGE = "town <name> create <mayor> | town <name> resident <player>"
            + " | town <name> claim <world> <chunkX> <chunkZ>";

    @Override
    public void onEnable() {
        TownyAPI.reset();
        StandInServer.get().registerConsoleLine("town", USAGE, this::runTownLine);
    }

    private String runTownLine(String[] args) {
        if (args.length < 3) return "Usage: " + USAGE;
        TownyAPI api = TownyAPI.getInstance();
        String name = args[0];
        switch (args[1].toLowerCase()) {
            case "create" -> {
                if (args.length != 3) return "Usage: town <name> create <mayor>";
                OfflinePlayer mayor = Bukkit.getOfflinePlayer(args[2]);
                if (api.newTown(name, mayor) == null) return "Town " + name + " already exists.";
                return "Town " + name + " created with mayor " + mayor.getName() + ".";
            }
            case "resident" -> {
                if (args.length != 3) return "Usage: town <name> resident <player>";
                Town town = api.getTown(name);
                if (town == null) return "No town named " + name + ".";
                OfflinePlayer player = Bukkit.getOfflinePlayer(args[2]);
                if (!api.addResident(town, player)) {
                    return player.getName() + " is already a resident of " + town.getName() + ".";
                }
                return player.getName() + " is now a resident of " + town.getName() + ".";
            }
            case "claim" -> {
                if (args.length != 5) return "Usage: town <name> claim <world> <chunkX> <chunkZ>";
                Town town = api.getTown(name);
                if (town == null) return "No town named " + name + ".";
                int chunkX;
                int chunkZ;
                try {
                    chunkX = Integer.parseInt(args[3]);
                    chunkZ = Integer.parseInt(args[4]);
                } catch (NumberFormatException e) {
                    return "Chunk coordinates must be whole numbers.";
                }
                String chunk = "chunk " + chunkX + "," + chunkZ + " in " + args[2];
                Town holder = api.claim(town, args[2], chunkX, chunkZ);
                if (holder != null) return "The " + chunk + " already belongs to " + holder.getName() + ".";
                return town.getName() + " now claims the " + chunk + ".";
            }
            default -> {
                return "Usage: " + USAGE;
            }
        }
    }
}
