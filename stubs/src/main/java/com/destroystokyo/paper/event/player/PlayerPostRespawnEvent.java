// Stand-in for Paper's com.destroystokyo.paper.event.player.PlayerPostRespawnEvent (not Paper): a respawned player has been placed in the world.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerPostRespawnEvent extends PlayerEvent {
    public PlayerPostRespawnEvent(Player respawnPlayer) { super(respawnPlayer); }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
