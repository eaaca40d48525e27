// Stand-in for Paper's org.bukkit.entity.LargeFireball (not Paper).
package org.bukkit.entity;

public interface LargeFireball extends org.bukkit.entity.Fireball {}
