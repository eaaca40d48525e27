/*
 * Lines players up across a start line through center and makes them race DIST blocks along
 * center's horizontal facing. setup works out the run direction dir and its sideways vector side,
 * then places each player and stores a start spot. setGreen switches between green and red phases
 * of random length, and tick counts through each phase. On red, tick sends anyone who moves back
 * to their start; on every tick it checks for a finisher and it redraws the particle lines.
 * frozenAt holds positions captured during a red phase and is emptied on every switch, while
 * startSpot lasts the whole game.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Игроки стоят на стартовой линии. Зелёный — беги,
 * красный — стоять, иначе откатывает обратно к старту. Первый,
 * дошедший до жёлтой финишной линии — победил. Время вышло — дальше всех. */
public final class RedLightGame extends MiniGame {

    /**
     * The finish line is DIST blocks ahead of center along dir.
     */
    private static final double DIST = 45;
    private static final Particle.DustOptions GOLD = new Particle.DustOptions(Color.YELLOW, 2f);
    private static final Particle.DustOptions WHITE = new Particle.DustOptions(Color.WHITE, 1.5f);

    private Vector dir;     // в сторону финиша
    private Vector side;    // вбок, вдоль стартовой шеренги
    private boolean green;
    /**
     * phaseTicks counts ticks since the last switch, and phaseLen is the random length of the
     * current phase.
     */
    private int phaseTicks, phaseLen;
    private final Map<UUID, Location> startSpot = new HashMap<>();
    private final Map<UUID, Location> frozenAt = new HashMap<>();

    public RedLightGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "redlight"; }
    @Override public String name() { return L.t("Красный свет, зелёный свет"); }
    @Override public String description() {
        return L.t("Беги на зелёный, замри на красный. Первый на финише — победил");
    }
    @Override public Material icon() { return Material.REDSTONE_LAMP; }

    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.TRACK; }
    @Override protected int themeRadius() { return Math.max(10, alive.size() + 4); }
    @Override public int minPlayers() { return 1; }
    @Override public int defaultMinutes() { return 3; }
    @Override protected boolean lastStanding() { return false; }
    @Override protected boolean showScoreBar() { return false; }

    @Override protected void setup() {
        dir = center.getDirection().setY(0);
        // If center faces almost straight up or down, the flattened vector is too short to
        // normalize, so +Z is used instead.
        if (dir.lengthSquared() < 0.01) dir = new Vector(0, 0, 1);
        dir.normalize();
        // side is dir turned 90 degrees in the horizontal plane; for example, dir (0,0,1) gives
        // side (-1,0,0).
        side = new Vector(-dir.getZ(), 0, dir.getX());
        List<Player> list = alivePlayers();
        for (int i = 0; i < list.size(); i++) {
            // Players are spaced 2 blocks apart and centred on center: three players get offsets
            // -2, 0 and 2, and four get -3, -1, 1 and 3.
            double off = (i - (list.size() - 1) / 2.0) * 2;
            Location l = surface(center.getX() + side.getX() * off, center.getZ() + side.getZ() * off);
            l.setDirection(dir);
            list.get(i).teleport(l);
            startSpot.put(list.get(i).getUniqueId(), l.clone());
        }
    }

    @Override protected void begin() { setGreen(true); }

    private void setGreen(boolean g) {
        green = g;
        phaseTicks = 0;
        // Green lasts 40 to 109 ticks and red lasts 40 to 79 ticks.
        phaseLen = g ? 40 + rnd.nextInt(70) : 40 + rnd.nextInt(40);
        // Clearing frozenAt here means snapshots from one red phase never carry over into the
        // next.
        frozenAt.clear();
        if (g) {
            titleAll(L.t("<green><bold>● ИДИ!"), "", 15);
            soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.6f);
        } else {
            titleAll(L.t("<red><bold>■ СТОП!"), L.t("<gray>не шевелись"), 20);
            soundAll(Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
        }
    }

    /**
     * Returns the player's signed distance past center along dir; a player 10 blocks ahead and 3
     * to the side gets 10, and a player behind the start line gets a negative value.
     */
    private double progress(Player p) {
        Location l = p.getLocation();
        return (l.getX() - center.getX()) * dir.getX() + (l.getZ() - center.getZ()) * dir.getZ();
    }

    @Override protected void tick() {
        phaseTicks++;
        // The switch happens before the checks below, so on the tick a phase flips, phaseTicks is
        // already 0.
        if (phaseTicks >= phaseLen) setGreen(!green);

        // на красный — фиксируем позиции, сдвинувшихся — назад на старт
        if (!green && phaseTicks == 6) for (Player p : alivePlayers()) frozenAt.put(p.getUniqueId(), p.getLocation().clone());
        // The first 6 ticks of red give players time to stop; positions are captured at tick 6 and
        // checked from tick 7 onward.
        if (!green && phaseTicks > 6) for (Player p : alivePlayers()) {
            Location was = frozenAt.get(p.getUniqueId());
            if (was != null && flatDist(was, p.getLocation()) > 0.15) {
                Location back = startSpot.get(p.getUniqueId());
                if (back != null) p.teleport(back);
                // The position is captured again after the teleport, so the player is then
                // measured from the start spot and is not punished again on every tick.
                frozenAt.put(p.getUniqueId(), p.getLocation().clone());
                Fx.title(p, L.t("<red><bold>ТЫ ДВИГАЛСЯ!"), L.t("<white>Назад на старт"), 0, 25, 5);
                Fx.sound(p, Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
            }
        }

        for (Player p : alivePlayers()) {
            // The first player in alivePlayers order to reach DIST wins, so if two cross on the
            // same tick, list order decides.
            if (progress(p) >= DIST) {
                addScore(p, 1);
                send("<gold>" + Fx.esc(p.getName()) + L.t(" <gray>пересёк финиш первым!"));
                finish(List.of(p)); return;
            }
        }
        if (ticks % 10 == 0) drawLines();
    }

    @Override protected void second() {
        for (Player p : alivePlayers())
            Fx.actionBar(p, (green ? L.t("<green>● ИДИ") : L.t("<red>■ СТОЙ")) + " <gray>• <white>"
                    + (int) Math.max(0, progress(p)) + " / " + (int) DIST + L.t(" м"));
    }

    private void drawLines() {
        // k runs from -15 to 15, giving 31 points on each line, 30 blocks wide.
        for (int k = -15; k <= 15; k++) {
            double fx = center.getX() + dir.getX() * DIST + side.getX() * k;
            double fz = center.getZ() + dir.getZ() * DIST + side.getZ() * k;
            world.spawnParticle(Particle.DUST, surface(fx, fz).add(0, 0.3, 0), 1, 0, 0, 0, 0, GOLD);
            // The start line is drawn one block behind center, by subtracting dir once.
            double sx = center.getX() + side.getX() * k - dir.getX(), sz = center.getZ() + side.getZ() * k - dir.getZ();
            world.spawnParticle(Particle.DUST, surface(sx, sz).add(0, 0.3, 0), 1, 0, 0, 0, 0, WHITE);
        }
        // жёлтая стенка на финише
        Location goal = surface(center.getX() + dir.getX() * DIST, center.getZ() + dir.getZ() * DIST);
        for (int y = 0; y < 12; y++)
            world.spawnParticle(Particle.DUST, goal.clone().add(0, y, 0), 1, 0, 0, 0, 0, GOLD);
    }

    @Override protected void timeUp() {
        Player best = null;
        for (Player p : alivePlayers())
            if (best == null || progress(p) > progress(best)) best = p;
        send(L.t("<gray>Время вышло — побеждает тот, кто дальше всех."));
        // If no player is alive, finish gets an empty list.
        finish(best != null ? List.of(best) : List.of());
    }
}
