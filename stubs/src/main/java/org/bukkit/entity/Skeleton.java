// Stand-in for Paper's org.bukkit.entity.Skeleton (not Paper).
package org.bukkit.entity;

public interface Skeleton extends org.bukkit.entity.Mob {}
