// Stand-in for Paper's org.bukkit.NamespacedKey (not Paper): a namespace:key pair.
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Lowercases any namespace and key, while Bukkit's constructors reject invalid ones with
 * IllegalArgumentException.
 */
public final class NamespacedKey implements Key {

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT_NAMESPACE, key);
    }

    /** "ns:key" or a bare "key" (namespace minecraft); null when the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String ns = colon < 0 ? MINECRAFT_NAMESPACE : text.substring(0, colon);
        String k = colon < 0 ? text : text.substring(colon + 1);
        if (ns.isEmpty()) ns = MINECRAFT_NAMESPACE;
        // Uppercase letters pass here, while Bukkit's fromString returns null for them.
        if (k.isEmpty() || !k.toLowerCase(Locale.ROOT).matches("[a-z0-9_./-]+")
                || !ns.toLowerCase(Locale.ROOT).matches("[a-z0-9_.-]+")) return null;
        return new NamespacedKey(ns, k);
    }

    public String getKey() { return key; }

    @Override public @NotNull String namespace() { return namespace; }
    @Override public @NotNull String value() { return key; }
    @Override public @NotNull String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) {
        return o instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value());
    }
    @Override public int hashCode() { return asString().hashCode(); }
}
