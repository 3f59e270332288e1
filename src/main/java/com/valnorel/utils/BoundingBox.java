package com.valnorel.utils;

/**
 * A rectangle of X/Z block columns with inclusive bounds. Height is not part of it, so a claim
 * covers every Y in its columns.
 */
public class BoundingBox {

    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;

    /**
     * The corners may come in any order (FREE mode passes two clicked corners as they are); they
     * are sorted into min and max here.
     */
    public BoundingBox(int minX, int minZ, int maxX, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public int getMinX() {
        return minX;
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxZ() {
        return maxZ;
    }

    /**
     * Blocks along X. Bounds are inclusive, so minX 0 and maxX 9 give 10.
     */
    public int getWidth() {
        return maxX - minX + 1;
    }

    /**
     * Blocks along Z.
     */
    public int getLength() {
        return maxZ - minZ + 1;
    }

    /**
     * Number of columns covered; one 16x16 chunk gives 256.
     */
    public int getArea() {
        return getWidth() * getLength();
    }

    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * True when the two boxes share at least one column; boxes that only touch edge to edge
     * (maxX 9 and minX 10) do not overlap.
     */
    public boolean overlaps(BoundingBox other) {
        return minX <= other.maxX && maxX >= other.minX
            && minZ <= other.maxZ && maxZ >= other.minZ;
    }
}
