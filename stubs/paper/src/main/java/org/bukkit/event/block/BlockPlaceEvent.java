// Stand-in for the Paper API: a player places a block.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block block;
    private final Material placed;
    private final Player player;

    public BlockPlaceEvent(Block block, Material placed, Player player) {
        this.block = block;
        this.placed = placed;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockPlaced() {
        return block;
    }

    public Material getPlacedType() {
        return placed;
    }

    public Player getPlayer() {
        return player;
    }
}
