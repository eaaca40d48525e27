// Stand-in for Paper's org.bukkit.entity.EnderPearl (not Paper).
package org.bukkit.entity;

public interface EnderPearl extends org.bukkit.entity.Projectile {}
