// Stand-in for Paper's org.bukkit.event.player.PlayerFishEvent (not Paper): a fishing rod action.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    /**
     * Bukkit's enum has more states, such as CAUGHT_FISH, CAUGHT_ENTITY and BITE; this stub has
     * only these four.
     */
    public enum State { FISHING, IN_GROUND, FAILED_ATTEMPT, REEL_IN }

    private final Entity hook;
    private final State state;

    public PlayerFishEvent(Player player, Entity hook, State state) {
        super(player);
        this.hook = hook;
        this.state = state;
    }

    public Entity getHook() { return hook; }
    public State getState() { return state; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
