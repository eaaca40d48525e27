// Stand-in for Paper's org.bukkit.Particle (not Paper): the particle types FunPack spawns.
package org.bukkit;

public enum Particle {
    BLOCK, CAMPFIRE_COSY_SMOKE, CHERRY_LEAVES, CLOUD, CRIT, DRIPPING_WATER, DUST, ELECTRIC_SPARK, ENCHANT,
    END_ROD, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, FLAME, HAPPY_VILLAGER, HEART, LARGE_SMOKE, LAVA, NOTE,
    PORTAL, SMOKE, SNEEZE, SNOWFLAKE, SOUL, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING, WAX_ON;

    /** Colour and size for DUST particles. */
    public record DustOptions(Color color, float size) {}
}
