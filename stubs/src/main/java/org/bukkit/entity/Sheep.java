// Stand-in for Paper's org.bukkit.entity.Sheep (not Paper).
package org.bukkit.entity;

public interface Sheep extends org.bukkit.entity.Mob {
    void setColor(org.bukkit.DyeColor color);
}
