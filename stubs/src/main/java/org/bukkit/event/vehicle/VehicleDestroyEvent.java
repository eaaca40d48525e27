// Stand-in for Paper's org.bukkit.event.vehicle.VehicleDestroyEvent (not Paper): a vehicle is about to be destroyed.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VehicleDestroyEvent extends VehicleEvent implements Cancellable {
    /**
     * Holds no attacker, unlike Bukkit, whose event reports who destroyed the vehicle.
     */
    public VehicleDestroyEvent(Vehicle vehicle) { super(vehicle); }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
