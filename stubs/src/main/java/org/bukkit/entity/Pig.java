// Stand-in for Paper's org.bukkit.entity.Pig (not Paper).
package org.bukkit.entity;

public interface Pig extends org.bukkit.entity.Mob, org.bukkit.entity.Vehicle {
    void setSaddle(boolean saddled);
}
