// Stand-in for Paper's org.bukkit.entity.Firework (not Paper).
package org.bukkit.entity;

public interface Firework extends org.bukkit.entity.Projectile {
    org.bukkit.inventory.meta.FireworkMeta getFireworkMeta();
    void setFireworkMeta(org.bukkit.inventory.meta.FireworkMeta meta);
    void detonate();
}
