// Stand-in for Paper's org.bukkit.inventory.Inventory (not Paper): slots of item stacks, handed out live.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    protected final ItemStack[] slots;

    /** What Bukkit.createInventory makes: a chest-type inventory, size a multiple of 9 up to 54. */
    public Inventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, InventoryType.CHEST);
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots");
    }

    /** Stand-in: an inventory of any type (the server's player, crafting and block inventories). */
    public Inventory(InventoryHolder holder, int size, InventoryType type) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public int getSize() { return slots.length; }

    /** Slots that addItem, removeItem, first and contains look at. */
    protected int storageSize() { return slots.length; }

    static boolean empty(ItemStack s) { return s == null || s.getType().isAir() || s.getAmount() <= 0; }

    /** The live stack, or null for an empty slot. */
    public ItemStack getItem(int slot) { return empty(slots[slot]) ? null : slots[slot]; }

    /** Stores a copy; null, air or amount 0 empties the slot. */
    public void setItem(int slot, ItemStack item) { slots[slot] = empty(item) ? null : item.clone(); }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    /** Slots past the end of a shorter array are cleared. */
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(getContents(), storageSize()); }

    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    public void clear() { java.util.Arrays.fill(slots, null); }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    public int first(Material type) {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) != null && slots[i].getType() == type) return i;
        return -1;
    }

    public boolean contains(Material type) { return first(type) >= 0; }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            int n = it.getAmount(), max = it.getMaxStackSize();
            for (int s = 0; s < storageSize() && n > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur == null || !cur.isSimilar(it) || cur.getAmount() >= max) continue;
                int add = Math.min(n, max - cur.getAmount());
                cur.setAmount(cur.getAmount() + add);
                n -= add;
            }
            for (int s = 0; s < storageSize() && n > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack put = it.clone();
                put.setAmount(Math.min(n, max));
                slots[s] = put;
                n -= put.getAmount();
            }
            if (n > 0) {
                ItemStack rest = it.clone();
                rest.setAmount(n);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Takes similar stacks away up to each amount; returns what could not be removed by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int n = items[i].getAmount();
            for (int s = 0; s < storageSize() && n > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur == null || !cur.isSimilar(items[i])) continue;
                int take = Math.min(n, cur.getAmount());
                cur.setAmount(cur.getAmount() - take);
                if (cur.getAmount() <= 0) slots[s] = null;
                n -= take;
            }
            if (n > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(n);
                left.put(i, rest);
            }
        }
        return left;
    }
}
