// Stand-in for Paper's org.bukkit.potion.PotionEffectType (not Paper): the status effects, keyed minecraft:<name>.
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum PotionEffectType implements Keyed {
    ABSORPTION, BLINDNESS, DARKNESS, FIRE_RESISTANCE, GLOWING, HASTE, HEALTH_BOOST, HUNGER, INSTANT_HEALTH,
    INVISIBILITY, JUMP_BOOST, LEVITATION, MINING_FATIGUE, NAUSEA, NIGHT_VISION, POISON, REGENERATION,
    RESISTANCE, SATURATION, SLOWNESS, SLOW_FALLING, SPEED, STRENGTH, WEAKNESS, WITHER;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** The client translation key, e.g. effect.minecraft.speed. */
    public String translationKey() { return "effect.minecraft." + getKey().getKey(); }
}
