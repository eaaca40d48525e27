// Stand-in for Paper's org.bukkit.entity.Wolf (not Paper).
package org.bukkit.entity;

public interface Wolf extends org.bukkit.entity.Mob {
    void setOwner(org.bukkit.entity.Player owner);
    void setTamed(boolean tamed);
    void setAngry(boolean angry);
}
