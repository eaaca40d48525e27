/*
 * A point-scoring game around chickens. Setup spawns 24 chickens, the first three marked golden
 * with a visible name and a glow, and records the golden ones' UUIDs. A player's hit on a chicken
 * is cancelled and scores 5 if it was golden or 1 otherwise. The chicken is then removed and one
 * replacement is spawned, so catches never thin out the field. Every second keepInside(25) runs.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/** Chickens wander the arena; whacking one scores points. Gold chickens are worth 5. */
public final class ChickenGame extends MiniGame {

    /**
     * UUIDs of golden chickens not yet caught; onEntityHit takes an entry out as it scores, so a
     * golden chicken can pay 5 only once.
     */
    private final Set<UUID> golden = new HashSet<UUID>();

    public ChickenGame(FunPack plugin, GameManager gm) { super(plugin, gm); }

    @Override public String id() { return "chicken"; }
    @Override public String name() { return L.t("Поймай курицу"); }
    @Override public String description() { return L.t("Лови куриц ударом! Золотая курица — 5 очков"); }
    @Override public Material icon() { return Material.FEATHER; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.PARK; }
    @Override protected int themeRadius() { return 28; }
    @Override public int minPlayers() { return 1; }
    @Override public int defaultMinutes() { return 2; }
    @Override protected boolean lastStanding() { return false; } // no elimination

    @Override
    protected void setup() {
        spreadAround(5);
        // i < 3 holds for i = 0, 1 and 2, so exactly three of the 24 starting chickens are golden.
        for (int i = 0; i < 24; i++) spawnChicken(i < 3); // a few golden ones
    }

    private void spawnChicken(boolean gold) {
        Location loc = randomSurface(4, 18);
        Chicken c = world.spawn(loc, Chicken.class);
        if (gold) {
            c.customName(Fx.mm(L.t("<gold><bold>Золотая курица")));
            c.setCustomNameVisible(true);
            c.setGlowing(true);
            golden.add(c.getUniqueId());
        }
        // Registered in the inherited spawned collection; onEntityHit calls forget on the chicken
        // once it is removed.
        spawned.add(c);
    }

    @Override
    protected void onEntityHit(Player attacker, Entity target, EntityDamageByEntityEvent e) {
        if (!(target instanceof Chicken c)) return;
        // With the damage cancelled, the chicken leaves through c.remove() below rather than
        // through the hit itself.
        e.setCancelled(true);
        // Set.remove returns true only if the UUID was present, so this both tests for gold and
        // clears the golden mark in one step.
        boolean gold = golden.remove(c.getUniqueId());
        addScore(attacker, gold ? 5 : 1);
        Location l = c.getLocation();
        // Location.add changes l in place, so the hurt sound below also plays 0.4 blocks above the
        // chicken.
        world.spawnParticle(gold ? Particle.TOTEM_OF_UNDYING : Particle.CLOUD,
                l.add(0, 0.4, 0), gold ? 30 : 10, 0.3, 0.3, 0.3, 0.1);
        world.playSound(l, Sound.ENTITY_CHICKEN_HURT, 1f, 1.2f);
        attacker.playSound(attacker.getLocation(),
                gold ? Sound.ENTITY_PLAYER_LEVELUP : Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.4f);
        Fx.actionBar(attacker, (gold ? L.t("<gold><bold>ЗОЛОТАЯ! +5") : "<yellow>+1")
                + L.t(" <gray>• очки: <white>") + score(attacker));
        if (gold) send("<gold>" + Fx.esc(attacker.getName()) + L.t(" поймал золотую курицу!"));
        c.remove();
        forget(c);
        // respawn one to keep the field populated (1 in 10 is golden)
        spawnChicken(rnd.nextInt(10) == 0);
    }

    @Override
    protected void second() {
        keepInside(25);
    }
}
