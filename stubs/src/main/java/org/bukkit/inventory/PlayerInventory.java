// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (not Paper): hotbar, storage, armour and off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.inventory.InventoryType;

/** Slots: 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class PlayerInventory extends Inventory {

    private int held;

    /** The owner is the holder when it is one (a player); mobs use this as their equipment. */
    public PlayerInventory(LivingEntity owner) {
        super(owner instanceof InventoryHolder h ? h : null, 41, InventoryType.PLAYER);
    }

    @Override protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    private int slot(EquipmentSlot s) {
        return switch (s) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    /** Never null: an empty slot reads as air. */
    public ItemStack getItem(EquipmentSlot s) {
        ItemStack it = getItem(slot(s));
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    public void setItem(EquipmentSlot s, ItemStack item) { setItem(slot(s), item); }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    public ItemStack getHelmet() { return getItem(39); }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getLeggings() { return getItem(37); }
    public ItemStack getBoots() { return getItem(36); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setBoots(ItemStack item) { setItem(36, item); }

    /** Boots, leggings, chestplate, helmet; null for empty. */
    public ItemStack[] getArmorContents() { return java.util.Arrays.copyOfRange(getContents(), 36, 40); }
}
