// Stand-in for Paper's org.bukkit.entity.TNTPrimed (not Paper).
package org.bukkit.entity;

public interface TNTPrimed extends org.bukkit.entity.Entity {
    void setFuseTicks(int ticks);
    void setSource(Entity source);
}
