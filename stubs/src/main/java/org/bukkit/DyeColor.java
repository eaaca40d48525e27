// Stand-in for Paper's org.bukkit.DyeColor (not Paper): dye colours (sheep wool).
package org.bukkit;

public enum DyeColor {
    RED, ORANGE, YELLOW, LIME, LIGHT_BLUE, BLUE, PURPLE
}
