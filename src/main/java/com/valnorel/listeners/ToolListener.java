/*
 * Turns right-clicks with a stick or golden shovel into claim inspection or claim creation.
 * onPlayerInteract keeps only right-clicks and sends stick clicks to inspection. Shovel clicks on
 * an existing claim also inspect; other shovel clicks claim in the configured mode. Both claim
 * paths check in the same order: Towny denial, WorldGuard region overlap, overlap with existing
 * claims, then the claim-block balance. Only after those does it create the claim, deduct the cost
 * and schedule an asynchronous Towny auto-link. FREE mode keeps each player's first corner in
 * firstCornerSelections between two clicks; the second click, quitting or cancelSelection removes
 * it.
 */
package com.valnorel.listeners;

import com.valnorel.ValnoRel;
import com.valnorel.config.ClaimMode;
import com.valnorel.hooks.TownyHook;
import com.valnorel.models.Claim;
import com.valnorel.utils.BoundingBox;
import com.valnorel.utils.ChunkUtil;
import com.valnorel.utils.MessageUtil;
import com.valnorel.utils.WorldGuardUtil;
import com.valnorel.visualization.ClaimVisualizer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles tool interactions (Golden Shovel for claiming, Stick for inspection).
 */
public class ToolListener implements Listener {

    private final ValnoRel plugin;

    // Track first corner selections for FREE mode
    private final Map<UUID, Location> firstCornerSelections;

    public ToolListener(ValnoRel plugin) {
        this.plugin = plugin;
        this.firstCornerSelections = new HashMap<>();
    }

    /**
     * Only right-clicks with an item in hand are handled; left-clicks and empty hands pass through
     * untouched. Any other item falls through both checks and is left alone.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // getItem is null when the hand is empty, so this return comes before any call on the
        // item.
        if (item == null)
            return;

        Material itemType = item.getType();

        // Only handle right-click
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK &&
                event.getAction() != Action.RIGHT_CLICK_AIR) {
            return;
        }

        // Check if it's the stick
        if (itemType == Material.STICK) {
            // Cancelling stops the vanilla use of the stick on the clicked block before inspection
            // runs.
            event.setCancelled(true);
            // Show inspection only, not claiming
            handleStickInspection(player, event);
            return;
        }

        // Check if it's the golden shovel
        if (itemType == Material.GOLDEN_SHOVEL) {
            // Cancelling first keeps the shovel's vanilla block interaction from happening
            // whatever the handler decides.
            event.setCancelled(true);
            handleGoldenShovel(player, event);
        }
    }

    /**
     * Handle stick interaction for claim inspection.
     */
    private void handleStickInspection(Player player, PlayerInteractEvent event) {
        // isWorldAllowed sends its own refusal message, so this only needs to return.
        if (!isWorldAllowed(player))
            return;

        // A click in the air has no block, so inspection falls back to the player's own position.
        Location clickLocation = event.getClickedBlock() != null
                ? event.getClickedBlock().getLocation()
                : player.getLocation();

        // A null claim means the spot is wilderness for this plugin, though Towny may still own
        // it.
        Claim claim = plugin.getClaimManager().getClaimAt(clickLocation);
        if (claim == null) {
            player.sendMessage("§6§l━━━━━ Area Info ━━━━━");
            player.sendMessage("§7Status: §aWilderness (no ULC claim)");

            // Show Towny info if available
            TownyHook th = plugin.getTownyHook();
            // Towny info arrives as one string with newline separators and is sent one chat line
            // per piece. When there is no town, or the hook is off, the player gets a hint to
            // claim instead.
            if (th.isEnabled()) {
                String townInfo = th.buildTownInfoLines(clickLocation);
                if (townInfo != null) {
                    for (String line : townInfo.split("\n")) {
                        player.sendMessage(line);
                    }
                } else {
                    player.sendMessage("§7You can claim here with a §6Golden Shovel§7!");
                }
            } else {
                player.sendMessage("§7You can claim here with a §6Golden Shovel§7!");
            }
            player.sendMessage("§6§l━━━━━━━━━━━━━━━━━━━━");
            return;
        }

        // Show claim info
        showClaimInfo(player, claim);

        // Show visualization
        ClaimVisualizer.showInspectionBoundary(plugin, player, claim);
        // Reached only when a claim was found, after its info and boundary have been shown.
        player.sendMessage("§e§l[Claims] §7Showing claim boundaries...");
    }

    /**
     * Handle golden shovel based on claim mode.
     */
    private void handleGoldenShovel(Player player, PlayerInteractEvent event) {
        if (!isWorldAllowed(player))
            return;

        // Unlike the stick, an air click yields null here, which skips the existing-claim check
        // below. The mode handlers then fall back to the player's position.
        Location clickLocation = event.getClickedBlock() != null
                ? event.getClickedBlock().getLocation()
                : null;

        // Check if clicking on an existing claim
        if (clickLocation != null) {
            Claim existing = plugin.getClaimManager().getClaimAt(clickLocation);
            // Clicking a block inside any claim turns the shovel into an inspection tool. In FREE
            // mode such a click therefore never records a corner.
            if (existing != null) {
                // Show claim info and visualization
                showClaimInfo(player, existing);
                ClaimVisualizer.showInspectionBoundary(plugin, player, existing);
                player.sendMessage("§e§l[Claims] §7Showing claim boundaries...");
                return;
            }
        }

        // CHUNK claims the player's whole chunk in one click; FREE needs two corner clicks.
        ClaimMode mode = plugin.getConfigManager().getClaimMode();

        switch (mode) {
            case CHUNK:
                handleChunkMode(player);
                break;
            case FREE:
                handleFreeMode(player, event);
                break;
        }
    }

    /**
     * Show information about a claim.
     */
    private void showClaimInfo(Player player, Claim claim) {
        // getName can be null for a player the server has never seen, hence the fallback to
        // "Unknown".
        OfflinePlayer owner = Bukkit.getOfflinePlayer(claim.getOwnerUUID());
        String ownerName = owner.getName() != null ? owner.getName() : "Unknown";

        BoundingBox box = claim.getBoundingBox();
        // Ownership is a UUID comparison, so the viewer sees "You" instead of their name on their
        // own claims.
        boolean isOwner = claim.getOwnerUUID().equals(player.getUniqueId());

        player.sendMessage("§6§l━━━━━ Claim Info ━━━━━");

        if (claim.hasCustomName()) {
            player.sendMessage("§7Name: §f" + claim.getName());
        }

        player.sendMessage("§7Owner: " + (isOwner ? "§aYou" : "§f" + ownerName));
        // Printed as the box's min X,Z to max X,Z corners.
        player.sendMessage("§7Location: §e" + box.getMinX() + "§7,§e" + box.getMinZ() +
                " §7to §e" + box.getMaxX() + "§7,§e" + box.getMaxZ());
        player.sendMessage("§7World: §f" + claim.getWorldName());
        player.sendMessage("§7Dimensions: §b" + box.getWidth() + "§7x§b" + box.getLength());
        player.sendMessage("§7Area: §a" + claim.getArea() + " §7blocks");
        player.sendMessage("§7Trusted: §d" + claim.getTrustedPlayers().size() + " players");
        player.sendMessage("§7Protection: §fBedrock to Sky");

        // Show Towny info if available
        TownyHook th = plugin.getTownyHook();
        if (th.isEnabled() && th.showTownInfoOnInspect()) {
            // Town lookup uses only the claim's minimum corner at y 64, so the town shown is the
            // one at that corner.
            Location claimLoc = new Location(
                    plugin.getServer().getWorld(claim.getWorldName()),
                    box.getMinX(), 64, box.getMinZ());
            // If the claim's world is not loaded, getWorld gives null and the Towny section is
            // skipped.
            if (claimLoc.getWorld() != null) {
                String townInfo = th.buildTownInfoLines(claimLoc);
                if (townInfo != null) {
                    player.sendMessage("§8--- Towny ---");
                    for (String line : townInfo.split("\n")) {
                        player.sendMessage(line);
                    }
                }
            }
        }

        player.sendMessage("§6§l━━━━━━━━━━━━━━━━━━━━");
    }

    /**
     * Handle CHUNK mode claiming.
     */
    private void handleChunkMode(Player player) {
        // The chunk comes from where the player stands, not from the clicked block.
        Chunk chunk = player.getLocation().getChunk();
        BoundingBox boundingBox = ChunkUtil.chunkToBoundingBox(chunk);

        // Check Towny integration first
        TownyHook th = plugin.getTownyHook();
        if (th.isEnabled()) {
            // A non-null reason means Towny forbids this claim. The reason may span several
            // newline-separated lines.
            String denial = th.getClaimDenialReason(player, player.getLocation(),
                    player.getWorld(), boundingBox);
            if (denial != null) {
                // Show Towny info + denial reason
                player.sendMessage("§6§l━━━━━ Towny Info ━━━━━");
                String townInfo = th.buildTownInfoLines(player.getLocation());
                if (townInfo != null) {
                    for (String line : townInfo.split("\n")) {
                        player.sendMessage(line);
                    }
                }
                player.sendMessage("§6§l━━━━━━━━━━━━━━━━━━━━");
                for (String line : denial.split("\n")) {
                    player.sendMessage(line);
                }
                return;
            }
        }

        // Check WorldGuard
        if (plugin.getConfigManager().isWorldGuardEnabled() &&
                plugin.getConfigManager().preventClaimingInRegions()) {
            // WorldGuard is only consulted when both config flags are on; otherwise regions are
            // ignored.
            if (WorldGuardUtil.overlapsRegion(boundingBox, player.getLocation())) {
                MessageUtil.sendWorldGuardConflict(player);
                return;
            }
        }

        // Check for overlaps
        if (plugin.getClaimManager().hasOverlap(boundingBox, player.getWorld())) {
            MessageUtil.sendClaimOverlap(player);
            return;
        }

        // Check if player has enough claim blocks
        int cost = plugin.getConfigManager().getChunkClaimCost();
        // The cost is a fixed config value per chunk, not derived from the box area. Enough blocks
        // is checked by UUID, while the shortfall message reads the available count from the
        // Player.
        if (!plugin.getPlayerDataManager().hasEnoughClaimBlocks(player.getUniqueId(), cost)) {
            int available = plugin.getPlayerDataManager().getAvailableClaimBlocks(player);
            MessageUtil.sendInsufficientBlocks(player, cost, available);
            return;
        }

        // Create the claim
        Claim claim = plugin.getClaimManager().createClaim(boundingBox, player.getWorld(), player.getUniqueId());
        // A null result from createClaim is reported as an overlap. Blocks are deducted only after
        // a non-null claim, so a failed create costs nothing.
        if (claim == null) {
            MessageUtil.sendError(player, "Failed to create claim! (overlap detected)");
            return;
        }

        // Deduct claim blocks
        plugin.getPlayerDataManager().removeClaimBlocks(player.getUniqueId(), cost);

        // Send success message
        int remaining = plugin.getPlayerDataManager().getAvailableClaimBlocks(player);
        // The remaining balance is read after the deduction, so the message shows the new total.
        MessageUtil.sendClaimCreated(player, cost, remaining);
        MessageUtil.sendInfo(player, "Claimed " + ChunkUtil.formatChunkCoords(chunk));

        // Auto-link to Towny town if claim is inside a town
        // Position is taken before the async task starts. The link then uses where the player
        // stood when claiming, not where they are when the task runs.
        final Location finalLoc = player.getLocation();
        // The link call runs off the main server thread with the claim and the position captured
        // above.
        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> th.tryAutoLinkTownClaim(player, claim, finalLoc));

        // Show visualization
        ClaimVisualizer.showClaimBoundary(plugin, player, claim);
    }

    /**
     * Handle FREE mode corner selection.
     */
    private void handleFreeMode(Player player, PlayerInteractEvent event) {
        // As in inspection, an air click uses the player's position, so a corner can be set
        // without targeting a block.
        Location clickLocation = event.getClickedBlock() != null
                ? event.getClickedBlock().getLocation()
                : player.getLocation();

        UUID playerUUID = player.getUniqueId();
        TownyHook th = plugin.getTownyHook();

        // Whether the player already has an entry decides if this click is the first or the second
        // corner.
        if (!firstCornerSelections.containsKey(playerUUID)) {
            // First corner - size limits are checked on the second click
            firstCornerSelections.put(playerUUID, clickLocation);
            // The first click only stores the location; world, size and cost checks all wait for
            // the second click.
            MessageUtil.sendCornerSelected(player, 1,
                    clickLocation.getBlockX(), clickLocation.getBlockZ());
            MessageUtil.sendInfo(player, "Now right-click the opposite corner.");

            // Show corner marker visualization
            ClaimVisualizer.showCornerMarker(plugin, player, clickLocation);
        } else {
            // Second corner - create claim
            Location firstCorner = firstCornerSelections.remove(playerUUID);

            // Ensure same world
            if (!firstCorner.getWorld().equals(clickLocation.getWorld())) {
                // The stored corner was already removed above, so after this or any later
                // rejection the next click starts a new selection.
                MessageUtil.sendError(player, "Both corners must be in the same world!");
                ClaimVisualizer.cancelVisualization(player); // Stop visualization
                return;
            }

            MessageUtil.sendCornerSelected(player, 2,
                    clickLocation.getBlockX(), clickLocation.getBlockZ());

            // Create bounding box from the two corners
            BoundingBox boundingBox = new BoundingBox(
                    firstCorner.getBlockX(), firstCorner.getBlockZ(),
                    clickLocation.getBlockX(), clickLocation.getBlockZ());

            // Check size limits
            int area = boundingBox.getArea();
            // Limits are compared against the box area. With a minimum of 100, an area of 100
            // passes and 99 is rejected.
            int minSize = plugin.getConfigManager().getMinClaimSize();
            int maxSize = plugin.getConfigManager().getMaxClaimSize();

            if (area < minSize) {
                MessageUtil.sendError(player, "Claim too small! Minimum: §e" + minSize + " §cblocks");
                ClaimVisualizer.cancelVisualization(player); // Stop visualization
                return;
            }

            // Strict greater-than, so an area exactly equal to the maximum is allowed.
            if (area > maxSize) {
                MessageUtil.sendError(player, "Claim too large! Maximum: §e" + maxSize + " §cblocks");
                ClaimVisualizer.cancelVisualization(player); // Stop visualization
                return;
            }

            // Check Towny integration
            if (th.isEnabled()) {
                // Towny is asked about the second corner's location together with the full box.
                String denial = th.getClaimDenialReason(player, clickLocation,
                        player.getWorld(), boundingBox);
                if (denial != null) {
                    player.sendMessage("§6§l━━━━━ Towny Info ━━━━━");
                    String townInfo = th.buildTownInfoLines(clickLocation);
                    if (townInfo != null) {
                        for (String line : townInfo.split("\n")) {
                            player.sendMessage(line);
                        }
                    }
                    player.sendMessage("§6§l━━━━━━━━━━━━━━━━━━━━");
                    for (String line : denial.split("\n")) {
                        player.sendMessage(line);
                    }
                    ClaimVisualizer.cancelVisualization(player);
                    return;
                }
            }

            // Check WorldGuard
            if (plugin.getConfigManager().isWorldGuardEnabled() &&
                    plugin.getConfigManager().preventClaimingInRegions()) {
                // WorldGuard's check is also anchored at the second corner.
                if (WorldGuardUtil.overlapsRegion(boundingBox, clickLocation)) {
                    MessageUtil.sendWorldGuardConflict(player);
                    ClaimVisualizer.cancelVisualization(player);
                    return;
                }
            }

            // Check for overlaps
            if (plugin.getClaimManager().hasOverlap(boundingBox, player.getWorld())) {
                MessageUtil.sendClaimOverlap(player);
                ClaimVisualizer.cancelVisualization(player);
                return;
            }

            // Check if player has enough claim blocks
            int cost = area;
            // In FREE mode the cost equals the area, so a box of area 100 needs 100 available
            // claim blocks.
            if (!plugin.getPlayerDataManager().hasEnoughClaimBlocks(playerUUID, cost)) {
                int available = plugin.getPlayerDataManager().getAvailableClaimBlocks(player);
                MessageUtil.sendInsufficientBlocks(player, cost, available);
                ClaimVisualizer.cancelVisualization(player);
                return;
            }

            // Show final selection preview before creating
            ClaimVisualizer.cancelVisualization(player);
            // The preview stays up only briefly, because a successful create replaces it with the
            // real boundary below and a failure cancels it.
            ClaimVisualizer.showSelectionPreview(plugin, player, firstCorner, clickLocation);

            // Create the claim
            Claim claim = plugin.getClaimManager().createClaim(boundingBox, player.getWorld(), playerUUID);
            // Here too blocks are deducted only after a non-null claim.
            if (claim == null) {
                MessageUtil.sendError(player, "Failed to create claim! (overlap detected)");
                ClaimVisualizer.cancelVisualization(player);
                return;
            }

            // Deduct claim blocks
            plugin.getPlayerDataManager().removeClaimBlocks(playerUUID, cost);

            // Send success message
            int remaining = plugin.getPlayerDataManager().getAvailableClaimBlocks(player);
            // The cost shown is the area, and the balance was read after the deduction.
            MessageUtil.sendClaimCreated(player, cost, remaining);
            MessageUtil.sendInfo(player, "Area: §b" + boundingBox.getWidth() + "§7x§b" +
                    boundingBox.getLength() + " §7= §a" + area + " §7blocks");

            // Auto-link to Towny town if claim is inside a town
            // Auto-linking uses the second corner, not the first.
            Bukkit.getScheduler().runTaskAsynchronously(plugin,
                    () -> th.tryAutoLinkTownClaim(player, claim, clickLocation));

            // Cancel preview and show actual claim boundary
            ClaimVisualizer.cancelVisualization(player);
            // Cancelling first removes the selection preview so only the new claim's boundary
            // remains.
            ClaimVisualizer.showClaimBoundary(plugin, player, claim);
        }
    }

    /**
     * Clean up selection on player quit.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the pending corner means a player who rejoins starts a fresh selection. Rename
        // prompts and territory tracking for the player are cleared in the same step.
        firstCornerSelections.remove(event.getPlayer().getUniqueId());
        ClaimVisualizer.cancelVisualization(event.getPlayer());
        plugin.getClaimRenameManager().cancelPending(event.getPlayer());
        plugin.getTerritoryNotificationManager().removePlayer(event.getPlayer().getUniqueId());
    }

    /**
     * Seed the territory notice cache and record the login time on join.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Territory notices are initialised on join, so their state is ready before the player's
        // first move.
        plugin.getTerritoryNotificationManager().initPlayer(event.getPlayer());
        plugin.getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId()).updateLastLogin();
    }

    /**
     * Cancel pending FREE mode selection for a player.
     */
    public void cancelSelection(Player player) {
        // Removing a missing key is a no-op, so this can be called whether or not a selection is
        // pending.
        firstCornerSelections.remove(player.getUniqueId());
        ClaimVisualizer.cancelVisualization(player);
    }

    /**
     * Check if a player has a pending corner selection.
     */
    public boolean hasPendingSelection(Player player) {
        // True only between a first corner click and the click, quit or cancel that ends it.
        return firstCornerSelections.containsKey(player.getUniqueId());
    }

    /**
     * Get the first corner selection for a player.
     */
    public Location getFirstCorner(Player player) {
        // Returns null when no first corner is stored.
        return firstCornerSelections.get(player.getUniqueId());
    }

    /**
     * Check if world is allowed for claiming.
     */
    private boolean isWorldAllowed(Player player) {
        // Worlds are allowed or refused by name.
        if (!plugin.getConfigManager().isWorldAllowed(player.getWorld().getName())) {
            player.sendMessage("§cClaiming is not allowed in this world!");
            return false;
        }
        return true;
    }
}
