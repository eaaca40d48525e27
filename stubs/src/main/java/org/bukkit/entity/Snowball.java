// Stand-in for Paper's org.bukkit.entity.Snowball (not Paper).
package org.bukkit.entity;

public interface Snowball extends org.bukkit.entity.Projectile {
    void setItem(org.bukkit.inventory.ItemStack item);
}
