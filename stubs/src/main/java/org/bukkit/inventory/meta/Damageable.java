// Stand-in for Paper's org.bukkit.inventory.meta.Damageable (not Paper): meta with durability damage.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    void setDamage(int damage);
}
