// Stand-in for Paper's org.bukkit.entity.Vex (not Paper).
package org.bukkit.entity;

public interface Vex extends org.bukkit.entity.Mob {}
