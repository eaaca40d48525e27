// Stand-in for Paper's org.bukkit.entity.Egg (not Paper).
package org.bukkit.entity;

public interface Egg extends org.bukkit.entity.Projectile {}
