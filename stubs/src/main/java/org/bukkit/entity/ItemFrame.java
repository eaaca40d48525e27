// Stand-in for Paper's org.bukkit.entity.ItemFrame (not Paper).
package org.bukkit.entity;

public interface ItemFrame extends org.bukkit.entity.Entity {
    void setFacingDirection(org.bukkit.block.BlockFace face, boolean force);
    void setItem(org.bukkit.inventory.ItemStack item, boolean playSound);
    void setRotation(org.bukkit.Rotation rotation);
    void setVisible(boolean visible);
    void setFixed(boolean fixed);
}
