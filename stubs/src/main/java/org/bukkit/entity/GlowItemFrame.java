// Stand-in for Paper's org.bukkit.entity.GlowItemFrame (not Paper).
package org.bukkit.entity;

public interface GlowItemFrame extends org.bukkit.entity.ItemFrame {}
