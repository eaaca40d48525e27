// Stand-in for Paper's org.bukkit.entity.ChestBoat (not Paper).
package org.bukkit.entity;

public interface ChestBoat extends org.bukkit.entity.Vehicle, org.bukkit.inventory.InventoryHolder {}
