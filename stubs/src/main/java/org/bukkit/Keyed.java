// Stand-in for Paper's org.bukkit.Keyed (not Paper): something identified by a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
