// Stand-in for Paper's com.destroystokyo.paper.event.player.PlayerJumpEvent (not Paper): a player jumps.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Takes only the player; Paper's event also carries from and to locations.
 */
public class PlayerJumpEvent extends PlayerEvent implements Cancellable {
    public PlayerJumpEvent(Player player) { super(player); }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
