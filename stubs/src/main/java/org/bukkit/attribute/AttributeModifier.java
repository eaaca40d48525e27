// Stand-in for Paper's org.bukkit.attribute.AttributeModifier (not Paper): a keyed change to an attribute value.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.EquipmentSlotGroup;

/**
 * Paper rejects a null key, operation or slot when a modifier is built; this stub accepts them, so
 * a null slot only fails later, in serialize.
 */
public final class AttributeModifier implements Keyed, ConfigurationSerializable {

    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    @Override public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }

    /** Kept in item meta, so saved with items (snapshot files). */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key.asString());
        m.put("amount", amount);
        m.put("operation", operation.name());
        m.put("slot", slot.toString());
        return m;
    }

    public static AttributeModifier deserialize(Map<String, Object> m) {
        return new AttributeModifier(NamespacedKey.fromString((String) m.get("key")), ((Number) m.get("amount")).doubleValue(),
                Operation.valueOf((String) m.get("operation")), EquipmentSlotGroup.getByName((String) m.get("slot")));
    }

    @Override public boolean equals(Object o) {
        return o instanceof AttributeModifier a && a.key.equals(key) && a.amount == amount && a.operation == operation && a.slot == slot;
    }

    @Override public int hashCode() { return Objects.hash(key, amount, operation); }
}
