// Stand-in for Paper's org.bukkit.GameMode (not Paper): a player's game mode.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
