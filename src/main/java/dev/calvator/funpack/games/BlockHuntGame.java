/*
 * Runs a seven-round find-the-block game on a wild arena. setup() samples the surface within 30
 * blocks of the centre and builds a pool of standable materials that are not too common. tick()
 * then alternates between a pause and an open round: while target is null it waits for nextAt and
 * calls nextRound(), which picks an unused material, announces it and puts it in slot 4 of each
 * player's cleared inventory. During a round, every fifth tick checks the block under each living
 * player; the first match scores, or the round lapses after ROUND_TICKS. After round seven,
 * finish() receives topScorers().
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Block Hunt — "find the block". Each round names a block found on the surface
 * around the arena; the first player to stand on it scores. After seven rounds
 * the top scorers win.
 */
public final class BlockHuntGame extends MiniGame {

    public BlockHuntGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override
    public String id() {
        return "blockhunt";
    }

    @Override
    public String name() {
        return L.t("Найди блок");
    }

    @Override
    public String description() {
        return L.t("Первым встань на названный блок");
    }

    @Override
    public Material icon() {
        return Material.GRASS_BLOCK;
    }

    @Override
    protected dev.calvator.funpack.games.ArenaThemes.Theme theme() {
        return dev.calvator.funpack.games.ArenaThemes.Theme.WILD;
    }

    @Override
    protected int themeRadius() {
        return 40;
    }

    private static final int ROUNDS = 7;
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second.
     */
    private static final int ROUND_TICKS = 1200;           // Блок не нашёлся — смена

    private int round;
    private Material target;
    private int roundStart;
    /**
     * The first round opens at tick 20; later rounds open 60 ticks after a find or 40 ticks after
     * a timeout.
     */
    private int nextAt = 20;                               // Пауза между раундами

    // Pool of blocks around the field — top-most materials, so the thing
    // you stand on is always actually standable. Counted once in setup().
    private final List<Material> pool = new ArrayList<>();
    private final Set<Material> used = new HashSet<>();    // No repeats until the pool runs out

    @Override
    public int minPlayers() {
        return 1;
    }

    @Override
    public int defaultMinutes() {
        return 0;
    }                  // Игра кончается сама — после 7 раундов

    @Override
    protected boolean lastStanding() {
        return false;
    }

    @Override
    protected boolean freezeOnCountdown() {
        return false;
    }

    @Override
    protected void setup() {
        Map<Material, Integer> count = new HashMap<>();
        int samples = 0;
        // Samples 400 random columns in a 61×61 square (offsets −30..+30 from the centre) and
        // counts the top block of each; non-solid tops and barriers are skipped and not added to
        // samples.
        for (int i = 0; i < 400; i++) {
            int x = center.getBlockX() + rnd.nextInt(61) - 30;
            int z = center.getBlockZ() + rnd.nextInt(61) - 30;
            Block top = world.getHighestBlockAt(x, z);
            Material m = top.getType();
            if (!m.isSolid() || m == Material.BARRIER) continue;
            count.merge(m, 1, Integer::sum);
            samples++;
        }
        // Слишком частые на поверхности блоки в пул не берём
        for (var e : count.entrySet()) {
            // The cutoff is max(2, 35% of samples): with 400 valid samples it is 140, so grass
            // seen 200 times is dropped while stone seen 30 times stays.
            if (e.getValue() <= Math.max(2, samples * 0.35)) pool.add(e.getKey());
        }
        // If every material was too common, for instance one block covering the whole field, all
        // counted materials are used; an empty count means no solid block was sampled and setup
        // fails.
        if (pool.isEmpty()) pool.addAll(count.keySet());
        if (pool.isEmpty()) throw new IllegalStateException(L.t("вокруг нет твёрдых блоков"));
    }

    private void nextRound() {
        round++;
        // round is raised before this check, so the eighth call ends the game instead of starting
        // another round.
        if (round > ROUNDS) {
            finish(topScorers());
            return;
        }
        List<Material> fresh = new ArrayList<>(pool);
        fresh.removeAll(used);
        // Once every pool material has been used, the set is cleared and the draw starts over from
        // the full pool.
        if (fresh.isEmpty()) {
            used.clear();
            fresh = new ArrayList<>(pool);
        }
        target = fresh.get(rnd.nextInt(fresh.size()));
        used.add(target);
        // The timeout and the seconds shown in second() are both measured from this tick.
        roundStart = ticks;

        String name = "<lang:" + target.translationKey() + ">";
        titleAll(L.t("<yellow>НАЙДИ: <white><bold>") + name, L.t("<gray>Встань на этот блок первым"), 40);
        send(L.t("<yellow>Раунд ") + round + "/" + ROUNDS + L.t(": встань на <white>") + name);
        soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);

        // Инвентарь очищается, в центральный слот кладётся искомый блок как подсказка
        for (Player p : alivePlayers()) {
            p.getInventory().clear();
            // Only materials with an item form can be given as a hint; the inventory is cleared
            // either way.
            if (target.isItem())
                p.getInventory().setItem(4, item(target, L.t("<yellow>Ищи этот блок")));
        }
    }

    @Override
    protected void tick() {
        if (target == null) {
            if (ticks >= nextAt) nextRound();
            return;
        }
        if (ticks % 5 == 0) {
            for (Player p : alivePlayers()) {
                Location l = p.getLocation();
                // Flooring y − 0.2 gives the block under the feet: a player standing at y = 64.0
                // checks block 63.
                Block under = world.getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.2), l.getBlockZ());
                if (under.getType() == target) {
                    addScore(p, 1);
                    titleAll("<gold>" + Fx.esc(p.getName()) + L.t(" нашёл!"),
                            L.t("<white>Счёт: ") + score(p), 30);
                    soundAll(Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
                    // Clearing target sends tick() back to the waiting branch, and the return
                    // stops this tick from also reaching the timeout check; only the first
                    // matching player in alivePlayers() order scores.
                    target = null;
                    nextAt = ticks + 60;
                    return;
                }
            }
        }
        // Block not found in time — move on to the next round

        if (ticks - roundStart >= ROUND_TICKS) {
            send(L.t("<gray>Никто не нашёл. Следующий раунд!"));
            target = null;
            nextAt = ticks + 40;
        }
    }

    @Override
    protected void second() {
        keepInside(40);
        if (target != null) {
            // The seconds left are (1200 − elapsed ticks) / 20, clamped at zero; 300 ticks into a
            // round this shows 45.
            actionAll(L.t("<yellow>Ищи: <white><lang:") + target.translationKey() + "> <gray>• "
                    + Math.max(0, (ROUND_TICKS - (ticks - roundStart)) / 20) + L.t(" сек"));
        }
    }

    @Override
    protected boolean showScoreBar() {
        return false;
    }

    @Override
    protected String barText() {
        Player l = leader();
        // Math.min keeps the bar at 7/7 once round has become 8 during finishing.
        return "<gold><bold>" + name() + L.t("</bold> <gray>• раунд <white>") + Math.min(round, ROUNDS) + "/" + ROUNDS
                + (l != null ? L.t(" <gray>• лидер: <yellow>") + Fx.esc(l.getName()) + " <white>" + score(l) : "");
    }
}
