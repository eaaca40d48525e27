/*
 * Builds four concrete layers GAP blocks apart, with TNT cells in a diagonal stripe pattern and
 * glass walls around them, and gives players speed. After 30 ticks, every tick samples four points
 * under each player's feet. Each solid arena block found there is scheduled in pending for removal
 * 7 ticks later. The same tick then clears every entry whose deadline has passed. Every fourth
 * tick, players are checked for falling below the lowest layer.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class TntRunGame extends MiniGame {

    private static final int R = 24;
    private static final int GAP = 7;
    private static final Material[] LAYERS = {
            Material.PINK_CONCRETE, Material.YELLOW_CONCRETE,
            Material.LIME_CONCRETE, Material.LIGHT_BLUE_CONCRETE
    };

    /**
     * Maps each block to the tick at which it turns to air. It is filled and drained within
     * tick().
     */
    private final Map<Block, Integer> pending = new HashMap<>();

    public TntRunGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override public String id() { return "tntrun"; }
    @Override public String name() { return L.t("TNT-забег"); }
    @Override public String description() { return L.t("Пол исчезает под ногами — беги и не падай!"); }
    @Override public Material icon() { return Material.TNT; }
    @Override public int defaultMinutes() { return 6; }
    @Override public boolean arenaGame() { return true; }

    @Override
    protected void setup() {
        for (int i = 0; i < LAYERS.length; i++) {
            Material m = LAYERS[i];
            // Java's % keeps the sign, so sums like -4 or 8 give TNT but -2 does not. The result
            // is a diagonal stripe every four cells.
            disc(baseY - i * GAP, R, (dx, dz) -> ((dx + dz) % 4 == 0) ? Material.TNT : m);
        }
        // Стеклянные стены вокруг слоёв
        wall(baseY - (LAYERS.length - 1) * GAP + 1, baseY + 2, R, Material.GLASS);
        // Players are spread within 0.55 × 24 = 13.2 blocks of the centre of the top layer.
        spreadOnDisc(baseY, R * 0.55);
    }

    @Override
    protected void begin() {
        for (Player p : alivePlayers()) {
            // 10 × 60 × 20 = 12000 ticks of speed, which is ten minutes.
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 10 * 60 * 20, 0, false, false, false));
        }
    }

    @Override
    protected void tick() {
        // Разрушение блока под ногами игроков
        if (ticks > 30) { // даём фору перед разрушением
            for (Player p : alivePlayers()) {
                Location l = p.getLocation();
                // Four corner offsets of ±0.3 catch the block under any edge of the player's
                // footprint. A player straddling a seam therefore triggers both blocks.
                for (double dx : new double[]{-0.3, 0.3}) for (double dz : new double[]{-0.3, 0.3}) {
                    Block b = world.getBlockAt((int) Math.floor(l.getX() + dx),
                            (int) Math.floor(l.getY() - 0.2), (int) Math.floor(l.getZ() + dz));
                    if (!b.getType().isAir() && arena.contains(b)) {
                        // putIfAbsent keeps the first deadline, so standing still does not delay
                        // it. Example: a block first stepped on at tick 100 vanishes at tick 107.
                        pending.putIfAbsent(b, ticks + 7);
                    }
                }
            }
        }
        // Убрать блоки, у которых подошло время
        Iterator<Map.Entry<Block, Integer>> it = pending.entrySet().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // walked.
        while (it.hasNext()) {
            Map.Entry<Block, Integer> e = it.next();
            if (e.getValue() <= ticks) {
                Block b = e.getKey();
                b.setType(Material.AIR, false);
                world.spawnParticle(Particle.SMOKE, b.getLocation().add(0.5, 0.5, 0.5), 3, 0.2, 0.2, 0.2, 0.01);
                it.remove();
            }
        }
        // The fall line is baseY - 21 - 3 = baseY - 24, three blocks under the bottom layer.
        if (ticks % 4 == 0) fallCheck(baseY - (LAYERS.length - 1) * GAP - 3, L.t("упал в пустоту"));
    }

}
