// Stand-in for Paper's org.bukkit.entity.Rabbit (not Paper).
package org.bukkit.entity;

public interface Rabbit extends org.bukkit.entity.Mob {}
