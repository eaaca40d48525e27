// Stand-in for Paper's org.bukkit.inventory.ItemFlag (not Paper): parts of an item's tooltip to hide.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DYE, HIDE_ADDITIONAL_TOOLTIP
}
