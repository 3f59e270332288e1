/*
 * Lets a player choose whether territory enter/leave notifications are shown and in which style.
 * One object serves every player: the constructor registers it as an event listener, and `open`
 * builds a fresh holderless 27-slot window each time from the enabled flag and style stored in
 * `TerritoryNotificationManager`. Because the window has no holder, the click handler recognises
 * it by its title text. The handler cancels every click there and maps the clicked slot to toggle,
 * one of four styles, or close. After each change, `open` is called again, so the window shows the
 * new state.
 */
package com.valnorel.gui;

import com.valnorel.ValnoRel;
import com.valnorel.managers.TerritoryNotificationManager;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for players to choose their territory notification style.
 * Shows a chest inventory with options: Title, Action Bar, Chat, On/Off
 */
public class TerritoryNotificationGUI implements Listener {

    private final ValnoRel plugin;
    /**
     * Ampersand colour codes are used for every name, lore line and chat message. The same
     * serializer turns the view title back into text for matching.
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Plain text with no colour codes, so the serialized title of this window equals it exactly.
     */
    private static final String GUI_TITLE = "Territory Notifications";

    // Slot positions in the inventory
    private static final int SLOT_TOGGLE = 11;
    /**
     * The style buttons sit in the middle row. The combined style is at 22 (bottom centre) and
     * close is at 26 (bottom right).
     */
    private static final int SLOT_STYLE_TITLE = 13;
    private static final int SLOT_STYLE_ACTIONBAR = 14;
    private static final int SLOT_STYLE_CHAT = 15;
    private static final int SLOT_STYLE_TITLE_CHAT = 22;
    private static final int SLOT_CLOSE = 26;

    public TerritoryNotificationGUI(ValnoRel plugin) {
        // Registering here means the click handler is active from construction on.
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ============================================================
    // OPEN GUI
    // ============================================================

    public void open(Player player) {
        // The holder is null, which is why the click handler matches on the title instead.
        Inventory inv = Bukkit.createInventory(null, 27,
            Component.text(GUI_TITLE));

        TerritoryNotificationManager mgr = plugin.getTerritoryNotificationManager();
        boolean enabled = mgr.isPlayerNotificationsEnabled(player);
        // Uppercased because `buildStyleItem` compares it with the uppercase style names below, so
        // a stored "title" still marks TITLE as selected.
        String currentStyle = mgr.getPlayerStyle(player).toUpperCase();

        // Fill background with gray glass
        ItemStack filler = buildItem(Material.GRAY_STAINED_GLASS_PANE, "&8", List.of());
        // The array holds every slot from 0 to 26 except the six button slots (11, 13, 14, 15, 22,
        // 26), so filler never overwrites a button.
        for (int i : FILLER_SLOTS) {
            inv.setItem(i, filler);
        }

        // Toggle on/off button
        inv.setItem(SLOT_TOGGLE, buildToggleItem(enabled));

        // Style options
        inv.setItem(SLOT_STYLE_TITLE, buildStyleItem(
            Material.NAME_TAG, "&6Title", "TITLE", currentStyle,
            List.of("&7Shows a big title + subtitle", "&7in the center of your screen.",
                    "&7Like a duel VICTORY/DEFEAT screen.")));

        inv.setItem(SLOT_STYLE_ACTIONBAR, buildStyleItem(
            Material.PAPER, "&bAction Bar", "ACTIONBAR", currentStyle,
            List.of("&7Shows a small message", "&7above your hotbar.")));

        inv.setItem(SLOT_STYLE_CHAT, buildStyleItem(
            Material.BOOK, "&aChat", "CHAT", currentStyle,
            List.of("&7Shows a message in chat.")));

        inv.setItem(SLOT_STYLE_TITLE_CHAT, buildStyleItem(
            Material.ENCHANTED_BOOK, "&dTitle + Chat", "TITLE_AND_CHAT", currentStyle,
            List.of("&7Shows both a title screen", "&7AND a chat message.")));

        // Close button
        inv.setItem(SLOT_CLOSE, buildItem(Material.BARRIER, "&cClose", List.of()));

        player.openInventory(inv);
    }

    // ============================================================
    // CLICK HANDLER
    // ============================================================

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player clickers are ignored. The pattern variable binds the player for the rest of
        // the handler.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Check if title contains our GUI name (works with styled titles)
        String titleStr = SERIALIZER.serialize(event.getView().title());
        // Matching by containment also catches any other window whose serialized title includes
        // this text.
        if (!titleStr.contains(GUI_TITLE)) return;

        // Cancelling comes before the checks below, so no item can be moved while this window is
        // open, even from the player's own inventory.
        event.setCancelled(true);
        // Clicks on empty slots do nothing further.
        if (event.getCurrentItem() == null) return;
        // Clicks in the player's own inventory are ignored. Their slot numbers would otherwise
        // match the button numbers.
        if (event.getClickedInventory() != event.getInventory()) return;

        TerritoryNotificationManager mgr = plugin.getTerritoryNotificationManager();
        // The slot index within the clicked (top) inventory, which the slot constants describe.
        int slot = event.getSlot();

        switch (slot) {
            case SLOT_TOGGLE -> {
                // The message uses the value from before the change: if `current` was true,
                // notifications are now off and the "disabled" text is sent.
                boolean current = mgr.isPlayerNotificationsEnabled(player);
                mgr.setPlayerNotificationsEnabled(player, !current);
                // Opening a new inventory replaces the current view, so the toggle item shows the
                // new state.
                open(player); // Refresh
                player.sendMessage(SERIALIZER.deserialize(current
                    ? "&cTerritory notifications &ldisabled&c."
                    : "&aTerritory notifications &lenabled&a."));
            }
            case SLOT_STYLE_TITLE -> selectStyle(player, "TITLE", mgr);
            case SLOT_STYLE_ACTIONBAR -> selectStyle(player, "ACTIONBAR", mgr);
            case SLOT_STYLE_CHAT -> selectStyle(player, "CHAT", mgr);
            case SLOT_STYLE_TITLE_CHAT -> selectStyle(player, "TITLE_AND_CHAT", mgr);
            // Any other slot, such as filler, matches no case and does nothing.
            case SLOT_CLOSE -> player.closeInventory();
        }
    }

    private void selectStyle(Player player, String style, TerritoryNotificationManager mgr) {
        // The style is stored as the uppercase name passed in. That is the same form `open`
        // compares against after uppercasing.
        mgr.setPlayerStyle(player, style);
        open(player); // Refresh to show selected state
        player.sendMessage(SERIALIZER.deserialize("&aNotification style set to: &e" + style));
    }

    // ============================================================
    // ITEM BUILDERS
    // ============================================================

    private ItemStack buildToggleItem(boolean enabled) {
        Material mat = enabled ? Material.LIME_DYE : Material.GRAY_DYE;
        String name = enabled ? "&a✔ Notifications: &lENABLED" : "&c✘ Notifications: &lDISABLED";
        List<String> lore = List.of(
            "",
            "&7Click to toggle territory",
            "&7enter/leave notifications.",
            "",
            enabled ? "&aCurrently showing notifications." : "&cNotifications are off."
        );
        return buildItem(mat, name, lore);
    }

    /**
     * A style counts as selected only on an exact match with `currentStyle`. The selected one gets
     * a tick, "Currently Selected" lore and an enchantment glint; the others get a circle and
     * "Click to select".
     */
    private ItemStack buildStyleItem(Material mat, String name, String style,
                                     String currentStyle, List<String> description) {
        boolean selected = style.equals(currentStyle);
        String displayName = (selected ? "&a✔ " : "&7○ ") + name;

        // `List.of` lists are unmodifiable, so the description is copied before lines are
        // appended.
        List<String> lore = new ArrayList<>(description);
        lore.add("");
        lore.add(selected ? "&a&lCurrently Selected" : "&7Click to select");

        // `glowMaterial` returns its input for every case, so the selected item's material is
        // unchanged and the highlight comes only from the enchantment below.
        ItemStack item = buildItem(selected ? glowMaterial(mat) : mat, displayName, lore);

        // Add enchant glow if selected
        if (selected) {
            // The unsafe variant skips the check on whether the enchantment suits the item, so it
            // can be added to paper or a book just for the glint.
            item.addUnsafeEnchantment(Enchantment.LUCK_OF_THE_SEA, 1);
            // `getItemMeta` returns a copy, so the flag must be written back with `setItemMeta`.
            // `HIDE_ENCHANTS` hides the enchantment line but keeps the glint.
            var meta = item.getItemMeta();
            if (meta != null) {
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                item.setItemMeta(meta);
            }
        }

        return item;
    }

    private Material glowMaterial(Material original) {
        // Keep the material but GUI glow is from enchant
        return switch (original) {
            case PAPER -> Material.PAPER;
            case BOOK -> Material.BOOK;
            default -> original;
        };
    }

    private ItemStack buildItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // An item with no meta, such as air, is returned without a name or lore.
        if (meta == null) return item;

        meta.displayName(SERIALIZER.deserialize(name));
        // Each lore string becomes one line. An empty string gives a blank spacer line.
        meta.lore(lore.stream().map(SERIALIZER::deserialize).toList());
        // Hides attribute lines and the extra tooltip lines the item type would add, so only the
        // name and lore show.
        meta.addItemFlags(
            ItemFlag.HIDE_ATTRIBUTES,
            ItemFlag.HIDE_ADDITIONAL_TOOLTIP
        );

        item.setItemMeta(meta);
        return item;
    }

    // Slots that get filled with gray glass
    private static final int[] FILLER_SLOTS = {0,1,2,3,4,5,6,7,8,9,10,12,16,17,18,19,20,21,23,24,25};
}
