// Stand-in for Paper's org.bukkit.entity.Silverfish (not Paper).
package org.bukkit.entity;

public interface Silverfish extends org.bukkit.entity.Mob {}
