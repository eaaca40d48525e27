// Stand-in for Paper's org.bukkit.entity.Villager (not Paper).
package org.bukkit.entity;

public interface Villager extends org.bukkit.entity.Mob {
    enum Profession { NONE, LIBRARIAN, WEAPONSMITH }
    void setProfession(Profession profession);
    void setVillagerLevel(int level);
}
