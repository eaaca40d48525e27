// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot (not Paper): the hands and armour slots.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
