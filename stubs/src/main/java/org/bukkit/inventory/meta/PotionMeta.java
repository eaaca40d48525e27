// Stand-in for Paper's org.bukkit.inventory.meta.PotionMeta (not Paper): a potion's base type, extra effects and colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    void setBasePotionType(PotionType type);
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
    void setColor(Color color);
}
