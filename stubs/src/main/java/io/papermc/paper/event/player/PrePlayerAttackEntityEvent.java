// Stand-in for Paper's io.papermc.paper.event.player.PrePlayerAttackEntityEvent (not Paper): a player starts a melee attack, before any damage logic.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity attacked;

    /**
     * Paper's constructor also takes whether the attack will happen, exposed as willAttack(); this
     * stub has neither.
     */
    public PrePlayerAttackEntityEvent(Player player, Entity attacked) { super(player); this.attacked = attacked; }

    public Entity getAttacked() { return attacked; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
