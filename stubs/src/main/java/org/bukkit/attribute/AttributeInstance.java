// Stand-in for Paper's org.bukkit.attribute.AttributeInstance (not Paper): an entity's base value plus modifiers.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class AttributeInstance {

    private final Attribute attribute;
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public double getBaseValue() { return base; }
    public void setBaseValue(double base) { this.base = base; }

    /** Adding a second modifier with the same key is an error, as in Paper. */
    public void addModifier(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.getKey(), m) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute: " + m.getKey());
    }

    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }

    /** base + ADD_NUMBER sums, times (1 + ADD_SCALAR sums), times each (1 + MULTIPLY_SCALAR_1); clamped. */
    public double getValue() {
        double v = base, scalar = 1;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
            else if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        v *= scalar;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) v *= 1 + m.getAmount();
        return attribute.clamp(v);
    }
}
