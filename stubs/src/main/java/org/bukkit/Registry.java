// Stand-in for Paper's org.bukkit.Registry (not Paper): lookup of keyed game values by namespaced key.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.potion.PotionEffectType;

public final class Registry<T extends Keyed> {

    public static final Registry<PotionEffectType> EFFECT = new Registry<>(PotionEffectType.values());
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Attribute.values());
    public static final Registry<Biome> BIOME = new Registry<>(Biome.values());

    private final Map<NamespacedKey, T> byKey = new HashMap<>();

    private Registry(T[] values) {
        for (T v : values) byKey.put(v.getKey(), v);
    }

    /** The value with that key, or null when there is none. */
    public T get(NamespacedKey key) { return byKey.get(key); }
}
