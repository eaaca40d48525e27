/*
 * Runs a wave-survival mode where points come only from killing spawned mobs. setup stores the
 * world difficulty, lifts peaceful to normal and arms every alive player; begin spawns the first
 * wave; second then spawns a new wave every 12 seconds and points mobs at players every 2 seconds.
 * Each spawned mob's point value is kept in worth under its UUID and paid out when a living player
 * kills it, while a player's own lethal hit costs 3 points and a respawn at the centre.
 * cleanupGame puts the stored difficulty back.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/** Wave survival — kill mobs for points, every third wave brings a gold zombie worth 5 points. */
public final class MobRushGame extends MiniGame {

    /**
     * Points per spawned mob by UUID: zombie and spider 1, skeleton 2, gold zombie 5; entries
     * leave the map on death, so each mob can pay out at most once.
     */
    private final Map<UUID, Integer> worth = new HashMap<>();
    private int wave;
    /**
     * Set in setup; cleanupGame restores it only when non-null, so a cleanup that runs before
     * setup leaves the difficulty untouched.
     */
    private Difficulty prevDifficulty;

    public MobRushGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "mobrush"; }
    @Override public String name() { return L.t("Нашествие мобов"); }
    @Override public String description() { return L.t("Убивай монстров из волн. Больше очков — победа"); }
    @Override public Material icon() { return Material.ZOMBIE_SPAWN_EGG; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.RUINS; }
    @Override protected int themeRadius() { return 33; }
    @Override public int minPlayers() { return 1; }
    @Override public int defaultMinutes() { return 3; }
    @Override protected boolean lastStanding() { return false; }

    @Override
    protected void setup() {
        prevDifficulty = world.getDifficulty();
        // On peaceful, hostile mobs despawn, so the waves would vanish.
        if (prevDifficulty == Difficulty.PEACEFUL) world.setDifficulty(Difficulty.NORMAL);
        spreadAround(4);
        for (Player p : alivePlayers()) {
            p.getInventory().setItem(0, item(Material.IRON_SWORD, L.t("<white><bold>Меч охотника")));
            p.getInventory().setItem(1, item(Material.BOW, L.t("<white>Лук")));
            p.getInventory().setItem(8, new ItemStack(Material.ARROW, 64));
        }
    }

    /**
     * True when the damager, or the entity that shot a damaging projectile, passes owns; every
     * other kind of damage returns false.
     */
    @Override protected boolean envDamage(EntityDamageEvent e) {
        if (e instanceof EntityDamageByEntityEvent ee) {
            Entity d = ee.getDamager();
            if (owns(d)) return true;
            return d instanceof Projectile pr && pr.getShooter() instanceof Entity s && owns(s);
        }
        return false;
    }

    @Override protected void onLethal(Player victim, Player killer) {
        addScore(victim, -3);
        heal(victim);
        // No elimination here, so a player can die any number of times, each costing 3 points.
        victim.teleport(faceCenter(surface(center.getX(), center.getZ())));
        Fx.title(victim, L.t("<red>Тебя загрызли!"), L.t("<white>-3 очка"), 0, 30, 10);
    }

    @Override protected void begin() { spawnWave(); }

    @Override protected void second() {
        keepInside(30);
        // Whole seconds from integer division: ticks 240 gives 12, a multiple of 12, so a wave
        // spawns; retargeting runs on every even second.
        if ((ticks / 20) % 12 == 0) spawnWave();
        if ((ticks / 20) % 2 == 0) retarget();
    }

    private void spawnWave() {
        wave++;
        // Example: 3 alive players on wave 2 gives 2 + 6 + 2 = 10 mobs; 5 players on wave 13 gives
        // 25, capped to 24, plus a gold zombie on multiples of 3.
        int n = Math.min(24, 2 + alive.size() * 2 + wave);
        for (int i = 0; i < n; i++) {
            Location l = randomSurface(14, 20);
            // r is 0 to 9: 0–4 zombie (50%), 5–7 skeleton (30%), 8–9 spider (20%).
            int r = rnd.nextInt(10);
            Mob m; int pts;
            if (r < 5) { m = world.spawn(l, Zombie.class); pts = 1; }
            else if (r < 8) { m = world.spawn(l, Skeleton.class); pts = 2; }
            else { m = world.spawn(l, Spider.class); pts = 1; }
            spawned.add(m);
            worth.put(m.getUniqueId(), pts);
        }
        if (wave % 3 == 0) {
            Zombie gold = world.spawn(randomSurface(14, 20), Zombie.class);
            gold.customName(Fx.mm(L.t("<gold><bold>Золотой зомби")));
            gold.setCustomNameVisible(true);
            gold.setGlowing(true);
            spawned.add(gold);
            worth.put(gold.getUniqueId(), 5);
        }
        titleAll("", L.t("<red>Волна ") + wave + "!", 25);
        soundAll(Sound.ENTITY_ZOMBIE_AMBIENT, 1.0f, 0.7f);
        // Gives fresh mobs a target at once instead of waiting for the next even second.
        retarget();
    }

    /**
     * Each valid Mob in spawned targets the nearest alive player in its world by squared distance;
     * non-mob entities and dead mobs are skipped, and nothing happens with no alive players.
     */
    private void retarget() {
        List<Player> ps = alivePlayers();
        if (ps.isEmpty()) return;
        for (Entity e : spawned) {
            if (!(e instanceof Mob m) || !m.isValid()) continue;
            Player near = null; double best = Double.MAX_VALUE;
            for (Player p : ps) {
                // Location.distanceSquared throws when the two locations are in different worlds.
                if (!p.getWorld().equals(m.getWorld())) continue;
                double d = p.getLocation().distanceSquared(m.getLocation());
                if (d < best) { best = d; near = p; }
            }
            if (near != null) m.setTarget(near);
        }
    }

    @Override protected void cleanupGame() {
        if (prevDifficulty != null) world.setDifficulty(prevDifficulty);
    }

    @Override
    protected void onEntityDeath(EntityDeathEvent e) {
        LivingEntity ent = e.getEntity();
        Player k = ent.getKiller();
        // Removed before the checks, so a mob killed by a non-player or a dead player also loses
        // its entry.
        Integer pts = worth.remove(ent.getUniqueId());
        // Only kills by players who are still alive in this game score.
        if (k == null || pts == null || !isAliveP(k)) return;
        addScore(k, pts);
        Fx.actionBar(k, "<green>+" + pts + L.t(" <gray>• очки: <white>") + score(k));
        k.playSound(k.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.3f);
    }
}
