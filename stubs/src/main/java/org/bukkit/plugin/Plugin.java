// Stand-in for Paper's org.bukkit.plugin.Plugin (not Paper).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    /**
     * Returns YamlConfiguration here, where Paper's Plugin declares FileConfiguration.
     */
    YamlConfiguration getConfig();
    InputStream getResource(String path);
    void saveResource(String path, boolean replace);
}
