// Stand-in for Paper's org.bukkit.entity.ArmorStand (not Paper).
package org.bukkit.entity;

public interface ArmorStand extends org.bukkit.entity.LivingEntity {}
