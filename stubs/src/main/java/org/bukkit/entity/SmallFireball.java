// Stand-in for Paper's org.bukkit.entity.SmallFireball (not Paper).
package org.bukkit.entity;

public interface SmallFireball extends org.bukkit.entity.Fireball {}
