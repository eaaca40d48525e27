// Stand-in for Paper's org.bukkit.event.entity.EntityDropItemEvent (not Paper): an entity drops an item by itself.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDropItemEvent extends EntityEvent implements Cancellable {
    /**
     * Unlike Bukkit's event, this stub carries no dropped Item entity, only the entity that drops
     * it.
     */
    public EntityDropItemEvent(Entity entity) { super(entity); }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
