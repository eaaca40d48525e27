/*
 * Builds a stepped stone-brick hill topped with a 3×3 gold pad on a checkered grass and moss disc,
 * spreads the players around it and gives each a knockback rod. Every second, any player standing
 * on gold scores a point. Every fifth tick, anyone who has fallen below the arena is sent back to
 * a spot on the outer ring.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public final class KingOfHillGame extends MiniGame {

    /**
     * Passed as the size of the base disc, and reduced to 20 (R - 2) for both the spawn ring and
     * the return ring.
     */
    private static final int R = 22;

    public KingOfHillGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "koth"; }
    @Override public String name() { return L.t("Царь горы"); }
    @Override public String description() { return L.t("Удержись на золотой вершине дольше всех"); }
    @Override public Material icon() { return Material.GOLD_BLOCK; }
    @Override public int defaultMinutes() { return 3; }
    @Override public boolean arenaGame() { return true; }
    @Override protected Pvp pvp() { return Pvp.KNOCKBACK; }
    @Override protected boolean lastStanding() { return false; }

    @Override
    protected void setup() {
        // Основание
        disc(baseY, R, (dx, dz) -> (dx + dz) % 2 == 0 ? Material.GRASS_BLOCK : Material.MOSS_BLOCK);
        // Гора кирпича (6 слоёв)
        for (int k = 0; k < 6; k++) {
            // `h` runs from 7 down to 2, so layer k is a square of side 2h+1, going from 15×15 at
            // baseY+1 to 5×5 at baseY+6. The gold pad then sits on that top layer.
            int h = 7 - k;
            for (int dx = -h; dx <= h; dx++)
                for (int dz = -h; dz <= h; dz++)
                    arena.set(blockAt(dx, baseY + 1 + k, dz), Material.STONE_BRICKS);
        }
        // Золотая вершина 3x3 на 7-м слое
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                arena.set(blockAt(dx, baseY + 7, dz), Material.GOLD_BLOCK);

        // Players are placed only after the hill exists, on a ring 2 blocks inside the disc edge.
        spreadOnDisc(baseY, R - 2);
        for (Player p : alivePlayers()) {
            p.getInventory().setItem(0, item(Material.BLAZE_ROD, L.t("<gold><bold>Скипетр толчка"), Enchantment.KNOCKBACK, 1));
        }
    }

    @Override
    protected void tick() {
        // Runs on every fifth tick, which is four checks per second.
        if (ticks % 5 != 0) return;
        for (Player p : alivePlayers()) {
            // Falling more than 3 blocks below the base counts as leaving the arena. The player is
            // sent to one of 16 evenly spaced ring spots, and the fall distance is reset so the
            // drop is not carried into the landing.
            if (p.getLocation().getY() < baseY - 3) {
                p.teleport(ringSpot(baseY, R - 2, rnd.nextInt(16), 16));
                p.setFallDistance(0);
                Fx.actionBar(p, L.t("<red>Упал! Возвращайся на гору"));
            }
        }
    }

    @Override
    protected void second() {
        for (Player p : alivePlayers()) {
            Location l = p.getLocation();
            // Samples the block 0.2 below the feet. Standing on the pad at y = baseY+8 gives
            // floor(baseY+7.8) = baseY+7, the gold layer, so only players on top of the gold
            // score.
            if (world.getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.2), l.getBlockZ())
                    .getType() == Material.GOLD_BLOCK) {
                // One point for each whole second spent on the gold.
                addScore(p, 1);
                world.spawnParticle(Particle.HAPPY_VILLAGER, l.clone().add(0, 2.2, 0), 6, 0.3, 0.2, 0.3, 0);
                p.playSound(l, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.6f);
            }
        }
    }
}
