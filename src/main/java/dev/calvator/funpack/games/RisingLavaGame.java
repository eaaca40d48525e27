/*
 * Builds a glass-walled round tower with a spiral of shelf blocks, random cobblestone rest
 * platforms and a gold disc near the top, then floods it upward one layer at a time. level holds
 * the current top layer of lava. tick starts calling rise() after a delay and removes players
 * caught in the lava or fallen below the floor. When level reaches baseY+H-1, the game finishes
 * with everyone still alive.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Лава поднимается — лезь вверх по спирали. Кто не успел — сгорел. */
public final class RisingLavaGame extends MiniGame {

    private static final int R = 14;
    private static final int H = 46;
    private static final int RISE_TICKS = 60; // шаг ~3 сек

    private int level;

    public RisingLavaGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "lava"; }
    @Override public String name() { return L.t("Лава поднимается"); }
    @Override public String description() { return L.t("Лезь вверх по башне — лава поднимается!"); }
    @Override public Material icon() { return Material.LAVA_BUCKET; }

    @Override public int defaultMinutes() { return 0; }
    @Override public boolean arenaGame() { return true; }

    @Override protected void setup() {
        // level begins at baseY, and the lava checks require level > baseY, so they stay off until
        // the first rise.
        level = baseY;
        disc(baseY, R, Material.STONE_BRICKS);
        wall(baseY + 1, baseY + H + 2, R, Material.GLASS);
        // спиральная лестница-полки
        for (int i = 0; i < H; i++) {
            // The angle grows by 0.42 radians per layer, so one full turn takes about 15 layers.
            double a = i * 0.42;
            // Each layer gets up to three shelf blocks at radii 8, 9 and 10, forming a step wider
            // than one block.
            for (double rad : new double[] {8, 9, 10}) {
                int dx = (int) Math.round(Math.cos(a) * rad), dz = (int) Math.round(Math.sin(a) * rad);
                if (!inDisc(dx, dz, R)) continue;
                arena.set(blockAt(dx, baseY + 1 + i, dz), i % 2 == 0 ? Material.STONE_BRICKS : Material.MOSSY_STONE_BRICKS);
            }
        }
        // несколько случайных площадок для отдыха
        for (int y = baseY + 3; y < baseY + H - 1; y += 3) {
            for (int k = 0; k < 6; k++) {
                int dx = rnd.nextInt(19) - 9, dz = rnd.nextInt(19) - 9;
                for (int ox = 0; ox < 2; ox++) for (int oz = 0; oz < 2; oz++)
                    if (inDisc(dx + ox, dz + oz, R - 1)) arena.set(blockAt(dx + ox, y, dz + oz), Material.COBBLESTONE);
            }
        }
        // цель
        disc(baseY + H, 4, Material.GOLD_BLOCK);
        spreadOnDisc(baseY, 2.5);
    }

    @Override protected Location spectatorSpot() {
        // A pitch of 70 tilts spectators to look down into the tower from 6 blocks above the top.
        return new Location(world, center.getX(), baseY + H + 6, center.getZ(), center.getYaw(), 70);
    }

    @Override protected void begin() {
        for (Player p : alivePlayers())
            p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 12000, 0, false, false, false));
        titleAll(L.t("<gold>Лава пойдёт через 8 сек!"), L.t("<white>Лезь по спирали вверх"), 40);
    }

    @Override protected void tick() {
        // Because ticks must be above 160, the first rise happens at tick 220 and then every 60
        // ticks.
        if (ticks > 160 && (ticks - 160) % RISE_TICKS == 0) rise();

        if (ticks % 3 == 0) for (Player p : alivePlayers()) {
            // A player standing on a block in the lava layer has feet at level+1, which passes
            // this check; feet inside the lava layer are below level+0.7 and lead to elimination.
            if (p.getLocation().getY() < level + 0.7 && level > baseY) eliminate(p, L.t("сгорел в лаве"));
            else if (p.getLocation().getY() < baseY - 2) eliminate(p, L.t("выпал из башни"));
        }
        // Lava particles are spawned only once lava exists, as six random tries per burst inside
        // the disc.
        if (ticks % 10 == 0 && level > baseY) {
            for (int i = 0; i < 6; i++) {
                int dx = rnd.nextInt(R * 2 + 1) - R, dz = rnd.nextInt(R * 2 + 1) - R;
                if (inDisc(dx, dz, R))
                    world.spawnParticle(Particle.LAVA, blockAt(dx, level, dz).getLocation().add(0.5, 1, 0.5), 1);
            }
        }
    }

    private void rise() {
        level++;
        // The end check comes before filling, so the game ends when the layer just below the gold
        // disc would flood, shown as 45 of 45.
        if (level >= baseY + H - 1) { finish(alivePlayers()); return; }
        for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
            if (!inDisc(dx, dz, R)) continue;
            Block b = blockAt(dx, level, dz);
            // Only air is replaced, so shelves and platforms stay standing inside the lava.
            if (b.getType().isAir()) arena.set(b, Material.LAVA);
        }
        soundAll(Sound.BLOCK_LAVA_POP, 1f, 0.6f);
        actionAll(L.t("<gold>Лава: <white>") + (level - baseY) + " / " + (H - 1));
    }
}
