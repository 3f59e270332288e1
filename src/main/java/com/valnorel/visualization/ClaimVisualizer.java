/*
 * Shows claim outlines to a single player through client-side block changes, so the server's
 * blocks are unchanged and other players see nothing. Each display gathers the locations it faked
 * into a set, stores that set per player in the shared static map, and schedules a delayed task
 * that resends the real block data for those locations. Boundary and selection displays first
 * cancel whatever the player is already shown, while corner markers merge into the existing set.
 * The map has no locking; the delayed tasks run on the main server thread through runTaskLater.
 */
package com.valnorel.visualization;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.utils.BoundingBox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ClaimVisualizer {

    /**
     * Keyed by player UUID; the value is the set of faked block locations currently shown to that
     * player. Boundary and preview displays replace the entry, and corner markers add to it.
     */
    private static final Map<UUID, Set<Location>> activeVisualizations = new HashMap<>();

    // ================================================
    // MAIN VISUALIZATION METHODS
    // ================================================

    public static void showClaimBoundary(ValnoRel plugin, Player player, Claim claim) {
        // The creation view uses separate corner and edge materials and may draw pillars.
        int duration = plugin.getConfigManager().getClaimCreationDuration();
        Material cornerMaterial = plugin.getConfigManager().getCornerMaterial();
        Material edgeMaterial = plugin.getConfigManager().getEdgeMaterial();
        showBoundary(plugin, player, claim, duration, cornerMaterial, edgeMaterial, true);
    }

    public static void showInspectionBoundary(ValnoRel plugin, Player player, Claim claim) {
        // The inspection view uses one material for both corners and edges and passes false, so it
        // never draws pillars, whatever the pillar setting is.
        int duration = plugin.getConfigManager().getInspectionDuration();
        Material inspectionMaterial = plugin.getConfigManager().getInspectionMaterial();
        showBoundary(plugin, player, claim, duration, inspectionMaterial, inspectionMaterial, false);
    }

    private static void showBoundary(ValnoRel plugin, Player player, Claim claim, int durationSeconds,
                                   Material cornerMaterial, Material edgeMaterial, boolean showPillars) {

        // When visualization is off, the method returns before the cancel below, so anything
        // already shown stays in place.
        if (!plugin.getConfigManager().isBoundaryVisualizationEnabled()) {
            return;
        }

        // A missing world also returns before the cancel, so the player's current display is kept.
        World world = Bukkit.getWorld(claim.getWorldName());
        if (world == null) {
            player.sendMessage("§c§l[Claims] §cWorld not found!");
            return;
        }

        // Cancelling restores the old fake blocks and removes the map entry, so the new set fully
        // replaces the previous one rather than mixing with it.
        cancelVisualization(player);

        BoundingBox box = claim.getBoundingBox();
        Set<Location> visualizedBlocks = new HashSet<>();

        int minX = box.getMinX();
        int maxX = box.getMaxX();
        int minZ = box.getMinZ();
        int maxZ = box.getMaxZ();

        // Show corners at the top of terrain
        int y1 = world.getHighestBlockYAt(minX, minZ);
        // Each corner sits at the highest block of its column, so the marker takes the place of
        // the surface block. The same Y values are the base for the pillars below.
        int y2 = world.getHighestBlockYAt(maxX, minZ);
        int y3 = world.getHighestBlockYAt(minX, maxZ);
        int y4 = world.getHighestBlockYAt(maxX, maxZ);

        showFakeBlock(player, new Location(world, minX, y1, minZ), cornerMaterial, visualizedBlocks);
        showFakeBlock(player, new Location(world, maxX, y2, minZ), cornerMaterial, visualizedBlocks);
        showFakeBlock(player, new Location(world, minX, y3, maxZ), cornerMaterial, visualizedBlocks);
        showFakeBlock(player, new Location(world, maxX, y4, maxZ), cornerMaterial, visualizedBlocks);

        // Show pillars on corners if enabled
        if (showPillars && plugin.getConfigManager().showCornerPillars()) {
            int pillarHeight = plugin.getConfigManager().getPillarHeight();
            Material pillarMaterial = plugin.getConfigManager().getPillarMaterial();

            // Stacks pillarHeight blocks above each of the four corners; a height of 3 adds 12
            // fake blocks, and a height of 0 or less adds none.
            for (int i = 1; i <= pillarHeight; i++) {
                showFakeBlock(player, new Location(world, minX, y1 + i, minZ), pillarMaterial, visualizedBlocks);
                showFakeBlock(player, new Location(world, maxX, y2 + i, minZ), pillarMaterial, visualizedBlocks);
                showFakeBlock(player, new Location(world, minX, y3 + i, maxZ), pillarMaterial, visualizedBlocks);
                showFakeBlock(player, new Location(world, maxX, y4 + i, maxZ), pillarMaterial, visualizedBlocks);
            }
        }

        // Show edges with dynamic spacing based on claim size
        int width = maxX - minX;
        int length = maxZ - minZ;
        // The spacing depends on the max-minus-min extents, which are one less than the number of
        // blocks along each side.
        int edgeInterval = plugin.getConfigManager().calculateEdgeInterval(width, length);

        // North edge (minZ)
        for (int x = minX + edgeInterval; x < maxX; x += edgeInterval) {
            int y = world.getHighestBlockYAt(x, minZ);
            showFakeBlock(player, new Location(world, x, y, minZ), edgeMaterial, visualizedBlocks);
        }

        // South edge (maxZ)
        for (int x = minX + edgeInterval; x < maxX; x += edgeInterval) {
            int y = world.getHighestBlockYAt(x, maxZ);
            showFakeBlock(player, new Location(world, x, y, maxZ), edgeMaterial, visualizedBlocks);
        }

        // West edge (minX)
        for (int z = minZ + edgeInterval; z < maxZ; z += edgeInterval) {
            int y = world.getHighestBlockYAt(minX, z);
            showFakeBlock(player, new Location(world, minX, y, z), edgeMaterial, visualizedBlocks);
        }

        // East edge (maxX)
        for (int z = minZ + edgeInterval; z < maxZ; z += edgeInterval) {
            int y = world.getHighestBlockYAt(maxX, z);
            showFakeBlock(player, new Location(world, maxX, y, z), edgeMaterial, visualizedBlocks);
        }

        // Stored only after every block has been sent; the task below compares against this exact
        // set object.
        activeVisualizations.put(player.getUniqueId(), visualizedBlocks);

        // Seconds become ticks at 20 per second, so a duration of 10 fires after 200 ticks.
        new BukkitRunnable() {
            @Override
            public void run() {
                // A newer boundary or preview has replaced this one and will clean up after itself.
                Set<Location> current = activeVisualizations.get(player.getUniqueId());
                // Checks by identity: if a newer display has replaced the entry, this task leaves
                // it alone. If the entry is gone, the task still restores its own locations and
                // sends the end notice.
                if (current != null && current != visualizedBlocks) return;
                removeVisualization(player, visualizedBlocks);
                activeVisualizations.remove(player.getUniqueId());

                if (player.isOnline()) {
                    player.sendMessage("§7§l[Claims] §7Boundary visualization ended.");
                }
            }
        }.runTaskLater(plugin, durationSeconds * 20L);
    }

    // ================================================
    // SELECTION PREVIEW
    // ================================================

    public static void showSelectionPreview(ValnoRel plugin, Player player, Location corner1, Location corner2) {
        // Mirrors showBoundary for two chosen corners, without pillars and with a fixed timeout.
        // Here the cancel runs before the world check, so a null world still clears the old
        // display.
        if (!plugin.getConfigManager().isBoundaryVisualizationEnabled()) {
            return;
        }

        cancelVisualization(player);

        World world = corner1.getWorld();
        if (world == null) return;

        Set<Location> visualizedBlocks = new HashSet<>();

        // The corners may come in any order; for example, (10, -5) and (-3, 8) become x -3..10 and
        // z -5..8.
        int minX = Math.min(corner1.getBlockX(), corner2.getBlockX());
        int maxX = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int minZ = Math.min(corner1.getBlockZ(), corner2.getBlockZ());
        int maxZ = Math.max(corner1.getBlockZ(), corner2.getBlockZ());

        Material cornerMaterial = plugin.getConfigManager().getCornerMaterial();
        Material edgeMaterial = plugin.getConfigManager().getEdgeMaterial();

        // Show corners at terrain height
        int y1 = world.getHighestBlockYAt(minX, minZ);
        int y2 = world.getHighestBlockYAt(maxX, minZ);
        int y3 = world.getHighestBlockYAt(minX, maxZ);
        int y4 = world.getHighestBlockYAt(maxX, maxZ);

        showFakeBlock(player, new Location(world, minX, y1, minZ), cornerMaterial, visualizedBlocks);
        showFakeBlock(player, new Location(world, maxX, y2, minZ), cornerMaterial, visualizedBlocks);
        showFakeBlock(player, new Location(world, minX, y3, maxZ), cornerMaterial, visualizedBlocks);
        showFakeBlock(player, new Location(world, maxX, y4, maxZ), cornerMaterial, visualizedBlocks);

        // Show edges with dynamic spacing
        int width = maxX - minX;
        int length = maxZ - minZ;
        int edgeInterval = plugin.getConfigManager().calculateEdgeInterval(width, length);

        // Show edges at actual heights
        for (int x = minX + edgeInterval; x < maxX; x += edgeInterval) {
            // North edge
            int y = world.getHighestBlockYAt(x, minZ);
            showFakeBlock(player, new Location(world, x, y, minZ), edgeMaterial, visualizedBlocks);

            // South edge
            y = world.getHighestBlockYAt(x, maxZ);
            showFakeBlock(player, new Location(world, x, y, maxZ), edgeMaterial, visualizedBlocks);
        }

        for (int z = minZ + edgeInterval; z < maxZ; z += edgeInterval) {
            // West edge
            int y = world.getHighestBlockYAt(minX, z);
            showFakeBlock(player, new Location(world, minX, y, z), edgeMaterial, visualizedBlocks);

            // East edge
            y = world.getHighestBlockYAt(maxX, z);
            showFakeBlock(player, new Location(world, maxX, y, z), edgeMaterial, visualizedBlocks);
        }

        activeVisualizations.put(player.getUniqueId(), visualizedBlocks);

        // Auto-remove after 30 seconds if not updated
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<Location> current = activeVisualizations.get(player.getUniqueId());
                // Compares with equals rather than identity, so a newer preview covering exactly
                // the same locations is also cleared by this older task.
                if (current != null && current.equals(visualizedBlocks)) {
                    removeVisualization(player, visualizedBlocks);
                    activeVisualizations.remove(player.getUniqueId());
                }
            }
        }.runTaskLater(plugin, 600L); // 30 seconds
    }

    // ================================================
    // CORNER MARKER
    // ================================================

    public static void showCornerMarker(ValnoRel plugin, Player player, Location location) {
        if (!plugin.getConfigManager().isBoundaryVisualizationEnabled()) {
            return;
        }

        World world = location.getWorld();
        if (world == null) return;

        Set<Location> visualizedBlocks = new HashSet<>();

        // Show a pillar at the actual terrain height
        int y = world.getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
        Location displayLoc = new Location(world, location.getBlockX(), y, location.getBlockZ());

        Material firstCornerMaterial = plugin.getConfigManager().getFirstCornerMaterial();

        // Create a small pillar topped with a beacon
        showFakeBlock(player, displayLoc, firstCornerMaterial, visualizedBlocks);
        showFakeBlock(player, displayLoc.clone().add(0, 1, 0), firstCornerMaterial, visualizedBlocks);
        showFakeBlock(player, displayLoc.clone().add(0, 2, 0), Material.BEACON, visualizedBlocks);

        // Merges into whatever set the player already has instead of cancelling it. getOrDefault
        // returns that set object itself, so a pending boundary or preview task that later clears
        // the set restores these marker blocks too.
        Set<Location> existing = activeVisualizations.getOrDefault(player.getUniqueId(), new HashSet<>());
        existing.addAll(visualizedBlocks);
        activeVisualizations.put(player.getUniqueId(), existing);

        // The configured duration is in seconds, converted to ticks at 20 per second.
        int duration = plugin.getConfigManager().getFirstCornerDuration();
        new BukkitRunnable() {
            @Override
            public void run() {
                // Real blocks are only resent to online players, but the map cleanup below runs in
                // either case.
                if (player.isOnline()) {
                    removeVisualization(player, visualizedBlocks);
                }
                Set<Location> current = activeVisualizations.get(player.getUniqueId());
                if (current != null) {
                    // Removes only this marker's locations, so other display blocks in the same
                    // set remain; the entry is dropped only once the set is empty.
                    current.removeAll(visualizedBlocks);
                    if (current.isEmpty()) {
                        activeVisualizations.remove(player.getUniqueId());
                    }
                }
            }
        }.runTaskLater(plugin, duration * 20L);
    }

    // ================================================
    // HELPER METHODS
    // ================================================

    private static void showFakeBlock(Player player, Location location, Material material, Set<Location> tracked) {
        // For offline players or worldless locations nothing is sent and nothing is tracked.
        if (!player.isOnline()) return;
        if (location.getWorld() == null) return;

        // Taking the block's location snaps coordinates to whole numbers, so the same block always
        // gives an equal set entry; for example 5.7, 64, 3.2 becomes 5, 64, 3.
        Location blockLoc = location.getBlock().getLocation();
        // createBlockData gives the material's default block state.
        BlockData blockData = material.createBlockData();

        // Only this player's client receives the change; the block stored on the server stays as
        // it was.
        player.sendBlockChange(blockLoc, blockData);
        tracked.add(blockLoc);
    }

    private static void removeVisualization(Player player, Set<Location> locations) {
        if (!player.isOnline()) return;

        for (Location loc : locations) {
            if (loc != null && loc.getWorld() != null) {
                // Restores by resending the block's current server data, so a real change made
                // during the display is what the player sees afterwards.
                player.sendBlockChange(loc, loc.getBlock().getBlockData());
            }
        }
    }

    public static void cancelVisualization(Player player) {
        // The entry is removed even for offline players, but restores are only sent to online
        // ones.
        Set<Location> existing = activeVisualizations.remove(player.getUniqueId());
        if (existing != null && player.isOnline()) {
            removeVisualization(player, existing);
        }
    }

    public static void clearAllVisualizations() {
        // Works over a copy of the map and clears the original at the end; entries of offline
        // players are dropped without any restore. Tasks still pending run later and find no
        // entry.
        for (Map.Entry<UUID, Set<Location>> entry : new HashMap<>(activeVisualizations).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                removeVisualization(player, entry.getValue());
            }
        }
        activeVisualizations.clear();
    }

    public static boolean hasActiveVisualization(Player player) {
        // True while the player has any stored display or marker set, including one whose removal
        // task has not yet run.
        return activeVisualizations.containsKey(player.getUniqueId());
    }
}
