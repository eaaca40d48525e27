// Stand-in for Paper's org.bukkit.entity.Phantom (not Paper).
package org.bukkit.entity;

public interface Phantom extends org.bukkit.entity.Mob {
    void setSize(int size);
}
