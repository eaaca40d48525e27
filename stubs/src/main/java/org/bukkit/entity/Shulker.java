// Stand-in for Paper's org.bukkit.entity.Shulker (not Paper).
package org.bukkit.entity;

public interface Shulker extends org.bukkit.entity.Mob {}
