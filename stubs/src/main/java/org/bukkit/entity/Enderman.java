// Stand-in for Paper's org.bukkit.entity.Enderman (not Paper).
package org.bukkit.entity;

public interface Enderman extends org.bukkit.entity.Mob {}
