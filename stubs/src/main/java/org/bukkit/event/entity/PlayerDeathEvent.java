// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent (not Paper): a player dies (shares the EntityDeathEvent list).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private boolean keepInventory, keepLevel;

    /**
     * Unlike Bukkit's event, this stub takes and keeps no death message.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) { super(player, drops, droppedExp); }

    @Override public Player getEntity() { return (Player) entity; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
}
