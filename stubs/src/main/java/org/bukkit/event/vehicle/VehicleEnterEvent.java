// Stand-in for Paper's org.bukkit.event.vehicle.VehicleEnterEvent (not Paper): an entity is about to get into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VehicleEnterEvent extends VehicleEvent implements Cancellable {
    private final Entity entered;

    public VehicleEnterEvent(Vehicle vehicle, Entity entered) { super(vehicle); this.entered = entered; }

    public Entity getEntered() { return entered; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
