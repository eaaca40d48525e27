/*
 * Runs a points-based series of mini-game rounds with breaks between them and an optional royale
 * finale. start() checks preconditions, picks an anchor location, resets the shared scores and
 * shows a boss bar, then enters a break. A one-second timer started in the constructor drives both
 * the break countdown and the auto-start countdown; when a break reaches zero it starts the next
 * game, the finale or the results. The game-end and royale-end handlers add to the points and
 * names maps, then schedule the next break or finish. Every handler and transition checks the
 * current phase first, so stale events are ignored.
 */
package dev.calvator.funpack;

import dev.calvator.funpack.games.MiniGame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * PARTY — a series of {@link MiniGame} rounds with overall points, separated by
 * short breaks. Optional finale: Хаос-рояль, whose winner gets double points.
 *
 * <pre>
 * PARTY (арена /fun arena set party или default):
 *   цикл из N раундов: мини-игра
 *     → перерыв (party.break-seconds)
 *     → следующая игра (уже сыгранные не повторяются, пока есть другие)
 *   после N игр: финал Хаос-рояля (если включён)
 *   итоги по сумме очков, чемпион — игрок с наибольшим счётом
 * </pre>
 */
public final class PartyMode implements Listener {

    private final FunPack plugin;

    /**
     * IDLE means no party is running. BREAK is the only phase that second() counts down. GAME and
     * ROYALE wait for the matching end event.
     */
    private enum Phase { IDLE, BREAK, GAME, ROYALE }

    /**
     * Points per player UUID. They are added only by award(), cleared in start(), and read by the
     * bar, the results and scoreboard().
     */
    private final Map<java.util.UUID, Integer> points = new ConcurrentHashMap<>();
    /**
     * Name recorded whenever points are awarded, so results can still show players who have since
     * gone offline.
     */
    private final Map<java.util.UUID, String> names = new ConcurrentHashMap<>();
    /**
     * Ids of games started in this party. startNextGame() skips them until no candidate is left,
     * then clears the list.
     */
    private final List<String> played = new ArrayList<>();   // ids играных (для anti-repeat)

    private Phase phase = Phase.IDLE;
    /**
     * round counts games that started successfully, rounds is the target count, and breakLeft is
     * the number of seconds left in the current break.
     */
    private int round, rounds, breakLeft;
    private boolean royaleFinal;
    private org.bukkit.Location anchor;
    private BossBar bar;
    private org.bukkit.scheduler.BukkitTask task;
    private int autoCountdown = -1;   // -1 = off; auto-start countdown in seconds
    /**
     * Set once and never reset here, so the missing-arena warning is logged only once.
     */
    private boolean warnedArena;
    /**
     * Marks that the finale has begun, so the break after it does not start a second finale. It is
     * reset on stop and finish.
     */
    private boolean finalPlayed;

    public PartyMode(FunPack plugin) {
        this.plugin = plugin;
        // Repeats every 20 ticks (one second at the normal tick rate) after a one-second delay. It
        // runs even when no party is active, because autoTick() has to work while idle.
        Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
    }

    public boolean isRunning() { return phase != Phase.IDLE; }
    public int round() { return round; }
    public int rounds() { return rounds; }
    /**
     * Players without any points report 0.
     */
    public int points(Player p) { return points.getOrDefault(p.getUniqueId(), 0); }

    /**
     * Reads "party.<k>". For example, cfgInt("rounds", 5) reads party.rounds and falls back to 5.
     */
    private int cfgInt(String k, int def) { return plugin.getConfig().getInt("party." + k, def); }

    /** Start party. rounds<=0 → config default. Returns an error message, or null on success. */
    public String start(org.bukkit.Location where, int roundsArg) {
        if (isRunning()) return L.t("Party уже идёт. Остановить: /fun party stop");
        if (plugin.games().isRunning() || plugin.royale().isRunning())
            return L.t("Сначала останови текущую игру или рояль.");
        if (!plugin.isModuleOn("games")) return L.t("Модуль мини-игр выключен: /fun toggle games");

        // Fallback order is the party arena, then default, then the caller's location. Auto-start
        // passes null, so it needs a configured arena.
        org.bukkit.Location a = plugin.arenas().get("party");
        if (a == null) a = plugin.arenas().get("default");
        if (a == null) a = where;
        if (a == null) return L.t("Нет арены: /fun arena set party (или default)");

        if (pool().size() < 2) return L.t("Для Party нужно минимум 2 игрока.");
        anchor = a;
        // With roundsArg 0 and party.rounds set to -2, this gives 1 round. With roundsArg 3 it
        // gives 3 rounds.
        rounds = roundsArg > 0 ? roundsArg : Math.max(1, cfgInt("rounds", 5));
        // The finale needs both the config flag and the royale module to be on.
        royaleFinal = plugin.getConfig().getBoolean("party.royale-final", true)
                && plugin.isModuleOn("royale");
        round = 0;
        finalPlayed = false;
        points.clear();
        names.clear();
        played.clear();

        bar = BossBar.bossBar(Fx.mm(L.t("<light_purple><bold>PARTY")),
                1f, BossBar.Color.PINK, BossBar.Overlay.NOTCHED_10);
        for (Player p : Bukkit.getOnlinePlayers()) p.showBossBar(bar);

        Fx.broadcast(Fx.prefix() + L.t("<light_purple><bold>PARTY НАЧИНАЕТСЯ!</bold> <gray>Раундов: <white>")
                + rounds + (royaleFinal ? L.t(" <gray>+ финал в <gold>Хаос-рояле") : ""));
        for (Player p : Bukkit.getOnlinePlayers()) {
            Fx.title(p, L.t("<light_purple><bold>PARTY!"), L.t("<white>Серия мини-игр • набирай очки"), 5, 50, 10);
            Fx.sound(p, org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
        }
        // Round one is not started here. second() starts it after this 8-second opening break.
        nextBreak(8);
        return null;
    }

    public void stop() {
        if (!isRunning()) return;
        // The previous phase is saved before switching to IDLE. The end handlers then see IDLE and
        // do nothing for the game or royale being stopped.
        Phase was = phase;
        phase = Phase.IDLE;
        finalPlayed = false;
        if (was == Phase.GAME) plugin.games().stop();
        if (was == Phase.ROYALE) plugin.royale().stop();
        hideBar();
        Fx.broadcast(Fx.prefix() + L.t("<gray>Party остановлена."));
    }

    private void hideBar() {
        if (bar != null) for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(bar);
        bar = null;
    }

    /**
     * Eligible players are online, not in spectator mode and not dead.
     */
    private List<Player> pool() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getGameMode() != GameMode.SPECTATOR && !p.isDead()) out.add(p);
        return out;
    }

    // ----- second tick ---------------------------------------------------

    private void second() {
        autoTick();                        // auto-start countdown
        if (phase != Phase.BREAK) return;
        // The count drops before the checks. For example, nextBreak(12) leads to the next step on
        // the twelfth tick after it.
        breakLeft--;
        updateBar();
        // Ticks sound at 3, 2 and 1 seconds left.
        if (breakLeft == 3 || breakLeft == 2 || breakLeft == 1)
            for (Player p : Bukkit.getOnlinePlayers())
                Fx.sound(p, org.bukkit.Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.4f);
        if (breakLeft > 0) return;

        // Round done, break done → next game, or finale.
        if (round >= rounds) {
            if (royaleFinal && !finalPlayed) startRoyale();
            else finishParty();
            return;
        }
        startNextGame();
    }

    // ----- transitions ---------------------------------------------------

    private void nextBreak(int seconds) {
        phase = Phase.BREAK;
        breakLeft = seconds;
        updateBar();
    }

    private void startNextGame() {
        List<Player> pool = pool();
        if (pool.size() < 2) {
            Fx.broadcast(Fx.prefix() + L.t("<red>Мало игроков — Party завершается."));
            finishParty();
            return;
        }
        // Candidates: enabled games of at most 10 default minutes that fit the
        // player count, not yet played in this party and not excluded in config.
        List<MiniGame> options = new ArrayList<>();
        for (MiniGame g : plugin.games().enabledGames()) {
            // Games with a default length over 10 minutes, or needing more players than the pool
            // holds, are never picked.
            if (g.defaultMinutes() > 10) continue;
            if (g.minPlayers() > pool.size()) continue;
            // do not repeat within a party
            if (played.contains(g.id())) continue;
            // explicit exclude from config
            if (plugin.getConfig().getStringList("party.exclude").contains(g.id())) continue;
            options.add(g);
        }
        if (options.isEmpty()) {
            // Rotation exhausted — forget played games and allow repeats.
            played.clear();
            // Repeats the same filters but without the played check.
            for (MiniGame g : plugin.games().enabledGames()) {
                if (g.defaultMinutes() > 10 || g.minPlayers() > pool.size()) continue;
                if (plugin.getConfig().getStringList("party.exclude").contains(g.id()))
                    continue;
                options.add(g);
            }
        }
        // Reached when every enabled game is too long, needs too many players, or is excluded.
        if (options.isEmpty()) { finishParty(); return; }

        Collections.shuffle(options);
        // try candidates until one starts
        for (MiniGame g : options) {
            // round is raised before trying a candidate and lowered again on failure, so a
            // candidate that fails to start uses up no round.
            round++;
            org.bukkit.Location a = plugin.arenas().get(g.id());
            String err = plugin.games().start(g.id(), a != null ? a : anchor,
                    pool, true, cfgInt("game-minutes", 0));
            if (err == null) {
                // Only games that actually started are recorded as played.
                played.add(g.id());
                phase = Phase.GAME;
                updateBar();
                Fx.broadcast(Fx.prefix() + L.t("<light_purple>Раунд ") + round + "/" + rounds
                        + ": <gold>" + g.name());
                return;
            }
            round--;   // failed to start — try next
            plugin.getLogger().warning("Party: " + g.id() + " → " + err);
        }
        // Reached only if every shuffled candidate failed to start.
        finishParty();
    }

    private void startRoyale() {
        // Set before the checks below, so a finale that fails to start is not retried on a later
        // break.
        finalPlayed = true;
        List<Player> pool = pool();
        if (pool.size() < 2) { finishParty(); return; }
        org.bukkit.Location a = plugin.arenas().get("royale");
        // Defaults are a size of 120.0 and 5 minutes.
        double size = plugin.getConfig().getDouble("party.royale-size", 120.0);
        int minutes = cfgInt("royale-minutes", 5);
        String err = plugin.royale().start(a != null ? a : anchor, pool, size, minutes);
        if (err != null) { plugin.getLogger().warning("Party royale: " + err); finishParty(); return; }
        phase = Phase.ROYALE;
        updateBar();
        Fx.broadcast(Fx.prefix() + L.t("<gold><bold>ФИНАЛ: ХАОС-РОЯЛЬ!</bold> <gray>Победитель получает двойные очки"));
    }

    private void finishParty() {
        phase = Phase.IDLE;
        finalPlayed = false;
        // rank
        List<Map.Entry<java.util.UUID, Integer>> top = new ArrayList<>(points.entrySet());
        // Sorts by points, highest first.
        top.sort((x, y) -> y.getValue() - x.getValue());
        Fx.broadcast(Fx.prefix() + L.t("<light_purple><bold>PARTY ОКОНЧЕНА! <gray>Итоги:"));
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            var e = top.get(i);
            // Shows at most the top three entries.
            String medal = i == 0 ? "<gold>①" : i == 1 ? "<gray>②" : "<#cd7f32>③";
            Fx.broadcast(" " + medal + " <white>" + Fx.esc(names.getOrDefault(e.getKey(), "?"))
                    + " <dark_gray>— <yellow>" + e.getValue());
        }
        // The champion is the first sorted entry, but only if that player is online.
        // Bukkit.getPlayer returns null for offline players, and then no PARTY_WON is recorded.
        Player champ = top.isEmpty() ? null : Bukkit.getPlayer(top.get(0).getKey());
        // stats: each played player PARTY_PLAYED, winner PARTY_WON
        for (java.util.UUID id : points.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) plugin.stats().add(p, dev.calvator.funpack.Stats.Key.PARTY_PLAYED, 1);
        }
        if (champ != null) {
            plugin.stats().add(champ, dev.calvator.funpack.Stats.Key.PARTY_WON, 1);
            for (Player pp : Bukkit.getOnlinePlayers()) {
                Fx.title(pp, L.t("<light_purple><bold>ЧЕМПИОН PARTY"),
                        "<gold>" + Fx.esc(champ.getName()), 10, 80, 20);
                Fx.sound(pp, org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            }
        }
        hideBar();
    }

    private void updateBar() {
        if (bar == null) return;
        String lead = "";
        java.util.UUID best = null;
        // A strict greater-than comparison means the first entry reached keeps the lead on a tie.
        for (var e : points.entrySet()) if (best == null || e.getValue() > points.get(best)) best = e.getKey();
        if (best != null) lead = L.t(" <gray>• лидер: <yellow>") + Fx.esc(names.getOrDefault(best, "?"))
                + " <white>" + points.get(best);
        String state = switch (phase) {
            case BREAK -> L.t(" <gray>• следующий раунд через <white>") + Math.max(0, breakLeft);
            case ROYALE -> L.t(" <gray>• <gold>финал");
            default -> "";
        };
        // min() keeps the shown round from going above the target.
        bar.name(Fx.mm(L.t("<light_purple><bold>PARTY</bold> <gray>раунд <white>")
                + Math.min(round, rounds) + "/" + rounds + state + lead));
        // Clamped to the range 0 to 1, with a guard against rounds being 0. For example, round 2
        // of 5 gives 0.4.
        bar.progress(Math.max(0f, Math.min(1f, rounds == 0 ? 0f : (float) round / rounds)));
    }

    // ----- scoring -------------------------------------------------------

    private void award(Player p, int pts) {
        // Points add up across calls. A player given 1 for playing and 3 for winning ends at 4.
        points.merge(p.getUniqueId(), pts, Integer::sum);
        names.put(p.getUniqueId(), p.getName());
    }

    @EventHandler
    public void onGameEnd(dev.calvator.funpack.api.FunGameEndEvent e) {
        // Ignores games that ended while the party was not in a game phase, such as games started
        // outside the party.
        if (phase != Phase.GAME) return;
        // A game that did not complete awards no points, and its round still counts.
        if (!e.isCompleted()) {           // cancelled round → skip to break
            nextBreak(cfgInt("break-seconds", 12));
            return;
        }
        int win = cfgInt("points-win", 3);
        int play = cfgInt("points-play", 1);
        // A winner who is also listed as a participant gets both amounts; with the defaults that
        // is 1 + 3 = 4.
        for (Player p : e.getParticipants()) award(p, play);
        for (Player w : e.getWinners())
            award(w, win);
        // The break starts on the next server tick. The phase is checked again because stop() may
        // have run in between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (phase != Phase.GAME) return;
            nextBreak(cfgInt("break-seconds", 12));
            for (Player p : Bukkit.getOnlinePlayers())
                Fx.actionBar(p, L.t("<light_purple>Твои очки Party: <white>") + points(p));
        });
    }

    @EventHandler
    public void onRoyaleEnd(dev.calvator.funpack.api.RoyaleEndEvent e) {
        if (phase != Phase.ROYALE) return;
        if (!e.isCompleted()) {           // early-ended royale
            // Deferred to the next tick, and the phase is checked again before finishing.
            Bukkit.getScheduler().runTask(plugin, () -> { if (phase == Phase.ROYALE) finishParty(); });
            return;
        }
        int win = cfgInt("points-win", 3);
        int play = cfgInt("points-play", 1);
        for (Player p : e.getParticipants()) award(p, play);
        // Finale winner gets double the win points: 6 by default, plus 1 for playing, for 7 in
        // total.
        if (e.getWinner() != null) award(e.getWinner(), win * 2);   // finale double
        // let players see the royale winner announcement, then end.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (phase == Phase.ROYALE) finishParty();
        }, 130L);
    }

    // ----- presence ------------------------------------------------------

    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        // Players who join mid-party also see the bar.
        if (bar != null) e.getPlayer().showBossBar(bar);
    }

    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent e) {
        if (bar != null) e.getPlayer().hideBossBar(bar);
    }

    /* AUTO-START: when 'party.auto.enabled' is on, enough players are online
       and nothing else is running, a countdown (party.auto.delay-seconds) is
       launched, after which Party starts on the party (or default) arena.
       Without a configured arena, a warning is logged once. */
    private void autoTick() {
        // Turning the option off cancels any running countdown.
        if (!plugin.getConfig().getBoolean("party.auto.enabled", false)) {
            autoCountdown = -1;
            return;
        }
        if (isRunning() || plugin.games().isRunning() || plugin.royale().isRunning()) {
            autoCountdown = -1;               // busy — reset the countdown
            return;
        }
        // Auto-start calls start(null, 0), so a configured party or default arena is required.
        if (plugin.arenas().get("party") == null
                && plugin.arenas().get("default") == null) {
            if (!warnedArena) plugin.getLogger().warning(
                    "Auto party needs an arena: /fun arena set party");
            warnedArena = true;
            return;
        }
        // At least 2 players are always required; the default is 4.
        int need = Math.max(2, plugin.getConfig().getInt("party.auto.min-players", 4));
        if (pool().size() < need) {
            // The cancellation is announced only if a countdown was actually running.
            if (autoCountdown > 0)
                Fx.broadcast(Fx.prefix() + L.t("<gray>Party отменена — мало игроков."));
            autoCountdown = -1;
            return;
        }
        // The first eligible tick only sets the countdown (minimum 10 seconds) and announces it.
        // Counting down begins on the next tick.
        if (autoCountdown < 0) {
            autoCountdown = Math.max(10, plugin.getConfig().getInt(
                    "party.auto.delay-seconds", 60));
            Fx.broadcast(Fx.prefix() + L.t("<light_purple>Party начнётся через <white>")
                    + autoCountdown + L.t(" <light_purple>сек!"));
            return;
        }
        autoCountdown--;
        // Announces at 30, at 10, and at each second from 5 down to 1.
        if (autoCountdown == 30 || autoCountdown == 10 || (autoCountdown <= 5 && autoCountdown > 0))
            Fx.broadcast(Fx.prefix() + L.t("<light_purple>Party через <white>") + autoCountdown
                    + L.t(" <light_purple>сек"));
        if (autoCountdown == 0) {
            autoCountdown = -1;
            // start() can still refuse, for example when the games module is off. The reason is
            // then only logged.
            String err = start(null, 0);
            if (err != null) plugin.getLogger().warning("Auto party: " + err);
        }
    }

    /** Live party points by player name, sorted descending. */
    public java.util.Map<String, Integer> scoreboard() {
        // A LinkedHashMap keeps the sorted order. Entries are keyed by stored name, with "?" when
        // no name is known.
        java.util.Map<String, Integer> m = new java.util.LinkedHashMap<>();
        points.entrySet().stream()
                .sorted((x, y) -> y.getValue() - x.getValue())
                .forEach(e -> m.put(names.getOrDefault(e.getKey(), "?"), e.getValue()));
        return m;
    }
}
