// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta (not Paper): a head and the player it shows.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
