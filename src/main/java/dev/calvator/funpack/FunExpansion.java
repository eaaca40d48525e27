/*
 * Serves PlaceholderAPI placeholders under the "funpack" identifier. onRequest lowercases the
 * parameter and checks it in order: first global values about the current game, royale rule and
 * party round; then leaderboard entries of the form top_<stat>_<N>_<field>; then per-player stats,
 * which need a non-null player. Unknown personal keys return null; the other paths return an empty
 * string or a default when nothing applies.
 */
package dev.calvator.funpack;

import dev.calvator.funpack.games.MagnateGame;
import dev.calvator.funpack.games.MiniGame;
import dev.calvator.funpack.royale.RoyaleRules;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** PlaceholderAPI: %funpack_wins%, %funpack_top_<stat>_<N>_name% и т.д. */
final class FunExpansion extends PlaceholderExpansion {

    private final FunPack plugin;

    FunExpansion(FunPack plugin) {
        this.plugin = plugin;
    }

    static void hook(FunPack plugin) {
        // Creates an instance and registers it with PlaceholderAPI.
        new FunExpansion(plugin).register();
    }

    @Override public String getIdentifier() { return "funpack"; }
    @Override public String getAuthor() { return "Example Studio"; }
    @Override public String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing makes keys case-insensitive; e.g. %funpack_WINS% matches "wins".
        String p = params.toLowerCase();
        // Global keys are answered without a player; anything unmatched falls through to the
        // checks below.
        switch (p) { // глобальные
            case "game": {
                MiniGame g = plugin.games().current();
                return g != null ? g.name() : "";
            }
            case "rule":
                return plugin.royale().isRunning() ? plugin.royale().currentRuleName() : "";
            case "rules_total":
                return String.valueOf(RoyaleRules.enabled().size());
            case "games_total":
                return String.valueOf(plugin.games().enabledGames().size());
            case "party_round":
                return plugin.party().isRunning()
                        ? plugin.party().round() + "/" + plugin.party().rounds() : "";
        }
        if (p.startsWith("top_")) { // %funpack_top_<stat>_<N>_name|score%
            // The split must give exactly four parts, so stat names that contain '_' cannot be
            // used; e.g. "top_<stat>_3_name" splits into top, stat, 3 and name.
            String[] a = p.split("_");
            if (a.length != 4) return "";
            Stats.Key k = Stats.Key.parse(a[1]);
            int n;
            try { n = Integer.parseInt(a[2]); } catch (NumberFormatException ex) { return ""; }
            // Only ranks 1–10 are served; an unknown stat or a rank outside that range gives "".
            if (k == null || n < 1 || n > 10) return "";
            List<Stats.Entry> top = plugin.stats().cachedTop(k);
            // When fewer than N entries exist, "name" gives "---" and any other last part gives
            // "0".
            if (top.size() < n) return a[3].equals("name") ? "---" : "0";
            Stats.Entry e = top.get(n - 1);
            // Rank N is index N − 1; any last part other than "name" returns the value, so "score"
            // is not checked literally.
            return a[3].equals("name") ? e.name() : String.valueOf(e.value());
        }
        if (player == null) return "";
        return switch (p) { // личные
            case "wins" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.GAMES_WON));
            case "games_played" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.GAMES_PLAYED));
            case "royale_wins" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.ROYALE_WON));
            case "royale_played" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.ROYALE_PLAYED));
            case "kills" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.ROYALE_KILLS));
            case "party_wins" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.PARTY_WON));
            case "magnate_wins" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.MAGNATE_WON));
            case "magnate_played" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.MAGNATE_PLAYED));
            case "magnate_best" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.MAGNATE_BEST));
            case "magnate_rent" -> String.valueOf(plugin.stats().get(player.getUniqueId(), Stats.Key.MAGNATE_RENT));
            // Empty when the current game is not a magnate game.
            case "magnate_money" -> plugin.games().current() instanceof MagnateGame g ? g.moneyOf(player.getUniqueId()) : "";
            // An online Player is used directly; otherwise the offline player's online Player is
            // used if there is one, else "0".
            case "party_points" -> player instanceof Player pl ? String.valueOf(plugin.party().points(pl))
                    : (player.getPlayer() != null ? String.valueOf(plugin.party().points(player.getPlayer())) : "0");
            // "wins_<x>" reads the stat "wins.<x>", e.g. "wins_spleef" reads "wins.spleef"; any
            // other unknown key returns null.
            default -> p.startsWith("wins_")
                    ? String.valueOf(plugin.stats().get(player.getUniqueId(), "wins." + p.substring(5))) : null;
        };
    }
}
