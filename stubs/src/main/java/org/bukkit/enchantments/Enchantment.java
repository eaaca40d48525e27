// Stand-in for Paper's org.bukkit.enchantments.Enchantment (not Paper): the enchantments the plugin names.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * This stub is an enum with only these entries, unlike Paper's registry-backed Enchantment.
 */
public enum Enchantment implements Keyed {
    BLAST_PROTECTION, DEPTH_STRIDER, EFFICIENCY, FEATHER_FALLING, FIRE_ASPECT, FIRE_PROTECTION, FLAME,
    FROST_WALKER, INFINITY, KNOCKBACK, LOYALTY, MULTISHOT, POWER, PROJECTILE_PROTECTION, PROTECTION, PUNCH,
    SHARPNESS, THORNS, UNBREAKING;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
