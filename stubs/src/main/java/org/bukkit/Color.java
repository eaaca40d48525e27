// Stand-in for Paper's org.bukkit.Color (not Paper): an immutable ARGB colour.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class Color implements ConfigurationSerializable {

    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    /**
     * Bukkit also defines SILVER, MAROON, OLIVE, TEAL, NAVY and PURPLE, which this stub omits.
     */
    public static final Color ORANGE = fromRGB(0xFFA500);

    private static final String[] PARTS = {"ALPHA", "RED", "GREEN", "BLUE"};

    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        for (int c : new int[] {alpha, red, green, blue})
            if (c < 0 || c > 255) throw new IllegalArgumentException("colour component out of range: " + c);
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    public static Color fromRGB(int red, int green, int blue) { return fromARGB(255, red, green, blue); }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("not an RGB value: " + rgb);
        return new Color(0xFF000000 | rgb);
    }

    /** Kept in item meta (potions, leather, fireworks), so saved with items. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < 4; i++) m.put(PARTS[i], argb >>> (24 - 8 * i) & 0xFF);
        return m;
    }

    public static Color deserialize(Map<String, Object> m) {
        int[] c = new int[4];
        // Any missing component becomes 255 here; Bukkit defaults only alpha and rejects a missing
        // red, green or blue.
        for (int i = 0; i < 4; i++) c[i] = m.get(PARTS[i]) instanceof Number n ? n.intValue() : 255;
        return fromARGB(c[0], c[1], c[2], c[3]);
    }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return String.format("Color[#%08X]", argb); }
}
