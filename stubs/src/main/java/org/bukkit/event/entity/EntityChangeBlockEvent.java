// Stand-in for Paper's org.bukkit.event.entity.EntityChangeBlockEvent (not Paper): an entity changes a block (e.g. a falling block lands).
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    private final Block block;

    /**
     * Unlike Bukkit's event, no new block data is passed or kept here; only the entity and block
     * are.
     */
    public EntityChangeBlockEvent(Entity what, Block block) { super(what); this.block = block; }

    public Block getBlock() { return block; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
