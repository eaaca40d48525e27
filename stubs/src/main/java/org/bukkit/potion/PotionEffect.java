// Stand-in for Paper's org.bukkit.potion.PotionEffect (not Paper): an effect type with duration, amplifier and display flags.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class PotionEffect implements ConfigurationSerializable {

    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, false, true, true); }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("effect", type.getKey().asString());
        m.put("duration", duration);
        m.put("amplifier", amplifier);
        m.put("ambient", ambient);
        m.put("has-particles", particles);
        m.put("has-icon", icon);
        return m;
    }

    public static PotionEffect deserialize(Map<String, Object> m) {
        PotionEffectType t = Registry.EFFECT.get(NamespacedKey.fromString(String.valueOf(m.get("effect"))));
        if (t == null) throw new IllegalArgumentException("unknown effect " + m.get("effect"));
        // A missing or non-numeric duration or amplifier becomes 0 in this stub, whereas Bukkit
        // throws a NoSuchElementException for it.
        return new PotionEffect(t, m.get("duration") instanceof Number n ? n.intValue() : 0,
                m.get("amplifier") instanceof Number n ? n.intValue() : 0, Boolean.TRUE.equals(m.get("ambient")),
                !Boolean.FALSE.equals(m.get("has-particles")), !Boolean.FALSE.equals(m.get("has-icon")));
    }

    @Override public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier
                && e.ambient == ambient && e.particles == particles && e.icon == icon;
    }

    @Override public int hashCode() { return java.util.Objects.hash(type, duration, amplifier, ambient, particles, icon); }

    @Override public String toString() { return getType().getKey().getKey() + (isInfinite() ? ":inf" : ":" + duration + "t") + "x" + amplifier; }
}

