// Stand-in for Paper's org.bukkit.block.data.type.Bed (not Paper): a bed half with its facing.
package org.bukkit.block.data.type;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class Bed extends Directional {

    public enum Part { HEAD, FOOT }

    public Bed(Material m) {
        super(m);
        props.put("part", "foot");
    }

    public Part getPart() { return Part.valueOf(props.get("part").toUpperCase(Locale.ROOT)); }
    public void setPart(Part part) { props.put("part", part.name().toLowerCase(Locale.ROOT)); }
}
