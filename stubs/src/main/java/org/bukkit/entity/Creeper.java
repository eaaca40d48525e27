// Stand-in for Paper's org.bukkit.entity.Creeper (not Paper).
package org.bukkit.entity;

public interface Creeper extends org.bukkit.entity.Mob {}
