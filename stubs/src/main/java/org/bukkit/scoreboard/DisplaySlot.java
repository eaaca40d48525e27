// Stand-in for Paper's org.bukkit.scoreboard.DisplaySlot (not Paper): where an objective shows.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
