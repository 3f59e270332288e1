/*
 * Builds a six-row inventory panel through which an admin manages one target player's claim blocks
 * and claims. The constructor resolves the target as an OfflinePlayer, creates the inventory with
 * itself as holder and calls buildGUI. buildGUI reads the target's PlayerData and claims from the
 * managers once, then lays out a red border, eight action buttons and two navigation buttons. The
 * contents are a snapshot taken at construction and never refreshed by this class. The getters
 * give a click handler the admin, the target and the selected step indexes to act on.
 */
package com.valnorel.gui;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;
import com.valnorel.models.PlayerData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
 * Admin panel for one player's claim blocks and claims. GUIListener.handleAdminPlayerGUIClick
 * acts on the slots laid out here.
 */
public class AdminPlayerGUI implements InventoryHolder {

    /**
     * Amounts the add and remove buttons apply; right-click moves to the next one and wraps.
     */
    private static final int[] AMOUNT_STEPS = {100, 500, 1000, 5000};

    private final ValnoRel plugin;
    private final Player admin;
    private final UUID targetUUID;
    private final OfflinePlayer target;
    /**
     * Both indexes are fixed per instance; changing a step opens a new AdminPlayerGUI.
     */
    private final int addStepIndex;
    private final int removeStepIndex;
    private final Inventory inventory;

    /**
     * Opens with the first step selected for both add and remove.
     */
    public AdminPlayerGUI(ValnoRel plugin, Player admin, UUID targetUUID) {
        this(plugin, admin, targetUUID, 0, 0);
    }

    /**
     * Both indexes must lie in 0 to 3, the range of AMOUNT_STEPS; buildGUI reads the array with
     * them, so any other value throws ArrayIndexOutOfBoundsException during construction.
     */
    public AdminPlayerGUI(ValnoRel plugin, Player admin, UUID targetUUID, int addStepIndex, int removeStepIndex) {
        this.plugin = plugin;
        this.admin = admin;
        this.targetUUID = targetUUID;
        // Returns an object even for a player the server has never seen; such a player may have a
        // null name, which targetName covers.
        this.target = Bukkit.getOfflinePlayer(targetUUID);
        this.addStepIndex = addStepIndex;
        this.removeStepIndex = removeStepIndex;
        // Passing this as holder lets a click handler recognise the panel through the inventory's
        // holder. The title is built before buildGUI runs, using the same targetName fallback.
        this.inventory = Bukkit.createInventory(this, 54,
            Component.text("Admin Panel - " + targetName())
                .color(NamedTextColor.DARK_RED)
                .decoration(TextDecoration.BOLD, true)
        );
        // Runs last, after every field it reads has been set.
        buildGUI();
    }

    private void buildGUI() {
        // The border goes on first so later setItem calls overwrite it; slots 45 and 49 sit in the
        // bottom border row and replace panes there, while the action slots lie inside the ring.
        GUIManager.fillBorders(inventory, Material.RED_STAINED_GLASS_PANE);

        PlayerData data = plugin.getPlayerDataManager().getPlayerData(targetUUID);
        List<Claim> claims = plugin.getClaimManager().getClaimsByOwner(targetUUID);
        int total = data.getClaimBlocks();
        // total is the player's claim-block allowance from PlayerData and used is the area of
        // their claims as ClaimManager sums it; both are read once and shown on several buttons.
        int used = plugin.getClaimManager().getTotalClaimedBlocks(targetUUID);

        // Add Blocks (Slot 12)
        int addStep = AMOUNT_STEPS[addStepIndex];
        inventory.setItem(12, GUIManager.createItem(
            Material.LIME_CONCRETE,
            "§a§lAdd Claim Blocks §7(+" + addStep + ")",
            Arrays.asList(
                "§7Current total: §b" + total,
                "",
                "§7Step: " + formatSteps(addStepIndex),
                "",
                "§e§lLeft-Click §7to add §b+" + addStep,
                "§e§lRight-Click §7to change the step"
            )
        ));

        // Remove Blocks (Slot 13)
        int removeStep = AMOUNT_STEPS[removeStepIndex];
        inventory.setItem(13, GUIManager.createItem(
            Material.RED_CONCRETE,
            "§c§lRemove Claim Blocks §7(-" + removeStep + ")",
            Arrays.asList(
                "§7Current total: §b" + total,
                "",
                "§7Step: " + formatSteps(removeStepIndex),
                "",
                "§e§lLeft-Click §7to remove §c-" + removeStep,
                "§e§lRight-Click §7to change the step"
            )
        ));

        // Set Exact Amount (Slot 14)
        inventory.setItem(14, GUIManager.createItem(
            Material.WRITABLE_BOOK,
            "§e§lSet Exact Amount",
            Arrays.asList(
                "§7Current total: §b" + total,
                "",
                "§e§lClick §7and type the amount in chat",
                "§8(30s timeout)"
            )
        ));

        // View Claims (Slot 16)
        inventory.setItem(16, GUIManager.createItem(
            Material.GRASS_BLOCK,
            "§6§lView Claims",
            Arrays.asList(
                "§7Claims: §f" + claims.size(),
                "§7Total area: §b" + used + " blocks",
                "",
                "§e§lClick §7to list them in chat"
            )
        ));

        // Player Statistics (Slot 20)
        inventory.setItem(20, GUIManager.createPlayerHead(
            target,
            "§6§l" + targetName(),
            buildStatsLore(data, claims.size(), total, used)
        ));

        // Delete All Claims (Slot 25)
        inventory.setItem(25, GUIManager.createItem(
            Material.TNT,
            "§c§lDelete All Claims",
            Arrays.asList(
                "§7Claims: §f" + claims.size(),
                "§7Refund: §e" + used + " blocks",
                "",
                "§c§lShift-Click §7to delete ALL claims"
            )
        ));

        // Reset to Default (Slot 29)
        inventory.setItem(29, GUIManager.createItem(
            Material.CLOCK,
            "§e§lReset to Default",
            Arrays.asList(
                "§7Sets claim blocks back to the",
                "§7starting amount: §b" + plugin.getConfigManager().getStartingClaimBlocks(),
                "",
                "§c§lShift-Click §7to reset"
            )
        ));

        // Teleport to Claim (Slot 31)
        List<String> tpLore = new ArrayList<>();
        // The teleport target is whichever claim getClaimsByOwner lists first.
        if (claims.isEmpty()) {
            tpLore.add("§7This player has no claims.");
        } else {
            tpLore.add("§7World: §f" + claims.get(0).getWorldName());
            tpLore.add("");
            tpLore.add("§e§lClick §7to teleport to the first claim");
        }
        inventory.setItem(31, GUIManager.createItem(Material.COMPASS, "§b§lTeleport to Claim", tpLore));

        // Navigation
        inventory.setItem(45, GUIManager.createNavigationButton(
            GUIManager.NavigationType.BACK
        ));
        inventory.setItem(49, GUIManager.createNavigationButton(
            GUIManager.NavigationType.CLOSE
        ));
    }

    /**
     * Playtime is taken as minutes, so 135 gives 2h 15m; last login is formatted as epoch
     * milliseconds.
     */
    private List<String> buildStatsLore(PlayerData data, int claimCount, int total, int used) {
        long minutes = data.getTotalPlaytime();
        // A new formatter per call, using the server's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<String> lore = new ArrayList<>();
        // Online status is read when the panel is built and is not updated while it stays open.
        lore.add("§7Status: " + (target.isOnline() ? "§aOnline" : "§7Offline"));
        lore.add("");
        lore.add("§7Claim Blocks: §b" + total);
        lore.add("§7Used: §c" + used);
        lore.add("§7Available: §a" + total);
        lore.add("§7Claims: §f" + claimCount);
        lore.add("");
        lore.add("§7Playtime: §f" + (minutes / 60) + "h " + (minutes % 60) + "m");
        lore.add("§7Last Login: §f" + sdf.format(new Date(data.getLastLogin())));
        return lore;
    }

    /**
     * The steps on one line, the selected one highlighted.
     */
    private String formatSteps(int selectedIndex) {
        // With selectedIndex 1 this yields §8100 §8| §b§l500 §8| §81000 §8| §85000, so only the
        // selected step is bold aqua.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < AMOUNT_STEPS.length; i++) {
            if (i > 0) sb.append(" §8| ");
            sb.append(i == selectedIndex ? "§b§l" : "§8").append(AMOUNT_STEPS[i]);
        }
        return sb.toString();
    }

    private String targetName() {
        // getName is null when the server holds no name for the UUID.
        return target.getName() != null ? target.getName() : "Unknown";
    }

    /**
     * Shows the inventory built in the constructor; reopening the same instance shows the same
     * snapshot.
     */
    public void open() {
        admin.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player getAdmin() {
        return admin;
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    public OfflinePlayer getTarget() {
        return target;
    }

    public int getAddStepIndex() {
        return addStepIndex;
    }

    public int getRemoveStepIndex() {
        return removeStepIndex;
    }

    /**
     * Returns the shared static array itself, so a caller writing into it would change the steps
     * of every panel.
     */
    public int[] getAmountSteps() {
        return AMOUNT_STEPS;
    }
}
