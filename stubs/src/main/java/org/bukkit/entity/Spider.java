// Stand-in for Paper's org.bukkit.entity.Spider (not Paper).
package org.bukkit.entity;

public interface Spider extends org.bukkit.entity.Mob {}
