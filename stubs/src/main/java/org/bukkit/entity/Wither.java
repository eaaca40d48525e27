// Stand-in for Paper's org.bukkit.entity.Wither (not Paper).
package org.bukkit.entity;

public interface Wither extends org.bukkit.entity.Mob {
    void setInvulnerableTicks(int ticks);
}
