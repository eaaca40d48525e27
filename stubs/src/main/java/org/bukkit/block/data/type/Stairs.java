// Stand-in for Paper's org.bukkit.block.data.type.Stairs (not Paper).
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class Stairs extends Directional {
    public Stairs(Material m) { super(m); }
}
