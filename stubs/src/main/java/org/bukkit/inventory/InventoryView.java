// Stand-in for Paper's org.bukkit.inventory.InventoryView (not Paper): what a player has open, top and bottom.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {

    private final Inventory top;

    /** Bottom (the player's inventory) and player are taken as Paper's view has them; only the top is read. */
    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) { this.top = top; }

    public Inventory getTopInventory() { return top; }
}
