/*
 * Plugin entry point that builds the shared modules in a fixed order, registers each one as an
 * event listener, wires the fun command and exposes the modules through accessors. The config is
 * saved and the language strings are loaded before any module is built. Stats, Arenas and the
 * Royale rule set come next. Turning a module off through setModuleOn saves the flag and stops
 * that module's running work. onDisable stops the modules before saving stats last.
 */
package dev.calvator.funpack;

import dev.calvator.funpack.games.ArenaWorld;
import dev.calvator.funpack.games.GameManager;
import dev.calvator.funpack.games.MagnatePackHost;
import dev.calvator.funpack.games.UiPack;
import dev.calvator.funpack.royale.CustomRules;
import dev.calvator.funpack.royale.RoyaleRules;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class FunPack extends JavaPlugin {

    /**
     * The same names are the keys isModuleOn reads under modules.<name>. The list is only shown in
     * the enable log line.
     */
    public static final List<String> MODULES = List.of("souls", "ghost", "drama", "ads", "royale", "games");

    private DamageTracker tracker;
    private SoulLinkModule souls;
    private RevengeGhostModule ghost;
    private DramaticDeathModule drama;
    private AdBreakModule ads;
    private ChaosRoyaleModule royale;
    private GameManager games;
    private Stats stats;
    private Arenas arenas;

    private PartyMode party;

    private static final int BSTATS_ID = 0;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the reads below see real
        // values.
        saveDefaultConfig();
        L.load(this);

        stats = new Stats(this);
        arenas = new Arenas(this);
        // The custom and disabled Royale rules are in place before ChaosRoyaleModule is built.
        royaleRulesFromConfig();

        tracker = new DamageTracker();
        royale = new ChaosRoyaleModule(this);
        souls = new SoulLinkModule(this);
        ghost = new RevengeGhostModule(this);
        drama = new DramaticDeathModule(this);
        ads = new AdBreakModule(this);
        games = new GameManager(this);
        party = new PartyMode(this);

        PluginManager pm = getServer().getPluginManager();
        // Every listener is registered under this plugin, so Bukkit unregisters them all when it
        // is disabled.
        pm.registerEvents(tracker, this);
        pm.registerEvents(royale, this);
        pm.registerEvents(souls, this);
        pm.registerEvents(ghost, this);
        pm.registerEvents(drama, this);
        pm.registerEvents(ads, this);
        pm.registerEvents(games, this);
        pm.registerEvents(party, this);
        pm.registerEvents(new FunListener(this), this);

        // Built-in arena world; a failure is only logged.
        try { ArenaWorld.init(this); } catch (Throwable t) { getLogger().warning("Arena world: " + t); }
        // UI resource pack; a failure is only logged.
        try { UiPack.init(this); } catch (Throwable t) { getLogger().warning("UI pack: " + t); }

        // The hook is tried only when PlaceholderAPI is loaded. Catching Throwable also covers
        // linkage errors from its classes.
        if (pm.getPlugin("PlaceholderAPI") != null) {
            try {
                FunExpansion.hook(this);
                getLogger().info("PlaceholderAPI hooked: %funpack_...%");
            } catch (Throwable t) {
                getLogger().warning("PlaceholderAPI hook failed: " + t);
            }
        }

        startMetrics();

        FunCommand cmd = new FunCommand(this);
        PluginCommand pc = getCommand("fun");
        // getCommand returns null when plugin.yml declares no fun command, and the plugin then
        // runs without it.
        if (pc != null) {
            pc.setExecutor(cmd);
            pc.setTabCompleter(cmd);
        }

        getLogger().info("FunPack enabled. Modules: " + MODULES + ", mini-games: " + games.ids().size()
                + ", royale rules: " + RoyaleRules.all().size()
                + ", language: " + L.lang());
    }

    @Override
    public void onDisable() {
        // Each step checks for null because onEnable may have stopped partway. The try keeps a
        // failure here from skipping the remaining shutdown steps.
        try { MagnatePackHost.stop(); } catch (Throwable ignored) {}
        if (party != null) party.stop();
        if (games != null) games.stop();
        if (ghost != null) ghost.endAll();
        if (royale != null) royale.stop();
        if (ads != null) ads.stop();
        if (souls != null) souls.clear();
        // Stats are saved after the modules stop.
        if (stats != null) stats.save();
    }

    private void royaleRulesFromConfig() {
        RoyaleRules.setCustom(CustomRules.load(this));
        RoyaleRules.setDisabled(getConfig().getStringList("royale.disabled-rules"));
    }

    private void startMetrics() {}

    public boolean isModuleOn(String module) {
        // Modules default to on: with no modules.ads key, for example, this returns true.
        return getConfig().getBoolean("modules." + module, true);
    }

    public void setModuleOn(String module, boolean on) {
        getConfig().set("modules." + module, on);
        saveConfig();
        // Only souls, ghost, royale and games have cleanup here. Turning off drama, ads or any
        // other name only stores the flag, and turning a module on starts nothing.
        if (!on) {
            switch (module) {
                case "souls" -> souls.clear();
                case "ghost" -> ghost.endAll();
                case "royale" -> royale.stop();
                case "games" -> games.stop();
            }
        }
    }

    public void reloadAll() {
        // Rereads config.yml, then reapplies the Royale rule lists and restarts the ad timer so
        // they pick up the new values.
        reloadConfig();
        royaleRulesFromConfig();
        ads.restartTimer();
    }

    public DamageTracker tracker() { return tracker; }
    public SoulLinkModule souls() { return souls; }
    public RevengeGhostModule ghost() { return ghost; }
    public DramaticDeathModule drama() { return drama; }
    public AdBreakModule ads() { return ads; }
    public ChaosRoyaleModule royale() { return royale; }
    public GameManager games() { return games; }
    public Stats stats() { return stats; }
    public Arenas arenas() { return arenas; }
    public PartyMode party() { return party; }
}
