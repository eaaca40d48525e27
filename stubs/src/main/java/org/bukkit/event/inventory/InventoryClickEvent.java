// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent (not Paper): a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity who;
    private final int rawSlot;
    private final boolean right;

    /** rawSlot: 0..top size-1 in the top inventory, higher in the player's part, -999 outside. */
    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, boolean rightClick) {
        super(view);
        this.who = who;
        this.rawSlot = rawSlot;
        right = rightClick;
    }

    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    public boolean isRightClick() { return right; }
    /** The top inventory, the clicker's own inventory, or null for a click outside. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        Inventory top = transaction.getTopInventory();
        return rawSlot < top.getSize() ? top : who.getInventory();
    }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
