/*
 * Plays musical chairs with minecarts as a three-phase loop: MUSIC, then SIT, then PAUSE, then a
 * new round. Each round spawns one cart fewer than there are alive players, in a ring around the
 * centre, and plays a looping melody for a random 100–199 ticks. SIT gives 60 ticks to get into a
 * cart, then check eliminates everyone not riding one of this round's carts. PAUSE waits 50 ticks
 * before the next round unless the game has ended, and onVehicleEnter refuses any boarding outside
 * SIT.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.minecart.RideableMinecart;

/** Musical chairs with minecarts: when the music stops, sit in a cart or be eliminated. */
public final class MusicalChairsGame extends MiniGame {

    /**
     * Pitch multipliers, one per harp note every 5 ticks, cycling through all 12.
     */
    private static final float[] MELODY = {1f, 1.26f, 1.5f, 1.26f, 1f, 0.84f, 0.94f, 1.12f, 1.33f, 1.12f, 0.94f, 0.75f};

    private enum Phase { MUSIC, SIT, PAUSE }

    /**
     * Stays PAUSE until begin calls newRound.
     */
    private Phase phase = Phase.PAUSE;
    /**
     * phaseTicks counts ticks since the current phase started; note is never reset, so the melody
     * carries on across rounds.
     */
    private int phaseTicks, phaseLen, note;
    private final List<RideableMinecart> carts = new ArrayList<>();

    public MusicalChairsGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "chairs"; }
    @Override public String name() { return L.t("Музыкальные стулья"); }
    @Override public String description() { return L.t("Музыка стихла — займи вагонетку! Кому не хватило — выбыл"); }
    @Override public Material icon() { return Material.MINECART; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.PARK; }
    @Override protected int themeRadius() { return 17; }
    @Override public int defaultMinutes() { return 0; }

    @Override protected void setup() { spreadAround(3); }
    @Override protected void begin() { newRound(); }

    private void newRound() {
        // Last round's carts are emptied and removed first, so only the new ring counts in check.
        for (RideableMinecart c : carts) { c.eject(); c.remove(); forget(c); }
        carts.clear();
        // 5 alive players give 4 carts; with 1 or 2 players the floor of 1 gives a single cart.
        int n = Math.max(1, alive.size() - 1);
        for (int i = 0; i < n; i++) {
            // Even spacing on a 6-block radius: 4 carts sit at 0, 90, 180 and 270 degrees, each
            // raised 0.1 above the surface.
            double a = Math.PI * 2 * i / n;
            Location l = surface(center.getX() + Math.cos(a) * 6, center.getZ() + Math.sin(a) * 6).add(0, 0.1, 0);
            RideableMinecart c = world.spawn(l, RideableMinecart.class);
            spawned.add(c);
            carts.add(c);
        }
        phase = Phase.MUSIC;
        phaseTicks = 0;
        phaseLen = 100 + rnd.nextInt(100);
        titleAll(L.t("<light_purple>♪ Музыка!"), L.t("<white>Вагонеток: ") + n + L.t(" на ") + alive.size() + L.t(" игроков"), 30);
    }

    @Override protected void tick() {
        phaseTicks++;
        // Boundary check once a second rather than every tick.
        if (ticks % 20 == 0) keepInside(14);
        switch (phase) {
            case MUSIC -> {
                if (phaseTicks % 5 == 0) {
                    soundAll(Sound.BLOCK_NOTE_BLOCK_HARP, 1f, MELODY[note++ % MELODY.length]);
                    // note has already been incremented, so the bass drum falls after every fourth
                    // harp note.
                    if (note % 4 == 0) soundAll(Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.8f, 1f);
                }
                if (phaseTicks >= phaseLen) {
                    phase = Phase.SIT;
                    phaseTicks = 0;
                    titleAll(L.t("<gold><bold>САДИСЬ!"), L.t("<white>Займи вагонетку!"), 25);
                    soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.5f);
                }
            }
            case SIT -> {
                // check switches the phase to PAUSE, so it runs once per round.
                if (phaseTicks >= 60) { // 3 s to get in
                    check();
                }
            }
            case PAUSE -> {
                if (phaseTicks >= 50 && !isEnded()) newRound();
            }
        }
    }

    private void check() {
        List<Player> out = new ArrayList<>();
        for (Player p : alivePlayers()) {
            Entity v = p.getVehicle();
            // Only carts from this round count; any other vehicle still means elimination.
            if (v instanceof RideableMinecart c && carts.contains(c)) continue;
            out.add(p);
        }
        // Everyone is dismounted before the next round removes the carts; losers are collected
        // first and eliminated only after the phase changes.
        for (Player p : alivePlayers()) p.leaveVehicle();
        phase = Phase.PAUSE;
        phaseTicks = 0;
        for (Player p : out) eliminate(p, L.t("не успел сесть"));
    }

    /**
     * Returns false outside SIT, with an action-bar warning, so carts can only be boarded after
     * the music stops.
     */
    @Override protected boolean onVehicleEnter(Player p, Vehicle v) {
        if (phase != Phase.SIT) {
            Fx.actionBar(p, L.t("<red>Рано! Музыка ещё играет"));
            return false;
        }
        return true;
    }

}
