// Stand-in for Paper's org.bukkit.entity.Blaze (not Paper).
package org.bukkit.entity;

public interface Blaze extends org.bukkit.entity.Mob {}
