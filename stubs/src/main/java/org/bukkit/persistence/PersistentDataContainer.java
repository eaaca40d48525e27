// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer (not Paper): typed values by namespaced key, in memory.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> data = new LinkedHashMap<>();

    public PersistentDataContainer() {}

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value fails here with a NullPointerException, whereas Paper rejects a null value
        // with an IllegalArgumentException.
        data.put(key, type.getComplexType().cast(java.util.Objects.requireNonNull(value)));
    }

    /** Null when absent; a value stored with another type is an IllegalArgumentException, as in Paper. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object o = data.get(key);
        if (o == null) return null;
        if (!type.getComplexType().isInstance(o))
            throw new IllegalArgumentException(key + " holds a " + o.getClass().getSimpleName());
        return type.getComplexType().cast(o);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C c = get(key, type);
        return c == null ? def : c;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(data.get(key));
    }

    public boolean has(NamespacedKey key) { return data.containsKey(key); }

    public boolean isEmpty() { return data.isEmpty(); }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        data.forEach((k, v) -> { if (replace || !other.data.containsKey(k)) other.data.put(k, v); });
    }

    /** Stand-in: YAML form, key -> [Byte|Integer|String, value]. */
    public Map<String, Object> toYaml() {
        Map<String, Object> out = new LinkedHashMap<>();
        data.forEach((k, v) -> out.put(k.asString(), List.of(v.getClass().getSimpleName(), v)));
        return out;
    }

    /** Stand-in: adds the entries of a {@link #toYaml()} map. */
    public void fromYaml(Map<?, ?> m) {
        m.forEach((k, e) -> {
            List<?> l = (List<?>) e;
            Object v = l.get(1);
            data.put(NamespacedKey.fromString(String.valueOf(k)), switch (String.valueOf(l.get(0))) {
                case "Byte" -> ((Number) v).byteValue();
                case "Integer" -> ((Number) v).intValue();
                default -> String.valueOf(v);
            });
        });
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && data.equals(c.data); }
    @Override public int hashCode() { return data.hashCode(); }
}
