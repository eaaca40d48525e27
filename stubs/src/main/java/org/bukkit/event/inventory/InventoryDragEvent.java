// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent (not Paper): items are dragged across an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    /**
     * Unlike Bukkit's event, this stub carries no slots, items or cursor, only the view.
     */
    public InventoryDragEvent(InventoryView view) { super(view); }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
