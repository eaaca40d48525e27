// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (not PlaceholderAPI):
// answers %identifier_params% placeholders once registered with the stand-in PlaceholderAPI plugin.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    /** True keeps the expansion registered across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** The value for params (as typed after "identifier_"), or null to leave the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers with the PlaceholderAPI plugin; false when it is not present. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin p && p.register(this);
    }
}
