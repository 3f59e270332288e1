// Stand-in for the Paper API: a 16x16 column of a world.
package org.bukkit;

/**
 * Paper's Chunk is an interface; here it is a plain value compared by world and coordinates.
 */
public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return world.getName().hashCode() * 31 * 31 + x * 31 + z;
    }
}
