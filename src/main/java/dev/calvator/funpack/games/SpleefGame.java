/*
 * Builds four stacked snow floors, each a disc spaced STEP blocks below the last with a coloured
 * concrete rim, then walls them in glass, spreads players on the top floor and gives each an
 * Efficiency V diamond shovel. Players may break only snow inside the arena, and broken blocks
 * drop nothing. Every fourth tick, players who have dropped below the lowest floor are checked for
 * a fall. From second 90 on, second() removes random blocks from the floor list that setup filled,
 * in batches that grow over time.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public final class SpleefGame extends MiniGame {

    /**
     * R is the disc radius. Cells outside inDisc(dx, dz, R - 1) form the one-block rim that gets
     * the EDGE colour.
     */
    private static final int R = 26;
    private static final int FLOORS = 4;
    private static final int STEP = 8;
    private static final Material[] EDGE = {
            Material.LIGHT_BLUE_CONCRETE, Material.LIME_CONCRETE, Material.YELLOW_CONCRETE, Material.RED_CONCRETE
    };

    private List<Block> floor = new ArrayList<>();

    public SpleefGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override public String id() { return "spleef"; }
    @Override public String name() { return L.t("Сплиф"); }
    @Override public String description() { return L.t("Ломай снег под соперниками. Упал — выбыл"); }
    @Override public Material icon() { return Material.SNOW_BLOCK; }
    @Override public int defaultMinutes() { return 6; }
    @Override public boolean arenaGame() { return true; }
    @Override protected GameMode gameMode() { return GameMode.SURVIVAL; }

    @Override
    protected void setup() {
        floor = new ArrayList<>();
        // With FLOORS = 4 and STEP = 8, the bottom floor sits at baseY - 24, and that is where the
        // wall starts.
        int low = baseY - STEP * (FLOORS - 1);
        for (int k = 0; k < FLOORS; k++) {
            int y = baseY - STEP * k;
            // The modulo wraps the rim colours if FLOORS ever exceeds the length of EDGE.
            Material edge = EDGE[k % EDGE.length];
            for (Block b : disc(y, R, (dx, dz) -> inDisc(dx, dz, R - 1) ? Material.SNOW_BLOCK : edge)) {
                // Only blocks that read back as snow are stored, so the melt never touches rim
                // concrete.
                if (b.getType() == Material.SNOW_BLOCK) floor.add(b);
            }
        }
        // Стеклянный бортик вокруг всех этажей
        wall(low, baseY + 3, R, Material.LIGHT_BLUE_STAINED_GLASS);
        // Players are spread within 0.6 × 26 = 15.6 blocks of the centre of the top floor.
        spreadOnDisc(baseY, R * 0.6);
        for (Player p : alivePlayers()) {
            p.getInventory().setItem(0, item(Material.DIAMOND_SHOVEL, L.t("<aqua><bold>Снеголом"), Enchantment.EFFICIENCY, 5));
        }
    }

    @Override protected boolean canBreak(Block b) {
        // Both checks are required. Rim concrete cannot be broken, and snow outside the arena is
        // protected.
        return b.getType() == Material.SNOW_BLOCK && arena.contains(b);
    }

    @Override protected void onBreak(BlockBreakEvent e) {
        e.setDropItems(false);
        e.setExpToDrop(0);
    }

    @Override
    protected void tick() {
        if (ticks % 4 == 0) {
            // The fall line is baseY - 24 - 3 = baseY - 27, three blocks under the bottom floor.
            fallCheck(baseY - STEP * (FLOORS - 1) - 3, L.t("провалился под все этажи"));
        }
    }

    @Override
    protected void second() {
        // Whole seconds elapsed, at 20 ticks per second.
        int t = ticks / 20;
        if (t == 90) titleAll(L.t("<aqua><bold>ОТТЕПЕЛЬ!"), L.t("<white>Снег начинает таять сам"), 40);
        if (t < 90) return;

        // Снег тает сам: случайные блоки пачками
        int melt = Math.min(80, 12 + (t - 90) / 3);
        // The batch is 12 blocks at t = 90, 22 at t = 120, and reaches the cap of 80 at t = 294.
        // The loop ends early once the list is empty.
        for (int i = 0; i < melt && !floor.isEmpty(); i++) {
            // Each entry is removed even if a player already broke that block, so the list drains.
            // The type check below skips blocks that are already air.
            Block b = floor.remove(rnd.nextInt(floor.size()));
            if (b.getType() == Material.SNOW_BLOCK) {
                // Passing false skips physics updates for the block change.
                b.setType(Material.AIR, false);
                world.spawnParticle(Particle.SNOWFLAKE, b.getLocation().add(0.5, 1, 0.5), 6, 0.3, 0.2, 0.3, 0.01);
                world.playSound(b.getLocation(), Sound.BLOCK_SNOW_BREAK, 0.6f, 1f);
            }
        }
    }

}
