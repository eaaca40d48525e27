/*
 * Entry point for other plugins. get() looks up the plugin named "FunPack" and wraps it in a new
 * API object on each call. The register methods pass games and Royale rules on to the plugin's
 * registries and log the owning plugin's name. The query methods delegate to the game, Royale,
 * party and stats managers.
 */
package dev.calvator.funpack.api;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Stats;
import dev.calvator.funpack.games.GameManager;
import dev.calvator.funpack.games.MiniGame;
import dev.calvator.funpack.royale.RoyaleRule;
import dev.calvator.funpack.royale.RoyaleRules;

import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Реестр модулей. Любой плагин на сервере получает экземпляр через {@link #get()}
 * и добавляет свои мини-игры и правила Royale.
 */
public final class FunPackAPI {

    private final FunPack plugin;

    private FunPackAPI(FunPack plugin) { this.plugin = plugin; }

    /** Получить API. Бросает IllegalStateException, если FunPack не включён. */
    public static FunPackAPI get() {
        Plugin p = Bukkit.getPluginManager().getPlugin("FunPack");
        // The pattern checks the type and binds it. A disabled plugin, or one with that name of
        // another class, falls through to the exception.
        if (p instanceof FunPack fp && p.isEnabled()) return new FunPackAPI(fp);
        throw new IllegalStateException("FunPack is not enabled");
    }

    /** Добавить мини-игру через фабрику. */
    public void registerGame(Plugin owner, BiFunction<FunPack, GameManager, MiniGame> factory) {
        // The factory is wrapped in a supplier, so it runs only when the manager calls that
        // supplier, not at registration. It receives the plugin and its game manager.
        plugin.games().register(() -> factory.apply(plugin, plugin.games()));
        plugin.getLogger().info("Mini-game from " + owner.getName() + " registered");
    }

    /** Добавить правило Royale. */
    public void registerRule(Plugin owner, RoyaleRule rule) {
        RoyaleRules.registerExternal(rule);
        plugin.getLogger().info("Royale rule '" + rule.id + "' from " + owner.getName() + " registered");
    }

    public boolean isGameRunning() { return plugin.games().isRunning(); }
    public boolean isRoyaleRunning() { return plugin.royale().isRunning(); }
    public boolean isPartyRunning() { return plugin.party().isRunning(); }
    /**
     * A player counts as playing when taking part in a mini-game or in Royale. Party participation
     * is not part of this check.
     */
    public boolean isPlaying(Player p) { return plugin.games().isParticipant(p) || plugin.royale().isParticipant(p); }
    public Stats stats() { return plugin.stats(); }
}
