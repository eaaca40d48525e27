// Stand-in for Paper's org.bukkit.block.data.Directional (not Paper): block data with a facing.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public abstract class Directional extends BlockData {

    protected Directional(Material m) {
        super(m);
        props.put("facing", "north");
    }

    public BlockFace getFacing() { return BlockFace.valueOf(props.get("facing").toUpperCase(Locale.ROOT)); }
    public void setFacing(BlockFace face) { props.put("facing", face.name().toLowerCase(Locale.ROOT)); }
}
