// Stand-in for Paper's org.bukkit.event.player.PlayerEggThrowEvent (not Paper): a thrown egg lands; it may hatch.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerEggThrowEvent extends PlayerEvent {
    private boolean hatching;

    public PlayerEggThrowEvent(Player player, boolean hatching) { super(player); this.hatching = hatching; }

    public void setHatching(boolean hatching) { this.hatching = hatching; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
