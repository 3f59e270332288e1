// Stand-in for the Paper API: a flat world kept block by block (no physics, no generation beyond flat layers).
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public class World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    /** The flat ground's top layer. */
    public static final int GROUND_Y = 64;

    private final String name;
    private final UUID uid;
    private final Material surface;
    private final Material filler;
    private final Map<Long, Map<Integer, Material>> changed = new HashMap<>();

    public World(String name, Material surface, Material filler) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.surface = surface;
        this.filler = filler;
    }

    public String getName() {
        return name;
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /** The flat layers: bedrock at the bottom, filler up to the surface, air above. */
    private Material generated(int y) {
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        // Heights outside the world's range give filler below and air above here, whereas Paper
        // reports void air there.
        if (y < GROUND_Y) return filler;
        if (y == GROUND_Y) return surface;
        return Material.AIR;
    }

    public Material getTypeAt(int x, int y, int z) {
        Map<Integer, Material> col = changed.get(column(x, z));
        Material m = col == null ? null : col.get(y);
        return m != null ? m : generated(y);
    }

    public void setTypeAt(int x, int y, int z, Material material) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        changed.computeIfAbsent(column(x, z), k -> new HashMap<>()).put(y, material);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public int getHighestBlockYAt(int x, int z) {
        Map<Integer, Material> col = changed.get(column(x, z));
        int top = GROUND_Y;
        if (col != null) {
            for (int y : col.keySet()) top = Math.max(top, y);
        }
        for (int y = top; y > MIN_HEIGHT; y--) {
            if (getTypeAt(x, y, z) != Material.AIR) return y;
        }
        return MIN_HEIGHT;
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        // Only a value, whereas Paper's getChunkAt loads or generates the chunk.
        return new Chunk(this, chunkX, chunkZ);
    }

    public Location getSpawnLocation() {
        // Always this fixed point, whereas Paper's spawn location belongs to the world and can be
        // changed.
        return new Location(this, 0.5, GROUND_Y + 1, 0.5);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
