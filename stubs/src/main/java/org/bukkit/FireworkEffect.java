// Stand-in for Paper's org.bukkit.FireworkEffect (not Paper): one firework burst (shape, colours, flicker, trail).
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * Unlike Bukkit, whose Type also has BALL and whose builder starts at BALL, a builder here has no
 * type until with() sets one.
 */
public final class FireworkEffect implements ConfigurationSerializable {

    public enum Type { BALL_LARGE, BURST }

    private final Type type;
    private final List<Color> colors, fades;
    private final boolean flicker, trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean flicker, boolean trail) {
        // Throws IllegalStateException here, while Bukkit's builder already rejects a null type in
        // with() and reports a missing colour with IllegalArgumentException.
        if (type == null || colors.isEmpty()) throw new IllegalStateException("firework effect needs a type and a colour");
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fades = List.copyOf(fades);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    /** Kept in firework meta, so saved with items. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        m.put("colors", colors);
        m.put("fade-colors", fades);
        m.put("flicker", flicker);
        m.put("trail", trail);
        return m;
    }

    @SuppressWarnings("unchecked")
    public static FireworkEffect deserialize(Map<String, Object> m) {
        return new FireworkEffect(Type.valueOf((String) m.get("type")), (List<Color>) m.getOrDefault("colors", List.of()),
                (List<Color>) m.getOrDefault("fade-colors", List.of()), Boolean.TRUE.equals(m.get("flicker")),
                Boolean.TRUE.equals(m.get("trail")));
    }

    @Override public boolean equals(Object o) {
        return o instanceof FireworkEffect f && f.type == type && f.colors.equals(colors) && f.fades.equals(fades)
                && f.flicker == flicker && f.trail == trail;
    }

    @Override public int hashCode() { return Objects.hash(type, colors, fades, flicker, trail); }

    @Override public String toString() { return "FireworkEffect" + serialize(); }

    public static final class Builder {
        private Type type;
        private final List<Color> colors = new ArrayList<>(), fades = new ArrayList<>();
        private boolean flicker, trail;

        public Builder with(Type t) { type = t; return this; }
        public Builder withColor(Color... c) { Collections.addAll(colors, c); return this; }
        public Builder withFade(Color... c) { Collections.addAll(fades, c); return this; }
        public Builder flicker(boolean f) { flicker = f; return this; }
        public Builder trail(boolean t) { trail = t; return this; }

        /** A type and at least one colour are required, as in Bukkit. */
        public FireworkEffect build() { return new FireworkEffect(type, colors, fades, flicker, trail); }
    }
}
