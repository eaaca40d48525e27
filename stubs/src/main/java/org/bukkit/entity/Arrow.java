// Stand-in for Paper's org.bukkit.entity.Arrow (not Paper).
package org.bukkit.entity;

public interface Arrow extends org.bukkit.entity.AbstractArrow {}
