// Stand-in for Paper's org.bukkit.map.MapCanvas (not Paper): 128x128 map colour ids (0 is transparent).
package org.bukkit.map;

public class MapCanvas {
    private final byte[] px = new byte[128 * 128];

    MapCanvas() {}

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) px[y * 128 + x] = color;
    }

    public byte getPixel(int x, int y) {
        return x >= 0 && y >= 0 && x < 128 && y < 128 ? px[y * 128 + x] : 0;
    }
}
