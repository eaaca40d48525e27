// Stand-in for Paper's org.bukkit.attribute.Attribute (not Paper): entity attributes with player defaults and vanilla ranges.
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    ARMOR(0, 0, 30),
    ATTACK_DAMAGE(1, 0, 2048),
    ATTACK_KNOCKBACK(0, 0, 5),
    ATTACK_SPEED(4, 0, 1024),
    ENTITY_INTERACTION_RANGE(3, 0, 64),
    FALL_DAMAGE_MULTIPLIER(1, 0, 100),
    GRAVITY(0.08, -1, 1),
    JUMP_STRENGTH(0.42, 0, 32),
    KNOCKBACK_RESISTANCE(0, 0, 1),
    MAX_ABSORPTION(0, 0, 2048),
    MAX_HEALTH(20, 1, 1024),
    MOVEMENT_SPEED(0.1, 0, 1024),
    SAFE_FALL_DISTANCE(3, -1024, 1024),
    SCALE(1, 0.0625, 16),
    SNEAKING_SPEED(0.3, 0, 1),
    STEP_HEIGHT(0.6, 0, 10);

    private final double def, min, max;
    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    Attribute(double def, double min, double max) {
        this.def = def;
        this.min = min;
        this.max = max;
    }

    /** The base value a player starts with. */
    public double defaultValue() { return def; }

    /** Clamps a computed value into the attribute's vanilla range. */
    double clamp(double v) { return Math.max(min, Math.min(max, v)); }

    @Override public NamespacedKey getKey() { return key; }
}
