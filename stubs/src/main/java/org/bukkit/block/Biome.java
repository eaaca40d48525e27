// Stand-in for Paper's org.bukkit.block.Biome (not Paper): the biomes Build Battle offers and the wild-world
// search tells apart (ocean and river kinds are rejected there).
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, FOREST, DESERT, JUNGLE, SNOWY_PLAINS, SWAMP, SAVANNA, CHERRY_GROVE, MUSHROOM_FIELDS, NETHER_WASTES,
    OCEAN, DEEP_OCEAN, WARM_OCEAN, COLD_OCEAN, FROZEN_OCEAN, RIVER, FROZEN_RIVER, BEACH, THE_VOID;

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
