// Stand-in for Paper's org.bukkit.block.BlockState (not Paper): a copy of a block's type and data.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockState {

    private final Block block;
    private final BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() { return block; }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }
}
