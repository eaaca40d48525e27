// Stand-in for Paper's org.bukkit.Difficulty (not Paper): world difficulty.
package org.bukkit;

public enum Difficulty {
    PEACEFUL, NORMAL
}
