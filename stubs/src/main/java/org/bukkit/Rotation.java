// Stand-in for Paper's org.bukkit.Rotation (not Paper): the rotation of an item in an item frame.
package org.bukkit;

public enum Rotation {
    NONE
}
