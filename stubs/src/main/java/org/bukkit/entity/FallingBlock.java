// Stand-in for Paper's org.bukkit.entity.FallingBlock (not Paper).
package org.bukkit.entity;

public interface FallingBlock extends org.bukkit.entity.Entity {
    void setBlockData(org.bukkit.block.data.BlockData data);
    org.bukkit.block.data.BlockData getBlockData();
    void setDropItem(boolean drop);
    void setHurtEntities(boolean hurt);
}
