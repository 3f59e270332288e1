/*
 * Routes clicks and drags in the plugin's claim and admin menus, and captures one-line chat
 * replies that some of those menus ask for. Each open menu is recognised by the concrete type of
 * its inventory holder. onInventoryClick passes the click to one handler per menu type. Each
 * handler cancels the click, ignores empty slots and clicks in the player's own inventory, then
 * maps the slot number to an action, usually by building and opening a new GUI so the display
 * shows the changed state. The admin "set exact amount" button stores a PendingInput in
 * pendingInputs under the admin's UUID. onPlayerChat removes that entry on the admin's next
 * message and runs the change on the main thread. A pending claim rename is checked before any
 * admin input.
 */
package com.valnorel.listeners;

import com.valnorel.ValnoRel;
import com.valnorel.gui.AdminGUI;
import com.valnorel.gui.AdminPlayerGUI;
import com.valnorel.gui.ClaimDetailGUI;
import com.valnorel.gui.ClaimListGUI;
import com.valnorel.gui.ConfirmationGUI;
import com.valnorel.gui.TrustManagementGUI;
import com.valnorel.models.Claim;
import com.valnorel.models.PlayerData;
import com.valnorel.visualization.ClaimVisualizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Handles inventory and chat-input events for Ultimate Land Claim GUIs.
 */
public class GUIListener implements Listener {
    
    /**
     * Gives the handlers access to the claim, player-data, rename and config managers, and serves
     * as the owner for tasks passed to the scheduler.
     */
    private final ValnoRel plugin;
    
    // One-time chat inputs for admin actions
    public enum InputType { SET_CLAIM_BLOCKS }
    
    /**
     * Records what an admin's next chat line means and which player it applies to. All fields are
     * final, so the expiry is fixed when the object is created.
     */
    public static class PendingInput {
        public final InputType type;
        public final UUID targetUUID;
        public final long expiresAt;
        
        public PendingInput(InputType type, UUID targetUUID) {
            this.type = type;
            this.targetUUID = targetUUID;
            // The window starts when the object is built, not when chat arrives. For example, an
            // input created at 1,000,000 ms expires at 1,030,000 ms.
            this.expiresAt = System.currentTimeMillis() + 30_000L; // 30 second timeout
        }
        
        /**
         * The comparison is strict, so a message at exactly expiresAt still counts as in time.
         * Expiry is only checked when the admin next chats, and nothing removes a stale entry
         * before that.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }
    
    /**
     * Uses a concurrent map because the click handlers add entries on the main thread while
     * onPlayerChat reads and removes them on the async chat thread. Each admin has at most one
     * entry, and a new put replaces the old one.
     */
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();
    
    public GUIListener(ValnoRel plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Each GUI class acts as the holder of its own inventory, so the holder's type tells which
        // menu is open.
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof ClaimListGUI ||
            holder instanceof ClaimDetailGUI ||
            holder instanceof TrustManagementGUI ||
            holder instanceof ConfirmationGUI ||
            holder instanceof AdminGUI ||
            holder instanceof AdminPlayerGUI) {
            // The whole drag is cancelled without checking which slots it covers, so items cannot
            // be spread into or out of these menus by dragging.
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Inventories whose holder matches none of the types below are left alone, so ordinary
        // chests and player inventories behave as usual.
        InventoryHolder holder = event.getInventory().getHolder();
        
        if (holder instanceof ClaimListGUI) {
            handleClaimListClick(event, (ClaimListGUI) holder);
        } else if (holder instanceof ClaimDetailGUI) {
            handleClaimDetailClick(event, (ClaimDetailGUI) holder);
        } else if (holder instanceof TrustManagementGUI) {
            handleTrustManagementClick(event, (TrustManagementGUI) holder);
        } else if (holder instanceof ConfirmationGUI) {
            handleConfirmationClick(event, (ConfirmationGUI) holder);
        } else if (holder instanceof AdminGUI) {
            handleAdminGUIClick(event, (AdminGUI) holder);
        } else if (holder instanceof AdminPlayerGUI) {
            handleAdminPlayerGUIClick(event, (AdminPlayerGUI) holder);
        }
    }
    
    // ─── Claim List GUI ───────────────────────────────────────────────────────
    private void handleClaimListClick(InventoryClickEvent event, ClaimListGUI gui) {
        // Cancelling first means the clicked icon stays in place even when one of the early
        // returns below is taken.
        event.setCancelled(true);
        // A click on an empty slot has no current item, and every branch below needs its material.
        if (event.getCurrentItem() == null) return;
        // Compares by reference. Clicks in the player's own lower inventory are cancelled above
        // but trigger nothing.
        if (event.getClickedInventory() != event.getInventory()) return;
        
        Player player = gui.getPlayer();
        // getSlot is the index within the clicked inventory. Only top-inventory clicks get this
        // far, so it matches the GUI's own slot layout.
        int slot = event.getSlot();
        Material clickedType = event.getCurrentItem().getType();
        
        // Previous page
        if (slot == 45 && clickedType == Material.ARROW) {
            // The material check means another item sitting in slot 45 does nothing. Only an arrow
            // there changes the page.
            playClickSound(player);
            new ClaimListGUI(gui.getPlugin(), player, gui.getCurrentPage() - 1).open();
            return;
        }
        // Next page
        if (slot == 53 && clickedType == Material.ARROW) {
            playClickSound(player);
            new ClaimListGUI(gui.getPlugin(), player, gui.getCurrentPage() + 1).open();
            return;
        }
        // Close
        if (slot == 48 && clickedType == Material.BARRIER) {
            player.closeInventory();
            playClickSound(player);
            return;
        }
        // Refresh
        if (slot == 50 && clickedType == Material.SUNFLOWER) {
            playClickSound(player);
            // Rebuilding the GUI on the same page reloads the claim list, so claims added or
            // removed elsewhere show up.
            new ClaimListGUI(gui.getPlugin(), player, gui.getCurrentPage()).open();
            return;
        }
        
        // Claim slots
        int[] claimSlots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        };
        
        // Turns a slot into its position in the 28-slot grid of four rows of seven, which skips
        // the border columns. For example, slot 19 is the first slot of the second row, so it
        // gives index 7. Border and button slots give -1.
        int slotIndex = slotIndexOf(claimSlots, slot);
        if (slotIndex == -1) return;
        
        // If getClaimsPerPage returns 28, a click on slot 19 on page 1 gives 1 * 28 + 7 = 35.
        int claimIndex = gui.getCurrentPage() * gui.getClaimsPerPage() + slotIndex;
        List<Claim> claims = gui.getClaims();
        // On a partly filled last page, grid slots past the end of the list are ignored.
        if (claimIndex >= claims.size()) return;
        
        Claim claim = claims.get(claimIndex);
        
        // Shift must be tested before left click, because a shift-left click also counts as a left
        // click. With the order reversed, shift-left would open the detail view instead of the
        // delete confirmation.
        if (event.isShiftClick()) {
            // Shift-click: Delete claim with confirmation
            playClickSound(player);
            new ConfirmationGUI(plugin, player, claim, ConfirmationGUI.ConfirmationType.DELETE_CLAIM).open();
            
        } else if (event.isLeftClick()) {
            // Left-click: Open claim detail
            playClickSound(player);
            // The claim number is 1-based (list index plus one). The current page is passed so the
            // detail view's Back button returns to this page.
            new ClaimDetailGUI(plugin, player, claim, claimIndex + 1, gui.getCurrentPage()).open();
        }
    }
    
    // ─── Claim Detail GUI ────────────────────────────────────────────────────
    private void handleClaimDetailClick(InventoryClickEvent event, ClaimDetailGUI gui) {
        // Applies the same cancel, empty-slot and own-inventory guards as the claim list.
        event.setCancelled(true);
        if (event.getCurrentItem() == null) return;
        if (event.getClickedInventory() != event.getInventory()) return;
        
        Player player = gui.getPlayer();
        int slot = event.getSlot();
        Claim claim = gui.getClaim();
        
        // Only the slot decides the action here, with no material check, so any item the detail
        // GUI places in these slots acts as the button.
        switch (slot) {
            case 20: // Trust Management
                // Slots 20 and 30 both open the same trust menu.
                playClickSound(player);
                new TrustManagementGUI(plugin, player, claim, gui.getClaimNumber()).open();
                break;
                
            case 29: // Rename Claim
                playClickSound(player);
                // Right-click clears the name only when a custom name exists. Otherwise a
                // right-click starts a rename, just as a left-click does.
                if (event.isRightClick() && claim.hasCustomName()) {
                    // Right-click: Clear name
                    claim.clearName();
                    player.sendMessage("§a§l[Claims] §7Claim name cleared.");
                    // Saving right after clearing makes the change persist. The detail GUI is then
                    // rebuilt with the same number and return page so it shows the default name.
                    plugin.getClaimManager().saveClaims();
                    new ClaimDetailGUI(plugin, player, claim, gui.getClaimNumber(), gui.getReturnPage()).open();
                } else {
                    // Hands control to the rename manager with the number and page it needs to
                    // reopen the view. The player's next chat line is caught by the rename branch
                    // at the top of onPlayerChat.
                    plugin.getClaimRenameManager().startRename(
                        player, claim, gui.getClaimNumber(), gui.getReturnPage()
                    );
                }
                break;
                
            case 30: // Trust Management
                playClickSound(player);
                new TrustManagementGUI(plugin, player, claim, gui.getClaimNumber()).open();
                break;
                
            case 32: // Visualize Boundaries
                // The inventory is closed before the boundary is drawn, so the player can see the
                // world.
                player.closeInventory();
                playClickSound(player);
                ClaimVisualizer.showInspectionBoundary(plugin, player, claim);
                player.sendMessage("§e§l[Claims] §7Showing claim boundaries...");
                break;
                
            case 33: // Delete Claim
                // Deleting needs a shift-click. A plain click only shows a hint and plays the
                // refusal sound.
                if (event.isShiftClick()) {
                    playClickSound(player);
                    new ConfirmationGUI(plugin, player, claim, ConfirmationGUI.ConfirmationType.DELETE_CLAIM).open();
                } else {
                    player.sendMessage("§c§lShift+Click §cto delete the claim!");
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                }
                break;
                
            case 45: // Back
                playClickSound(player);
                // Returns to the list page the detail view was opened from.
                new ClaimListGUI(plugin, player, gui.getReturnPage()).open();
                break;
                
            case 53: // Close
                player.closeInventory();
                playClickSound(player);
                break;
        }
    }
    
    // ─── Trust Management GUI ────────────────────────────────────────────────
    private void handleTrustManagementClick(InventoryClickEvent event, TrustManagementGUI gui) {
        event.setCancelled(true);
        if (event.getCurrentItem() == null) return;
        if (event.getClickedInventory() != event.getInventory()) return;
        
        Player player = gui.getPlayer();
        int slot = event.getSlot();
        Material clickedType = event.getCurrentItem().getType();
        
        // Back works at slot 45 whatever item is there. It passes return page 0, so the detail
        // view's own Back later opens the first list page.
        if (slot == 45) {
            playClickSound(player);
            new ClaimDetailGUI(plugin, player, gui.getClaim(), gui.getClaimNumber(), 0).open();
            return;
        }
        if (slot == 53 && clickedType == Material.BARRIER) {
            player.closeInventory();
            playClickSound(player);
            return;
        }
        // Slot 46 moves back and slot 52 moves forward. For example, slot 46 on page 2 opens page
        // 1.
        if ((slot == 46 || slot == 52) && clickedType == Material.ARROW) {
            playClickSound(player);
            new TrustManagementGUI(plugin, player, gui.getClaim(), gui.getClaimNumber(),
                gui.getCurrentPage() + (slot == 52 ? 1 : -1)).open();
            return;
        }
        // This button only prints instructions and closes the menu. It puts nothing in
        // pendingInputs, so adding trust happens through the command it mentions.
        if (slot == 48 && clickedType == Material.EMERALD) {
            // Add trust via chat
            player.closeInventory();
            player.sendMessage("§e§l[Trust] §7Type the player name in chat:");
            player.sendMessage("§7Or type §ccancel §7to abort.");
            player.sendMessage("§8Use: §f/claim trust <player> <level>");
            playClickSound(player);
            return;
        }
        
        // Player head slots (21 usable slots)
        int[] playerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        
        // Only player heads respond. Other items in the grid area do nothing.
        if (clickedType == Material.PLAYER_HEAD) {
            int slotIndex = slotIndexOf(playerSlots, slot);
            if (slotIndex < 0) return;
            
            java.util.List<java.util.Map.Entry<UUID, com.valnorel.models.TrustLevel>> trustedList = 
                new java.util.ArrayList<>(gui.getClaim().getTrustedPlayers().entrySet());
            // Trust pages hold 21 heads, three rows of seven. For example, slot 19 on page 1 is
            // index 7, so 21 + 7 = 28.
            int playerIndex = gui.getCurrentPage() * 21 + slotIndex;
            if (playerIndex >= trustedList.size()) return;
            
            java.util.Map.Entry<UUID, com.valnorel.models.TrustLevel> entry = trustedList.get(playerIndex);
            OfflinePlayer trusted = org.bukkit.Bukkit.getOfflinePlayer(entry.getKey());
            // getName can be null for a UUID this server has never seen, so a placeholder is shown
            // instead.
            String name = trusted.getName() != null ? trusted.getName() : "Unknown";
            
            // Right is tested first, so a shift-right click also removes trust.
            if (event.isRightClick()) {
                // Remove trust
                gui.getClaim().removeTrust(entry.getKey());
                player.sendMessage("§a§l[Trust] §7Removed §f" + name + " §7from claim.");
                playClickSound(player);
                new TrustManagementGUI(plugin, player, gui.getClaim(), gui.getClaimNumber()).open();
            } else if (event.isLeftClick()) {
                // Cycle trust level
                com.valnorel.models.TrustLevel newLevel = getNextTrustLevel(entry.getValue());
                // Adds the same UUID again with the next level, so the player's level cycles one
                // step per left-click.
                gui.getClaim().addTrust(entry.getKey(), newLevel);
                player.sendMessage("§a§l[Trust] §7Changed §f" + name + " §7to §e" + newLevel.name());
                playClickSound(player);
                new TrustManagementGUI(plugin, player, gui.getClaim(), gui.getClaimNumber()).open();
            }
        }
    }
    
    /**
     * Cycles ACCESS, CONTAINER, BUILD, MANAGER, then back to ACCESS. The switch expression has no
     * default, so adding a TrustLevel constant stops compilation until it is handled here.
     */
    private com.valnorel.models.TrustLevel getNextTrustLevel(
            com.valnorel.models.TrustLevel current) {
        return switch (current) {
            case ACCESS -> com.valnorel.models.TrustLevel.CONTAINER;
            case CONTAINER -> com.valnorel.models.TrustLevel.BUILD;
            case BUILD -> com.valnorel.models.TrustLevel.MANAGER;
            case MANAGER -> com.valnorel.models.TrustLevel.ACCESS;
        };
    }
    
    // ─── Confirmation GUI ────────────────────────────────────────────────────
    private void handleConfirmationClick(InventoryClickEvent event, ConfirmationGUI gui) {
        event.setCancelled(true);
        if (event.getCurrentItem() == null) return;
        if (event.getClickedInventory() != event.getInventory()) return;
        
        Player player = gui.getPlayer();
        int slot = event.getSlot();
        Material clickedType = event.getCurrentItem().getType();
        
        // Only the lime block in slot 11 confirms. On confirm, only the DELETE_CLAIM type does
        // anything.
        if (slot == 11 && clickedType == Material.LIME_CONCRETE) {
            // Confirmed
            if (gui.getType() == ConfirmationGUI.ConfirmationType.DELETE_CLAIM) {
                Claim claim = gui.getClaim();
                // The area is read before deletion, and the refund goes to the claim's owner.
                int refund = claim.getArea();
                // The refund equals the claim's area. For example, a 10 by 10 claim returns 100
                // blocks. The owner gets the refund even when the person confirming is an admin.
                plugin.getPlayerDataManager().addClaimBlocks(claim.getOwnerUUID(), refund);
                plugin.getClaimManager().deleteClaim(claim.getId());
                player.closeInventory();
                player.sendMessage("§a§l[Claims] §7Claim deleted! Refunded §e" + refund + " §7claim blocks.");
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
            }
        } else if (slot == 15 && clickedType == Material.RED_CONCRETE) {
            // Cancelled
            playClickSound(player);
            // Cancelling always returns to the first page of the clicker's own claim list, not to
            // the page the request came from.
            new ClaimListGUI(plugin, player, 0).open();
        }
    }
    
    // ─── Admin Main GUI ──────────────────────────────────────────────────────
    private void handleAdminGUIClick(InventoryClickEvent event, AdminGUI gui) {
        event.setCancelled(true);
        if (event.getCurrentItem() == null) return;
        if (event.getClickedInventory() != event.getInventory()) return;
        
        Player admin = gui.getAdmin();
        int slot = event.getSlot();
        Material clickedType = event.getCurrentItem().getType();
        
        // The AdminGUI page decides which slot map applies. Each page branch returns, so one click
        // is handled by only one page's rules.
        if (gui.getCurrentPage() == AdminGUI.AdminPage.MAIN_MENU) {
            switch (slot) {
                case 20 -> {
                    playClickSound(admin);
                    new AdminGUI(plugin, admin, AdminGUI.AdminPage.ALL_CLAIMS, 0).open();
                }
                case 22 -> {
                    playClickSound(admin);
                    new AdminGUI(plugin, admin, AdminGUI.AdminPage.PLAYER_MANAGEMENT, 0).open();
                }
                case 24 -> {
                    playClickSound(admin);
                    new AdminGUI(plugin, admin, AdminGUI.AdminPage.SERVER_STATS, 0).open();
                }
                case 40 -> {
                    // Reload plugin
                    playClickSound(admin);
                    admin.closeInventory();
                    // Reloads the plugin after the inventory is closed.
                    plugin.reloadPlugin();
                    admin.sendMessage("§a§l[Admin] §7Plugin reloaded!");
                }
                case 49 -> {
                    playClickSound(admin);
                    admin.closeInventory();
                }
            }
            return;
        }
        
        if (gui.getCurrentPage() == AdminGUI.AdminPage.ALL_CLAIMS) {
            if (slot == 45 && clickedType == Material.ARROW) {
                playClickSound(admin);
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.ALL_CLAIMS, gui.getPageNumber() - 1).open();
                return;
            }
            if (slot == 53 && clickedType == Material.ARROW) {
                playClickSound(admin);
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.ALL_CLAIMS, gui.getPageNumber() + 1).open();
                return;
            }
            if (slot == 48) {
                playClickSound(admin);
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.MAIN_MENU, 0).open();
                return;
            }
            
            if (clickedType == Material.PLAYER_HEAD) {
                // The list is rebuilt at click time, newest claim first. A slot matches the claim
                // drawn there only if the ALL_CLAIMS page sorts the same way and no claim was
                // created or deleted between drawing and clicking.
                List<Claim> claimList = new ArrayList<>(plugin.getClaimManager().getAllClaims());
                claimList.sort(java.util.Comparator.comparing(Claim::getCreatedTime).reversed());
                
                int[] claimSlots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
                int slotIndex = slotIndexOf(claimSlots, slot);
                if (slotIndex == -1) return;
                
                // Admin pages always use 28 per page. For example, slot 10 on page 2 gives 56.
                int claimIndex = gui.getPageNumber() * 28 + slotIndex;
                if (claimIndex >= claimList.size()) return;
                
                Claim claim = claimList.get(claimIndex);
                
                // A shift-click deletes at once, with no confirmation GUI. The area is read before
                // deleting, so the refund is still correct even though the owner is credited
                // afterwards.
                if (event.isShiftClick()) {
                    int refund = claim.getArea();
                    plugin.getClaimManager().deleteClaim(claim.getId());
                    plugin.getPlayerDataManager().addClaimBlocks(claim.getOwnerUUID(), refund);
                    OfflinePlayer owner = org.bukkit.Bukkit.getOfflinePlayer(claim.getOwnerUUID());
                    admin.sendMessage("§a§l[Admin] §7Deleted claim of §f" + (owner.getName() != null ? owner.getName() : "Unknown"));
                    admin.sendMessage("§7Refunded §e" + refund + " §7claim blocks.");
                    plugin.getLogger().info("[ADMIN] " + admin.getName() + " deleted a claim");
                    playClickSound(admin);
                    new AdminGUI(plugin, admin, AdminGUI.AdminPage.ALL_CLAIMS, gui.getPageNumber()).open();
                } else {
                    playClickSound(admin);
                    // The admin opens the ordinary detail view with the admin page number as its
                    // return page. That view's Back button opens the admin's own ClaimListGUI at
                    // that page number, not this admin page.
                    new ClaimDetailGUI(plugin, admin, claim, claimIndex + 1, gui.getPageNumber()).open();
                }
            }
            return;
        }
        
        if (gui.getCurrentPage() == AdminGUI.AdminPage.PLAYER_MANAGEMENT) {
            if (slot == 45 && clickedType == Material.ARROW) {
                playClickSound(admin);
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.PLAYER_MANAGEMENT, gui.getPageNumber() - 1).open();
                return;
            }
            if (slot == 53 && clickedType == Material.ARROW) {
                playClickSound(admin);
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.PLAYER_MANAGEMENT, gui.getPageNumber() + 1).open();
                return;
            }
            if (slot == 48) {
                playClickSound(admin);
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.MAIN_MENU, 0).open();
                return;
            }
            
            if (clickedType == Material.PLAYER_HEAD) {
                // Collecting into a set leaves one entry per owner with at least one claim. The
                // order comes from that set, so slots line up with the drawn heads only if the GUI
                // builds its list the same way.
                Set<UUID> playersWithClaims = plugin.getClaimManager().getAllClaims().stream()
                    .map(Claim::getOwnerUUID)
                    .collect(Collectors.toSet());
                List<UUID> playerList = new ArrayList<>(playersWithClaims);
                
                int[] playerSlots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
                int slotIndex = slotIndexOf(playerSlots, slot);
                if (slotIndex == -1) return;
                
                int playerIndex = gui.getPageNumber() * 28 + slotIndex;
                if (playerIndex >= playerList.size()) return;
                
                UUID targetUUID = playerList.get(playerIndex);
                OfflinePlayer target = org.bukkit.Bukkit.getOfflinePlayer(targetUUID);
                
                if (event.isShiftClick()) {
                    // Delete all claims
                    List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
                    int totalRefund = 0;
                    // Looping over a copy keeps deletions from disturbing the loop, even if
                    // getClaimsByOwner returns a list that deleteClaim changes.
                    for (Claim claim : new ArrayList<>(claims)) {
                        totalRefund += claim.getArea();
                        plugin.getClaimManager().deleteClaim(claim.getId());
                    }
                    // All refunds are added in one call. For example, claims with areas 100 and 64
                    // return 164 blocks.
                    plugin.getPlayerDataManager().addClaimBlocks(targetUUID, totalRefund);
                    admin.sendMessage("§a§l[Admin] §7Deleted §c" + claims.size() + " §7claims of §f" + 
                        (target.getName() != null ? target.getName() : "Unknown"));
                    admin.sendMessage("§7Refunded §e" + totalRefund + " §7blocks.");
                    plugin.getLogger().info("[ADMIN] " + admin.getName() + " deleted all claims of " + 
                        (target.getName() != null ? target.getName() : targetUUID));
                    playClickSound(admin);
                    new AdminGUI(plugin, admin, AdminGUI.AdminPage.PLAYER_MANAGEMENT, gui.getPageNumber()).open();
                } else {
                    playClickSound(admin);
                    new AdminPlayerGUI(plugin, admin, targetUUID).open();
                }
            }
            return;
        }
        
        if (gui.getCurrentPage() == AdminGUI.AdminPage.SERVER_STATS) {
            // The stats page responds only to slot 49, which returns to the main menu.
            if (slot == 49) {
                playClickSound(admin);
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.MAIN_MENU, 0).open();
            }
        }
    }
    
    // ─── Admin Player GUI ────────────────────────────────────────────────────
    /**
     * Handles all interactions with the admin player-management panel.
     * <p>
     * Slot reference:
     * <pre>
     *  [12]=Add Blocks · [13]=Remove Blocks · [14]=Set Blocks · [16]=View Claims
     *  [20]=Stats · [25]=Delete All
     *  [29]=Reset Default · [31]=TP To Claim
     *  [45]=Back · [49]=Close
     * </pre>
     *
     * Block amounts are cycled using {@code gui.getAmountSteps()}.
     */
    private void handleAdminPlayerGUIClick(InventoryClickEvent event, AdminPlayerGUI gui) {
        event.setCancelled(true);
        if (event.getCurrentItem() == null) return;
        if (event.getClickedInventory() != event.getInventory()) return;

        Player admin      = gui.getAdmin();
        UUID   targetUUID = gui.getTargetUUID();
        int    slot       = event.getSlot();

        switch (slot) {

            // ── Add Blocks ────────────────────────────────────────────────────
            case 12 -> {
                // Right-click: cycle to the next step in the sequence
                if (event.isRightClick()) {
                    // The modulo wraps the step index. With four steps, index 3 moves to 0.
                    int next = (gui.getAddStepIndex() + 1) % gui.getAmountSteps().length;
                    playClickSound(admin);
                    // Only the add index changes. The remove selection is passed on so both
                    // choices survive the reopen.
                    new AdminPlayerGUI(plugin, admin, targetUUID, next, gui.getRemoveStepIndex()).open();
                    return;
                }
                // Left-click: apply the currently-highlighted amount
                int amount = gui.getAmountSteps()[gui.getAddStepIndex()];
                // Blocks are added through the manager first, so the PlayerData read next already
                // shows the new total.
                plugin.getPlayerDataManager().addClaimBlocks(targetUUID, amount);
                PlayerData data = plugin.getPlayerDataManager().getPlayerData(targetUUID);
                String targetName = gui.getTarget().getName() != null
                    ? gui.getTarget().getName() : "Unknown";

                admin.sendMessage("§a§l[Admin] §7Added §b+" + amount
                    + " §7claim blocks to §f" + targetName + "§7. New total: §b" + data.getClaimBlocks());
                plugin.getLogger().info("[ADMIN] " + admin.getName() + " added " + amount
                    + " claim blocks to " + targetName);

                Player onlineTarget = org.bukkit.Bukkit.getPlayer(targetUUID);
                if (onlineTarget != null) {
                    onlineTarget.sendMessage("§a§l[Admin] §7An admin gave you §b+" + amount
                        + " §7claim blocks. Total: §b" + data.getClaimBlocks());
                }
                playClickSound(admin);
                // Reopen on the same step so admin can immediately apply again
                new AdminPlayerGUI(plugin, admin, targetUUID,
                    gui.getAddStepIndex(), gui.getRemoveStepIndex()).open();
            }

            // ── Remove Blocks ─────────────────────────────────────────────────
            case 13 -> {
                // Right-click: cycle to the next step in the sequence
                if (event.isRightClick()) {
                    int next = (gui.getRemoveStepIndex() + 1) % gui.getAmountSteps().length;
                    playClickSound(admin);
                    new AdminPlayerGUI(plugin, admin, targetUUID, gui.getAddStepIndex(), next).open();
                    return;
                }
                // Left-click: apply the currently-highlighted amount
                int amount = gui.getAmountSteps()[gui.getRemoveStepIndex()];
                PlayerData data = plugin.getPlayerDataManager().getPlayerData(targetUUID);
                String targetName = gui.getTarget().getName() != null
                    ? gui.getTarget().getName() : "Unknown";
                // Clamps at zero. For example, removing 100 from 50 leaves 0, while the messages
                // still report the requested 100.
                int newTotal = Math.max(0, data.getClaimBlocks() - amount);
                data.setClaimBlocks(newTotal);

                admin.sendMessage("§c§l[Admin] §7Removed §c-" + amount
                    + " §7claim blocks from §f" + targetName + "§7. New total: §b" + newTotal);
                plugin.getLogger().info("[ADMIN] " + admin.getName() + " removed " + amount
                    + " claim blocks from " + targetName);

                Player onlineTarget = org.bukkit.Bukkit.getPlayer(targetUUID);
                if (onlineTarget != null) {
                    onlineTarget.sendMessage("§c§l[Admin] §7An admin removed §c-" + amount
                        + " §7claim blocks. Total: §b" + newTotal);
                }
                playClickSound(admin);
                new AdminPlayerGUI(plugin, admin, targetUUID,
                    gui.getAddStepIndex(), gui.getRemoveStepIndex()).open();
            }

            // ── Set Exact Amount (chat input) ──────────────────────────────────
            case 14 -> {
                // Closes the menu so the admin can type in chat.
                admin.closeInventory();
                playClickSound(admin);
                String targetName = gui.getTarget().getName() != null
                    ? gui.getTarget().getName() : "Unknown";
                admin.sendMessage("§e§l[Admin] §7Type the exact claim block amount for §f" + targetName + "§7:");
                admin.sendMessage("§7Current total: §b" + plugin.getPlayerDataManager().getPlayerData(targetUUID).getClaimBlocks());
                admin.sendMessage("§cType §fcancel §cto abort. §8(30s timeout)");
                // Stored after the prompts, so the 30-second window starts now. Any earlier
                // pending input for this admin is replaced.
                pendingInputs.put(admin.getUniqueId(),
                    new PendingInput(InputType.SET_CLAIM_BLOCKS, targetUUID));
            }

            // ── View Player's Claims ───────────────────────────────────────────
            case 16 -> {
                playClickSound(admin);
                List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
                String targetName = gui.getTarget().getName() != null
                    ? gui.getTarget().getName() : "Unknown";
                admin.closeInventory();
                // The list goes to chat because the inventory is closed first.
                admin.sendMessage("§6§l[Admin] §7Claims of: §f" + targetName + " §7(" + claims.size() + " total)");
                if (claims.isEmpty()) {
                    admin.sendMessage("§7  No claims found.");
                } else {
                    for (int i = 0; i < claims.size(); i++) {
                        Claim c = claims.get(i);
                        admin.sendMessage("§7  " + (i + 1) + ". §f" + c.getWorldName()
                            + " §8| §bArea: §f" + c.getArea()
                            + " §8| §7Name: §f" + c.getDisplayName());
                    }
                }
                admin.sendMessage("§8Type §f/ulc admin " + targetName + " §8to reopen their admin panel.");
            }

            // ── Player Stats (info only) ───────────────────────────────────────
            case 20 -> playClickSound(admin);

            // ── Reset to Default ──────────────────────────────────────────────
            case 29 -> {
                // Resetting needs a shift-click, the same guard used by Delete All.
                if (!event.isShiftClick()) {
                    admin.sendMessage("§c§lShift-Click §cto confirm reset to default!");
                    admin.playSound(admin.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    return;
                }
                // The configured starting amount is written straight over the current total, with
                // no refund or difference worked out.
                int defaultBlocks = plugin.getConfigManager().getStartingClaimBlocks();
                PlayerData data = plugin.getPlayerDataManager().getPlayerData(targetUUID);
                data.setClaimBlocks(defaultBlocks);
                String targetName = gui.getTarget().getName() != null
                    ? gui.getTarget().getName() : "Unknown";
                admin.sendMessage("§a§l[Admin] §7Reset §f" + targetName
                    + "§7's claim blocks to default: §b" + defaultBlocks);
                plugin.getLogger().info("[ADMIN] " + admin.getName() + " reset claim blocks of "
                    + targetName + " to default (" + defaultBlocks + ")");

                Player onlineTarget = org.bukkit.Bukkit.getPlayer(targetUUID);
                if (onlineTarget != null) {
                    onlineTarget.sendMessage("§e§l[Admin] §7Your claim blocks were reset to default: §b"
                        + defaultBlocks);
                }
                playClickSound(admin);
                new AdminPlayerGUI(plugin, admin, targetUUID,
                    gui.getAddStepIndex(), gui.getRemoveStepIndex()).open();
            }

            // ── Delete All Claims ─────────────────────────────────────────────
            case 25 -> {
                if (!event.isShiftClick()) {
                    admin.sendMessage("§c§lShift-Click §cto confirm deleting all claims!");
                    admin.playSound(admin.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    return;
                }
                List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
                // Stopping here avoids reporting a refund of zero blocks.
                if (claims.isEmpty()) {
                    admin.sendMessage("§c§l[Admin] §7This player has no claims to delete!");
                    playClickSound(admin);
                    return;
                }
                int totalRefund = 0;
                for (Claim claim : new ArrayList<>(claims)) {
                    totalRefund += claim.getArea();
                    plugin.getClaimManager().deleteClaim(claim.getId());
                }
                plugin.getPlayerDataManager().addClaimBlocks(targetUUID, totalRefund);
                String targetName = gui.getTarget().getName() != null
                    ? gui.getTarget().getName() : "Unknown";
                admin.sendMessage("§a§l[Admin] §7Deleted §c" + claims.size()
                    + " §7claims of §f" + targetName);
                admin.sendMessage("§7Refunded §e" + totalRefund + " §7blocks.");
                plugin.getLogger().info("[ADMIN] " + admin.getName() + " deleted all claims of " + targetName);

                Player onlineTarget = org.bukkit.Bukkit.getPlayer(targetUUID);
                if (onlineTarget != null) {
                    onlineTarget.sendMessage("§c§l[Admin] §7An admin deleted all your claims.");
                }
                playClickSound(admin);
                new AdminPlayerGUI(plugin, admin, targetUUID,
                    gui.getAddStepIndex(), gui.getRemoveStepIndex()).open();
            }

            // ── Teleport to Player's Claim ─────────────────────────────────────
            case 31 -> {
                List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
                if (claims.isEmpty()) {
                    admin.sendMessage("§c§l[Admin] §7This player has no claims to teleport to!");
                    playClickSound(admin);
                    return;
                }
                // Teleports only to the first claim in the order getClaimsByOwner returns them.
                Claim first = claims.get(0);
                // Teleport to the centre of the first claim at the surface
                org.bukkit.World world = org.bukkit.Bukkit.getWorld(first.getWorldName());
                // getWorld returns null for an unloaded world. Building a Location on it would
                // leave nowhere to teleport.
                if (world == null) {
                    admin.sendMessage("§c§l[Admin] §7World §f" + first.getWorldName() + " §7is not loaded!");
                    return;
                }
                // Integer division truncates toward zero. For example, min -10 and max 5 give -5 /
                // 2 = -2.
                int centerX = (first.getBoundingBox().getMinX() + first.getBoundingBox().getMaxX()) / 2;
                int centerZ = (first.getBoundingBox().getMinZ() + first.getBoundingBox().getMaxZ()) / 2;
                // One above the highest block means the admin stands on the surface rather than
                // inside it.
                int y       = world.getHighestBlockYAt(centerX, centerZ) + 1;
                // Adding 0.5 puts the admin in the middle of the block, not on its corner.
                Location tpLoc = new Location(world, centerX + 0.5, y, centerZ + 0.5);
                admin.closeInventory();
                admin.teleport(tpLoc);
                admin.sendMessage("§a§l[Admin] §7Teleported to claim in §f" + first.getWorldName());
                playClickSound(admin);
            }

            // ── Back ──────────────────────────────────────────────────────────
            case 45 -> {
                playClickSound(admin);
                // Always returns to the first page of player management, not the page the admin
                // came from.
                new AdminGUI(plugin, admin, AdminGUI.AdminPage.PLAYER_MANAGEMENT, 0).open();
            }

            // ── Close ─────────────────────────────────────────────────────────
            case 49 -> {
                playClickSound(admin);
                admin.closeInventory();
            }
        }
    }
    
    // ─── Chat Input Handler ──────────────────────────────────────────────────
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
    public void onPlayerChat(org.bukkit.event.player.AsyncPlayerChatEvent event) {
        // A pending claim rename takes the line; ClaimRenameManager runs on the main thread.
        if (plugin.getClaimRenameManager().isPendingRename(event.getPlayer())) {
            // Cancelling keeps the new claim name from being broadcast as chat.
            event.setCancelled(true);
            // The text is copied now for use in the task that runs later on the main thread.
            String line = event.getMessage();
            org.bukkit.Bukkit.getScheduler().runTask(plugin,
                () -> plugin.getClaimRenameManager().processRename(event.getPlayer(), line));
            return;
        }
        UUID adminUUID = event.getPlayer().getUniqueId();
        // Players with no pending input fall through, so their chat is untouched.
        PendingInput pending = pendingInputs.get(adminUUID);
        if (pending == null) return;
        
        // The entry is removed before cancel, expiry or parsing are checked, so any single message
        // ends the session, even an invalid or late one.
        pendingInputs.remove(adminUUID);
        // The reply is hidden from chat even when it is a cancel, expired or invalid.
        event.setCancelled(true);
        
        Player admin = event.getPlayer();
        // Trimming lets " 500 " parse as 500.
        String input = event.getMessage().trim();
        
        // Matches "cancel" in any case. The reopened panel uses the short constructor, so the add
        // and remove steps return to their defaults.
        if (input.equalsIgnoreCase("cancel")) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                admin.sendMessage("§7[Admin] Input cancelled.");
                new AdminPlayerGUI(plugin, admin, pending.targetUUID).open();
            });
            return;
        }
        
        // Expiry is checked after cancel, so typing cancel after the timeout still reopens the
        // panel.
        if (pending.isExpired()) {
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () ->
                admin.sendMessage("§c[Admin] Input session expired. Please try again."));
            return;
        }
        
        if (pending.type == InputType.SET_CLAIM_BLOCKS) {
            // Parsing, validation and data changes all run inside a main-thread task, because this
            // event can fire off the main thread.
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                int amount;
                try {
                    // parseInt accepts "+500" but rejects "1,000", "abc" and values beyond the int
                    // range such as "3000000000". Each of these rejects leads to the
                    // invalid-number message.
                    amount = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    admin.sendMessage("§c[Admin] Invalid number: §f" + input);
                    new AdminPlayerGUI(plugin, admin, pending.targetUUID).open();
                    return;
                }
                
                // Zero is allowed. Only negative values are rejected.
                if (amount < 0) {
                    admin.sendMessage("§c[Admin] Amount cannot be negative!");
                    new AdminPlayerGUI(plugin, admin, pending.targetUUID).open();
                    return;
                }
                
                PlayerData data = plugin.getPlayerDataManager().getPlayerData(pending.targetUUID);
                // The old total is kept for the admin's message and the log line.
                int oldTotal = data.getClaimBlocks();
                data.setClaimBlocks(amount);
                
                OfflinePlayer target = org.bukkit.Bukkit.getOfflinePlayer(pending.targetUUID);
                String targetName = target.getName() != null ? target.getName() : "Unknown";
                
                admin.sendMessage("§a§l[Admin] §7Set §f" + targetName
                    + "§7's claim blocks: §c" + oldTotal + " §7→ §b" + amount);
                plugin.getLogger().info("[ADMIN] " + admin.getName() + " set claim blocks of "
                    + targetName + " from " + oldTotal + " to " + amount);
                
                Player onlineTarget = org.bukkit.Bukkit.getPlayer(pending.targetUUID);
                if (onlineTarget != null) {
                    onlineTarget.sendMessage("§e§l[Admin] §7Your claim blocks were set to §b"
                        + amount + " §7by an admin.");
                }
                
                // Reopens the panel with default step indices once the value is set.
                new AdminPlayerGUI(plugin, admin, pending.targetUUID).open();
            });
        }
    }
    
    /**
     * Register a pending input for an admin.
     */
    public void registerPendingInput(UUID adminUUID, PendingInput input) {
        // Lets other code start a chat input for an admin. It replaces any pending input that
        // admin already has, just as the Set button does.
        pendingInputs.put(adminUUID, input);
    }
    
    // ─── Utility ─────────────────────────────────────────────────────────────
    private void playClickSound(Player player) {
        // Plays at the player's location at half volume and normal pitch. Player.playSound is
        // heard only by that player.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
    }
    
    /**
     * Linear search over the small slot arrays. It returns the position of the first matching
     * slot, or -1 if the slot is not a content slot.
     */
    private int slotIndexOf(int[] slots, int slot) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) return i;
        }
        return -1;
    }
}
