/*
 * Runs an infection round in which zombies turn humans into zombies by hitting them. Team
 * membership is kept only as a set of infected UUIDs, and both teams are rebuilt on demand by
 * filtering `alivePlayers()` against it. `begin` infects one random player, and `onPlayerHit`
 * infects each human struck by a zombie, crediting the attacker. The round ends early from
 * `infect` once no humans remain, or at `timeUp`, where surviving humans win if any are left.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class InfectionGame extends MiniGame {

    /**
     * Entries are only ever added here. A player who drops out of `alivePlayers()` therefore
     * vanishes from both the human and the zombie counts without being removed from this set.
     */
    private final Set<UUID> zombies = new HashSet<>();

    public InfectionGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "infection"; }
    @Override public String name() { return L.t("Зомби-инфекция"); }
    @Override public String description() { return L.t("Зомби заражают ударом. Людям — выжить до конца"); }
    @Override public Material icon() { return Material.ZOMBIE_HEAD; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.RUINS; }
    @Override protected int themeRadius() { return 33; }
    @Override public int defaultMinutes() { return 3; }
    @Override protected Pvp pvp() { return Pvp.KNOCKBACK; }
    @Override protected boolean lastStanding() { return false; }
    @Override protected boolean showScoreBar() { return false; }

    @Override
    protected void setup() {
        spreadAround(12);
    }

    @Override
    protected void begin() {
        // Chooses patient zero. If `randomAlive()` yields null, `infect` returns at once and
        // nothing happens.
        infect(randomAlive(), null);
    }

    private void infect(Player p, Player by) {
        if (p == null) return;
        zombies.add(p.getUniqueId());
        // Clearing first leaves the zombie with only the head and the slot-0 flesh item, so any
        // gear it had as a human is lost.
        p.getInventory().clear();
        p.getInventory().setHelmet(new ItemStack(Material.ZOMBIE_HEAD));
        p.getInventory().setItem(0, item(Material.ROTTEN_FLESH, L.t("<dark_green><bold>Заразная рука")));
        // 20 * 600 = 12000 ticks, which is 600 seconds at 20 ticks per second and well past the
        // 3-minute default round.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 600, 0, false, false, false));
        // Removes the last-minute human glow, so only players still human stay lit.
        p.setGlowing(false);
        Fx.title(p, L.t("<dark_green><bold>ТЫ ЗОМБИ!"), L.t("<white>Заражай людей ударом"), 0, 40, 10);
        world.playSound(p.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1.5f, 0.8f);
        world.spawnParticle(Particle.LARGE_SMOKE, p.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
        // A non-null `by` means a hit infection: the attacker gets 1 point. The human count in the
        // message is taken after `zombies.add`, so the new zombie is already excluded.
        if (by != null) {
            addScore(by, 1);
            send("<dark_green>☣ <white>" + Fx.esc(by.getName()) + L.t(" <gray>заразил <white>") + Fx.esc(p.getName()) + L.t("<gray>. Людей осталось: <white>") + humans().size());
        } else {
            send(L.t("<dark_green>☣ Нулевой пациент: <white>") + Fx.esc(p.getName()));
        }
        // Checked after every infection, patient zero included. In a one-player round the first
        // infection leaves no humans and ends the game at once with the zombies as winners.
        if (humans().isEmpty()) {
            send(L.t("<dark_green>Зомби захватили всех!"));
            finish(zombiePlayers());
        }
    }

    private List<Player> humans() {
        List<Player> list = new ArrayList<>();
        for (Player p : alivePlayers()) if (!zombies.contains(p.getUniqueId())) list.add(p);
        return list;
    }

    private List<Player> zombiePlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : alivePlayers()) if (zombies.contains(p.getUniqueId())) list.add(p);
        return list;
    }

    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        // Only a zombie hitting a human infects; zombie-on-zombie and human-on-anyone hits change
        // nothing here.
        if (zombies.contains(attacker.getUniqueId()) && !zombies.contains(victim.getUniqueId())) {
            infect(victim, attacker);
        }
    }

    @Override
    protected void second() {
        keepInside(30);

        // Если зомби почему-то вышли из игры — заразить случайного
        if (zombiePlayers().isEmpty() && !humans().isEmpty()) {
            // With no zombie alive, every alive player is human, so the random pick always
            // restarts the infection from a human.
            infect(randomAlive(), null);
        }

        // Fires only on the exact second when 60 remain. Humans infected afterwards lose the glow
        // in `infect`.
        if (timeLeft() == 60) {
            titleAll(L.t("<red>Последняя минута!"), L.t("<white>Люди подсвечены"), 40);
            for (Player p : humans()) p.setGlowing(true);
        }
    }

    @Override
    protected String barText() {
        // Both counts are recomputed by filtering on every call.
        return "<gold><bold>" + name() + "</bold> <gray>• <white>" + fmt(timeLeft()) + L.t(" <gray>• людей: <green>") + humans().size() + L.t(" <gray>• зомби: <dark_green>") + zombiePlayers().size();
    }

    @Override
    protected void timeUp() {
        // If nobody is human at the deadline the zombies are the winners; otherwise every
        // surviving human is.
        List<Player> h = humans();
        if (h.isEmpty()) finish(zombiePlayers());
        else {
            send(L.t("<green>Люди продержались!"));
            finish(h);
        }
    }
}
