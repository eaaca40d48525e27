// Stand-in for Paper's org.bukkit.inventory.meta.LeatherArmorMeta (not Paper): dyed leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color color);
}
