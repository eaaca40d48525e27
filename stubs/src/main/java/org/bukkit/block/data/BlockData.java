// Stand-in for Paper's org.bukkit.block.data.BlockData (not Paper): a block type with its state
// properties (facing, part, ...), as in "minecraft:oak_stairs[facing=east]".
package org.bukkit.block.data;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Ladder;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Stairs;

/**
 * BlockData is an interface in Paper, whose instances come from Bukkit.createBlockData or
 * Material.createBlockData; create and parse exist only in this stub.
 */
public class BlockData implements Cloneable {

    private final Material material;
    protected Map<String, String> props = new TreeMap<>();

    protected BlockData(Material material) { this.material = material; }

    /** The data class of the material: beds, stairs, ladders and leaves have their own. */
    public static BlockData create(Material m) {
        String n = m.name();
        if (n.endsWith("_BED")) return new Bed(m);
        if (n.endsWith("_STAIRS")) return new Stairs(m);
        if (n.equals("LADDER")) return new Ladder(m);
        if (n.endsWith("_LEAVES")) return new Leaves(m);
        return new BlockData(m);
    }

    /** Block-state syntax; IllegalArgumentException for an unknown block or a malformed state. */
    public static BlockData parse(String text) {
        String s = text.trim();
        String state = null;
        int br = s.indexOf('[');
        if (br >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            state = s.substring(br + 1, s.length() - 1);
            s = s.substring(0, br);
        }
        Material m = Material.matchMaterial(s);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        BlockData d = create(m);
        if (state != null && !state.isBlank()) {
            // Property names and values are stored as given, without being checked against the
            // block, whereas Paper throws IllegalArgumentException for an unknown property or
            // value.
            for (String kv : state.split(",")) {
                String[] p = kv.split("=", 2);
                if (p.length != 2 || p[0].isBlank() || p[1].isBlank()) throw new IllegalArgumentException("Could not parse data: " + text);
                d.props.put(p[0].trim().toLowerCase(), p[1].trim().toLowerCase());
            }
        }
        return d;
    }

    public Material getMaterial() { return material; }

    @Override
    public BlockData clone() {
        try {
            BlockData d = (BlockData) super.clone();
            d.props = new TreeMap<>(props);
            return d;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.props.equals(props);
    }

    @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }

    @Override
    public String toString() {
        return material.getKey() + (props.isEmpty() ? "" : props.toString().replace('{', '[').replace('}', ']').replace(", ", ","));
    }
}
