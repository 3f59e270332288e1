// Stand-in for the Paper API: a fluid flows from one block into another.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class BlockFromToEvent extends CancellableEvent {
    private final Block from;
    private final Block to;

    public BlockFromToEvent(Block from, Block to) {
        this.from = from;
        this.to = to;
    }

    public Block getBlock() {
        return from;
    }

    public Block getToBlock() {
        return to;
    }
}
