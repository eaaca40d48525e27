/*
 * Holds the options for one game of Magnate and builds them when a game starts. load reads the
 * plugin's magnate config section, applies a mode preset, then layers one-shot overrides kept in
 * static fields (a mode, a bot count, or a whole settings object), and clears them. setNext and
 * setNextAll must therefore run before the load they target. peekBots reads the same pending
 * values without consuming them.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.L;

import org.bukkit.plugin.Plugin;

/** Лобби-параметры и режимы; режим ставит пресет параметров. */
public final class MagnateSettings {
    public enum Mode {
        CLASSIC, QUICK, TEAMS, RETRO, LAYOUT, DUEL;

        /**
         * Display name of the mode, passed through L.t; about builds the longer lobby description
         * the same way.
         */
        String title() {
            return switch (this) {
                case CLASSIC -> L.t("Обычная");
                case QUICK -> L.t("Быстрая");
                case TEAMS -> L.t("2 на 2");
                case RETRO -> L.t("Ретро");
                case LAYOUT -> L.t("Раскладка");
                case DUEL -> L.t("Дуэль");
            };
        }

        String about() {
            return switch (this) {
                case CLASSIC -> L.t("2–5 игроков, классические правила. Казино напротив СТАРТа, с 45-й минуты за СТАРТ не платят.");
                case QUICK -> L.t("Третий скоростной кубик: +1/+2/+3, «Автобус» и «Мистер Монополи». 30 секунд на ход, партия до 40 минут.");
                case TEAMS -> L.t("Команда на команду. Цветовые наборы общие с напарником, напарнику аренду не платишь.");
                case RETRO -> L.t("Правила «как раньше»: без поздней игры и событий раунда, филиалы продаются за полцены.");
                case LAYOUT -> L.t("3 игрока. Компании раздаются случайно, вместо привала — портал, скоростной кубик, компанию можно продать банку.");
                case DUEL -> L.t("Один на один. Быстрая игра со скоростным кубиком и порталом.");
            };
        }
    }

    /**
     * Fields start at the CLASSIC values except minutes, which stays 0 until preset sets it; load
     * always calls preset, so a loaded instance has minutes set.
     */
    public Mode mode = Mode.CLASSIC;
    public int bots = 0, maxPlayers = 5, turnSeconds = 90, minutes;
    public boolean kilo, events = true, room = true, podium = true;
    public int eventEvery = 3;
    public String packUrl = "", packSha1 = "";
    public boolean packForce;
    public boolean contracts = true, auction = true, lateGame = true,
            rentTax, speedDie, portal, deal, bankSell;

    public int sellPct = 100;

    /** Режим для следующей партии; сбрасывается в load. */
    private static Mode nextMode;
    private static Integer nextBots;

    /**
     * Resets every rule field a mode controls to the classic baseline before applying that mode's
     * overrides, so no flag from an earlier preset survives; bots, currency, room, podium,
     * eventEvery and pack fields are untouched. Example: preset(QUICK) gives speedDie, rentTax,
     * 30-second turns and 40 minutes, with maxPlayers left at 5.
     */
    public MagnateSettings preset(Mode m) {
        mode = m; maxPlayers = 5; turnSeconds = 90; contracts = true;
        auction = true; lateGame = true; events = true; speedDie = false;
        portal = false; deal = false; bankSell = false; sellPct = 100;
        minutes = 120; rentTax = false;
        switch (m) {
            case QUICK -> { speedDie = true; turnSeconds = 30; minutes = 40; rentTax = true; }
            case TEAMS -> maxPlayers = 4;
            // minutes is already 120 from the baseline, so RETRO differs from CLASSIC only in
            // lateGame, events and the 50% sell price.
            case RETRO -> { lateGame = false; events = false; sellPct = 50; minutes = 120; }
            case LAYOUT -> {
                maxPlayers = 3; speedDie = true; portal = true; deal = true;
                bankSell = true; sellPct = 75; turnSeconds = 60; minutes = 60;
            }
            case DUEL -> { maxPlayers = 2; speedDie = true; portal = true; turnSeconds = 30; minutes = 30; rentTax = true; }
            default -> {}
        }
        return this;
    }

    /**
     * A null argument keeps any value already pending, so mode and bot count can be queued by
     * separate calls.
     */
    public static void setNext(Mode mode, Integer bots) {
        if (mode != null) nextMode = mode;
        if (bots != null) nextBots = bots;
    }

    /**
     * Stores the object itself; load copies its rule fields only when it runs, so changes made to
     * it before then still take effect.
     */
    static void setNextAll(MagnateSettings s) { nextAll = s; }

    /**
     * Shows the pending one-shot overrides, e.g. "quick / 2", or "- / -" when nothing is queued;
     * nextAll is not shown.
     */
    public static String nextInfo() {
        return (nextMode == null ? "-" : nextMode.name().toLowerCase()) + " / "
                + (nextBots == null ? "-" : nextBots);
    }

    /** Число ботов следующей партии, не сбрасывая отложенные настройки. */
    static int peekBots(Plugin plugin) {
        // Uses the same precedence as load: nextAll, then nextBots, then config, clamped to 0..8
        // as load does.
        if (nextAll != null) return nextAll.bots;
        if (nextBots != null) return nextBots;
        return Math.max(0, Math.min(8, plugin.getConfig().getInt("magnate.bots", 0)));
    }

    /**
     * Precedence rises in this order: config mode, nextMode, preset, config extras, nextBots, then
     * a full copy from nextAll.
     */
    static MagnateSettings load(Plugin plugin) {
        MagnateSettings s = new MagnateSettings();
        var c = plugin.getConfig().getConfigurationSection("magnate");
        Mode m = Mode.CLASSIC;
        if (c != null) try {
            // An unknown mode string falls back to CLASSIC, and so does a missing config section.
            m = Mode.valueOf(c.getString("mode", "classic").toUpperCase());
        } catch (IllegalArgumentException ignored) {}
        if (nextMode != null) m = nextMode;
        s.preset(m);
        if (c != null) {
            // Clamped to 0..8: a configured 12 becomes 8, and -3 becomes 0.
            s.bots = Math.max(0, Math.min(8, c.getInt("bots", 0)));
            s.kilo = "k".equalsIgnoreCase(c.getString("currency", "auto"));
            // Config can only switch events off; with true it keeps what the preset chose, so
            // RETRO stays without events.
            if (!c.getBoolean("events", true)) s.events = false;
            // At least 1, so a configured 0 or a negative value becomes 1.
            s.eventEvery = Math.max(1, c.getInt("event-every-rounds", 3));
            s.room = c.getBoolean("room", true);
            s.podium = c.getBoolean("podium", true);
            s.packUrl = c.getString("resource-pack.url", "");
            s.packSha1 = c.getString("resource-pack.sha1", "");
            s.packForce = c.getBoolean("resource-pack.required", false);
            // These lines write static fields of MagnateHud, so each load with a config section
            // overwrites them.
            MagnateHud.inServerPack = c.getBoolean("resource-pack.in-server-pack", false);
            MagnateHud.assumeInstalled = c.getBoolean("resource-pack.assume-installed", false);
            MagnateHud.playersX = c.getInt("hud.players-x", -472);
        }
        if (nextBots != null) s.bots = nextBots;
        // nextAll replaces mode, bots and every preset-controlled field, overriding nextMode and
        // nextBots; currency, room, podium, eventEvery and pack settings still come from config.
        if (nextAll != null) {
            MagnateSettings n = nextAll;
            s.mode = n.mode; s.bots = n.bots; s.maxPlayers = n.maxPlayers;
            s.turnSeconds = n.turnSeconds; s.contracts = n.contracts;
            s.auction = n.auction; s.lateGame = n.lateGame; s.events = n.events;
            s.rentTax = n.rentTax; s.speedDie = n.speedDie; s.portal = n.portal;
            s.deal = n.deal; s.bankSell = n.bankSell; s.sellPct = n.sellPct;
            s.minutes = n.minutes;
        }
        // Pending overrides apply to exactly one load; peekBots reads them without clearing.
        nextMode = null; nextBots = null; nextAll = null;
        return s;
    }

    private static MagnateSettings nextAll;

    /**
     * True for the QUICK and DUEL presets; LAYOUT has the speed die but 60-second turns, so it
     * does not count as quick.
     */
    boolean quick() { return speedDie && turnSeconds <= 30; }
    boolean teams() { return mode == Mode.TEAMS; }
}
