// Stand-in for Paper's org.bukkit.entity.ItemDisplay (not Paper).
package org.bukkit.entity;

public interface ItemDisplay extends org.bukkit.entity.Display {
    /**
     * This enum has only some of Paper's display transforms.
     */
    enum ItemDisplayTransform { NONE, FIXED, GROUND, GUI, HEAD }
    void setItemStack(org.bukkit.inventory.ItemStack item);
    void setItemDisplayTransform(ItemDisplayTransform transform);
}
