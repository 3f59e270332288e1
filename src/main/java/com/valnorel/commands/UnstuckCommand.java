/*
 * Handles the unstuck command: a player standing in someone else's claim is teleported to the
 * first unclaimed surface spot found by scanning squares of growing radius around them.
 */
package com.valnorel.commands;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.utils.MessageUtil;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnstuckCommand implements CommandExecutor {
    private final ValnoRel plugin;

    public UnstuckCommand(ValnoRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        // Only the player's current position is checked. Standing outside every claim ends the
        // command with an error.
        Claim claim = plugin.getClaimManager().getClaimAt(player.getLocation());

        if (claim == null) {
            MessageUtil.sendError(player, "You're not inside a claim!");
            return true;
        }

        // The claim owner is refused. Any other player inside the claim may use the command.
        if (claim.getOwnerUUID().equals(player.getUniqueId())) {
            MessageUtil.sendError(player, "You can't unstuck from your own claim!");
            return true;
        }

        // Find safe location
        Location safeLocation = findSafeLocation(player, claim);
        if (safeLocation != null) {
            player.teleport(safeLocation);
            MessageUtil.sendSuccess(player, "Teleported to safety!");
        } else {
            MessageUtil.sendError(player, "Couldn't find a safe location nearby!");
        }

        return true;
    }

    private Location findSafeLocation(Player player, Claim claim) {
        Location current = player.getLocation();

        // Search in expanding squares
        int searchRadius = 50;
        // The radius grows from 1 to 50 and each pass scans the whole square, so inner cells are
        // tested again. The first unclaimed cell in x-then-z order wins; at radius 1, offset (-1,
        // -1) is tried first.
        for (int radius = 1; radius <= searchRadius; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    Location testLoc = current.clone().add(x, 0, z);
                    // Y is set one block above the highest block in that column, so the spot
                    // tested is on top of the surface in the player's world.
                    testLoc.setY(current.getWorld().getHighestBlockYAt(testLoc) + 1);

                    // Check if outside of any claim
                    if (plugin.getClaimManager().getClaimAt(testLoc) == null) {
                        return testLoc;
                    }
                }
            }
        }

        return null;
    }
}
