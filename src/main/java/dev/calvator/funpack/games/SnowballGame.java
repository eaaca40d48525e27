/*
 * Runs a snowball fight with knockback: each player starts with 16 snowballs, every throw is
 * refunded on the next tick, and every hit on another live player scores one point for the
 * thrower. onLaunch and onProjectileHit both get the shooter from the caller, and the first player
 * to reach GOAL wins. Once a second, second() keeps players within 25 blocks of the arena centre.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;

/** Снежная битва. Брошенный снежок возвращается, попал = очко. Первый набрал — победил. */
public final class SnowballGame extends MiniGame {

    private static final int GOAL = 25;

    public SnowballGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "snowball"; }
    @Override public String name() { return L.t("Снежная битва"); }
    @Override public String description() { return L.t("Попади снежком ") + GOAL + L.t(" раз первым"); }
    @Override public Material icon() { return Material.SNOWBALL; }

    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.PARK; }
    @Override protected int themeRadius() { return 28; }
    @Override public int defaultMinutes() { return 3; }

    @Override protected Pvp pvp() { return Pvp.KNOCKBACK; }
    @Override protected boolean lastStanding() { return false; }

    @Override protected void setup() {
        spreadAround(10);
        for (Player p : alivePlayers()) p.getInventory().setItem(0, new ItemStack(Material.SNOWBALL, 16));
    }

    @Override protected void onLaunch(ProjectileLaunchEvent e, Player shooter) {
        // Only snowballs are refunded; other projectiles are ignored.
        if (!(e.getEntity() instanceof Snowball)) return;
        // вернуть снежок — на следующем тике, когда бросок уже списан
        Bukkit.getScheduler().runTask(plugin, () -> {
            // No refund is given if the shooter has logged off or been eliminated before the task
            // runs.
            if (!shooter.isOnline() || !isAliveP(shooter)) return;
            // One snowball is returned for each one thrown, so a player's supply stays near the
            // starting 16.
            shooter.getInventory().addItem(new ItemStack(Material.SNOWBALL));
        });
    }

    @Override protected void onProjectileHit(ProjectileHitEvent e, Player shooter) {
        if (!(e.getEntity() instanceof Snowball) || !(e.getHitEntity() instanceof Player victim)) return;
        // Self-hits and hits on players who are no longer alive do not score.
        if (victim.equals(shooter) || !isAliveP(victim)) return;
        addScore(shooter, 1);
        world.spawnParticle(Particle.SNOWFLAKE, victim.getLocation().add(0, 1.2, 0), 20, 0.3, 0.4, 0.3, 0.05);
        shooter.playSound(shooter.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 0.7f, 1.4f);
        Fx.actionBar(shooter, L.t("<aqua>Попадание! <white>") + score(shooter) + " / " + GOAL);
        // The score is checked right after it is raised, so the hit that brings it to 25 ends the
        // game at once.
        if (score(shooter) >= GOAL) finish(List.of(shooter));
    }

    @Override protected void second() {
        // The 25-block limit is kept below the 28-block theme radius.
        keepInside(25.0);
    }
}
