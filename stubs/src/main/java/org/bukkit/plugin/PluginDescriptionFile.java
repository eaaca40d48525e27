// Stand-in for Paper's plugin.yml description (not Paper): the fields the stand-in server reads.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

public record PluginDescriptionFile(String getName, String getVersion, String getMain,
                                    Map<String, Map<String, Object>> commands,
                                    Map<String, Map<String, Object>> permissions,
                                    List<String> softDepend) {}
