/*
 * Runs score-based tag in a park-themed arena. begin() makes a random player "it". makeIt moves
 * the glow, the red wool helmet and the speed effect from the old "it" to the new one, and records
 * who tagged them and when. A hit from "it" passes the role on, except back to the last tagger
 * within 60 ticks. Each second, "it" earns a point, and timeUp hands the lowest scorers to
 * finish(). If "it" quits, it becomes null and second() picks someone new.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class TagGame extends MiniGame {

    /**
     * The current "it". lastTagger and tagTick drive the no-tag-back cooldown checked in
     * onPlayerHit.
     */
    private Player it;
    private Player lastTagger;
    private int tagTick;

    public TagGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override public String id() { return "tag"; }
    @Override public String name() { return L.t("Салки"); }
    @Override public String description() { return L.t("Не будь водящим! Ударь кого-нибудь, чтобы передать"); }
    @Override public Material icon() { return Material.RED_WOOL; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.PARK; }
    @Override protected int themeRadius() { return 28; }
    @Override public int defaultMinutes() { return 3; }
    @Override protected boolean lastStanding() { return false; } // режим очков

    @Override
    protected void setup() {
        spreadAround(9);
    }

    @Override
    protected void begin() {
        makeIt(randomAlive(), null);
    }

    private void makeIt(Player p, Player by) {
        // randomAlive() may return null, and then nothing changes.
        if (p == null) return;
        // The previous "it" loses their markers before the role moves, so only one player glows
        // and wears the helmet.
        if (it != null) {
            it.setGlowing(false);
            it.getInventory().setHelmet(null);
            it.removePotionEffect(PotionEffectType.SPEED);
        }
        it = p;
        lastTagger = by;
        tagTick = ticks;
        p.setGlowing(true);
        p.getInventory().setHelmet(new ItemStack(Material.RED_WOOL));
        // 12000 ticks is ten minutes of speed, which is removed on handoff. The slowness that
        // follows lasts 30 ticks (1.5 s) at level IV.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 12000, 0, false, false, false));
        // Короткое замедление нового водящего
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 3, false, false, false));

        Fx.title(p, L.t("<red><bold>ТЫ ВОДИШЬ!"), L.t("<white>Догони и ударь кого-нибудь"), 0, 30, 5);
        world.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 0.5f);
        send(L.t("<red>Водит: <white>") + Fx.esc(p.getName()));
    }

    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        // Only hits made by the current "it" count. Other hits are ignored here.
        if (it == null || !it.equals(attacker)) return;
        // Нельзя сразу передать обратно
        if (victim.equals(lastTagger) && ticks - tagTick < 60) {
            Fx.actionBar(attacker, L.t("<gray>Нельзя сразу передавать обратно!"));
            return;
        }
        // The hit player becomes "it", and the attacker is recorded as lastTagger.
        makeIt(victim, attacker);
    }

    @Override
    protected void second() {
        keepInside(25);
        // If "it" is missing or dead, a random player takes over. A null tagger means no cooldown
        // applies to them.
        if (it != null && isAliveP(it)) addScore(it, 1); // очки водящему за каждую секунду
        else makeIt(randomAlive(), null);
    }

    @Override protected boolean showScoreBar() { return true; }
    @Override
    protected String barText() {
        return "<gold><bold>" + name() + "</bold> <gray>• <white>" + fmt(timeLeft())
                + L.t(" <gray>• водит: <red>") + (it != null ? Fx.esc(it.getName()) : "—");
    }

    @Override
    protected void timeUp() {
        // Scores count seconds spent as "it", so the players with the fewest seconds win.
        List<Player> best = bottomScorers();
        send(L.t("<gray>Побеждает тот, кто меньше всех водил."));
        finish(best);
    }

    /**
     * Clearing the field lets the next second() call assign a new "it".
     */
    @Override protected void onQuit(Player p) { if (p.equals(it)) it = null; }

}
