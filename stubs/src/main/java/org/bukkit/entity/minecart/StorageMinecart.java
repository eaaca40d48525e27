// Stand-in for Paper's org.bukkit.entity.StorageMinecart (not Paper).
package org.bukkit.entity.minecart;

public interface StorageMinecart extends org.bukkit.entity.Vehicle, org.bukkit.inventory.InventoryHolder {}
