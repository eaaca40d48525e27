// Stand-in for Paper's org.bukkit.WorldType (not Paper): terrain kind of a new world (NORMAL is the default).
package org.bukkit;

public enum WorldType {
    NORMAL, FLAT
}
