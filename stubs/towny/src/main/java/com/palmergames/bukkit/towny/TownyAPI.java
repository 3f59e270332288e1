// Stand-in for Towny's TownyAPI: only what ValnoRel calls.
package com.palmergames.bukkit.towny;

import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/**
 * Towns, their residents and their claimed chunks, kept in memory. A chunk is a world name with
 * chunk X and Z (block coordinate >> 4); land no town has claimed is wilderness.
 */
public class TownyAPI {

    private static TownyAPI instance = new TownyAPI();

    private final Map<String, Town> towns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<UUID, Resident> residents = new HashMap<>();
    private final Map<String, TownBlock> townBlocks = new HashMap<>();

    public static TownyAPI getInstance() {
        return instance;
    }

    /** Starts with no towns; the Towny plug-in calls this when it is enabled. */
    static void reset() {
        instance = new TownyAPI();
    }

    public TownBlock getTownBlock(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return townBlocks.get(chunkKey(location.getWorld().getName(),
                location.getBlockX() >> 4, location.getBlockZ() >> 4));
    }

    public boolean isWilderness(Location location) {
        return getTownBlock(location) == null;
    }

    public Resident getResident(UUID uuid) {
        return residents.get(uuid);
    }

    Town getTown(String name) {
        return towns.get(name);
    }

    /** Returns null when a town of that name already exists. */
    Town newTown(String name, OfflinePlayer mayor) {
        if (towns.containsKey(name)) return null;
        Town town = new Town(name, residentOf(mayor));
        towns.put(name, town);
        return town;
    }

    /** Returns false when the player already lives in the town. */
    boolean addResident(Town town, OfflinePlayer player) {
        return town.addResident(residentOf(player));
    }

    /** Returns the town that already holds the chunk, or null once the chunk is the given town's. */
    Town claim(Town town, String world, int chunkX, int chunkZ) {
        TownBlock existing = townBlocks.putIfAbsent(chunkKey(world, chunkX, chunkZ), new TownBlock(town));
        return existing != null ? existing.getTown() : null;
    }

    private Resident residentOf(OfflinePlayer player) {
        return residents.computeIfAbsent(player.getUniqueId(),
                uuid -> new Resident(player.getName(), uuid));
    }

    private static String chunkKey(String world, int chunkX, int chunkZ) {
        return world + ":" + chunkX + ":" + chunkZ;
    }
}
