// Stand-in for Paper's org.bukkit.event.player.PlayerPickupArrowEvent (not Paper): a player is about to pick up an arrow.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerPickupArrowEvent extends PlayerEvent implements Cancellable {
    public PlayerPickupArrowEvent(Player player) { super(player); }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
