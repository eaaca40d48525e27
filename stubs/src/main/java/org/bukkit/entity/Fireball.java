// Stand-in for Paper's org.bukkit.entity.Fireball (not Paper).
package org.bukkit.entity;

public interface Fireball extends org.bukkit.entity.Projectile {
    void setIsIncendiary(boolean incendiary);
    void setYield(float yield);
    void setDirection(org.bukkit.util.Vector direction);
}
