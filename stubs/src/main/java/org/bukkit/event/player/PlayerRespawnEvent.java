// Stand-in for Paper's org.bukkit.event.player.PlayerRespawnEvent (not Paper): a dead player is about to respawn.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location location;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation) { super(respawnPlayer); location = respawnLocation; }

    public Location getRespawnLocation() { return location; }
    /**
     * Takes null or a location without a world here, unlike Bukkit, which throws for either.
     */
    public void setRespawnLocation(Location respawnLocation) { location = respawnLocation; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
