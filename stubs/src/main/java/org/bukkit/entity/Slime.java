// Stand-in for Paper's org.bukkit.entity.Slime (not Paper).
package org.bukkit.entity;

public interface Slime extends org.bukkit.entity.Mob {
    void setSize(int size);
}
