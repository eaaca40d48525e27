// Stand-in for Paper's org.bukkit.Server (not Paper); standin.StandInServer implements it.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
