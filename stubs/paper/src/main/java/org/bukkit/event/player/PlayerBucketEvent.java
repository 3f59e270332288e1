// Stand-in for the Paper API: a player uses a bucket on a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public abstract class PlayerBucketEvent extends PlayerEvent {
    private final Block block;
    private final Material bucket;

    protected PlayerBucketEvent(Player player, Block block, Material bucket) {
        super(player);
        this.block = block;
        this.bucket = bucket;
    }

    public Block getBlock() {
        return block;
    }

    public Material getBucket() {
        return bucket;
    }
}
