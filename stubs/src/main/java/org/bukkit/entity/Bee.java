// Stand-in for Paper's org.bukkit.entity.Bee (not Paper).
package org.bukkit.entity;

public interface Bee extends org.bukkit.entity.Mob {
    void setAnger(int ticks);
}
