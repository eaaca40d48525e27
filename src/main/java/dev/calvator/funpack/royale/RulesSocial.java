/*
 * Registers the role-based round rules into a caller's list, each built from the shared category
 * plus hooks for round start, each second, PvP hits, deaths and round end. The hooks share
 * per-round state through the context: plain values in `c.data` under keys such as mark, king,
 * potato, fuse, d1, d2 and top, and collections from `c.mem` under inf and ally. A stored UUID is
 * turned back into a player by `byId`, and a null result is treated as "that role needs a new
 * holder". The helpers `crown`, `infect` and `givePotato` assign a role. `crown` and `givePotato`
 * clear the previous holder's glow first, so only one player carries that glow at a time.
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/** Правила категории «Роли»: дуэли, зараза, подмена и прочие роли. */
final class RulesSocial {
    private RulesSocial() {}

    /**
     * Evaluated once when the class loads and shared by every rule built through `rule`.
     */
    private static final String CATEGORY = L.t("Роли");

    /**
     * Every rule from this class gets the same category, so only the id, name and description
     * vary.
     */
    private static RoyaleRule rule(String id, String name, String desc) {
        return new RoyaleRule(CATEGORY, id, name, desc);
    }

    /**
     * Returns a player only when the id is a UUID and a player with that UUID is in `c.alive()`. A
     * missing key, a non-UUID value or a dead player all give null. It scans the alive list
     * linearly.
     */
    private static Player byId(RoyaleCtx c, Object id) {
        if (id instanceof UUID u) {
            for (Player p : c.alive()) {
                if (p.getUniqueId().equals(u)) return p;
            }
        }
        return null;
    }

    /**
     * Appends the rules in a fixed order.
     */
    static void add(List<RoyaleRule> out) {
        out.add(rule("deathmark", L.t("МЕТКА СМЕРТИ"),
                L.t("Убей отмеченного — получишь лечение и силу")).second(c -> {
            Player m = byId(c, c.data.get("mark"));
            // The mark moves when the marked player is gone, or on every 15th second (15, 30,
            // 45…). The old mark's glow is switched off first.
            if (m == null || c.seconds % 15 == 0) {
                if (m != null) m.setGlowing(false);
                m = c.randomAlive();
                // With nobody alive the old UUID stays under mark, and the next tick tries again.
                if (m == null) return;
                c.data.put("mark", m.getUniqueId());
                m.setGlowing(true);
                c.titleAll(L.t("<dark_red><bold>МЕТКА СМЕРТИ"), L.t("<white>на ") + RoyaleCtx.name(m));
            }
        }).death((c, e) -> {
            Player dead = e.getEntity();
            Player k = dead.getKiller();
            // A kill only counts if the dead player is the mark and the killer is still alive.
            // Deaths with no killer give no reward.
            if (dead.getUniqueId().equals(c.data.get("mark")) && k != null && c.isAlive(k)) {
                c.heal(k, 40);
                c.pulse(k, PotionEffectType.STRENGTH, 1, 400);
                c.say("<dark_red>" + RoyaleCtx.name(k) + L.t(" <gray>снял метку смерти!"));
            }
        }).end(c -> c.alive().forEach(p -> p.setGlowing(false))));

        out.add(rule("king", L.t("КОРОЛЬ"),
                L.t("Один игрок — король. Убьёшь короля — станешь им")).start(c -> crown(c, c.randomAlive()))
                .death((c, e) -> {
                    // Only the current king's death moves the crown.
                    if (!e.getEntity().getUniqueId().equals(c.data.get("king"))) return;
                    Player k = e.getEntity().getKiller();
                    // The successor is the killer if alive, otherwise `c.randomOther` of the dead
                    // king. A null successor is handled inside `crown`.
                    crown(c, (k != null && c.isAlive(k)) ? k : c.randomOther(e.getEntity()));
                })
                .end(c -> c.alive().forEach(p -> p.setGlowing(false))));

        out.add(rule("juggernaut", L.t("ДЖАГГЕРНАУТ"),
                L.t("Один огромный и толстый против всех")).start(c -> {
            Player j = c.randomAlive();
            if (j == null) return;
            // The player is doubled in size and the health cap is raised to 50 before `c.heal`, so
            // the heal is applied against the new cap.
            c.attr(j, Attribute.SCALE, 2.0);
            c.attr(j, Attribute.MAX_HEALTH, 50);
            c.heal(j, 50);
            c.effect(j, PotionEffectType.SLOWNESS, 0);
            // Every other player gets speed level 0 as a counter to the juggernaut's slowness.
            for (Player p : c.alive()) if (!p.equals(j)) c.effect(p, PotionEffectType.SPEED, 0);
            c.titleAll(L.t("<red><bold>ДЖАГГЕРНАУТ"), "<white>" + RoyaleCtx.name(j) + L.t(" против всех!"));
        }));

        out.add(rule("hunter", L.t("ОХОТНИК"),
                L.t("Один невидимый и быстрый охотится на остальных")).start(c -> {
            Player h = c.randomAlive();
            if (h == null) return;
            c.effect(h, PotionEffectType.INVISIBILITY, 0);
            c.effect(h, PotionEffectType.SPEED, 1);
            c.titleAll(L.t("<dark_gray><bold>ОХОТНИК"), "<white>" + RoyaleCtx.name(h) + L.t(" вышел на охоту"));
        }));

        out.add(rule("assassin", L.t("ТАЙНЫЙ УБИЙЦА"),
                L.t("Кто-то получил Силу II. Никто не знает кто")).start(c -> {
            Player a = c.randomAlive();
            if (a == null) return;
            // Only the chosen player receives a title, so the others are not told who it is.
            c.effect(a, PotionEffectType.STRENGTH, 1);
            c.title(a, L.t("<dark_red><bold>ТЫ ТАЙНЫЙ УБИЙЦА"), L.t("<gray>Никому не говори"));
        }));

        out.add(rule("plague", L.t("ЗАРАЗА"),
                L.t("Заражённые теряют здоровье. Удар передаёт заразу")).start(c -> {
                    Player z = c.randomAlive();
                    if (z != null) infect(c, z);
                })
                .pvp((c, h) -> {
                    // This is the same set under inf that `infect` fills and the per-second hook
                    // reads.
                    Set<UUID> inf = c.mem("inf", HashSet::new);
                    // Spread goes only from an infected attacker to an uninfected victim. `infect`
                    // also ignores repeats.
                    if (inf.contains(h.attacker().getUniqueId()) && !inf.contains(h.victim().getUniqueId())) {
                        infect(c, h.victim());
                    }
                })
                .second(c -> {
                    Set<UUID> inf = c.mem("inf", HashSet::new);
                    for (Player p : c.alive()) {
                        if (!inf.contains(p.getUniqueId())) continue;
                        c.particles(p.getLocation().add(0, 1, 0), Particle.SNEEZE, 6, 0.3);
                        // Particles show every second, but damage lands only on seconds divisible
                        // by 3.
                        if (c.seconds % 3 == 0) c.hurt(p, 1);
                    }
                }));

        out.add(rule("duel", L.t("ДУЭЛЬ"),
                L.t("Сражаться могут только двое избранных")).start(c -> {
                    List<Player> a = c.alive();
                    // The list is shuffled before the size check. With fewer than two players, d1
                    // and d2 are never set, and the PvP hook then cancels every hit.
                    Collections.shuffle(a, c.rnd);
                    if (a.size() < 2) return;
                    c.data.put("d1", a.get(0).getUniqueId());
                    c.data.put("d2", a.get(1).getUniqueId());
                    for (int i = 0; i < 2; i++) c.effect(a.get(i), PotionEffectType.GLOWING, 0);
                    c.titleAll(L.t("<gold><bold>ДУЭЛЬ!"), "<white>" + RoyaleCtx.name(a.get(0)) + " <red>vs <white>" + RoyaleCtx.name(a.get(1)));
                })
                .pvp((c, h) -> {
                    Object d1 = c.data.get("d1"), d2 = c.data.get("d2");
                    UUID a = h.attacker().getUniqueId(), v = h.victim().getUniqueId();
                    // A hit passes only between the two stored duelists, in either direction. Any
                    // UUID compared with a missing key gives false.
                    boolean ok = (a.equals(d1) && v.equals(d2)) || (a.equals(d2) && v.equals(d1));
                    if (!ok) {
                        h.cancel();
                        c.bar(h.attacker(), L.t("<gray>Сейчас дуэль — не вмешивайся!"));
                    }
                }));

        out.add(rule("pairs", L.t("СОЮЗЫ"),
                L.t("Вас разбили на пары — союзника бить нельзя")).start(c -> {
                    List<Player> a = c.alive();
                    Collections.shuffle(a, c.rnd);
                    Map<UUID, UUID> ally = c.mem("ally", HashMap::new);
                    // Players are paired by index 0–1, 2–3 and so on. With 5 players, the pairs
                    // are (0,1) and (2,3), and player 4 gets no ally.
                    for (int i = 0; i + 1 < a.size(); i += 2) {
                        Player x = a.get(i), y = a.get(i + 1);
                        // The pairing is stored both ways, so the lookup works whichever partner
                        // attacks.
                        ally.put(x.getUniqueId(), y.getUniqueId());
                        ally.put(y.getUniqueId(), x.getUniqueId());
                        c.title(x, L.t("<green><bold>СОЮЗНИК"), "<white>" + RoyaleCtx.name(y));
                        c.title(y, L.t("<green><bold>СОЮЗНИК"), "<white>" + RoyaleCtx.name(x));
                    }
                })
                .pvp((c, h) -> {
                    Map<UUID, UUID> ally = c.mem("ally", HashMap::new);
                    // An unpaired attacker maps to null, and equals(null) is false, so the hit
                    // goes through.
                    if (h.victim().getUniqueId().equals(ally.get(h.attacker().getUniqueId()))) {
                        h.cancel();
                        c.bar(h.attacker(), L.t("<green>Это твой союзник!"));
                    }
                })
                .second(c -> {
                    Map<UUID, UUID> ally = c.mem("ally", HashMap::new);
                    for (Player p : c.alive()) {
                        // Null when the ally is dead, so that player gets no bar.
                        Player a = byId(c, ally.get(p.getUniqueId()));
                        if (a != null) c.bar(p, L.t("<green>Союзник: <white>") + RoyaleCtx.name(a) + " <gray>• " + (int) c.dist(p, a) + L.t(" м"));
                    }
                }));

        out.add(rule("potato", L.t("ГОРЯЧАЯ КАРТОШКА"),
                L.t("У кого-то бомба на голове. Передай ударом, пока не рванула")).start(c -> {
                    // The fuse counts down in seconds and is set before the first holder is
                    // chosen.
                    c.data.put("fuse", 15);
                    givePotato(c, c.randomAlive());
                })
                .pvp((c, h) -> {
                    // Не чаще одного паса в 3 сек на владельца.
                    if (h.attacker().getUniqueId().equals(c.data.get("potato"))
                            && c.ready("pass", h.attacker(), 3)) {
                        // `givePotato` clears the old holder's glow and helmet, so the pass fully
                        // moves the bomb.
                        givePotato(c, h.victim());
                        c.say("<red>" + RoyaleCtx.name(h.attacker()) + " <gray>→ <red>" + RoyaleCtx.name(h.victim()));
                    }
                })
                .second(c -> {
                    Player holder = byId(c, c.data.get("potato"));
                    // If no living holder is found, a random player gets the bomb without a tick.
                    // The fuse is not reset here, so after a holder dies the new one inherits the
                    // remaining count.
                    if (holder == null) {
                        givePotato(c, c.randomAlive());
                        return;
                    }
                    int fuse = (int) c.data.get("fuse") - 1;
                    c.data.put("fuse", fuse);
                    // The pitch rises to 2 while fuse is below 5, so for the last four counts
                    // (4…0).
                    holder.getWorld().playSound(holder.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.5f, fuse < 5 ? 2f : 1f);
                    c.barAll(L.t("<red>Картошка у ") + RoyaleCtx.name(holder) + " <gray>• <white>" + fuse);
                    // Starting from 15, the ticks show 14 down to 0, so the blast comes on the
                    // 15th held second.
                    if (fuse <= 0) {
                        c.explode(holder.getLocation(), 1.5f);
                        c.hurt(holder, 10);
                        holder.setGlowing(false);
                        holder.getInventory().setHelmet(null);
                        // Removing potato makes the next tick take the reassignment branch, with a
                        // fresh fuse of 15.
                        c.data.put("fuse", 15);
                        c.data.remove("potato");
                    }
                }).end(c -> c.alive().forEach(p -> p.setGlowing(false))));

        out.add(rule("comeback", L.t("ВТОРОЙ ВЕТЕР"),
                L.t("Самый слабый получает регенерацию и защиту")).second(c -> {
                    // Runs on seconds 1, 6, 11… (remainder 1 mod 5).
                    if (c.seconds % 5 != 1) return;
                    Player w = null;
                    // The strict `<` keeps the earlier player on equal health, so ties go to list
                    // order.
                    for (Player p : c.alive()) if (w == null || p.getHealth() < w.getHealth()) w = p;
                    if (w == null) return;
                    c.pulse(w, PotionEffectType.REGENERATION, 1, 110);
                    c.pulse(w, PotionEffectType.RESISTANCE, 1, 110);
                    c.bar(w, L.t("<green>Второй ветер!"));
                }));

        out.add(rule("toptarget", L.t("СВЕРГНИ ЛИДЕРА"),
                L.t("У кого больше всего здоровья — светится и получает ×1.5")).second(c -> {
                    Player top = null;
                    // Every glow is cleared and the top player is re-picked each second, so the
                    // glow follows the current leader. Ties keep the first player found.
                    for (Player p : c.alive()) {
                        p.setGlowing(false);
                        if (top == null || p.getHealth() > top.getHealth()) top = p;
                    }
                    if (top != null) {
                        top.setGlowing(true);
                        // The stored UUID is read by the PvP hook until the next second overwrites
                        // it.
                        c.data.put("top", top.getUniqueId());
                    }
                })
                .pvp((c, h) -> {
                    // For example, a 6-damage hit on the leader becomes 9.
                    if (h.victim().getUniqueId().equals(c.data.get("top")))
                        h.damage(h.damage() * 1.5);
                })
                .end(c -> c.alive().forEach(p -> p.setGlowing(false))));

        out.add(rule("radar", L.t("РАДАР"),
                L.t("Компас указывает на ближайшего врага")).start(c -> c.giveAll(() ->
                        RoyaleCtx.item(Material.COMPASS, 1, L.t("<red>Радар")))).second(c -> {
                    for (Player p : c.alive()) {
                        // With no enemy found, the compass keeps its last target and no bar is
                        // sent.
                        Player n = c.nearestEnemy(p);
                        if (n == null) continue;
                        p.setCompassTarget(n.getLocation());
                        c.bar(p, L.t("<red>Ближайший враг: <white>") + RoyaleCtx.name(n) + " <gray>• " + (int) c.dist(p, n) + L.t(" м"));
                    }
                }));

        out.add(rule("bells", L.t("СЛЕПЫЕ С КОЛОКОЛЬЧИКАМИ"),
                L.t("Все ослепли, но каждый звенит")).start(c -> c.effectAll(PotionEffectType.BLINDNESS, 0))
                .second(c -> {
                    for (Player p : c.alive()) {
                        // `nextFloat` is in [0,1), so each ring's pitch falls in [0.5, 1.5) and
                        // players sound different.
                        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.2f, 0.5f + c.rnd.nextFloat());
                        c.particles(p.getLocation().add(0, 2.3, 0), Particle.NOTE, 2, 0.2);
                    }
                }));

        out.add(rule("sharedpain", L.t("ОБЩАЯ БОЛЬ"),
                L.t("Урон по игроку задевает ещё одного случайного")).pvp((c, h) -> {
                    List<Player> a = c.alive();
                    // Dropping the attacker and victim leaves only bystanders. With two or fewer
                    // alive, nothing is shared.
                    a.remove(h.attacker());
                    a.remove(h.victim());
                    if (a.isEmpty()) return;
                    Player third = a.get(c.rnd.nextInt(a.size()));
                    // Half the hit is taken now: a 8-damage hit deals 4 to the bystander. It is
                    // applied after a delay of 1 through `c.later`.
                    double d = h.damage() * 0.5;
                    c.later(1, () -> c.hurt(third, d));
                }));

        out.add(rule("secondwind", L.t("ПЕРЕЗАГРУЗКА"),
                L.t("Все полностью вылечены и сыты")).start(c -> {
                    for (Player p : c.alive()) {
                        // Heal, food, saturation and fire are all reset for every living player at
                        // round start.
                        c.heal(p, 40);
                        p.setFoodLevel(20);
                        p.setSaturation(20);
                        p.setFireTicks(0);
                    }
                }));

        out.add(rule("birthday", L.t("ИМЕНИННИК"),
                L.t("Случайный игрок получает подарки")).start(c -> {
                    Player b = c.randomAlive();
                    if (b == null) return;
                    b.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 3), new ItemStack(Material.CAKE));
                    c.give(b, RoyaleCtx.item(Material.DIAMOND_SWORD, 1, L.t("<light_purple>Праздничный меч")));
                    c.titleAll(L.t("<light_purple><bold>С ДНЁМ РОЖДЕНИЯ!"), "<white>" + RoyaleCtx.name(b));
                    c.particles(b.getLocation().add(0, 2, 0), Particle.TOTEM_OF_UNDYING, 40, 0.6);
                }));

        out.add(rule("victim", L.t("ЖЕРТВА"),
                L.t("Каждые 12 сек кто-то становится медленной светящейся жертвой")).second(c -> {
                    // Fires on seconds 2, 14, 26… (remainder 2 mod 12). The mimic rule uses
                    // remainder 6.
                    if (c.seconds % 12 != 2) return;
                    Player p = c.randomAlive();
                    if (p == null) return;
                    c.pulse(p, PotionEffectType.GLOWING, 0, 120);
                    c.pulse(p, PotionEffectType.SLOWNESS, 1, 120);
                    c.titleAll(L.t("<red><bold>ЖЕРТВА"), "<white>" + RoyaleCtx.name(p));
                }));

        out.add(rule("mimic", L.t("ПОДМЕНА"),
                L.t("Каждые 12 сек случайные двое меняются местами")).second(c -> {
                    if (c.seconds % 12 != 6) return;
                    // The alive list is copied before shuffling.
                    List<Player> a = new ArrayList<>(c.alive());
                    if (a.size() < 2) return;
                    Collections.shuffle(a, c.rnd);
                    // Both locations are read before either teleport, so the second teleport uses
                    // the first player's original spot.
                    Location x = a.get(0).getLocation(), y = a.get(1).getLocation();
                    c.tp(a.get(0), y);
                    c.tp(a.get(1), x);
                    c.bar(a.get(0), L.t("<light_purple>Подмена с ") + RoyaleCtx.name(a.get(1)));
                    c.bar(a.get(1), L.t("<light_purple>Подмена с ") + RoyaleCtx.name(a.get(0)));
                }));
    }

    // --- хелперы для статусных ролей ---

    private static void crown(RoyaleCtx c, Player k) {
        // If the old king is dead, `byId` gives null and there is no cleanup. With a null new
        // king, the king key keeps the old UUID.
        Player old = byId(c, c.data.get("king"));
        if (old != null) {
            old.setGlowing(false);
            c.unEffect(old, PotionEffectType.STRENGTH);
            c.unEffect(old, PotionEffectType.RESISTANCE);
        }
        if (k == null) return;
        c.data.put("king", k.getUniqueId());
        k.setGlowing(true);
        c.effect(k, PotionEffectType.STRENGTH, 0);
        c.effect(k, PotionEffectType.RESISTANCE, 0);
        c.titleAll(L.t("<gold><bold>♛ НОВЫЙ КОРОЛЬ"), "<white>" + RoyaleCtx.name(k));
        c.soundAll(Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.2f);
    }

    private static void infect(RoyaleCtx c, Player p) {
        Set<UUID> inf = c.mem("inf", HashSet::new);
        // `Set.add` returns false for a player already infected, so the title and announcement are
        // not repeated.
        if (!inf.add(p.getUniqueId())) return;
        c.title(p, L.t("<dark_green><bold>ТЫ ЗАРАЖЁН"), L.t("<white>Ударь кого-нибудь, чтобы заразить"));
        c.say("<dark_green>☣ " + RoyaleCtx.name(p) + L.t(" <gray>заражён!"));
    }

    private static void givePotato(RoyaleCtx c, Player p) {
        // The old holder's glow goes off even when no new holder is given.
        Player old = byId(c, c.data.get("potato"));
        if (old != null) old.setGlowing(false);
        if (p == null) return;
        c.data.put("potato", p.getUniqueId());
        c.equip(p, EquipmentSlot.HEAD, new ItemStack(Material.TNT));
        // The new helmet is equipped before the old holder's is cleared. When the bomb passes to
        // the same player, this is skipped so the fresh TNT stays on.
        if (old != null && !old.equals(p)) old.getInventory().setHelmet(null);
        p.setGlowing(true);
        c.title(p, L.t("<red><bold>У ТЕБЯ БОМБА!"), L.t("<white>Ударь кого-нибудь!"));
    }
}
