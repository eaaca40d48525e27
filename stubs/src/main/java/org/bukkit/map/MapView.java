// Stand-in for Paper's org.bukkit.map.MapView (not Paper): a map id with its renderers and their canvases.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class MapView {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<MapRenderer, Map<Object, MapCanvas>> canvases = new HashMap<>();
    private boolean tracking = true, unlimited;

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() { return id; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        canvases.remove(renderer);
        return renderers.remove(renderer);
    }

    public void setTrackingPosition(boolean on) { tracking = on; }
    public void setUnlimitedTracking(boolean on) { unlimited = on; }

    /**
     * Stand-in host side: renders the map for a viewer (null: no viewer) and returns what they see. Each renderer
     * draws on its own canvas (one per viewer when contextual, one shared otherwise; a player who joins again is a
     * new viewer with a blank canvas); later renderers cover
     * earlier ones except where their pixels are 0.
     */
    public MapCanvas render(Player viewer) {
        MapCanvas seen = new MapCanvas();
        for (MapRenderer r : new ArrayList<>(renderers)) {
            Object key = r.contextual && viewer != null ? viewer : this;
            MapCanvas c = canvases.computeIfAbsent(r, k -> new HashMap<>()).computeIfAbsent(key, k -> new MapCanvas());
            r.render(this, c, viewer);
            for (int y = 0; y < 128; y++)
                for (int x = 0; x < 128; x++) if (c.getPixel(x, y) != 0) seen.setPixel(x, y, c.getPixel(x, y));
        }
        return seen;
    }
}
