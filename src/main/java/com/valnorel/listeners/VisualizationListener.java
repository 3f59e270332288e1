/*
 * Draws flame-particle outlines of the claim a player stands in while they hold a stick, redrawn
 * by a repeating task. Switching hotbar slots starts or stops the task, and moving to a new block
 * column restarts it for the claim at the new spot. Each task also cancels itself when the player
 * goes offline or holds a stick in neither hand. Starting always cancels the player's previous
 * task, so activeVisualizations keeps at most one per player. Every move is also passed to the
 * territory notification manager before any stick check.
 */
package com.valnorel.listeners;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.utils.BoundingBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Handles visualization of claim boundaries when holding the Stick.
 */
public class VisualizationListener implements Listener {

    private final ValnoRel plugin;
    /**
     * Entries leave either through stopVisualization or when a task removes itself on logout or
     * when the stick is put away.
     */
    private final Map<UUID, BukkitRunnable> activeVisualizations;

    public VisualizationListener(ValnoRel plugin) {
        this.plugin = plugin;
        this.activeVisualizations = new HashMap<>();
    }

    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        // An empty slot gives null, treated as AIR so the outline stops. Only the newly selected
        // main-hand slot is checked here, not the off hand.
        Material newItem = player.getInventory().getItem(event.getNewSlot()) != null
                ? player.getInventory().getItem(event.getNewSlot()).getType()
                : Material.AIR;

        if (newItem == Material.STICK) {
            startVisualization(player, player.getLocation());
        } else {
            stopVisualization(player);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Territory notices see every move, including pure head turns, before the stick filter
        // below.
        plugin.getTerritoryNotificationManager().handlePlayerMove(player, event.getFrom(), event.getTo());

        // Only process if player is holding a stick
        if (player.getInventory().getItemInMainHand().getType() != Material.STICK &&
                player.getInventory().getItemInOffHand().getType() != Material.STICK) {
            return;
        }

        // Only a change of block X or Z restarts the outline. Vertical moves skip it, but the
        // drawn height still follows the player because each run reads the current Y.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
                event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        // Update visualization
        stopVisualization(player);
        startVisualization(player, event.getTo());
    }

    /**
     * Start visualizing claim boundaries for a player.
     */
    private void startVisualization(Player player, Location at) {
        UUID uuid = player.getUniqueId();

        // Stop any existing visualization
        stopVisualization(player);

        // Find the claim the player is standing in
        Claim claim = plugin.getClaimManager().getClaimAt(at);
        if (claim == null) {
            return; // No claim to visualize
        }

        // Create visualization task
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                // The task stops itself and drops its map entry, so a logged-out player leaves no
                // running timer behind.
                if (!player.isOnline()) {
                    cancel();
                    activeVisualizations.remove(uuid);
                    return;
                }

                // Check if still holding stick
                if (player.getInventory().getItemInMainHand().getType() != Material.STICK &&
                        player.getInventory().getItemInOffHand().getType() != Material.STICK) {
                    cancel();
                    activeVisualizations.remove(uuid);
                    return;
                }

                // The claim is the one captured at start; a move into another column starts a new
                // task for the new position.
                showClaimBoundaries(player, claim);
            }
        };

        int refreshRate = plugin.getConfigManager().getParticleRefreshRate();
        // Zero delay draws at once; the period is the configured refresh rate in server ticks.
        task.runTaskTimer(plugin, 0, refreshRate);

        activeVisualizations.put(uuid, task);
    }

    /**
     * Stop visualization for a player.
     */
    private void stopVisualization(Player player) {
        BukkitRunnable task = activeVisualizations.remove(player.getUniqueId());
        if (task != null) {
            // A missing entry means nothing is running for the player, so there is nothing to
            // cancel.
            task.cancel();
        }
    }

    /**
     * Show particle boundaries for a claim.
     */
    private void showClaimBoundaries(Player player, Claim claim) {
        BoundingBox box = claim.getBoundingBox();
        Location playerLoc = player.getLocation();
        // Particles farther than this many blocks from the player are skipped in drawLine.
        int maxDistance = plugin.getConfigManager().getParticleDistance();

        // Get the Y level to display at (at player's level)
        int y = playerLoc.getBlockY();

        // Draw the four edges of the claim
        drawLine(player, box.getMinX(), y, box.getMinZ(), box.getMaxX(), y, box.getMinZ(), maxDistance);
        // Each edge is drawn at the player's current block Y, and together the four calls trace
        // the rectangle corner to corner.
        drawLine(player, box.getMaxX(), y, box.getMinZ(), box.getMaxX(), y, box.getMaxZ(), maxDistance);
        drawLine(player, box.getMaxX(), y, box.getMaxZ(), box.getMinX(), y, box.getMaxZ(), maxDistance);
        drawLine(player, box.getMinX(), y, box.getMaxZ(), box.getMinX(), y, box.getMinZ(), maxDistance);

        // Draw corners
        int cornerHeight = 5;
        // Each corner gets a column of five flames rising from the player's Y, centred in the
        // block by the 0.5 offset.
        for (int i = 0; i < cornerHeight; i++) {
            player.spawnParticle(Particle.FLAME, box.getMinX() + 0.5, y + i, box.getMinZ() + 0.5, 1, 0, 0, 0, 0);
            player.spawnParticle(Particle.FLAME, box.getMaxX() + 0.5, y + i, box.getMinZ() + 0.5, 1, 0, 0, 0, 0);
            player.spawnParticle(Particle.FLAME, box.getMaxX() + 0.5, y + i, box.getMaxZ() + 0.5, 1, 0, 0, 0, 0);
            player.spawnParticle(Particle.FLAME, box.getMinX() + 0.5, y + i, box.getMaxZ() + 0.5, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Draw a line of particles between two points.
     */
    private void drawLine(Player player, int x1, int y1, int z1, int x2, int y2, int z2, int maxDistance) {
        // Only X and Z enter the length because every edge is horizontal. For an edge from x 0 to
        // x 10, distance is 10 and points is 11. The loop then runs i from 0 through 11, giving 12
        // particles spaced 10/11 of a block apart, including both ends.
        double distance = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(z2 - z1, 2));
        int points = (int) distance + 1;

        for (int i = 0; i <= points; i++) {
            double ratio = (double) i / points;
            // Adding 0.5 puts each particle on the centre of its block.
            double x = x1 + (x2 - x1) * ratio + 0.5;
            double y = y1;
            double z = z1 + (z2 - z1) * ratio + 0.5;

            Location particleLoc = new Location(player.getWorld(), x, y, z);

            // Check distance from player
            if (player.getLocation().distance(particleLoc) <= maxDistance) {
                player.spawnParticle(Particle.FLAME, x, y, z, 1, 0, 0, 0, 0);
            }
        }
    }
}
