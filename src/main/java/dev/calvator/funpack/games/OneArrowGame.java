/*
 * Runs a timed PvP mode where an arrow hit always kills and each player starts with three lives
 * and a kit holding one arrow. Arrow hits are cancelled and turned into a kill; a lethal melee hit
 * goes through the same kill path. A kill by another player gives that player a point and one more
 * arrow, and the victim loses a life, then is either eliminated or respawned with a fresh kit.
 * When time runs out, every alive player sharing the top score wins.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;

/** One arrow that kills instantly, another one per kill, three lives. Arrows can't be picked up. */
public final class OneArrowGame extends MiniGame {

    private static final int LIVES = 3;
    /**
     * Lives left per player UUID, filled with LIVES in setup and counted down in kill.
     */
    private final Map<UUID, Integer> lives = new HashMap<>();

    public OneArrowGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "onearrow"; }
    @Override public String name() { return L.t("Одна стрела"); }
    @Override public String description() { return L.t("Стрела убивает сразу. Убил — получил ещё одну. 3 жизни"); }
    @Override public Material icon() { return Material.BOW; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.RUINS; }
    @Override protected int themeRadius() { return 33; }
    @Override public int defaultMinutes() { return 5; }
    @Override protected Pvp pvp() { return Pvp.FULL; }
    @Override protected boolean showScoreBar() { return true; }

    @Override
    protected void setup() {
        spreadAround(14);
        for (Player p : alivePlayers()) {
            lives.put(p.getUniqueId(), LIVES);
            kit(p);
        }
    }

    private void kit(Player p) {
        // Clearing first means a respawn also drops any arrows the victim had built up from kills.
        p.getInventory().clear();
        p.getInventory().setItem(0, item(Material.WOODEN_SWORD, L.t("<white>Меч")));
        p.getInventory().setItem(1, item(Material.BOW, L.t("<gold><bold>Лук смерти")));
        p.getInventory().setItem(8, new ItemStack(Material.ARROW, 1)); // the single arrow
    }

    @Override protected void onLaunch(ProjectileLaunchEvent e, Player shooter) {
        // Arrows can't be picked back up, so kills are the only source of new ones.
        if (e.getEntity() instanceof AbstractArrow a) a.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
    }

    @Override protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof AbstractArrow a) {
            // Cancelling stops the arrow's damage; the hit becomes a kill whatever its strength,
            // and the arrow is removed so it can't strike again.
            e.setCancelled(true);
            a.remove();
            kill(victim, attacker, L.t("стрелой"));
        }
    }

    @Override protected void onLethal(Player victim, Player killer) {
        kill(victim, killer, L.t("мечом"));
    }

    private void kill(Player victim, Player killer, String how) {
        // No point or arrow when there is no killer or the victim killed themself.
        if (killer != null && !killer.equals(victim)) {
            addScore(killer, 1);
            killer.getInventory().addItem(new ItemStack(Material.ARROW, 1));
            killer.playSound(killer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
            Fx.actionBar(killer, L.t("<gold>+1 стрела!"));
        }
        // Example: 3 becomes 2; a victim with no entry gets -1 and is eliminated at once, and the
        // message shows it as 0.
        int left = lives.merge(victim.getUniqueId(), -1, Integer::sum);
        send("<red>☠ <white>" + Fx.esc(victim.getName()) + L.t(" <gray>убит ") + how
                + (killer != null ? " (" + Fx.esc(killer.getName()) + ")" : "") + L.t(". Жизней: <white>") + Math.max(0, left));
        if (left <= 0) {
            eliminate(victim, L.t("закончились жизни"));
        } else {
            heal(victim);
            kit(victim);
            // The respawn point comes from randomSurface(8, 18) and the player is turned toward
            // the centre.
            victim.teleport(faceCenter(randomSurface(8, 18)));
            Fx.title(victim, L.t("<red>Убит!"), L.t("<white>Жизней осталось: ") + left, 0, 30, 10);
        }
    }

    @Override protected void second() { keepInside(30); }

    @Override
    protected void timeUp() {
        // A higher score clears the list and is then added by the equality check; scores 2, 3, 3
        // give the last two players. With no alive players an empty list is passed to finish.
        List<Player> best = new ArrayList<>();
        int max = Integer.MIN_VALUE;
        for (Player p : alivePlayers()) {
            int s = score(p);
            if (s > max) { max = s; best.clear(); }
            if (s == max) best.add(p);
        }
        finish(best);
    }
}
