// Stand-in for Paper's org.bukkit.entity.Cow (not Paper).
package org.bukkit.entity;

public interface Cow extends org.bukkit.entity.Mob {}
