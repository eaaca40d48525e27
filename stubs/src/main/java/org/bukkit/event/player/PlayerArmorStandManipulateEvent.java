// Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent (not Paper): a player takes or puts an item on an armour stand (shares the PlayerInteractEntityEvent list).
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity, EquipmentSlot hand) {
        super(who, clickedEntity, hand);
    }
}
