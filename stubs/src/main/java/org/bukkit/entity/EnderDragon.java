// Stand-in for Paper's org.bukkit.entity.EnderDragon (not Paper).
package org.bukkit.entity;

public interface EnderDragon extends org.bukkit.entity.Mob {
    enum Phase { CIRCLING, HOVER }
    void setPhase(Phase phase);
}
