// Stand-in for Paper's org.bukkit.event.entity.EntityDamageEvent (not Paper): an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /**
     * Bukkit's enum has many more causes, such as DROWNING and CONTACT; this stub has only these
     * fifteen.
     */
    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, SUICIDE,
        POISON, MAGIC, WITHER, KILL, CUSTOM
    }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /** No damage modifiers are stood in: the damage the victim loses is the (possibly changed) damage. */
    public double getFinalDamage() { return damage; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
