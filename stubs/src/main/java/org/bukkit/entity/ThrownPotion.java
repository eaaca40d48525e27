// Stand-in for Paper's org.bukkit.entity.ThrownPotion (not Paper).
package org.bukkit.entity;

public interface ThrownPotion extends org.bukkit.entity.Projectile {
    void setItem(org.bukkit.inventory.ItemStack item);
}
