// Stand-in for Paper's org.bukkit.entity.AbstractArrow (not Paper).
package org.bukkit.entity;

public interface AbstractArrow extends org.bukkit.entity.Projectile {
    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
    void setPickupStatus(PickupStatus status);
}
