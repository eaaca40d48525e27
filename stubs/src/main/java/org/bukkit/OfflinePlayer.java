// Stand-in for Paper's org.bukkit.OfflinePlayer (not Paper): a player known to the server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    Player getPlayer();
}
