// Stand-in for Paper's org.bukkit.block.data.type.Ladder (not Paper).
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class Ladder extends Directional {
    public Ladder(Material m) { super(m); }
}
