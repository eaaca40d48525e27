// Stand-in for Paper's org.bukkit.entity.IronGolem (not Paper).
package org.bukkit.entity;

public interface IronGolem extends org.bukkit.entity.Mob {
    void setPlayerCreated(boolean playerCreated);
}
