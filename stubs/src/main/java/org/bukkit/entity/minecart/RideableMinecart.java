// Stand-in for Paper's org.bukkit.entity.RideableMinecart (not Paper).
package org.bukkit.entity.minecart;

public interface RideableMinecart extends org.bukkit.entity.Vehicle {
}
