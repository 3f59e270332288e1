/*
 * Builds a six-row chest menu for one claim's trust list, drawing a header, a trust-level legend,
 * one page of trusted-player heads, an add button and navigation controls. The class is its own
 * InventoryHolder, so click-handling code can recognise this menu by the inventory's holder and
 * read the claim, claim number, page and viewer through the getters. The constructor draws
 * everything once through setupInventory, and nothing here changes currentPage or redraws
 * afterwards. open() then shows the finished inventory to the player.
 */
package com.valnorel.gui;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for trust management.
 * Shows a legend of trust levels and a paginated list of trusted players.
 */
public class TrustManagementGUI implements InventoryHolder {
    
    private final ValnoRel plugin;
    private final Player player;
    private final Claim claim;
    private final int claimNumber;
    private final Inventory inventory;
    /**
     * Zero-based page index; the page info item displays it plus one. It is assigned only in the
     * constructor.
     */
    private int currentPage;
    
    /**
     * Matches the 21 entries of the slot array in populateTrustedPlayers; the fill loop stops at
     * whichever limit is reached first.
     */
    private static final int PLAYERS_PER_PAGE = 21; // 3 rows of 7
    
    public TrustManagementGUI(ValnoRel plugin, Player player, Claim claim, int claimNumber) {
        // Starts on the first page, index 0.
        this(plugin, player, claim, claimNumber, 0);
    }
    
    public TrustManagementGUI(ValnoRel plugin, Player player, Claim claim, int claimNumber, int page) {
        this.plugin = plugin;
        this.player = player;
        this.claim = claim;
        this.claimNumber = claimNumber;
        this.currentPage = page;
        
        // 54 slots give six rows of nine, so slot indexes 0 to 53 are valid below; passing this as
        // holder links the inventory back to this object.
        this.inventory = Bukkit.createInventory(this, 54, 
            Component.text("⚑ Trust Management", NamedTextColor.YELLOW, TextDecoration.BOLD));
        
        // Drawing happens inside the constructor, so every field must already be assigned before
        // this call.
        setupInventory();
    }
    
    private void setupInventory() {
        // Empties the inventory so drawing always starts from blank slots.
        inventory.clear();
        
        // Fill borders
        GUIManager.fillBorders(inventory, Material.YELLOW_STAINED_GLASS_PANE);
        
        // Header
        inventory.setItem(4, createHeaderItem());
        
        // Trust level legend
        inventory.setItem(1, createLegendItem(TrustLevel.ACCESS));
        // The legend occupies slots 1, 2, 6 and 7 around the header in slot 4; placing it after
        // fillBorders overwrites those border panes.
        inventory.setItem(2, createLegendItem(TrustLevel.CONTAINER));
        inventory.setItem(6, createLegendItem(TrustLevel.BUILD));
        inventory.setItem(7, createLegendItem(TrustLevel.MANAGER));
        
        // Populate trusted players
        populateTrustedPlayers();
        
        // Add player button
        inventory.setItem(48, createAddPlayerButton());
        
        // Navigation
        inventory.setItem(45, GUIManager.createNavigationButton(GUIManager.NavigationType.BACK));
        // The bottom row holds back at 45, add player at 48, page info at 49 and close at 53.
        inventory.setItem(49, createPageInfoItem());
        inventory.setItem(53, GUIManager.createNavigationButton(GUIManager.NavigationType.CLOSE));
        
        // Pagination
        setupPagination();
        
        // Fill empty slots
        GUIManager.fillEmpty(inventory, Material.GRAY_STAINED_GLASS_PANE);
    }
    
    /**
     * Copies the map's entries into a list so a page can be sliced by index; the page a player
     * lands on follows the map's iteration order.
     */
    private void populateTrustedPlayers() {
        Map<UUID, TrustLevel> trustedPlayers = claim.getTrustedPlayers();
        List<Map.Entry<UUID, TrustLevel>> trustedList = new ArrayList<>(trustedPlayers.entrySet());
        
        // With nobody trusted, a barrier goes in centre slot 22 and the grid stays empty; the page
        // info still reads page 1 of 1.
        if (trustedList.isEmpty()) {
            // No trusted players
            ItemStack noPlayers = GUIManager.createItem(
                Material.BARRIER,
                "§c§lNo Trusted Players",
                List.of(
                    "",
                    "§7No one is trusted in this claim.",
                    "",
                    "§e➤ §7Click §aAdd Player §7to trust someone"
                )
            );
            inventory.setItem(22, noPlayers);
            return;
        }
        
        // Calculate pagination
        int startIndex = currentPage * PLAYERS_PER_PAGE;
        // Example: 30 trusted players on page 1 gives start 21 and end min(42, 30) = 30, so 9
        // heads fill slots 10 to 16, 19 and 20. A page past the end makes start at least the size,
        // and the loop draws nothing.
        int endIndex = Math.min(startIndex + PLAYERS_PER_PAGE, trustedList.size());
        
        // Columns 1 to 7 of rows 1 to 3, which keeps the heads off the border columns 0 and 8.
        int[] slots = {10, 11, 12, 13, 14, 15, 16,
                       19, 20, 21, 22, 23, 24, 25,
                       28, 29, 30, 31, 32, 33, 34};
        
        int slotIndex = 0;
        for (int i = startIndex; i < endIndex && slotIndex < slots.length; i++, slotIndex++) {
            Map.Entry<UUID, TrustLevel> entry = trustedList.get(i);
            // Looked up by UUID so the head and name can be shown for players who are offline.
            OfflinePlayer trusted = Bukkit.getOfflinePlayer(entry.getKey());
            TrustLevel level = entry.getValue();
            
            ItemStack item = createTrustedPlayerItem(trusted, level);
            inventory.setItem(slots[slotIndex], item);
        }
    }
    
    /**
     * The count is the claim's total, not just the players on this page.
     */
    private ItemStack createHeaderItem() {
        return GUIManager.createItem(
            Material.WRITABLE_BOOK,
            "§e§lTrust Management",
            List.of(
                "",
                "§7Claim: §f#" + claimNumber,
                "§7Trusted Players: §f" + claim.getTrustedPlayers().size(),
                "",
                "§8Manage who can access your claim"
            )
        );
    }
    
    private ItemStack createLegendItem(TrustLevel level) {
        Material material;
        String color;
        List<String> abilities;
        
        switch (level) {
            case ACCESS -> {
                material = Material.LIME_DYE;
                color = "§a";
                abilities = List.of("§7• Use buttons & levers", "§7• Open doors");
            }
            case CONTAINER -> {
                material = Material.YELLOW_DYE;
                color = "§e";
                abilities = List.of("§7• All ACCESS perms", "§7• Access chests", "§7• Use furnaces");
            }
            case BUILD -> {
                material = Material.ORANGE_DYE;
                color = "§6";
                abilities = List.of("§7• All CONTAINER perms", "§7• Place blocks", "§7• Break blocks");
            }
            case MANAGER -> {
                material = Material.RED_DYE;
                color = "§c";
                abilities = List.of("§7• All BUILD perms", "§7• Add/remove trust", "§7• Manage claim");
            }
            default -> {
                material = Material.GRAY_DYE;
                color = "§7";
                abilities = List.of("§7Unknown");
            }
        }
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.addAll(abilities);
        
        // The name becomes the colour code, then bold, then the enum constant, for example
        // "§a§lACCESS".
        return GUIManager.createItem(material, color + "§l" + level.name(), lore);
    }
    
    private ItemStack createTrustedPlayerItem(OfflinePlayer trusted, TrustLevel level) {
        // getName can return null for a player the server has no name for, so "Unknown" is shown
        // instead.
        String name = trusted.getName() != null ? trusted.getName() : "Unknown";
        String color = getLevelColor(level);
        
        return GUIManager.createPlayerHead(
            trusted,
            color + name,
            List.of(
                "",
                "§7Trust Level: " + color + level.name(),
                "",
                "§e▶ Left-Click §7to change level",
                "§c▶ Right-Click §7to remove trust",
                "§6▶ Shift+Click §7for more options"
            )
        );
    }
    
    private String getLevelColor(TrustLevel level) {
        // A switch expression with no default must cover every enum constant, so a new TrustLevel
        // constant needs a case here or the class will not compile.
        return switch (level) {
            case ACCESS -> "§a";
            case CONTAINER -> "§e";
            case BUILD -> "§6";
            case MANAGER -> "§c";
        };
    }
    
    private ItemStack createAddPlayerButton() {
        return GUIManager.createItem(
            Material.EMERALD,
            "§a§l+ Add Player",
            List.of(
                "",
                "§7Click to trust a new player.",
                "",
                "§8After clicking, type the player's",
                "§8name in chat to add them."
            )
        );
    }
    
    private ItemStack createPageInfoItem() {
        // Example: 21 players gives ceil(1.0) = 1 page and 22 gives 2; zero players gives 0, which
        // is raised to 1 for display.
        int totalPages = (int) Math.ceil(claim.getTrustedPlayers().size() / (double) PLAYERS_PER_PAGE);
        if (totalPages == 0) totalPages = 1;
        
        return GUIManager.createItem(
            Material.PAPER,
            "§f§lPage " + (currentPage + 1) + " §7of §f" + totalPages,
            List.of(
                "",
                "§7Total trusted: §f" + claim.getTrustedPlayers().size()
            )
        );
    }
    
    private void setupPagination() {
        // This count is not raised to 1, so with zero players the check below compares 0 with -1
        // and no next button appears.
        int totalPages = (int) Math.ceil(claim.getTrustedPlayers().size() / (double) PLAYERS_PER_PAGE);
        if (currentPage > 0) {
            // Both arrows are placed before fillEmpty; when one is left out, its slot receives a
            // gray pane instead.
            inventory.setItem(46, GUIManager.createNavigationButton(GUIManager.NavigationType.PREVIOUS));
        }
        if (currentPage < totalPages - 1) {
            inventory.setItem(52, GUIManager.createNavigationButton(GUIManager.NavigationType.NEXT));
        }
    }
    
    public void open() {
        // Shows the inventory built in the constructor, without redrawing it.
        player.openInventory(inventory);
    }
    
    @Override
    public Inventory getInventory() {
        // Returns the same instance on every call, the one created with this object as its holder.
        return inventory;
    }
    
    // ==================== Getters ====================
    
    public Claim getClaim() {
        return claim;
    }
    
    public int getClaimNumber() {
        return claimNumber;
    }
    
    public int getCurrentPage() {
        return currentPage;
    }
    
    public Player getPlayer() {
        return player;
    }
    
    public ValnoRel getPlugin() {
        return plugin;
    }
}
