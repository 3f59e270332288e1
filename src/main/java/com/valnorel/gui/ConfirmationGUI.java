/*
 * Shows a three-row confirmation window for one of three actions on a claim. The constructor
 * builds the inventory with this object as holder and places items in order: red border, warning
 * (slot 4), confirm (11), info (13), cancel (15), then gray filler. Only the warning title and the
 * info item differ by action type; the two buttons are the same every time. The buttons only
 * describe the choice; the claim and action type are exposed through getters.
 */
package com.valnorel.gui;

import com.valnorel.ValnoRel;
import com.valnorel.models.Claim;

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
 * GUI for confirming dangerous actions
 */
public class ConfirmationGUI implements InventoryHolder {
    
    private final ValnoRel plugin;
    private final Player player;
    private final Claim claim;
    private final ConfirmationType type;
    private final Inventory inventory;
    
    /**
     * Both switch expressions below cover all three constants. Adding a constant therefore fails
     * to compile until each switch gets a case.
     */
    public enum ConfirmationType {
        DELETE_CLAIM,
        REMOVE_TRUST,
        TRANSFER_CLAIM
    }
    
    /**
     * The window is built immediately, so any claim values shown are read once, at construction.
     */
    public ConfirmationGUI(ValnoRel plugin, Player player, Claim claim, ConfirmationType type) {
        this.plugin = plugin;
        this.player = player;
        this.claim = claim;
        this.type = type;
        this.inventory = Bukkit.createInventory(this, 27, 
            Component.text("⚠ Confirm Action", NamedTextColor.RED, TextDecoration.BOLD));
        setupInventory();
    }
    
    /**
     * In a 27-slot window the border covers rows 0 and 2 and columns 0 and 8. That leaves slots
     * 11, 13 and 15 in the middle row free for the buttons and info item.
     */
    private void setupInventory() {
        // Fill borders with red glass
        GUIManager.fillBorders(inventory, Material.RED_STAINED_GLASS_PANE);
        
        // Warning
        ItemStack warning = createWarningItem();
        // Placed after the border, so it replaces the border pane in the top-centre slot.
        inventory.setItem(4, warning);
        
        // Info
        ItemStack info = createInfoItem();
        inventory.setItem(13, info);
        
        // Confirm button (green)
        ItemStack confirm = createConfirmButton();
        inventory.setItem(11, confirm);
        
        // Cancel button (red)
        ItemStack cancel = createCancelButton();
        inventory.setItem(15, cancel);
        
        // Fill empty slots with gray
        GUIManager.fillEmpty(inventory, Material.GRAY_STAINED_GLASS_PANE);
    }
    
    private ItemStack createWarningItem() {
        // Only the title changes with the action. The lore below is the same for all three types.
        String title = switch(type) {
            case DELETE_CLAIM -> "§c§l⚠ Delete Claim?";
            case REMOVE_TRUST -> "§c§l⚠ Remove Trust?";
            case TRANSFER_CLAIM -> "§c§l⚠ Transfer Claim?";
        };
        
        return GUIManager.createItem(
            Material.BARRIER,
            title,
            List.of(
                "",
                "§c§lThis action cannot be undone!",
                "",
                "§7Please confirm your decision."
            )
        );
    }
    
    private ItemStack createInfoItem() {
        return switch(type) {
            case DELETE_CLAIM -> {
                // The refund line shows `claim.getArea()` as read when the window is built.
                yield GUIManager.createItem(
                    Material.TNT,
                    "§6§lClaim Deletion",
                    List.of(
                        "",
                        "§7You are about to delete your claim.",
                        "",
                        "§a✓ §7You will be refunded:",
                        "§7   §e" + claim.getArea() + " §7claim blocks",
                        "",
                        "§c✗ §7All trust settings will be lost",
                        "§c✗ §7The area will become unprotected"
                    )
                );
            }
            case REMOVE_TRUST -> {
                // This text names no player and reads nothing from the claim.
                yield GUIManager.createItem(
                    Material.PLAYER_HEAD,
                    "§6§lRemove Trust",
                    List.of(
                        "",
                        "§7Remove this player's trust?",
                        "",
                        "§8They will lose all permissions",
                        "§8to this claim."
                    )
                );
            }
            case TRANSFER_CLAIM -> {
                // Like the trust case, this text reads nothing from the claim or a target player.
                yield GUIManager.createItem(
                    Material.LEAD,
                    "§6§lTransfer Ownership",
                    List.of(
                        "",
                        "§7Transfer this claim?",
                        "",
                        "§c⚠ §7You will lose ownership",
                        "§c⚠ §7You cannot undo this!"
                    )
                );
            }
        };
    }
    
    private ItemStack createConfirmButton() {
        // The same confirm button is used for every action type.
        return GUIManager.createItem(
            Material.LIME_CONCRETE,
            "§a§l✓ CONFIRM",
            List.of(
                "",
                "§7Click to confirm this action.",
                "",
                "§c⚠ Cannot be undone!"
            )
        );
    }
    
    private ItemStack createCancelButton() {
        // The same cancel button is used for every action type.
        return GUIManager.createItem(
            Material.RED_CONCRETE,
            "§c§l✕ CANCEL",
            List.of(
                "",
                "§7Click to cancel and go back.",
                "",
                "§aSafe option"
            )
        );
    }
    
    public void open() {
        player.openInventory(inventory);
    }
    
    public Claim getClaim() {
        return claim;
    }
    
    public ConfirmationType getType() {
        return type;
    }
    
    public Player getPlayer() {
        return player;
    }
    
    public ValnoRel getPlugin() {
        return plugin;
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
