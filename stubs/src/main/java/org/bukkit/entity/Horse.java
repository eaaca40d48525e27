// Stand-in for Paper's org.bukkit.entity.Horse (not Paper).
package org.bukkit.entity;

public interface Horse extends org.bukkit.entity.Mob, org.bukkit.entity.Vehicle {
    org.bukkit.inventory.HorseInventory getInventory();
    void setOwner(org.bukkit.entity.Player owner);
    void setTamed(boolean tamed);
}
