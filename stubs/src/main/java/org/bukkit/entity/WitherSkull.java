// Stand-in for Paper's org.bukkit.entity.WitherSkull (not Paper).
package org.bukkit.entity;

public interface WitherSkull extends org.bukkit.entity.Fireball {}
