// Stand-in for Towny's TownBlock: only what ValnoRel calls.
package com.palmergames.bukkit.towny.object;

/** One chunk claimed by a town. */
public class TownBlock {

    private final Town town;

    public TownBlock(Town town) {
        this.town = town;
    }

    public Town getTown() {
        return town;
    }
}
