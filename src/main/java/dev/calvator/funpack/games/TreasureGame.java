/*
 * Runs a five-round hunt in a wild-themed arena. While chest is null, tick() waits until nextAt
 * and then calls hide(), which places a chest and announces the round. While a chest exists,
 * players get a distance-based hot/cold hint every 10 ticks and a firework burst every 200 ticks.
 * The first player within 2 blocks scores, which clears the chest and schedules the next round 60
 * ticks later. The sixth call to hide() ends the game with the top scorers.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class TreasureGame extends MiniGame {

    private static final int ROUNDS = 5;
    private int round;
    private Block chest;
    /**
     * The tick at which the next chest is hidden. 20 ticks is one second.
     */
    private int nextAt = 20; // старт через секунду

    public TreasureGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override public String id() { return "treasure"; }
    @Override public String name() { return L.t("Охота за сокровищем"); }
    @Override public String description() { return L.t("Найди сундук по подсказке «горячо-холодно»"); }
    @Override public Material icon() { return Material.CHEST; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.WILD; }
    @Override protected int themeRadius() { return 45; }
    @Override public int minPlayers() { return 1; }
    @Override public int defaultMinutes() { return 6; }
    @Override protected boolean lastStanding() { return false; }
    @Override protected boolean showScoreBar() { return false; }

    @Override
    protected void setup() {
        spreadAround(3);
    }

    private void hide() {
        // Incrementing before the check means the call after round 5 finishes the game instead of
        // hiding a chest.
        round++;
        if (round > ROUNDS) {
            finish(topScorers());
            return;
        }
        chest = randomSurface(12, 38).getBlock();
        arena.set(chest, Material.CHEST);
        titleAll(L.t("<gold><bold>Сокровище ") + round + "/" + ROUNDS, L.t("<white>Слушай подсказки внизу экрана"), 30);
        soundAll(Sound.BLOCK_CHEST_OPEN, 1f, 0.8f);
    }

    @Override
    protected void tick() {
        // A null chest marks the pause between rounds.
        if (chest == null) {
            if (ticks >= nextAt) hide();
            return;
        }
        // Distances are measured to the centre of the chest's block on the horizontal plane.
        Location c = chest.getLocation().add(0.5, 0, 0.5);
        if (ticks % 10 == 0) {
            for (Player p : alivePlayers()) {
                double d = p.getLocation().distance(c);
                // Example: at d = 10 the hint is the second tier, at d = 30 the fourth, and at d =
                // 40 the last.
                String hint = d < 6 ? L.t("<red><bold>ОЧЕНЬ ГОРЯЧО!!!")
                        : d < 14 ? L.t("<gold>Горячо!") : d < 24 ? L.t("<yellow>Тепло")
                        : d < 36 ? L.t("<aqua>Холодно") : L.t("<blue>Ледяной холод...");
                Fx.actionBar(p, hint + L.t(" <dark_gray>• <gray>очки: <white>") + score(p));
            }
        }
        // фейерверк над сундуком для заблудившихся
        if (ticks % 200 == 0) {
            // The burst appears 18 blocks above the chest so it can be seen from far away.
            world.spawnParticle(Particle.FIREWORK, c.clone().add(0, 18, 0), 60, 1.5, 1.5, 1.5, 0.05);
            world.playSound(c, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 3f, 1f);
        }
        // The return after the first finder ensures only one score per chest. Ties go to whoever
        // comes first in alivePlayers().
        for (Player p : alivePlayers()) {
            if (p.getLocation().distance(c) < 2) {
                found(p);
                return;
            }
        }
    }

    private void found(Player p) {
        addScore(p, 1);
        world.spawnParticle(Particle.TOTEM_OF_UNDYING, chest.getLocation().add(0.5, 1, 0.5), 40, 0.4, 0.6, 0.4, 0.2);
        // Nulling chest sends the next tick into the waiting branch until nextAt.
        chest.setType(Material.AIR, false);
        chest = null;
        // A 3-second pause (60 ticks) before the next chest.
        nextAt = ticks + 60;
        titleAll("<gold>" + Fx.esc(p.getName()) + L.t(" нашёл!"), L.t("<white>Счёт: ") + score(p), 30);
        soundAll(Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.3f);
    }

    @Override
    protected void second() { keepInside(45); }

    @Override
    protected String barText() {
        Player l = leader();
        // Math.min keeps the display at 5/5 if round has gone past ROUNDS.
        return "<gold><bold>" + name() + L.t("</bold> <gray>• раунд <white>")
                + Math.min(round, ROUNDS) + "/" + ROUNDS
                + (l != null ? L.t(" <gray>• лидер: <yellow>") + Fx.esc(l.getName()) + " <white>" + score(l) : "");
    }

}
