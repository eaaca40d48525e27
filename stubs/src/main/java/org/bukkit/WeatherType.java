// Stand-in for Paper's org.bukkit.WeatherType (not Paper): weather as a player sees it.
package org.bukkit;

public enum WeatherType {
    CLEAR, DOWNFALL
}
