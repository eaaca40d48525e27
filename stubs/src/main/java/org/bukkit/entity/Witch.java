// Stand-in for Paper's org.bukkit.entity.Witch (not Paper).
package org.bukkit.entity;

public interface Witch extends org.bukkit.entity.Mob {}
