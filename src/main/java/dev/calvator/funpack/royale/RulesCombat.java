/*
 * Builds the combat category of royale rules and appends them to a caller-supplied list through
 * add. Each rule comes from r with the shared category label and gets lambdas chained onto it: pvp
 * for player hits, damage for other damage, death, regain, start, and second. The pvp lambdas
 * receive the RoyaleCtx and a RoyaleRule.Hit; they scale the hit's damage, cancel it, or defer
 * follow-up effects with c.later. Per-rule state such as bleed timers, combo streaks and one-time
 * flags lives in maps and sets fetched from c.mem by string key.
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Боевые правила: урон, отбрасывание, спецудары. */
final class RulesCombat {

    /**
     * Private so the class serves only as a holder for add and its helpers.
     */
    private RulesCombat() {
    }

    /**
     * Category label handed to every rule built by r, so all rules from this class share one
     * category.
     */
    private static final String C = L.t("Бой");

    private static RoyaleRule r(String id, String name, String desc) {
        return new RoyaleRule(C, id, name, desc);
    }

    /**
     * Dark red dust of size 1.4, spawned each second on players who are still bleeding.
     */
    private static final Particle.DustOptions BLOOD =
            new Particle.DustOptions(Color.fromRGB(170, 0, 0), 1.4F);

    /**
     * Effect pool for chaoshits and for stealfx's starting effects; a random index in 0..length-1
     * picks one entry.
     */
    private static final PotionEffectType[] RANDOM_FX = {
            PotionEffectType.SLOWNESS, PotionEffectType.BLINDNESS, PotionEffectType.NAUSEA,
            PotionEffectType.LEVITATION, PotionEffectType.GLOWING, PotionEffectType.POISON,
            PotionEffectType.WEAKNESS, PotionEffectType.SPEED, PotionEffectType.JUMP_BOOST};

    /**
     * Reads the base value of the SCALE attribute, falling back to 1.0 when the player has none,
     * so shrinkhit and growhit always start from a number.
     */
    private static double scale(Player p) {
        var a = p.getAttribute(Attribute.SCALE);
        return a != null ? a.getBaseValue() : 1.0;
    }

    /**
     * Multiplies the hit's current damage in place; a factor of 0.4 turns 10 damage into 4.
     */
    private static void mult(RoyaleRule.Hit h, double k) {
        h.damage(h.damage() * k);
    }

    static void add(List<RoyaleRule> out) {
        out.add(r("double", L.t("ДВОЙНОЙ УРОН"), L.t("Все удары бьют вдвое сильнее"))
                .pvp((c, h) -> mult(h, 2.0)));

        out.add(r("paper", L.t("БУМАЖНЫЕ МЕЧИ"), L.t("Урон снижен в 2.5 раза"))
                .pvp((c, h) -> mult(h, 0.4)));

        out.add(r("critlottery", L.t("КРИТ-ЛОТЕРЕЯ"), L.t("Каждый удар — 15% шанс на урон ×4"))
                .pvp((c, h) -> {
                    // nextInt(100) yields 0..99, and the 15 values below 15 give the 15% chance.
                    if (c.rnd.nextInt(100) < 15) {
                        mult(h, 4.0);
                        c.particles(h.victim().getLocation().add(0, 1, 0), Particle.CRIT, 30, 0.4);
                        c.bar(h.attacker(), L.t("<gold><bold>МЕГА-КРИТ!"));
                    }
                }));

        out.add(r("vampire", L.t("ВАМПИРИЗМ"), L.t("Половина нанесённого урона лечит тебя"))
                .pvp((c, h) -> c.later(1, () -> c.heal(h.attacker(), h.event().getFinalDamage() * 0.5))));

        out.add(r("thorns", L.t("ШИПЫ"), L.t("40% урона возвращается атакующему"))
                .pvp((c, h) -> {
                    // The returned amount is taken now, so the deferred hurt uses the damage as it
                    // stands when this handler runs.
                    double back = h.damage() * 0.4;
                    c.later(1, () -> c.hurt(h.attacker(), back));
                }));

        out.add(r("reverse", L.t("ВСЁ НАОБОРОТ"), L.t("Бьёшь кого-то — больно тебе"))
                .pvp((c, h) -> {
                    // Damage is saved before cancelling so the attacker still takes the full
                    // amount later.
                    double d = h.damage();
                    h.cancel();
                    c.later(1, () -> c.hurt(h.attacker(), d));
                }));

        out.add(r("truce", L.t("ПЕРЕМИРИЕ"), L.t("PvP отключено, все лечатся. Передышка!"))
                .start(c -> c.effectAll(PotionEffectType.REGENERATION, 1))
                .pvp((c, h) -> h.cancel()));

        out.add(r("superkb", L.t("СУПЕР-ОТБРОС"), L.t("Каждый удар отбрасывает на десятки блоков"))
                .pvp((c, h) -> {
                    // The vector is computed immediately, but velocity is set in a deferred task
                    // so it applies after the hit has been handled.
                    var v = c.dirTo(h.attacker().getLocation(), h.victim().getLocation(), 2.6).setY(0.7);
                    c.later(1, () -> h.victim().setVelocity(v));
                }));

        out.add(r("uppercut", L.t("АППЕРКОТ"), L.t("Удар подбрасывает в небо"))
                .pvp((c, h) -> c.later(1, () ->
                        h.victim().setVelocity(new Vector(0, 1.4, 0)))));

        out.add(r("backstab", L.t("УДАР В СПИНУ"), L.t("В спину — ×2.5, в лицо — почти не больно"))
                .pvp((c, h) -> {
                    // face is the victim's horizontal look direction; from points from the
                    // attacker to the victim.
                    Vector face = h.victim().getLocation().getDirection().setY(0);
                    Vector from = h.victim().getLocation().toVector()
                            .subtract(h.attacker().getLocation().toVector()).setY(0);
                    // A near-zero horizontal vector, such as looking straight up or both players
                    // in one spot, cannot be normalized, so the hit is left unchanged.
                    if (face.lengthSquared() < 0.01 || from.lengthSquared() < 0.01) return;
                    // Dot above 0.3 means the victim faces away from the attacker. A victim facing
                    // +X with the attacker on the -X side gives a dot of 1, a backstab at ×2.5; a
                    // face-to-face hit gives -1 and ×0.3.
                    boolean behind = face.normalize().dot(from.normalize()) > 0.3;
                    mult(h, behind ? 2.5 : 0.3);
                    if (behind) c.bar(h.attacker(), L.t("<dark_red>Удар в спину!"));
                }));

        out.add(r("airhits", L.t("ТОЛЬКО В ПРЫЖКЕ"), L.t("Урон проходит, только если ты в воздухе"))
                .pvp((c, h) -> {
                    // Projectile hits are exempt and pass through unchanged.
                    if (h.projectile()) return;
                    // Counts as grounded when there is no fall distance and the attacker is neither
                    // rising nor sinking faster than a slight downward speed, so standing still does
                    // not pass as a jump.
                    double vy = h.attacker().getVelocity().getY();
                    if (h.attacker().getFallDistance() <= 0 && vy > -0.08 && vy <= 0) {
                        h.cancel();
                        c.bar(h.attacker(), L.t("<red>Прыгай, чтобы ударить!"));
                    }
                }));

        out.add(r("ninja", L.t("НИНДЗЯ"), L.t("Бить можно только сидя — зато ×2.5"))
                .pvp((c, h) -> {
                    // Projectile hits skip the sneak check and keep their normal damage.
                    if (h.projectile()) return;
                    if (h.attacker().isSneaking()) {
                        mult(h, 2.5);
                    } else {
                        h.cancel();
                        c.bar(h.attacker(), L.t("<gray>Присядь, чтобы ударить"));
                    }
                }));

        out.add(r("firefists", L.t("ОГНЕННЫЕ КУЛАКИ"), L.t("Каждый удар поджигает"))
                .pvp((c, h) -> h.victim().setFireTicks(80)));

        out.add(r("poisonblades", L.t("ЯДОВИТЫЕ КЛИНКИ"), L.t("Каждый удар отравляет"))
                .pvp((c, h) -> c.pulse(h.victim(), PotionEffectType.POISON, 1, 60)));

        out.add(r("icehits", L.t("ЛЕДЯНЫЕ УДАРЫ"), L.t("Удар замораживает на миг"))
                .pvp((c, h) -> {
                    c.pulse(h.victim(), PotionEffectType.SLOWNESS, 4, 30);
                    // 140 freeze ticks are set alongside a 30-tick Slowness V pulse.
                    h.victim().setFreezeTicks(140);
                }));

        out.add(r("swaphit", L.t("ОБМЕН МЕСТАМИ"), L.t("Ударил — поменялся местами с целью"))
                .pvp((c, h) -> {
                    // c.ready, keyed by swap and the attacker with argument 8, gates the swap;
                    // while it returns false the hit has no extra effect.
                    if (!c.ready("swap", h.attacker(), 8)) return;
                    // Both positions are captured before the delay, so each player lands where the
                    // other stood at the moment of the hit.
                    Location a = h.attacker().getLocation();
                    Location b = h.victim().getLocation();
                    c.later(1, () -> {
                        c.tp(h.attacker(), b);
                        c.tp(h.victim(), a);
                    });
                }));

        out.add(r("telehit", L.t("ТЕЛЕПОРТ-УДАР"), L.t("Удар выкидывает цель в случайное место"))
                .pvp((c, h) -> {
                    // Unlike swaphit, the gate here is keyed to the victim, not the attacker.
                    if (!c.ready("telehit", h.victim(), 6)) return;
                    c.later(1, () -> c.tp(h.victim(), c.randomSpot()));
                }));

        out.add(r("thunderhits", L.t("ГРОМОВЫЕ УДАРЫ"), L.t("20% шанс, что в цель ударит молния"))
                .pvp((c, h) -> {
                    // nextInt(5) == 0 holds for one value in five, which gives the 20% chance.
                    if (c.rnd.nextInt(5) == 0) c.lightning(h.victim().getLocation(), 4);
                }));

        out.add(r("boomhits", L.t("ВЗРЫВНЫЕ КУЛАКИ"), L.t("15% шанс взрыва при ударе"))
                .pvp((c, h) -> {
                    if (c.rnd.nextInt(100) < 15) {
                        c.later(1, () -> c.explode(h.victim().getLocation(), 1.4F));
                    }
                }));

        out.add(r("heartsteal", L.t("КРАЖА СЕРДЕЦ"), L.t("Каждый удар даёт тебе жёлтое сердце"))
                .start(c -> c.attrAll(Attribute.MAX_ABSORPTION, 20))
                .pvp((c, h) -> {
                    Player a = h.attacker();
                    // Adds one yellow heart (2 points) per hit, capped at 20; the start hook
                    // raises MAX_ABSORPTION to 20 so that cap can be reached. At 19 a hit gives
                    // 20, not 21.
                    a.setAbsorptionAmount(Math.min(20, a.getAbsorptionAmount() + 2));
                }));

        out.add(r("dmglottery", L.t("ЛОТЕРЕЯ УРОНА"), L.t("Урон каждого удара — от 0 до ×3"))
                .pvp((c, h) -> mult(h, c.rnd.nextDouble() * 3)));

        out.add(r("meleeonly", L.t("ТОЛЬКО БЛИЖНИЙ БОЙ"), L.t("Стрелы и снаряды не ранят"))
                .pvp((c, h) -> {
                    if (h.projectile()) h.cancel();
                }));

        out.add(r("shrinkhit", L.t("УДАРЫ УМЕНЬШАЮТ"), L.t("Каждый пропущенный удар делает тебя меньше"))
                .pvp((c, h) -> c.attr(h.victim(), Attribute.SCALE, Math.max(0.3, scale(h.victim()) * 0.85))));

        out.add(r("growhit", L.t("РАСТИ ОТ УДАРОВ"), L.t("Каждый твой удар делает тебя больше"))
                .pvp((c, h) -> c.attr(h.attacker(), Attribute.SCALE, Math.min(3.0, scale(h.attacker()) + 0.15))));

        out.add(r("adrenaline", L.t("АДРЕНАЛИН"), L.t("Ударил — получил рывок скорости"))
                .pvp((c, h) -> c.pulse(h.attacker(), PotionEffectType.SPEED, 2, 60)));

        out.add(r("sand", L.t("ПЕСОК В ГЛАЗА"), L.t("Удар ослепляет на секунду"))
                .pvp((c, h) -> c.pulse(h.victim(), PotionEffectType.BLINDNESS, 0, 30)));

        out.add(r("airpunch", L.t("ВОЗДУШНЫЕ УДАРЫ"), L.t("Удар поднимает цель в воздух"))
                .pvp((c, h) -> c.pulse(h.victim(), PotionEffectType.LEVITATION, 2, 20)));

        out.add(r("mark", L.t("ОХОТНИЧЬЯ МЕТКА"), L.t("Того, кого ударили, видно 5 секунд"))
                .pvp((c, h) -> c.pulse(h.victim(), PotionEffectType.GLOWING, 0, 100)));

        out.add(r("ramp", L.t("НАРАСТАЮЩИЙ УРОН"), L.t("Урон растёт с каждой секундой правила"))
                .pvp((c, h) -> mult(h, 1.0 + c.seconds / 15.0))
                .second(c -> c.barAll(L.t("<red>Множитель урона: ×") + String.format("%.1f", 1.0 + c.seconds / 15.0))));

        // Built in separate statements so that both a pvp hook and a damage hook can be attached
        // before the rule is added.
        RoyaleRule laststand = r("laststand", L.t("ПОСЛЕДНИЙ ШАНС"), L.t("Первый смертельный удар оставит тебе полсердца"));
        // Both hooks call saveOnce, and its per-player set keeps the rescue to at most one per
        // player.
        laststand.pvp((c, h) -> saveOnce(c, h.victim(), h.event()));
        laststand.damage((c, e) -> {
            if (e.getEntity() instanceof Player p) saveOnce(c, p, e);
        });
        out.add(laststand);

        out.add(r("bounty", L.t("НАГРАДА ЗА ГОЛОВУ"), L.t("За убийство — полное лечение и броня из сердец"))
                .death((c, e) -> {
                    // getKiller is null for deaths not caused by a player, and a dead killer gets
                    // nothing.
                    Player k = e.getEntity().getKiller();
                    if (k == null || !c.isAlive(k)) return;
                    c.heal(k, 40);
                    c.pulse(k, PotionEffectType.ABSORPTION, 2, 600);
                    c.say("<gold>" + RoyaleCtx.name(k) + L.t(" <gray>забирает награду за голову!"));
                }));

        out.add(r("worldsafe", L.t("НЕУЯЗВИМЫ К МИРУ"), L.t("Ранить может только другой игрок"))
                .damage((c, e) -> e.setCancelled(true)));

        out.add(r("rage", L.t("ЯРОСТЬ"), L.t("Чем меньше у тебя здоровья — тем сильнее бьёшь"))
                .pvp((c, h) -> {
                    Player a = h.attacker();
                    // Factor is 1 + 2 × the missing fraction of health: full health gives ×1, half
                    // health ×2, and nearly dead almost ×3.
                    mult(h, 1.0 + (1.0 - a.getHealth() / c.maxHp(a)) * 2.0);
                }));

        out.add(r("bleed", L.t("КРОВОТЕЧЕНИЕ"), L.t("Раны кровоточат ещё 4 секунды"))
                .pvp((c, h) -> c.mem("bleed", HashMap::new).put(h.victim().getUniqueId(), 4))
                .second(c -> {
                    Map<UUID, Integer> m = c.mem("bleed", HashMap::new);
                    for (Player p : c.alive()) {
                        Integer left = m.get(p.getUniqueId());
                        // Players with no entry or a spent counter are skipped. Otherwise each
                        // second takes 1 off the counter and deals 1 damage, so a fresh wound
                        // deals 4 in total.
                        if (left == null || left <= 0) continue;
                        m.put(p.getUniqueId(), left - 1);
                        c.hurt(p, 1);
                        p.getWorld().spawnParticle(Particle.DUST, p.getLocation().add(0, 1, 0),
                                15, 0.3, 0.5, 0.3, 0, BLOOD);
                    }
                }));

        out.add(r("chaoshits", L.t("ХАОС-УДАРЫ"), L.t("Каждый удар накладывает случайный эффект"))
                .pvp((c, h) -> c.pulse(h.victim(), RANDOM_FX[c.rnd.nextInt(RANDOM_FX.length)], 1, 60)));

        out.add(r("stealfx", L.t("КРАЖА ЭФФЕКТОВ"), L.t("Ударил — забрал все эффекты цели"))
                .start(c -> {
                    for (Player p : c.alive()) {
                        // Gives every living player one random effect for 900 ticks at the start,
                        // so there is something to steal.
                        c.pulse(p, RANDOM_FX[c.rnd.nextInt(RANDOM_FX.length)], 1, 900);
                    }
                })
                .pvp((c, h) -> {
                    // Effects are copied into a list first, so removing them from the victim does
                    // not change the collection being looped over.
                    var fx = new ArrayList<>(h.victim().getActivePotionEffects());
                    for (var e : fx) {
                        h.victim().removePotionEffect(e.getType());
                        h.attacker().addPotionEffect(e);
                    }
                }));

        out.add(r("noregen", L.t("БЕЗ РЕГЕНА"), L.t("Здоровье само не восстанавливается"))
                .regain((c, e) -> {
                    var r = e.getRegainReason();
                    // Only natural regeneration from a full hunger bar and the REGEN reason is
                    // blocked; other healing sources still apply.
                    if (r == EntityRegainHealthEvent.RegainReason.SATIATED
                            || r == EntityRegainHealthEvent.RegainReason.REGEN) {
                        e.setCancelled(true);
                    }
                }));

        out.add(r("doubleheal", L.t("ДВОЙНОЕ ЛЕЧЕНИЕ"), L.t("Любое лечение ×2"))
                .regain((c, e) -> e.setAmount(e.getAmount() * 2)));

        out.add(r("glasscannon", L.t("СТЕКЛЯННЫЕ ПУШКИ"), L.t("Урон ×2, но у всех 5 сердец"))
                .start(c -> c.attrAll(Attribute.MAX_HEALTH, 10))
                .pvp((c, h) -> mult(h, 2.0)));

        out.add(r("headshot", L.t("ХЕДШОТ"), L.t("Попадание снарядом в голову — урон ×3"))
                .pvp((c, h) -> {
                    if (!h.projectile()) return;
                    // The height of the damager (the projectile itself) is compared with the
                    // victim's eyes. With eyes at Y 65.62, any hit at Y 65.27 or higher counts.
                    double hitY = h.event().getDamager().getLocation().getY();
                    if (hitY >= h.victim().getEyeLocation().getY() - 0.35) {
                        mult(h, 3.0);
                        c.bar(h.attacker(), L.t("<red><bold>ХЕДШОТ!"));
                        h.attacker().playSound(h.attacker().getLocation(),
                                Sound.ENTITY_ARROW_HIT_PLAYER, 1, 0.5F);
                    }
                }));

        out.add(r("pillows", L.t("ПОДУШКИ"), L.t("Удары не ранят, но отбрасывают как пушка"))
                .pvp((c, h) -> {
                    // Damage is zeroed instead of cancelled, so the hit still goes through and the
                    // deferred knockback applies.
                    h.damage(0);
                    var v = c.dirTo(h.attacker().getLocation(), h.victim().getLocation(), 1.8).setY(0.6);
                    c.later(1, () -> h.victim().setVelocity(v));
                }));

        out.add(r("combo", L.t("КОМБО"), L.t("Серия ударов по одному врагу: каждый следующий сильнее"))
                .pvp((c, h) -> {
                    Map<UUID, int[]> m = c.mem("combo", HashMap::new);
                    // State per attacker is [streak, last ticks5], keyed only by the attacker. The
                    // -100 start makes the first hit always fall outside the window.
                    int[] st = m.computeIfAbsent(h.attacker().getUniqueId(), k -> new int[]{0, -100});
                    // Hits at ticks5 10, 15 and 30: the first resets to 0 (×1.0), the second is
                    // within 8 so the streak is 1 (×1.3, bar x2), and the third is 15 later so it
                    // resets to 0.
                    st[0] = c.ticks5 - st[1] <= 8 ? st[0] + 1 : 0;
                    st[1] = c.ticks5;
                    mult(h, 1.0 + st[0] * 0.3);
                    if (st[0] > 0) c.bar(h.attacker(), L.t("<gold>КОМБО x") + (st[0] + 1));
                }));

        out.add(r("firstblood", L.t("ПЕРВАЯ КРОВЬ"), L.t("Первый ударивший получает Силу II на всё правило"))
                .pvp((c, h) -> {
                    var once = c.mem("fb", HashSet::new);
                    // The set add succeeds only the first time, so only the first hit gets
                    // Strength II and the announcement.
                    if (once.add("done")) {
                        c.effect(h.attacker(), PotionEffectType.STRENGTH, 1);
                        c.say("<red>" + RoyaleCtx.name(h.attacker())
                                + L.t(" <gray>пустил первую кровь и получил Силу II!"));
                    }
                }));
    }

    // чудесное спасение при смертельном ударе — полсердца
    private static void saveOnce(RoyaleCtx c, Player p, EntityDamageEvent e) {
        // Acts only on a hit not already cancelled whose final damage reaches current health. With
        // 6 health, a hit of 8 is lethal and a hit of 5 is ignored.
        if (e.isCancelled() || e.getFinalDamage() < p.getHealth()) return;
        var used = c.mem("used", HashSet::new);
        // add returns false for a player already in the set, so the rescue happens at most once
        // per player.
        if (!used.add(p.getUniqueId())) return;
        e.setCancelled(true);
        // Cancels the fatal hit and sets health to 1.0, which is half a heart.
        p.setHealth(1.0);
        c.title(p, L.t("<gold><bold>ПОСЛЕДНИЙ ШАНС!"), L.t("<white>Больше не повезёт"));
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, 1, 1);
    }
}
