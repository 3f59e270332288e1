// Stand-in for the Paper API: a stack of items with its meta.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Equality here is identity; Paper's equals compares stacks by content.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    /** A copy of the meta, as in Paper; changes show only after setItemMeta. Air has none. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        if (meta == null) return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        this.meta = newMeta == null ? null : newMeta.clone();
        // Always true; Paper returns false for meta that doesn't fit the type.
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.meta = meta == null ? null : meta.clone();
        copy.enchantments = new HashMap<>(enchantments);
        return copy;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + "}";
    }
}
