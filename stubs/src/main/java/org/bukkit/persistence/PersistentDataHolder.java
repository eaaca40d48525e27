// Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder (not Paper): something that carries a data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
