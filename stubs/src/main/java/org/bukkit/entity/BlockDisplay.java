// Stand-in for Paper's org.bukkit.entity.BlockDisplay (not Paper).
package org.bukkit.entity;

public interface BlockDisplay extends org.bukkit.entity.Display {
    void setBlock(org.bukkit.block.data.BlockData block);
}
