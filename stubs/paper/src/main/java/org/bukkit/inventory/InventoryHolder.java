// Stand-in for the Paper API: what owns an inventory (ValnoRel's GUIs).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
