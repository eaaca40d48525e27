// Stand-in for Paper's org.bukkit.entity.Chicken (not Paper).
package org.bukkit.entity;

public interface Chicken extends org.bukkit.entity.Mob {
    void setBaby();
}
