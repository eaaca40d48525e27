// Stand-in for Paper's org.bukkit.event.inventory.InventoryEvent (not Paper): an event about an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    public InventoryEvent(InventoryView view) { transaction = view; }

    public InventoryView getView() { return transaction; }
    /** The top inventory of the view. */
    public Inventory getInventory() { return transaction.getTopInventory(); }
}
