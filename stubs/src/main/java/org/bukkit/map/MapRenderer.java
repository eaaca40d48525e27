// Stand-in for Paper's org.bukkit.map.MapRenderer (not Paper): draws on a map canvas, per viewer when contextual.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    final boolean contextual;

    public MapRenderer() { this(false); }

    public MapRenderer(boolean contextual) { this.contextual = contextual; }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
