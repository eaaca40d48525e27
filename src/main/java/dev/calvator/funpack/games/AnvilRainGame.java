/*
 * Builds a disc arena with a checkered floor and an iron-bar wall two blocks high, then spreads
 * the players across it. Every second it spawns a growing number of falling anvils above
 * red-marked spots, and some of them land right over a live player. When an anvil lands, the block
 * change is cancelled and nearby players are eliminated. Every 4 ticks, players more than 3 blocks
 * below the floor are eliminated as fallen.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;

/**
 * Сверху падают наковальни, место падения заранее отмечено красными частицами.
 * Кого придавило или кто упал с арены — выбывает.
 */
public final class AnvilRainGame extends MiniGame {

    /**
     * R is the disc radius. The spawn range below is -R..R.
     */
    private static final int R = 18;
    private static final Particle.DustOptions WARN = new Particle.DustOptions(Color.RED, 1.6f);

    public AnvilRainGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "anvil"; }
    @Override public String name() { return L.t("Дождь из наковален"); }
    @Override public String description() { return L.t("Уворачивайся от наковален! Красная метка — сюда упадёт"); }
    @Override public Material icon() { return Material.ANVIL; }
    @Override public int defaultMinutes() { return 4; }
    @Override public boolean arenaGame() { return true; }

    @Override
    protected void setup() {
        // Adding 100 makes dx and dz non-negative before the division, so the tiles stay 2 blocks
        // wide on both sides of the centre. For example, dx=0,dz=0 gives 50+50=100, which is even
        // and light; dx=1 gives the same; dx=2 gives 101, which is gray.
        disc(baseY, R, (dx, dz) -> ((dx + 100) / 2 + (dz + 100) / 2) % 2 == 0
                ? Material.LIGHT_GRAY_CONCRETE : Material.GRAY_CONCRETE);
        wall(baseY + 1, baseY + 2, R, Material.IRON_BARS);
        spreadOnDisc(baseY, 9);
    }

    @Override
    protected void tick() {
        if (ticks % 4 == 0) fallCheck(baseY - 3, L.t("упал с арены"));
    }

    @Override
    protected void second() {
        // Seconds elapsed, at 20 ticks per second. count is 5 + t/3 capped at 44: 5 at t=0, 15 at
        // t=30, and 44 from t=117.
        int t = ticks / 20;
        int count = Math.min(44, 5 + t / 3);
        for (int i = 0; i < count; i++) {
            int dx, dz;
            // Samples the square -R..R again until the point lies within radius R-1, which keeps
            // spots off the wall ring.
            do {
                dx = rnd.nextInt(2 * R + 1) - R;
                dz = rnd.nextInt(2 * R + 1) - R;
            } while (!inDisc(dx, dz, R - 1));
            // иногда — точно над случайным живым игроком
            if (rnd.nextInt(4) == 0) {
                Player target = randomAlive();
                if (target != null) {
                    dx = target.getLocation().getBlockX() - center.getBlockX();
                    dz = target.getLocation().getBlockZ() - center.getBlockZ();
                }
            }
            // The block centre one above the floor, raised 0.1. The anvil spawns 22 blocks higher.
            Location spot = blockAt(dx, baseY + 1, dz).getLocation().add(0.5, 0.1, 0.5);
            world.spawnParticle(Particle.DUST, spot, 12, 0.3, 0.05, 0.3, 0, WARN);
            FallingBlock fb = world.spawn(spot.clone().add(0, 22, 0), FallingBlock.class, f -> {
                f.setBlockData(Material.ANVIL.createBlockData());
                f.setDropItem(false);
                // Anvils deal no damage themselves. Elimination comes only from the distance check
                // in onBlockLand.
                f.setHurtEntities(false);
            });
            spawned.add(fb);
        }
    }

    @Override
    protected void onBlockLand(EntityChangeBlockEvent e) {
        // Cancelling the change and removing the entity keeps landed anvils from becoming blocks
        // on the floor.
        e.setCancelled(true);
        e.getEntity().remove();
        Block b = e.getBlock();
        Location c = b.getLocation().add(0.5, 0, 0.5);
        world.playSound(c, Sound.BLOCK_ANVIL_LAND, 1f, 1f);
        world.spawnParticle(Particle.CRIT, c, 15, 0.4, 0.2, 0.4, 0.1);
        for (Player p : alivePlayers()) {
            Location l = p.getLocation();
            // Crushed when flatDist to the landing centre is under 0.95 and the height gap to the
            // landing block is under 2.2.
            if (flatDist(l, c) < 0.95 && Math.abs(l.getY() - b.getY()) < 2.2)
                eliminate(p, L.t("раздавлен наковальней"));
        }
    }
}
