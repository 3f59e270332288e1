/*
 * Builds a read-only 54-slot chest view of one claim for one player. The constructor picks a
 * title, creates the inventory with this object as its holder, and fills it once through
 * setupInventory. Each slot comes from a private factory that reads the claim's bounding box,
 * trust map, world name, area or creation time while it runs. The view is therefore a snapshot
 * that does not change when the claim changes later. The class has no click handling; the holder
 * and getters carry the claim, its number and the return page for code that reacts to the view.
 */
package com.valnorel.gui;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.TrustLevel;
import com.valnorel.utils.BoundingBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * Being its own InventoryHolder lets an inventory's holder be traced back to this instance, and
 * with it to the claim being shown.
 */
public class ClaimDetailGUI implements InventoryHolder {

    private final ValnoRel plugin;
    private final Player player;
    private final Claim claim;
    /**
     * Display index supplied by the caller and not read from the claim; it appears in the title
     * and lore only when the claim has no custom name.
     */
    private final int claimNumber;
    /**
     * Stored for callers through getReturnPage and not used while building the view.
     */
    private final int returnPage;
    private final Inventory inventory;

    public ClaimDetailGUI(ValnoRel plugin, Player player, Claim claim, int claimNumber, int returnPage) {
        this.plugin = plugin;
        this.player = player;
        this.claim = claim;
        this.claimNumber = claimNumber;
        this.returnPage = returnPage;

        // A claim named "Farm" gets the title "⚑ Farm", while claim number 3 with no name gets "⚑
        // Claim #3 Details".
        String title = claim.hasCustomName() ? "⚑ " + claim.getName() : "⚑ Claim #" + claimNumber + " Details";

        // 54 slots are six rows of nine, with slot = row * 9 + column, so slot 4 is top center, 45
        // bottom left, 49 bottom center and 53 bottom right.
        this.inventory = Bukkit.createInventory(this, 54,
            Component.text(title, NamedTextColor.GOLD, TextDecoration.BOLD));

        // Runs only after inventory is assigned, since every step in setupInventory writes into
        // it.
        setupInventory();
    }

    private void setupInventory() {
        // Clearing first means a repeated call rebuilds from an empty grid instead of layering
        // over old items.
        inventory.clear();

        // Borders go in first so the fixed items placed after them overwrite border slots such as
        // 4, 45, 49 and 53; fillEmpty runs last, after every fixed item is placed.
        GUIManager.fillBorders(inventory, Material.ORANGE_STAINED_GLASS_PANE);

        // Main claim info (center top)
        inventory.setItem(4, createMainInfoItem());

        // Location information
        inventory.setItem(10, createLocationItem());
        inventory.setItem(11, createCorner1Item());
        inventory.setItem(12, createCorner2Item());
        inventory.setItem(13, createDimensionsItem());
        inventory.setItem(14, createAreaItem());
        inventory.setItem(15, createWorldItem());
        inventory.setItem(16, createDateItem());

        // Trust information
        inventory.setItem(20, createTrustOverviewItem());

        // Show trusted players (up to 5)
        List<UUID> trustedIds = new ArrayList<>(claim.getTrustedPlayers().keySet());
        // The second row's inner slots hold at most five trusted players, and which five appear
        // follows the map's key order.
        int[] trustSlots = {21, 22, 23, 24, 25};
        // Math.min keeps i inside trustSlots: with 7 trusted players only 5 heads appear, and with
        // none the loop does nothing and those slots get filler.
        for (int i = 0; i < Math.min(trustedIds.size(), 5); i++) {
            UUID trustedUUID = trustedIds.get(i);
            OfflinePlayer trusted = Bukkit.getOfflinePlayer(trustedUUID);
            TrustLevel level = claim.getTrustedPlayers().get(trustedUUID);
            inventory.setItem(trustSlots[i], createTrustedPlayerItem(trusted, level));
        }

        // Action buttons
        inventory.setItem(29, createRenameButton());
        inventory.setItem(30, createManageTrustButton());
        inventory.setItem(32, createShowBoundaryButton());
        inventory.setItem(33, createDeleteButton());
        inventory.setItem(39, createSettingsButton());
        inventory.setItem(41, createResizeButton());

        // Navigation
        inventory.setItem(45, GUIManager.createNavigationButton(GUIManager.NavigationType.BACK));
        inventory.setItem(49, createOwnerItem());
        inventory.setItem(53, GUIManager.createNavigationButton(GUIManager.NavigationType.CLOSE));

        GUIManager.fillEmpty(inventory, Material.GRAY_STAINED_GLASS_PANE);
    }

    private ItemStack createMainInfoItem() {
        BoundingBox box = claim.getBoundingBox();
        // Integer division truncates toward zero, so minX -10 and maxX 5 give -5 / 2 = -2, not -3.
        int centerX = (box.getMinX() + box.getMaxX()) / 2;
        int centerZ = (box.getMinZ() + box.getMaxZ()) / 2;

        List<String> lore = new ArrayList<>();
        lore.add("");
        // The same separator closes the block after the area line, framing the name and location
        // details.
        lore.add("§8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        if (claim.hasCustomName()) {
            lore.add("§7Name: §f" + claim.getName());
            lore.add("§7Claim: §8#" + claimNumber);
        } else {
            lore.add("§7This is your claim #" + claimNumber);
            lore.add("§8(No custom name set)");
        }
        lore.add("");
        lore.add("§e⬛ §7Center: §f" + centerX + "§7, §f" + centerZ);
        lore.add("§e⬛ §7World: §f" + claim.getWorldName());
        lore.add("§e⬛ §7Area: §a" + claim.getArea() + " §7blocks");
        lore.add("§8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");

        String displayName = claim.hasCustomName() ? "§6§l⚑ " + claim.getName() : "§6§l⚑ Claim Information";
        return GUIManager.createItem(Material.FILLED_MAP, displayName, lore);
    }

    private ItemStack createRenameButton() {
        List<String> lore = new ArrayList<>();
        lore.add("");
        if (claim.hasCustomName()) {
            lore.add("§7Current Name: §f" + claim.getName());
            lore.add("");
            lore.add("§e▶ Left-Click §7to rename");
            lore.add("§c▶ Right-Click §7to clear name");
        } else {
            lore.add("§7This claim has no name.");
            lore.add("");
            lore.add("§e▶ Click to set a name");
        }
        lore.add("");
        // The 32-character limit is only shown here; this class checks no name length.
        lore.add("§8Max 32 characters");
        
        return GUIManager.createItem(Material.NAME_TAG, "§e§lRename Claim", lore);
    }

    private ItemStack createLocationItem() {
        BoundingBox box = claim.getBoundingBox();
        // Same center formula as createMainInfoItem, so both items show the same center only while
        // the two stay in step.
        int centerX = (box.getMinX() + box.getMaxX()) / 2;
        int centerZ = (box.getMinZ() + box.getMaxZ()) / 2;

        return GUIManager.createItem(Material.COMPASS, "§b§lCenter Location", List.of(
            "",
            "§7X: §f" + centerX,
            "§7Z: §f" + centerZ,
            "",
            "§8The center point of your claim"
        ));
    }

    private ItemStack createCorner1Item() {
        BoundingBox box = claim.getBoundingBox();

        return GUIManager.createItem(Material.RED_CONCRETE, "§c§lCorner 1 (Min)", List.of(
            "",
            "§7X: §f" + box.getMinX(),
            "§7Z: §f" + box.getMinZ(),
            "",
            "§8The minimum corner"
        ));
    }

    private ItemStack createCorner2Item() {
        BoundingBox box = claim.getBoundingBox();

        return GUIManager.createItem(Material.GREEN_CONCRETE, "§a§lCorner 2 (Max)", List.of(
            "",
            "§7X: §f" + box.getMaxX(),
            "§7Z: §f" + box.getMaxZ(),
            "",
            "§8The maximum corner"
        ));
    }

    private ItemStack createDimensionsItem() {
        BoundingBox box = claim.getBoundingBox();
        // The +1 counts both edge blocks: minX 0 and maxX 9 give a width of 10.
        int width = box.getMaxX() - box.getMinX() + 1;
        int length = box.getMaxZ() - box.getMinZ() + 1;

        return GUIManager.createItem(Material.SCAFFOLDING, "§e§lDimensions", List.of(
            "",
            "§7Width (X): §f" + width + " blocks",
            "§7Length (Z): §f" + length + " blocks",
            "",
            "§8Total size: " + width + " x " + length
        ));
    }

    private ItemStack createAreaItem() {
        int area = claim.getArea();
        // Integer percentage that truncates, so area 2,550 with a maximum of 10,000 shows 25; a
        // configured maximum of 0 throws ArithmeticException here and stops the view from being
        // built.
        int percentOfMax = (area * 100) / plugin.getConfigManager().getMaxClaimSize();

        return GUIManager.createItem(Material.GRASS_BLOCK, "§a§lTotal Area", List.of(
            "",
            "§7Area: §a" + claim.getArea() + " §7blocks²",
            "",
            "§7" + percentOfMax + "% §8of max claim size",
            "",
            "§8This is how many claim blocks",
            "§8this claim uses"
        ));
    }

    private ItemStack createWorldItem() {
        // Matching is on the lowercased name, and "world" has no case of its own, so the overworld
        // and any unlisted world both get GRASS_BLOCK.
        Material worldMaterial = switch(claim.getWorldName().toLowerCase()) {
            case "world_nether" -> Material.NETHERRACK;
            case "world_the_end" -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };

        // Unlisted worlds show their raw name with its original case, since only the switch key is
        // lowercased.
        String worldName = switch(claim.getWorldName().toLowerCase()) {
            case "world" -> "Overworld";
            case "world_nether" -> "The Nether";
            case "world_the_end" -> "The End";
            default -> claim.getWorldName();
        };

        return GUIManager.createItem(worldMaterial, "§d§lWorld", List.of(
            "",
            "§7Name: §f" + worldName,
            "§8(" + claim.getWorldName() + ")"
        ));
    }

    private ItemStack createDateItem() {
        // Fresh formatters on each call, using the JVM's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(claim.getCreatedTime());
        
        long ageMillis = System.currentTimeMillis() - claim.getCreatedTime();
        // Whole days, truncated: a claim 47 hours old shows 1 day; 24*60*60*1000 is 86,400,000 and
        // fits in an int.
        long ageDays = ageMillis / (24 * 60 * 60 * 1000);

        return GUIManager.createItem(Material.CLOCK, "§6§lCreation Date", List.of(
            "",
            "§7Date: §f" + sdf.format(date),
            "§7Time: §f" + timeFormat.format(date),
            "",
            "§7Age: §e" + ageDays + " days old"
        ));
    }

    private ItemStack createTrustOverviewItem() {
        Map<UUID, TrustLevel> trusted = claim.getTrustedPlayers();
        int total = trusted.size();

        // The switch expressions below cover TrustLevel without a default, so these four constants
        // are all its values and the four counts always add up to total.
        long accessCount = trusted.values().stream().filter(l -> l == TrustLevel.ACCESS).count();
        long containerCount = trusted.values().stream().filter(l -> l == TrustLevel.CONTAINER).count();
        long buildCount = trusted.values().stream().filter(l -> l == TrustLevel.BUILD).count();
        long managerCount = trusted.values().stream().filter(l -> l == TrustLevel.MANAGER).count();

        return GUIManager.createItem(Material.PLAYER_HEAD, "§d§lTrusted Players", List.of(
            "",
            "§7Total Trusted: §f" + total,
            "",
            "§8§m          §8[ By Level ]§8§m          ",
            "§7Access: §a" + accessCount,
            "§7Container: §e" + containerCount,
            "§7Build: §6" + buildCount,
            "§7Manager: §c" + managerCount,
            "",
            "§e➤ §7Click to manage trust"
        ));
    }

    private ItemStack createTrustedPlayerItem(OfflinePlayer trusted, TrustLevel level) {
        // An offline player the server has never seen can have a null name, so "Unknown" is shown
        // instead.
        String name = trusted.getName() != null ? trusted.getName() : "Unknown";

        // A switch expression on an enum with no default compiles only while it covers every
        // constant, so a new TrustLevel must be added here and in getTrustDescription.
        String levelColor = switch(level) {
            case ACCESS -> "§a";
            case CONTAINER -> "§e";
            case BUILD -> "§6";
            case MANAGER -> "§c";
        };

        return GUIManager.createPlayerHead(trusted, levelColor + name, List.of(
            "",
            "§7Trust Level: " + levelColor + level.name(),
            "",
            "§8" + getTrustDescription(level)
        ));
    }

    /**
     * Short text for each trust level, shown dimmed under the level name on each trusted player's
     * head.
     */
    private String getTrustDescription(TrustLevel level) {
        return switch(level) {
            case ACCESS -> "Can use buttons/doors";
            case CONTAINER -> "Can access containers";
            case BUILD -> "Can build and break";
            case MANAGER -> "Can manage claim";
        };
    }

    private ItemStack createManageTrustButton() {
        return GUIManager.createItem(Material.WRITABLE_BOOK, "§e§lManage Trust", List.of(
            "",
            "§7Add, remove, or modify",
            "§7trusted players.",
            "",
            "§7Current: §f" + claim.getTrustedPlayers().size() + " §7trusted",
            "",
            "§e▶ Click to manage"
        ));
    }

    private ItemStack createShowBoundaryButton() {
        return GUIManager.createItem(Material.GOLD_BLOCK, "§6§lShow Boundaries", List.of(
            "",
            "§7Display the claim boundaries",
            "§7using temporary blocks.",
            "",
            "§e▶ Click to visualize"
        ));
    }

    /**
     * The refund figure in the lore is simply the claim's area; building this item deletes
     * nothing.
     */
    private ItemStack createDeleteButton() {
        return GUIManager.createItem(Material.TNT, "§c§lDelete Claim", List.of(
            "",
            "§7Permanently delete this claim.",
            "",
            "§a✓ §7Refund: §e" + claim.getArea() + " §7blocks",
            "",
            "§c⚠ This cannot be undone!",
            "",
            "§c▶ Shift+Click to delete"
        ));
    }

    /**
     * Display-only button whose lore says the feature is coming soon.
     */
    private ItemStack createSettingsButton() {
        return GUIManager.createItem(Material.COMPARATOR, "§7§lClaim Settings", List.of(
            "",
            "§7Configure protection settings",
            "§7for this claim.",
            "",
            "§8Coming soon..."
        ));
    }

    /**
     * Display-only like the settings button.
     */
    private ItemStack createResizeButton() {
        return GUIManager.createItem(Material.PISTON, "§7§lResize Claim", List.of(
            "",
            "§7Expand or shrink your claim.",
            "",
            "§8Coming soon..."
        ));
    }

    private ItemStack createOwnerItem() {
        // Looks the owner up by UUID, so the head and name work even when the owner is offline.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(claim.getOwnerUUID());
        String ownerName = owner.getName() != null ? owner.getName() : "Unknown";

        // A UUID's string form is 36 characters, so substring(0, 8) always shows its first 8 hex
        // digits.
        return GUIManager.createPlayerHead(owner, "§6§lOwner: " + ownerName, List.of(
            "",
            "§7UUID: §8" + claim.getOwnerUUID().toString().substring(0, 8) + "...",
            "",
            "§8You own this claim"
        ));
    }

    /**
     * Shows the inventory built in the constructor; opening again shows the same snapshot without
     * rebuilding it.
     */
    public void open() {
        player.openInventory(inventory);
    }

    // Getters
    public Claim getClaim() { return claim; }
    public int getClaimNumber() { return claimNumber; }
    /**
     * Page passed in at construction, handed back so a caller can return the player to that page.
     */
    public int getReturnPage() { return returnPage; }
    public Player getPlayer() { return player; }
    public ValnoRel getPlugin() { return plugin; }

    @Override
    public Inventory getInventory() {
        // Returns the one inventory created in the constructor, so its holder and this instance
        // always belong together.
        return inventory;
    }
}
