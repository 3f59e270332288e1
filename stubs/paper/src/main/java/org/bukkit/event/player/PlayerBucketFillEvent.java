// Stand-in for the Paper API: a player fills a bucket from a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    public PlayerBucketFillEvent(Player player, Block block, Material bucket) {
        super(player, block, bucket);
    }
}
