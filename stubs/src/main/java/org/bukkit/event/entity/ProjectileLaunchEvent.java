// Stand-in for Paper's org.bukkit.event.entity.ProjectileLaunchEvent (not Paper): a projectile is launched.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ProjectileLaunchEvent extends EntityEvent implements Cancellable {
    /**
     * Extends EntityEvent directly, unlike Paper, where it is an EntitySpawnEvent with
     * getLocation.
     */
    public ProjectileLaunchEvent(Projectile what) { super(what); }

    @Override public Projectile getEntity() { return (Projectile) entity; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
