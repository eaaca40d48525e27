// Stand-in for Paper's org.bukkit.entity.Zombie (not Paper).
package org.bukkit.entity;

public interface Zombie extends org.bukkit.entity.Mob {
    void setAdult();
    void setBaby();
}
