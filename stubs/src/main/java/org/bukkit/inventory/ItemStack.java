// Stand-in for Paper's org.bukkit.inventory.ItemStack (not Paper): a material, an amount and item meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.SItemMeta;

public class ItemStack implements Cloneable, org.bukkit.configuration.serialization.ConfigurationSerializable {

    private Material type;
    private int amount;
    private SItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = type;
        if (meta != null) meta = meta.copyFor(type);
    }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy matching the material; null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta != null ? meta.copyFor(type) : SItemMeta.of(type);
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : ((SItemMeta) m).copyFor(type);
        return true;
    }

    private SItemMeta meta() { return meta == null ? meta = SItemMeta.of(type) : meta; }

    public void addUnsafeEnchantment(Enchantment e, int level) { meta().addEnchant(e, level, true); }
    /**
     * Skips Bukkit's checks, which throw for a level out of range or an enchantment the item
     * cannot take.
     */
    public void addEnchantment(Enchantment e, int level) { addUnsafeEnchantment(e, level); }
    public int getEnchantmentLevel(Enchantment e) { return meta == null ? 0 : meta.getEnchantLevel(e); }

    /** Same material and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack o) {
        return o != null && type == o.type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public String toString() { return type + " x " + amount + (hasItemMeta() ? " " + meta.serialize() : ""); }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.copyFor(type);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        m.put("amount", amount);
        if (hasItemMeta()) m.put("meta", meta.serialize());
        return m;
    }

    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack s = new ItemStack(Material.valueOf((String) m.get("type")), ((Number) m.getOrDefault("amount", 1)).intValue());
        if (m.get("meta") instanceof Map<?, ?> mm) s.meta = SItemMeta.read(s.type, mm);
        return s;
    }
}
