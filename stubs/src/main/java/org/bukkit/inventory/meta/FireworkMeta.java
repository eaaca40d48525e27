// Stand-in for Paper's org.bukkit.inventory.meta.FireworkMeta (not Paper): a rocket's effects and flight power.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
    void setPower(int power);
    int getPower();
}
