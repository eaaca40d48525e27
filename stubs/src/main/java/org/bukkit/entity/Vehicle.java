// Stand-in for Paper's org.bukkit.entity.Vehicle (not Paper).
package org.bukkit.entity;

public interface Vehicle extends org.bukkit.entity.Entity {}
