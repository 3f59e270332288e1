// Stand-in for the Paper API: a player empties a bucket into a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    public PlayerBucketEmptyEvent(Player player, Block block, Material bucket) {
        super(player, block, bucket);
    }
}
