// Stand-in for Paper's org.bukkit.event.inventory.InventoryType (not Paper): kinds of inventory.
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, PLAYER, CRAFTING }
