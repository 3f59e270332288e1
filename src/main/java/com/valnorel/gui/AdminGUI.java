/*
 * Builds a 54-slot chest inventory for admins that shows one of four pages: a main menu, a claim
 * browser sorted newest first, a list of claim owners with their block totals, or server-wide
 * statistics. The constructor stores the page and page number, creates the inventory with this
 * object as its holder, and fills it at once through buildGUI, so the contents are fixed for the
 * object's lifetime and moving to another page or page number means building a new AdminGUI.
 * Items, borders and navigation buttons come from GUIManager helpers. Because the inventory's
 * holder is this object, a click handler can recover the admin, page and page number through the
 * getters.
 */
package com.valnorel.gui;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
 * Admin GUI for managing all claims and server settings
 */
public class AdminGUI implements InventoryHolder {
    
    private final ValnoRel plugin;
    private final Player admin;
    private final Inventory inventory;
    private final AdminPage currentPage;
    /**
     * Zero-based page index, used only by the claim and player list pages; it is assigned once in
     * the constructor.
     */
    private int pageNumber = 0; // For paginated views
    
    /**
     * Admin pages available
     */
    public enum AdminPage {
        /**
         * Each constant's name, with underscores turned into spaces, becomes the window title
         * suffix; for example, ALL_CLAIMS shows as "Admin Panel - ALL CLAIMS".
         */
        MAIN_MENU,
        ALL_CLAIMS,
        PLAYER_MANAGEMENT,
        SERVER_STATS
    }
    
    /**
     * Creates a new Admin GUI
     * @param plugin The plugin instance
     * @param admin The admin player
     */
    public AdminGUI(ValnoRel plugin, Player admin) {
        // Opens on the main menu at page 0.
        this(plugin, admin, AdminPage.MAIN_MENU, 0);
    }
    
    /**
     * Creates a new Admin GUI with specific page
     * @param plugin The plugin instance
     * @param admin The admin player
     * @param page The page to display
     * @param pageNumber The page number for pagination
     */
    public AdminGUI(ValnoRel plugin, Player admin, AdminPage page, int pageNumber) {
        this.plugin = plugin;
        this.admin = admin;
        this.currentPage = page;
        this.pageNumber = pageNumber;
        // 54 slots is six rows of nine, so slot = row * 9 + column, both zero-based. Passing this
        // as the holder ties the inventory back to this GUI object.
        this.inventory = Bukkit.createInventory(this, 54, 
            Component.text("Admin Panel - " + page.name().replace("_", " "))
                .color(NamedTextColor.DARK_RED)
                .decoration(TextDecoration.BOLD, true)
        );
        // Must run last, because the build methods read currentPage, pageNumber and inventory,
        // which are all assigned above.
        buildGUI();
    }
    
    /**
     * Builds the GUI based on current page
     */
    private void buildGUI() {
        // Every AdminPage constant has a case; a constant without one would leave the inventory
        // empty.
        switch (currentPage) {
            case MAIN_MENU:
                buildMainMenu();
                break;
            case ALL_CLAIMS:
                buildAllClaimsPage();
                break;
            case PLAYER_MANAGEMENT:
                buildPlayerManagementPage();
                break;
            case SERVER_STATS:
                buildServerStatsPage();
                break;
        }
    }
    
    /**
     * Builds the admin main menu
     */
    private void buildMainMenu() {
        // Fill borders
        GUIManager.fillBorders(inventory, Material.RED_STAINED_GLASS_PANE);
        
        // All Claims (Slot 20)
        List<String> claimsLore = Arrays.asList(
            "§7View and manage all claims",
            "§7on the server",
            "",
            "§e§lLeft-Click §7to browse",
            "§c§lShift-Click §7to delete claims"
        );
        // Slots 20, 22 and 24 are columns 2, 4 and 6 of the third row, away from the edges.
        inventory.setItem(20, GUIManager.createItem(
            Material.GRASS_BLOCK,
            "§6§lAll Claims",
            claimsLore
        ));
        
        // Player Management (Slot 22)
        List<String> playerLore = Arrays.asList(
            "§7Manage player claim blocks",
            "§7and view player statistics",
            "",
            "§e§lClick §7to manage"
        );
        inventory.setItem(22, GUIManager.createItem(
            Material.PLAYER_HEAD,
            "§6§lPlayer Management",
            playerLore
        ));
        
        // Server Statistics (Slot 24)
        List<String> statsLore = Arrays.asList(
            "§7View server-wide claim",
            "§7statistics and information",
            "",
            "§e§lClick §7to view"
        );
        inventory.setItem(24, GUIManager.createItem(
            Material.BOOK,
            "§6§lServer Statistics",
            statsLore
        ));
        
        // Reload Config (Slot 40)
        List<String> reloadLore = Arrays.asList(
            "§7Reload plugin configuration",
            "§7and language files",
            "",
            "§e§lClick §7to reload"
        );
        // Slot 40 is the centre of the fifth row; slot 49 is the centre of the bottom row.
        inventory.setItem(40, GUIManager.createItem(
            Material.SUNFLOWER,
            "§a§lReload Config",
            reloadLore
        ));
        
        // Close button
        inventory.setItem(49, GUIManager.createNavigationButton(
            GUIManager.NavigationType.CLOSE
        ));
    }
    
    /**
     * Builds the all claims page
     */
    private void buildAllClaimsPage() {
        // Fill borders
        GUIManager.fillBorders(inventory, Material.RED_STAINED_GLASS_PANE);
        
        // Get all claims
        Collection<Claim> allClaims = plugin.getClaimManager().getAllClaims();
        // Copies into an ArrayList so the claims can be sorted and indexed. Reversing the
        // creation-time order puts the newest claim first.
        List<Claim> claimList = new ArrayList<>(allClaims);
        claimList.sort(Comparator.comparing(Claim::getCreatedTime).reversed());
        
        // Display claims (paginated)
        int claimsPerPage = 28;
        // Example: with 60 claims, page 2 gives startIndex 56 and endIndex 60, so four claims fill
        // slots 10 to 13. A page past the end gives endIndex below startIndex, so the loop draws
        // nothing.
        int startIndex = pageNumber * claimsPerPage;
        int endIndex = Math.min(startIndex + claimsPerPage, claimList.size());
        
        // Four rows of seven inner columns, 28 slots in all. The array length must equal
        // claimsPerPage, or i - startIndex would run past its end.
        int[] claimSlots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        };
        
        for (int i = startIndex; i < endIndex; i++) {
            Claim claim = claimList.get(i);
            int slot = claimSlots[i - startIndex];
            
            // i + 1 is the claim's one-based position in the whole newest-first list, so numbering
            // continues across pages: page 1 starts at #29.
            inventory.setItem(slot, createClaimItem(claim, i + 1));
        }
        
        // Navigation
        if (pageNumber > 0) {
            // Slot 45 is bottom-left and slot 53 is bottom-right. PREVIOUS appears only after the
            // first page.
            inventory.setItem(45, GUIManager.createNavigationButton(
                GUIManager.NavigationType.PREVIOUS
            ));
        }
        // NEXT appears only if claims remain past this page. With exactly 28 claims, page 0 ends
        // at 28, which equals the size, so no NEXT button is shown.
        if (endIndex < claimList.size()) {
            inventory.setItem(53, GUIManager.createNavigationButton(
                GUIManager.NavigationType.NEXT
            ));
        }
        
        // Back button
        inventory.setItem(48, GUIManager.createNavigationButton(
            GUIManager.NavigationType.BACK
        ));
        
        // Info
        List<String> infoLore = Arrays.asList(
            "§7Total Claims: §f" + allClaims.size(),
            "",
            "§e§lLeft-Click §7claim to view details",
            "§c§lShift-Click §7to delete claim"
        );
        // On this page Back sits at 48 and this info book takes 49, whereas the other pages put
        // Close or Back at 49.
        inventory.setItem(49, GUIManager.createItem(
            Material.BOOK,
            "§6§lClaim Browser",
            infoLore
        ));
    }
    
    /**
     * Creates a claim item for the admin GUI
     * @param claim The claim
     * @param number The claim number
     * @return The item
     */
    private ItemStack createClaimItem(Claim claim, int number) {
        // getName can return null for a UUID the server has no name for, hence the "Unknown"
        // fallback used in both the lore and the title.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(claim.getOwnerUUID());
        String ownerName = owner.getName() != null ? owner.getName() : "Unknown";
        
        List<String> lore = new ArrayList<>();
        lore.add("§7Owner: §f" + ownerName);
        // The name line is added only for claims that have a custom name, so lore length varies by
        // one line.
        if (claim.hasCustomName()) {
            lore.add("§7Name: §f" + claim.getName());
        }
        lore.add("§7World: §f" + claim.getWorldName());
        lore.add("§7Area: §b" + claim.getArea() + " blocks");
        lore.add("§7Trusted: §d" + claim.getTrustedPlayers().size() + " players");
        lore.add("");
        lore.add("§e§lLeft-Click §7to view details");
        lore.add("§c§lShift-Click §7to DELETE");
        
        // The head uses the owner's skin, and the title carries the claim's list number.
        return GUIManager.createPlayerHead(
            owner,
            "§6#" + number + " - " + ownerName,
            lore
        );
    }
    
    /**
     * Builds the player management page
     */
    private void buildPlayerManagementPage() {
        // Fill borders
        GUIManager.fillBorders(inventory, Material.RED_STAINED_GLASS_PANE);
        
        // Get all players with claims
        Set<UUID> playersWithClaims = plugin.getClaimManager().getAllClaims().stream()
            .map(Claim::getOwnerUUID)
            .collect(Collectors.toSet());
        
        // Collecting into a set lists each owner once, however many claims they have. The order of
        // a set from Collectors.toSet is unspecified, so this list has no defined sort.
        List<UUID> playerList = new ArrayList<>(playersWithClaims);
        
        // Display players (paginated)
        int playersPerPage = 28;
        // Same pagination as the claim browser: 28 per page. For example, page 1 covers indexes 28
        // to 55.
        int startIndex = pageNumber * playersPerPage;
        int endIndex = Math.min(startIndex + playersPerPage, playerList.size());
        
        int[] playerSlots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        };
        
    // Each visible owner fills the next slot in playerSlots order.
    for (int i = startIndex; i < endIndex; i++) {
            UUID playerUUID = playerList.get(i);
            int slot = playerSlots[i - startIndex];
            
            inventory.setItem(slot, createPlayerItem(playerUUID));
        }
        
        // Navigation
        if (pageNumber > 0) {
            inventory.setItem(45, GUIManager.createNavigationButton(
                GUIManager.NavigationType.PREVIOUS
            ));
        }
        // Same rule as the claim browser: NEXT is shown only when owners remain beyond endIndex.
        if (endIndex < playerList.size()) {
            inventory.setItem(53, GUIManager.createNavigationButton(
                GUIManager.NavigationType.NEXT
            ));
        }
        
        // Back button
        inventory.setItem(48, GUIManager.createNavigationButton(
            GUIManager.NavigationType.BACK
        ));
        
        // Info
        List<String> infoLore = Arrays.asList(
            "§7Players with claims: §f" + playerList.size(),
            "",
            "§e§lLeft-Click §7to manage player",
            "§c§lShift-Click §7to delete all claims"
        );
        // The count shown is distinct owners, not claims.
        inventory.setItem(49, GUIManager.createItem(
            Material.PLAYER_HEAD,
            "§6§lPlayer Management",
            infoLore
        ));
    }
    
    /**
     * Creates a player item for the admin GUI
     * @param playerUUID The player UUID
     * @return The item
     */
    private ItemStack createPlayerItem(UUID playerUUID) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
        String name = player.getName() != null ? player.getName() : "Unknown";
        
        // Three lookups per head. Claim count and total claimed area come from ClaimManager;
        // available blocks come from the stored player data balance.
        int claimCount = plugin.getClaimManager().getClaimsByOwner(playerUUID).size();
        int totalBlocks = plugin.getClaimManager().getTotalClaimedBlocks(playerUUID);
        int availableBlocks = plugin.getPlayerDataManager().getPlayerData(playerUUID).getClaimBlocks();
        
        List<String> lore = Arrays.asList(
            "§7Claims: §f" + claimCount,
            "§7Total Claimed: §b" + totalBlocks + " blocks",
            "§7Available: §a" + availableBlocks + " blocks",
            "",
            "§e§lLeft-Click §7to view claims",
            "§c§lShift-Click §7to delete ALL claims"
        );
        
        return GUIManager.createPlayerHead(
            player,
            "§6" + name,
            lore
        );
    }
    
    /**
     * Builds the server statistics page
     */
    private void buildServerStatsPage() {
        // Fill borders
        GUIManager.fillBorders(inventory, Material.BLUE_STAINED_GLASS_PANE);
        
        // Get statistics
        Collection<Claim> allClaims = plugin.getClaimManager().getAllClaims();
        // Statistics are computed once, from a single getAllClaims call, at build time.
        int totalClaims = allClaims.size();
        // Claim areas are summed as an int.
        int totalBlocks = allClaims.stream().mapToInt(Claim::getArea).sum();
        // This is the same distinct-owner count the player management page shows.
        Set<UUID> uniqueOwners = allClaims.stream()
            .map(Claim::getOwnerUUID)
            .collect(Collectors.toSet());
        
        // Total Claims (Slot 11)
        List<String> claimsLore = Arrays.asList(
            "§7Total claims on server",
            "",
            "§f" + totalClaims + " claims"
        );
        inventory.setItem(11, GUIManager.createItem(
            Material.GRASS_BLOCK,
            "§6§lTotal Claims",
            claimsLore
        ));
        
        // Total Blocks (Slot 13)
        List<String> blocksLore = Arrays.asList(
            "§7Total blocks claimed",
            "",
            "§b" + totalBlocks + " blocks"
        );
        inventory.setItem(13, GUIManager.createItem(
            Material.GOLD_BLOCK,
            "§6§lTotal Blocks Claimed",
            blocksLore
        ));
        
        // Unique Owners (Slot 15)
        List<String> playersLore = Arrays.asList(
            "§7Players with claims",
            "",
            "§f" + uniqueOwners.size() + " players"
        );
        inventory.setItem(15, GUIManager.createItem(
            Material.PLAYER_HEAD,
            "§6§lUnique Claim Owners",
            playersLore
        ));
        
        // Plugin Info (Slot 29)
        List<String> modeLore = Arrays.asList(
            "§7Current claim mode",
            "",
            "§e" + plugin.getConfigManager().getClaimMode().name()
        );
        // Slots 29, 31 and 33 are columns 2, 4 and 6 of the fourth row, beneath the three totals
        // in row two.
        inventory.setItem(29, GUIManager.createItem(
            Material.COMPASS,
            "§6§lClaim Mode",
            modeLore
        ));
        
        // Reads the active language from MessageManager; the claim mode above is read fresh from
        // the configuration.
        List<String> langLore = Arrays.asList(
            "§7Current language",
            "",
            "§e" + plugin.getMessageManager().getCurrentLanguage()
        );
        inventory.setItem(31, GUIManager.createItem(
            Material.BOOK,
            "§6§lLanguage",
            langLore
        ));
        
        // The version line adds a "v" prefix to whatever getVersion returns.
        List<String> versionLore = Arrays.asList(
            "§7Plugin version",
            "",
            "§f" + "v" + plugin.getVersion()
        );
        inventory.setItem(33, GUIManager.createItem(
            Material.NAME_TAG,
            "§6§lVersion",
            versionLore
        ));
        
        // Back button
        inventory.setItem(49, GUIManager.createNavigationButton(
            GUIManager.NavigationType.BACK
        ));
    }
    
    /**
     * Opens the GUI for the admin
     */
    public void open() {
        // Shows the inventory built in the constructor; it is not rebuilt here, so it reflects
        // claims as they were at construction.
        admin.openInventory(inventory);
    }
    
    /**
     * InventoryHolder contract: returns the same inventory created in the constructor.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    public Player getAdmin() {
        return admin;
    }
    
    /**
     * Along with getPageNumber, this lets a click handler tell which page and page index a click
     * came from.
     */
    public AdminPage getCurrentPage() {
        return currentPage;
    }
    
    public int getPageNumber() {
        return pageNumber;
    }
    
    public ValnoRel getPlugin() {
        return plugin;
    }
}
