// Stand-in for Paper's org.bukkit.event.entity.CreatureSpawnEvent (not Paper): a creature is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    /**
     * This enum holds only a subset of Paper's spawn reasons.
     */
    public enum SpawnReason {
        NATURAL, JOCKEY, CHUNK_GEN, EGG, MOUNT, TRAP, VILLAGE_DEFENSE, VILLAGE_INVASION, REINFORCEMENTS, PATROL, RAID,
        CUSTOM
    }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) { super(spawnee); reason = spawnReason; }

    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
