/*
 * Runs an eight-round reaction contest as a three-phase cycle, PAUSE then WAIT then GO, where
 * tick() moves to the next phase once ticks reaches phaseEnd. onSwing reads the same phase: a
 * swing during WAIT is a false start, while the first clean swing during GO wins the round and
 * returns the game to PAUSE at once. The falseStart set is shared by both methods and is cleared
 * as each round begins. After the last round the top scorers are passed to finish.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/** Кто первым замечает сигнал. Ранний старт — фальстарт. */
public final class ReactionGame extends MiniGame {

    private static final int ROUNDS = 8;
    private enum Phase { PAUSE, WAIT, GO }

    private Phase phase = Phase.PAUSE;
    private int round;
    private int phaseEnd = 30;       // ~1.5s разогрев
    private int goTick;
    private final Set<UUID> falseStart = new HashSet<>();

    public ReactionGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "reaction"; }
    @Override public String name() { return L.t("Ковбойская дуэль"); }
    @Override public String description() { return L.t("Жди сигнала и кликни ЛКМ первым. Рано — минус очко"); }
    @Override public Material icon() { return Material.CROSSBOW; }

    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.PARK; }
    @Override protected int themeRadius() { return 14; }
    @Override public int minPlayers() { return 1; }
    @Override public int defaultMinutes() { return 0; }
    @Override protected boolean lastStanding() { return false; }

    @Override protected void setup() { spreadAround(5); }

    @Override protected void tick() {
        // Each phase runs until ticks reaches phaseEnd, so phases change only past this point or
        // in onSwing.
        if (ticks < phaseEnd) return;
        switch (phase) {
            case PAUSE -> {
                round++;
                // round is incremented before the check, so with ROUNDS at 8 the ninth expiry of
                // PAUSE ends the game.
                if (round > ROUNDS) { finish(topScorers()); return; }
                phase = Phase.WAIT;
                falseStart.clear();
                phaseEnd = ticks + 40 + rnd.nextInt(110); // 2-7.5 сек
                titleAll(L.t("<yellow>Приготовься..."), L.t("<gray>Раунд ") + round + "/" + ROUNDS + L.t(" • жми ЛКМ после сигнала"), 200);
                soundAll(Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
            }
            case WAIT -> {
                phase = Phase.GO;
                goTick = ticks;
                // GO stays open for 60 ticks; if nobody swings in time, the GO case reports that
                // nobody made it and pauses for 40 ticks.
                phaseEnd = ticks + 60;
                titleAll(L.t("<green><bold>ЖМИ!!!"), "", 20);
                soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
            }
            case GO -> {
                phase = Phase.PAUSE;
                phaseEnd = ticks + 40;
                send(L.t("<gray>Никто не успел!"));
            }
        }
    }

    @Override protected void onSwing(Player p) {
        if (phase == Phase.WAIT) {
            // Set.add returns false for a player already in the set, so repeated swings in one
            // WAIT cost only a single point.
            if (!falseStart.add(p.getUniqueId())) return;
            addScore(p, -1);
            Fx.actionBar(p, L.t("<red><bold>Фальстарт! -1"));
            Fx.sound(p, Sound.ENTITY_VILLAGER_NO, 1f, 1f);
        } else if (phase == Phase.GO && !falseStart.contains(p.getUniqueId())) {
            // The tick count since the signal is turned into milliseconds at 50 per tick, so a
            // swing 7 ticks after GO shows 350 ms.
            int ms = (ticks - goTick) * 50;
            addScore(p, 1);
            // Switching to PAUSE here makes any later swing fail the GO check, so each round has
            // at most one winner; the next round starts 50 ticks later.
            phase = Phase.PAUSE;
            phaseEnd = ticks + 50;
            titleAll("<gold>" + Fx.esc(p.getName()), L.t("<white>Быстрее всех: <green>") + ms + L.t(" мс"), 40);
            soundAll(Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1f, 1f);
        }
    }

    @Override protected String barText() {
        Player l = leader();
        // round is 0 before the first round and ROUNDS plus one at the end, so it is clamped to
        // the range 1 to ROUNDS for display.
        return "<gold><bold>" + name() + L.t("</bold> <gray>• раунд <white>") + Math.min(Math.max(round, 1), ROUNDS) + "/" + ROUNDS
                + (l != null ? L.t(" <gray>• лидер: <yellow>") + Fx.esc(l.getName()) + " <white>" + score(l) : "");
    }
}
