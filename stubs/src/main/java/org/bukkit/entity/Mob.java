// Stand-in for Paper's org.bukkit.entity.Mob (not Paper).
package org.bukkit.entity;

public interface Mob extends org.bukkit.entity.LivingEntity {
    void setTarget(LivingEntity target);
    LivingEntity getTarget();
    void setAware(boolean aware);
}
