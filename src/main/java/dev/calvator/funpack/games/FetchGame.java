/*
 * Runs a fetch contest of ROUNDS rounds. Each round drops one item of a random target material
 * plus 26 decoys of other POOL materials across the arena. tick starts a round once no target is
 * set and ticks has reached nextAt. Picking up the target scores, clears the field and schedules
 * the next round 60 ticks later. A decoy pickup removes only that item and slows the player. The
 * call after round 6 finishes the game with topScorers.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Each round names an item and scatters it among decoys; the first player to
 * pick up the named item scores. Picking up a wrong one slows you down.
 */
public final class FetchGame extends MiniGame {

    private static final int ROUNDS = 6;

    /**
     * Twenty distinct materials; the target and decoys are all drawn from here.
     */
    private static final Material[] POOL = {
            Material.APPLE, Material.DIAMOND, Material.GOLD_INGOT, Material.EMERALD,
            Material.BONE, Material.FEATHER, Material.COOKIE, Material.CARROT,
            Material.SLIME_BALL, Material.IRON_INGOT, Material.REDSTONE, Material.LAPIS_LAZULI,
            Material.BREAD, Material.STRING, Material.CLAY_BALL, Material.GLOWSTONE_DUST,
            Material.PUMPKIN_PIE, Material.GOLDEN_APPLE, Material.BLAZE_ROD, Material.ENDER_PEARL,
    };

    private int round;
    /**
     * Null between rounds; that both makes onPickup ignore pickups and lets tick start the next
     * round.
     */
    private Material target;
    /**
     * Delays the first round until ticks reaches 20.
     */
    private int nextAt = 20;
    /**
     * Items dropped for the current round, which lets onPickup tell round items from any other.
     */
    private final List<Item> items = new ArrayList<Item>();

    public FetchGame(FunPack plugin, GameManager gm) { super(plugin, gm); }

    @Override public String id() { return "fetch"; }
    @Override public String name() { return L.t("Собери предмет"); }
    @Override public String description() { return L.t("Подбери названный предмет первым. Не тот — замедление"); }
    @Override public Material icon() { return Material.BUNDLE; }
    @Override protected ArenaThemes.Theme theme() { return ArenaThemes.Theme.PARK; }
    @Override protected int themeRadius() { return 28; }
    @Override public int minPlayers() { return 1; }
    @Override public int defaultMinutes() { return 0; }
    @Override protected boolean lastStanding() { return false; }

    @Override
    protected void setup() {
        spreadAround(2);
    }

    private void clearItems() {
        // forget runs for every tracked item, even one that is no longer valid.
        for (Item it : items) { if (it.isValid()) it.remove(); forget(it); }
        items.clear();
    }

    private void nextRound() {
        round++;
        // On the seventh call finish runs instead of a new round, and target stays null.
        if (round > ROUNDS) { finish(topScorers()); return; }
        clearItems();
        target = POOL[rnd.nextInt(POOL.length)];
        drop(target);
        for (int i = 0; i < 26; i++) {
            Material m;
            // Redraws until the material differs from the target; POOL has other materials, so it
            // ends. Decoys may repeat among themselves.
            do { m = POOL[rnd.nextInt(POOL.length)]; } while (m == target);
            drop(m);
        }
        // A lang tag, so the item name renders from its translation key.
        String name = "<lang:" + target.translationKey() + ">";
        titleAll(L.t("<yellow>СОБЕРИ: <white><bold>") + name, L.t("<gray>Раунд ") + round + "/" + ROUNDS, 40);
        send(L.t("<yellow>Раунд ") + round + L.t(": найди и подбери <white>") + name);
        soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
    }

    private void drop(Material m) {
        Location l = randomSurface(3, 18).add(0, 0.5, 0);
        Item it = world.dropItem(l, new ItemStack(m));
        it.setVelocity(new Vector(0, 0.15, 0));
        // 30 ticks, so no one can pick anything up for 1.5 seconds after the drop.
        it.setPickupDelay(30);
        spawned.add(it);
        items.add(it);
    }

    @Override
    protected boolean onPickup(Player p, Item item) {
        // Returns early once the target is found (target null) or for items not dropped this
        // round.
        if (target == null || !items.contains(item)) return false;
        if (item.getItemStack().getType() == target) {
            addScore(p, 1);
            titleAll("<gold>" + Fx.esc(p.getName()) + L.t(" нашёл!"), L.t("<white>Счёт: ") + score(p), 30);
            soundAll(Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
            target = null;
            // The next round starts 60 ticks, or 3 seconds, after the find.
            nextAt = ticks + 60;
            clearItems();
        } else {
            item.remove();
            items.remove(item);
            forget(item);
            p.addPotionEffect(new PotionEffect(
                    PotionEffectType.SLOWNESS, 50, 2, false, false, false));
            Fx.actionBar(p, L.t("<red>Не то! Замедление"));
            Fx.sound(p, Sound.ENTITY_VILLAGER_NO, 1f, 1f);
        }
        return false; // consume the pickup either way
    }

    @Override
    protected void tick() {
        // The isEnded check keeps nextRound from running again after the game has ended.
        if (target == null && ticks >= nextAt && !isEnded()) nextRound();
    }

    @Override
    protected void second() {
        keepInside(25);
    }

    @Override
    protected String barText() {
        Player l = leader();
        // round reaches 7 when the game finishes, so the min keeps the display at 6/6.
        return "<gold><bold>" + name() + L.t("</bold> <gray>• раунд <white>") + Math.min(round, ROUNDS)
                + "/" + ROUNDS
                + (l != null ? L.t(" <gray>• лидер: <yellow>") + Fx.esc(l.getName()) + " <white>" + score(l) : "");
    }
}
