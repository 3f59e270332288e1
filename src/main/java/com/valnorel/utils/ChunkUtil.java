package com.valnorel.utils;

import org.bukkit.Chunk;

/**
 * Helpers for CHUNK mode claiming.
 */
public class ChunkUtil {

    /**
     * The chunk's 16x16 block columns. Chunk X -1 covers blocks -16 to -1.
     */
    public static BoundingBox chunkToBoundingBox(Chunk chunk) {
        int minX = chunk.getX() << 4;
        int minZ = chunk.getZ() << 4;
        return new BoundingBox(minX, minZ, minX + 15, minZ + 15);
    }

    /**
     * For messages, e.g. "chunk (3, -2)".
     */
    public static String formatChunkCoords(Chunk chunk) {
        return "chunk (" + chunk.getX() + ", " + chunk.getZ() + ")";
    }
}
