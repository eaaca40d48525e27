// Stand-in for Paper's org.bukkit.inventory.meta.MapMeta (not Paper): a filled map and its map view.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    void setMapView(MapView map);
}
