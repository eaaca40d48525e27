// Stand-in for Paper's org.bukkit.event.inventory.InventoryOpenEvent (not Paper): a player is about to open an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity player;

    /**
     * Bukkit takes the player from the view, but this stub takes the player separately, so it need
     * not match the view.
     */
    public InventoryOpenEvent(InventoryView view, HumanEntity player) { super(view); this.player = player; }

    public HumanEntity getPlayer() { return player; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
