// Stand-in for Paper's org.bukkit.inventory.HorseInventory (not Paper): saddle and armour slots.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class HorseInventory extends Inventory {

    public HorseInventory(InventoryHolder holder) { super(holder, 2, InventoryType.CHEST); }

    public void setSaddle(ItemStack stack) { setItem(0, stack); }
    public void setArmor(ItemStack stack) { setItem(1, stack); }
}
