// Stand-in for Paper's org.bukkit.inventory.HorseInventory (not Paper): saddle and armour slots.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class HorseInventory extends Inventory {

    public HorseInventory(InventoryHolder holder) { super(holder, 2, (Component) null); }

    public void setSaddle(ItemStack stack) { setItem(0, stack); }
    public void setArmor(ItemStack stack) { setItem(1, stack); }
}
