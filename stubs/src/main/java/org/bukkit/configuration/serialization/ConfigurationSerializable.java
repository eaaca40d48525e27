// Stand-in for Paper's org.bukkit.configuration.serialization.ConfigurationSerializable (not Paper): an object saved as a map.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Saved as {@code ==: <class name>} plus serialize(); read back by the class's {@code public static X deserialize(Map<String, Object>)}. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
