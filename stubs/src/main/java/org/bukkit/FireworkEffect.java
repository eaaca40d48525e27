// Stand-in for Paper's org.bukkit.FireworkEffect (not Paper): one firework burst (shape, colours, flicker, trail).
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FireworkEffect {

    public enum Type { BALL_LARGE, BURST }

    private final Type type;
    private final List<Color> colors, fades;
    private final boolean flicker, trail;

    private FireworkEffect(Builder b) {
        type = b.type;
        colors = List.copyOf(b.colors);
        fades = List.copyOf(b.fades);
        flicker = b.flicker;
        trail = b.trail;
    }

    public static Builder builder() { return new Builder(); }

    @Override public String toString() {
        return "FireworkEffect{" + type + ", colors=" + colors + ", fades=" + fades + ", flicker=" + flicker + ", trail=" + trail + "}";
    }

    public static final class Builder {
        private Type type;
        private final List<Color> colors = new ArrayList<>(), fades = new ArrayList<>();
        private boolean flicker, trail;

        public Builder with(Type t) { type = t; return this; }
        public Builder withColor(Color... c) { Collections.addAll(colors, c); return this; }
        public Builder withFade(Color... c) { Collections.addAll(fades, c); return this; }
        public Builder flicker(boolean f) { flicker = f; return this; }
        public Builder trail(boolean t) { trail = t; return this; }

        /** Bukkit requires a type and at least one colour. */
        public FireworkEffect build() {
            if (type == null || colors.isEmpty()) throw new IllegalStateException("firework effect needs a type and a colour");
            return new FireworkEffect(this);
        }
    }
}
