// Stand-in for Paper's org.bukkit.entity.Item (not Paper).
package org.bukkit.entity;

public interface Item extends org.bukkit.entity.Entity {
    org.bukkit.inventory.ItemStack getItemStack();
    void setPickupDelay(int delay);
}
