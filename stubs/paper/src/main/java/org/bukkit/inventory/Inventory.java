// Stand-in for the Paper API: a fixed number of item slots, optionally owned by a holder.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        // Unlike Paper's createInventory, which also caps custom sizes at 54, this check has no
        // upper bound.
        if (size <= 0 || size % 9 != 0 && size != 41) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9: " + size);
        }
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    public void clear(int slot) {
        items[slot] = null;
    }
}
