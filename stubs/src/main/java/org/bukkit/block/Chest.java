// Stand-in for Paper's org.bukkit.block.Chest (not Paper): a chest whose block inventory is the
// live 27-slot inventory the world keeps for that block.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends TileState implements InventoryHolder {

    private final Inventory inventory;

    public Chest(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    public Inventory getBlockInventory() { return inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
