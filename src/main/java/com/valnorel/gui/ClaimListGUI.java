/*
 * Builds a six-row, paged chest view of the claims a player owns, with a statistics book, one icon
 * per claim, and page controls. Each constructor loads the owner's claim list once and creates the
 * inventory with this object as its holder, so the open window can be traced back to it. It then
 * lays out the window in a fixed order: clear, border, stats in slot 4, claim icons, navigation,
 * and gray filler last. Page number, claim list and page size are exposed through getters.
 */
package com.valnorel.gui;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.utils.BoundingBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for displaying and managing a player's claims
 */
public class ClaimListGUI implements InventoryHolder {
    
    private final ValnoRel plugin;
    private final Player player;
    /**
     * Loaded once per GUI. Every page, the numbering and the statistics all index into this same
     * list.
     */
    private final List<Claim> claims;
    private final Inventory inventory;
    /**
     * Zero-based page index. It is never range-checked here.
     */
    private int currentPage;
    /**
     * Matches the 28 inner slots in `populateClaims`: four rows of seven.
     */
    private static final int CLAIMS_PER_PAGE = 28;
    
    public ClaimListGUI(ValnoRel plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.claims = plugin.getClaimManager().getClaimsByOwner(player.getUniqueId());
        this.currentPage = 0;
        this.inventory = Bukkit.createInventory(this, 54, 
            Component.text("⚑ Your Claims", NamedTextColor.GOLD, TextDecoration.BOLD));
        setupInventory();
    }
    
    /**
     * Create GUI with specific page
     */
    public ClaimListGUI(ValnoRel plugin, Player player, int page) {
        // The page is zero-based and used as given. A page past the last one places no claim
        // icons, so the gray filler covers the claim area.
        this.plugin = plugin;
        this.player = player;
        this.claims = plugin.getClaimManager().getClaimsByOwner(player.getUniqueId());
        this.currentPage = page;
        this.inventory = Bukkit.createInventory(this, 54, 
            Component.text("⚑ Your Claims", NamedTextColor.GOLD, TextDecoration.BOLD));
        setupInventory();
    }
    
    private void setupInventory() {
        // Clearing first means a rebuilt layout never keeps leftover icons or buttons from an
        // earlier pass.
        inventory.clear();
        
        // Fill border with black glass
        GUIManager.fillBorders(inventory, Material.BLACK_STAINED_GLASS_PANE);
        
        // Add stats item in top center
        inventory.setItem(4, createStatsItem());
        
        // Add claim items
        populateClaims();
        
        // Add navigation
        setupNavigation();
        
        // Fill empty slots
        GUIManager.fillEmpty(inventory, Material.GRAY_STAINED_GLASS_PANE);
    }
    
    /**
     * An empty list puts a single barrier in slot 22, the middle of the claim grid, and returns,
     * so no page slicing happens.
     */
    private void populateClaims() {
        if (claims.isEmpty()) {
            ItemStack noClaims = GUIManager.createItem(
                Material.BARRIER,
                "§c§lNo Claims Found",
                List.of(
                    "",
                    "§7You don't have any claims yet!",
                    "",
                    "§e➤ §7Use a §6Golden Shovel §7to",
                    "§7create your first claim!",
                    "",
                    "§8Tip: Type /claim for help"
                )
            );
            inventory.setItem(22, noClaims);
            return;
        }
        
        // With 30 claims on page 1: start is 28, end is min(56, 30) = 30, so two icons land in
        // slots 10 and 11.
        int startIndex = currentPage * CLAIMS_PER_PAGE;
        int endIndex = Math.min(startIndex + CLAIMS_PER_PAGE, claims.size());
        
        // Available slots for claim icons
        int[] slots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        };
        
        // The slot list skips columns 0 and 8 and rows 0 and 5, so icons never land on the border
        // panes.
        int slotIndex = 0;
        for (int i = startIndex; i < endIndex && slotIndex < slots.length; i++, slotIndex++) {
            Claim claim = claims.get(i);
            int slot = slots[slotIndex];
            // Claims are numbered across the whole list, not per page. The two icons on page 1
            // above are #29 and #30.
            inventory.setItem(slot, createClaimItem(claim, i + 1));
        }
    }
    
    private ItemStack createClaimItem(Claim claim, int number) {
        BoundingBox box = claim.getBoundingBox();
        
        // Bounds are inclusive, hence the +1: minX 10 and maxX 19 give a width of 10.
        int width = box.getMaxX() - box.getMinX() + 1;
        int length = box.getMaxZ() - box.getMinZ() + 1;
        // Integer division truncates toward zero. For example, minX -5 and maxX 0 give a centre of
        // -2.
        int centerX = (box.getMinX() + box.getMaxX()) / 2;
        int centerZ = (box.getMinZ() + box.getMaxZ()) / 2;
        
        // Choose material based on world
        Material material;
        // World names are matched case-insensitively against the two names below. Any other world
        // shows a grass block.
        switch (claim.getWorldName().toLowerCase()) {
            case "world_nether" -> material = Material.NETHERRACK;
            case "world_the_end" -> material = Material.END_STONE;
            default -> material = Material.GRASS_BLOCK;
        }
        
        // Format creation date
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        // The creation time is read as epoch milliseconds. The formatter uses the default locale
        // and time zone.
        String dateStr = sdf.format(new Date(claim.getCreatedTime()));
        
        // Create display name with custom name if set
        String displayName = claim.hasCustomName() 
            ? "§6§l" + claim.getName()
            : "§6§lClaim #" + number;
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        
        // Show claim number as subtitle if it has a custom name
        if (claim.hasCustomName()) {
            lore.add("§8Claim #" + number);
        }
        
        lore.add("§8━━━━━━━━━━━━━━━━━━━━━━");
        
        // Location info
        lore.add("§7World: §f" + claim.getWorldName());
        lore.add("§7Center: §e" + centerX + "§7, §e" + centerZ);
        lore.add("");
        
        // Size info
        lore.add("§7Dimensions: §b" + width + "§7x§b" + length);
        // Area comes from the claim itself rather than from width × length computed above.
        lore.add("§7Area: §a" + claim.getArea() + " §7blocks");
        lore.add("");
        
        // Trusted players
        int trustedCount = claim.getTrustedPlayers().size();
        lore.add("§7Trusted: §d" + trustedCount + " §7players");
        lore.add("§7Created: §8" + dateStr);
        lore.add("§8━━━━━━━━━━━━━━━━━━━━━━");
        lore.add("");
        lore.add("§e▶ Left-Click §7to view details");
        lore.add("§c▶ Shift+Click §7to delete");
        
        return GUIManager.createItem(material, displayName, lore);
    }
    
    private ItemStack createStatsItem() {
        int totalClaims = claims.size();
        int totalArea = claims.stream().mapToInt(Claim::getArea).sum();
        // Blocks the player can still spend. The total below adds the blocks already used by
        // claims.
        int availableBlocks = plugin.getPlayerDataManager()
            .getPlayerData(player.getUniqueId())
            .getClaimBlocks();
        // Used blocks come from the claim manager. The "Total Area" line instead sums `getArea`
        // over this GUI's list.
        int usedBlocks = plugin.getClaimManager().getTotalClaimedBlocks(player.getUniqueId());
        int totalBlocks = availableBlocks + usedBlocks;
        
        // Calculate percentage used
        int usagePercent = totalBlocks > 0 ? (usedBlocks * 100) / totalBlocks : 0;
        // Integer percent, so 750 used of 1000 gives 75. A zero total gives 0 instead of dividing
        // by zero.
        String progressBar = createProgressBar(usagePercent);
        
        // Count named claims
        long namedClaims = claims.stream().filter(Claim::hasCustomName).count();
        
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add("§8━━━━━━━━━━━━━━━━━━━━━━");
        lore.add("§7Total Claims: §e" + totalClaims);
        lore.add("§7Named Claims: §a" + namedClaims);
        lore.add("§7Total Area: §b" + formatNumber(totalArea) + " §7blocks");
        lore.add("");
        lore.add("§6§lClaim Blocks");
        lore.add("§7Total: §f" + formatNumber(totalBlocks));
        lore.add("§7Used: §c" + formatNumber(usedBlocks));
        lore.add("§7Available: §a" + formatNumber(availableBlocks));
        lore.add("");
        lore.add("§7Usage: " + progressBar + " §f" + usagePercent + "%");
        lore.add("§8━━━━━━━━━━━━━━━━━━━━━━");
        
        return GUIManager.createItem(Material.BOOK, "§e§lYour Statistics", lore);
    }
    
    /**
     * Draws ten cells: one filled cell per full 10%, so 75 gives 7 filled and 3 empty. All filled
     * cells take one colour from the whole percent: red at 80 or above, yellow at 50 or above,
     * green below that.
     */
    private String createProgressBar(int percent) {
        int filled = percent / 10;
        int empty = 10 - filled;
        
        StringBuilder bar = new StringBuilder("§8[");
        for (int i = 0; i < filled; i++) {
            if (percent >= 80) {
                bar.append("§c");
            } else if (percent >= 50) {
                bar.append("§e");
            } else {
                bar.append("§a");
            }
            bar.append("█");
        }
        for (int i = 0; i < empty; i++) {
            bar.append("§7░");
        }
        bar.append("§8]");
        
        return bar.toString();
    }
    
    /**
     * 999 stays "999", 1500 becomes "1.5K", and 2,345,678 becomes "2.3M". `String.format` uses the
     * default locale, so the decimal mark can be a comma.
     */
    private String formatNumber(int number) {
        if (number >= 1000000) {
            return String.format("%.1fM", number / 1000000.0);
        } else if (number >= 1000) {
            return String.format("%.1fK", number / 1000.0);
        }
        return String.valueOf(number);
    }
    
    private void setupNavigation() {
        // Ceiling division: 30 claims give 2 pages. No claims give 0, which is raised to 1 so the
        // label reads "Page 1 of 1".
        int totalPages = (int) Math.ceil(claims.size() / (double) CLAIMS_PER_PAGE);
        if (totalPages == 0) totalPages = 1;
        
        // Page info
        ItemStack pageInfo = GUIManager.createItem(
            Material.PAPER,
            "§f§lPage " + (currentPage + 1) + " §7of §f" + totalPages,
            List.of(
                "",
                "§7Showing claims §e" + (currentPage * CLAIMS_PER_PAGE + 1) + 
                    "§7-§e" + Math.min((currentPage + 1) * CLAIMS_PER_PAGE, claims.size()),
                "§7Total: §f" + claims.size() + " §7claims"
            )
        );
        // The bottom-row buttons (45, 48, 49, 50, 53) are placed after the border, so they replace
        // the panes in those slots.
        inventory.setItem(49, pageInfo);
        
        // Previous page
        if (currentPage > 0) {
            // On page 0 this slot is left empty here, so the later gray filler takes it.
            inventory.setItem(45, GUIManager.createNavigationButton(GUIManager.NavigationType.PREVIOUS));
        }
        
        // Next page
        if (currentPage < totalPages - 1) {
            // Only shown when a later page exists. On the last page, slot 53 gets the gray filler
            // instead.
            inventory.setItem(53, GUIManager.createNavigationButton(GUIManager.NavigationType.NEXT));
        }
        
        // Close button
        inventory.setItem(48, GUIManager.createNavigationButton(GUIManager.NavigationType.CLOSE));
        
        // Refresh button
        inventory.setItem(50, GUIManager.createNavigationButton(GUIManager.NavigationType.REFRESH));
    }
    
    /**
     * Open the GUI for the player
     */
    public void open() {
        player.openInventory(inventory);
    }
    
    /**
     * Get current page number
     */
    public int getCurrentPage() {
        return currentPage;
    }
    
    /**
     * Get the list of claims
     */
    public List<Claim> getClaims() {
        return claims;
    }
    
    /**
     * Get claims per page
     */
    public int getClaimsPerPage() {
        return CLAIMS_PER_PAGE;
    }
    
    /**
     * Get the player
     */
    public Player getPlayer() {
        return player;
    }
    
    /**
     * Get the plugin instance
     */
    public ValnoRel getPlugin() {
        return plugin;
    }
    
    @Override
    public Inventory getInventory() {
        // Returns the single inventory created in the constructor, whose holder is this object.
        return inventory;
    }
}
