// Stand-in for Paper's org.bukkit.block.data.type.Leaves (not Paper).
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Starts with no properties, unlike Paper's leaves data.
 */
public class Leaves extends BlockData {
    public Leaves(Material m) { super(m); }

    public void setPersistent(boolean persistent) { props.put("persistent", Boolean.toString(persistent)); }
}
