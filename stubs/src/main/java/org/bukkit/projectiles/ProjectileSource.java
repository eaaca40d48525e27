// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource (not Paper): what shot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {}
