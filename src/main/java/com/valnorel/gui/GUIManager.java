package com.valnorel.gui;

import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Shared item builders for the inventory GUIs. Names and lore use section-sign colour codes
 * ("§6§lTitle"), unlike TerritoryNotificationGUI which uses ampersands.
 */
public class GUIManager {

    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacySection();

    /**
     * Navigation buttons. GUIListener matches on their materials: PREVIOUS and NEXT are ARROW,
     * CLOSE is BARRIER and REFRESH is SUNFLOWER. BACK is matched by slot only.
     */
    public enum NavigationType {
        PREVIOUS,
        NEXT,
        BACK,
        CLOSE,
        REFRESH
    }

    /**
     * Puts a nameless pane of the given material in every slot of the outer ring: the top and
     * bottom rows and the first and last columns. Items set afterwards replace the panes.
     */
    public static void fillBorders(Inventory inventory, Material material) {
        ItemStack pane = createItem(material, " ", List.of());
        int rows = inventory.getSize() / 9;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            int row = slot / 9;
            int column = slot % 9;
            if (row == 0 || row == rows - 1 || column == 0 || column == 8) {
                inventory.setItem(slot, pane);
            }
        }
    }

    /**
     * Puts a nameless pane in every slot that is still empty, so it must run after every button
     * is placed.
     */
    public static void fillEmpty(Inventory inventory, Material material) {
        ItemStack pane = createItem(material, " ", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType() == Material.AIR) {
                inventory.setItem(slot, pane);
            }
        }
    }

    public static ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Air has no meta and comes back plain.
        if (meta == null) return item;
        applyText(meta, name, lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A head showing the player's skin; works for offline players too.
     */
    public static ItemStack createPlayerHead(OfflinePlayer player, String name, List<String> lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = head.getItemMeta();
        if (meta == null) return head;
        if (meta instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(player);
        }
        applyText(meta, name, lore);
        head.setItemMeta(meta);
        return head;
    }

    public static ItemStack createNavigationButton(NavigationType type) {
        return switch (type) {
            case PREVIOUS -> createItem(Material.ARROW, "§e§l← Previous Page",
                List.of("", "§7Go to the previous page"));
            case NEXT -> createItem(Material.ARROW, "§e§lNext Page →",
                List.of("", "§7Go to the next page"));
            case BACK -> createItem(Material.OAK_DOOR, "§6§l« Back",
                List.of("", "§7Return to the previous menu"));
            case CLOSE -> createItem(Material.BARRIER, "§c§lClose",
                List.of("", "§7Close this menu"));
            case REFRESH -> createItem(Material.SUNFLOWER, "§a§lRefresh",
                List.of("", "§7Reload this page"));
        };
    }

    private static void applyText(ItemMeta meta, String name, List<String> lore) {
        meta.displayName(SERIALIZER.deserialize(name));
        meta.lore(lore.stream().map(SERIALIZER::deserialize).toList());
        // Hides tool and armour stats, so buttons show only their own text.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
    }
}
