/*
 * A Manhunt minigame in which begin picks one random alive player as the runner and every other
 * alive player becomes a hunter. During the head start, onMove stops hunters moving sideways.
 * After that, the first hit on the runner ends the game with the hunters as winners. second() runs
 * each second: it ends the game for the hunters if the runner is gone, and otherwise keeps
 * compasses, distances and a periodic glow up to date. timeUp gives the win to the runner. The
 * runner field, set in begin, is the state every handler reads.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** One random Runner, the rest Hunters with compasses. */
public final class ManhuntGame extends MiniGame {

    /**
     * Compared with the inherited tick counter as HEAD_START * 20, so 10 seconds is 200 ticks.
     */
    private static final int HEAD_START = 10; // seconds
    /**
     * Stays null if randomAlive found nobody, in which case second() ends the game at once for the
     * hunters.
     */
    private Player runner;

    public ManhuntGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "manhunt"; }
    @Override public String name() { return L.t("Охота на человека"); }
    @Override public String description() { return L.t("Беглец убегает, охотники ловят по компасу"); }
    @Override public Material icon() { return Material.COMPASS; }

    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.WILD; }
    @Override protected int themeRadius() { return 70; }
    @Override public int defaultMinutes() { return 4; }
    @Override protected boolean lastStanding() { return false; }
    @Override protected boolean showScoreBar() { return false; }

    @Override
    protected void setup() {
        spreadAround(4);
    }

    @Override
    protected void begin() {
        runner = randomAlive();
        if (runner == null) return;
        runner.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 12000, 0, false, false, false));
        Fx.title(runner, L.t("<green><bold>ТЫ БЕГЛЕЦ!"), L.t("<white>Беги! У тебя ") + HEAD_START
                + L.t(" секунд форы"), 0, 50, 10);
        for (Player p : hunters()) {
            p.getInventory().setItem(0, item(Material.COMPASS, L.t("<red><bold>Трекер беглеца")));
            // 200 ticks of blindness is ten seconds, the same length as the head start.
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 200, 0, false, false, false));
            Fx.title(p, L.t("<red><bold>ТЫ ОХОТНИК"), L.t("<white>Беглец: <green>") + Fx.esc(runner.getName()), 0, 50, 10);
        }
    }

    private List<Player> hunters() {
        List<Player> list = new ArrayList<>();
        // Rebuilt on every call from the alive players, so hunters who die drop out, and if runner
        // is null every alive player counts.
        for (Player p : alivePlayers()) if (!p.equals(runner)) list.add(p);
        return list;
    }

    /** Keep hunters frozen during the head start. */
    @Override
    protected void onMove(PlayerMoveEvent e) {
        if (ticks >= HEAD_START * 20 || e.getPlayer().equals(runner)) return;
        var from = e.getFrom(); var to = e.getTo();
        // Only X and Z are compared, so frozen hunters can still jump or fall, and keeping the new
        // yaw and pitch lets them look around.
        if (from.getX() != to.getX() || from.getZ() != to.getZ()) {
            var back = from.clone(); back.setYaw(to.getYaw()); back.setPitch(to.getPitch());
            e.setTo(back);
        }
    }

    @Override
    protected void second() {
        keepInside(70);
        if (runner == null || !runner.isOnline() || !isAliveP(runner)) {
            send(L.t("<gray>Беглец пропал — охотники победили."));
            finish(hunters());
            return;
        }
        int t = ticks / 20;
        if (t == HEAD_START) titleAll(L.t("<red><bold>ОХОТА НАЧАЛАСЬ!"), "", 30);
        // Periodic runner position ping.
        boolean ping = t % 20 < 3 && t > HEAD_START;
        runner.setGlowing(ping);
        for (Player h : hunters()) {
            h.setCompassTarget(runner.getLocation());
            // The distance is truncated to whole metres, so 12.9 is shown as 12.
            int d = (int) h.getLocation().distance(runner.getLocation());
            Fx.actionBar(h, L.t("<red>Беглец: <white>") + d + L.t(" м"));
        }
        Fx.actionBar(runner, L.t("<green>Продержись ещё <white>") + fmt(timeLeft()));
    }

    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        // Hits during the head start and hits on hunters score nothing and do not end the game.
        if (ticks < HEAD_START * 20 || !victim.equals(runner)) return;
        addScore(attacker, 1);
        world.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 0.6f);
        send("<red>" + Fx.esc(attacker.getName()) + L.t(" <gray>поймал беглеца!"));
        finish(hunters());
    }

    @Override
    protected String barText() {
        return "<gold><bold>" + name() + "</bold> <gray>• <white>" + fmt(timeLeft())
                + L.t(" <gray>• беглец: <green>") + (runner != null ? Fx.esc(runner.getName()) : "—");
    }

    @Override
    protected void timeUp() {
        send(L.t("<green>Беглец ушёл от погони!"));
        // If the runner is null or offline, the game finishes with no winners.
        finish(runner != null && runner.isOnline() ? List.of(runner) : new ArrayList<>());
    }
}
