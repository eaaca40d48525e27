/*
 * Builds the rules of the movement category: add appends each rule to the given list and chains
 * lambdas onto its hooks (start, tick, second, jump, sneak, sprint, damage, flight), which act on
 * the players returned by c.alive(). Rules keep their state in the context, which they share. The
 * last-position map is read and rewritten by moved and moonwalk. The context's data map holds keys
 * such as block, wind and spot, and c.mem holds maps named ground and hist. Private helpers at the
 * bottom swap players' positions, measure horizontal distance and draw particle rings at the
 * height c.surface gives.
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.L;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Правила категории «Движение». */
final class RulesMove {

    /**
     * The class holds only static members, so the private constructor blocks instances.
     */
    private RulesMove() {}

    /**
     * Category label passed to every rule built through r.
     */
    private static final String C = L.t("Движение");

    /**
     * Ring and trail colours, all at size 1.6: RED is used by dangerzone, GREEN by healcircle and
     * WHITE by the marker trails.
     */
    private static final Particle.DustOptions RED = new Particle.DustOptions(Color.RED, 1.6f);
    private static final Particle.DustOptions GREEN = new Particle.DustOptions(Color.LIME, 1.6f);
    private static final Particle.DustOptions WHITE = new Particle.DustOptions(Color.WHITE, 1.6f);

    /**
     * Wraps the RoyaleRule constructor so that each rule gets category C; the hooks in add are
     * chained onto the rule it returns.
     */
    private static RoyaleRule r(String id, String name, String desc) {
        return new RoyaleRule(C, id, name, desc);
    }

    /**
     * Read by floorlava and doublejump to tell standing from being airborne.
     */
    private static boolean onGround(Player p) {
        return p.isOnGround();
    }

    /**
     * Последние запомненные позиции игроков.
     */
    private static Map<UUID, Location> lastPos(RoyaleCtx c) {
        // moved and moonwalk both rewrite this map, so a position stored by one call becomes the
        // baseline for the next call by either of them.
        return c.mem("lastpos", HashMap::new);
    }

    /**
     * Returns the horizontal distance from the stored position and stores the current position in
     * its place. Example: stored (0, 64, 0) and now (3, 70, 4) give dx 3 and dz 4, so the result
     * is 5, with Y ignored.
     */
    private static double moved(RoyaleCtx c, Player p) {
        Map<UUID, Location> m = lastPos(c);
        Location now = p.getLocation();
        // The clone keeps the stored entry independent of the Location object that later code
        // works with.
        Location was = m.put(p.getUniqueId(), now.clone());
        // The first call for a player, or a call after a world change, only records a baseline and
        // reports 0, because coordinates from two worlds cannot be compared.
        if (was == null || !was.getWorld().equals(now.getWorld())) return 0;
        double dx = now.getX() - was.getX();
        double dz = now.getZ() - was.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Cancels fall damage only and lets every other cause through; it is the damage hook of
     * trampoline, springs, dash, doublejump and allfly.
     */
    private static void fallSafe(EntityDamageEvent e) {
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL) e.setCancelled(true);
    }

    /**
     * Appends the rules in a fixed order; a rule acts only through the hooks chained onto it, and
     * each hook gets the context c and, for event hooks, the event e.
     */
    static void add(List<RoyaleRule> out) {
        // ---- JUMP ----
        out.add(r("nojump", L.t("ПРЫГАТЬ НЕЛЬЗЯ"), L.t("Прыжок = урон")).jump((c, e) -> {
            // Every jump event costs 2 damage and shows a warning in the bar.
            c.hurt(e.getPlayer(), 2);
            c.bar(e.getPlayer(), L.t("<red>Прыгать нельзя!"));
        }));

        // ---- SPRINT ----
        out.add(r("nosprint", L.t("БЕГ ЗАПРЕЩЁН"), L.t("Бежать нельзя — только шагом")).sprint((c, e) -> {
            // Cancels only the switch into sprinting; switching out of a sprint is not touched.
            if (e.isSprinting()) e.setCancelled(true);
        }).second(c -> c.alive().forEach(p -> {
            // Each second, anyone still sprinting is stopped and takes 1 damage.
            if (p.isSprinting()) {
                p.setSprinting(false);
                c.hurt(p, 1);
            }
        })));

        out.add(r("dontstop", L.t("НЕ СТОЙ НА МЕСТЕ"), L.t("Стоишь — горишь")).second(c -> {
            for (Player p : c.alive()) {
                // moved is evaluated before the seconds check, so the baseline is recorded during
                // the grace period too; without the seconds > 1 guard, the 0 returned by the first
                // call would set everyone on fire.
                if (moved(c, p) < 1.0 && c.seconds > 1) {
                    // The 50 fire ticks are renewed every second while the player stays under 1
                    // block of movement.
                    p.setFireTicks(50);
                    c.bar(p, L.t("<red>Двигайся!"));
                }
            }
        }));

        // ---- SNEAK ----
        out.add(r("nosneak", L.t("НЕ ПРИСЕДАТЬ"), L.t("Присел — получил урон")).sneak((c, e) -> {
            // The hook also fires on release with isSneaking false, so only pressing sneak is
            // punished.
            if (e.isSneaking()) {
                c.hurt(e.getPlayer(), 2);
                c.bar(e.getPlayer(), L.t("<red>Не приседать!"));
            }
        }));

        // After the first 3 seconds, every alive player who is not sneaking takes 1 damage per
        // second.
        out.add(r("goose", L.t("ГУСИНЫЙ ШАГ"), L.t("Ходить можно только вприсядку")).second(c -> {
            if (c.seconds < 3) return; // первые секунды привыкнуть можно
            for (Player p : c.alive())
                if (!p.isSneaking()) {
                    c.hurt(p, 1);
                    c.bar(p, L.t("<red>Присядь!"));
                }
        }));

        // ---- ground / blocks ----
        out.add(r("forbidden", L.t("ЗАПРЕТНЫЙ БЛОК"), L.t("Нельзя стоять на одном типе блока")).start(c -> {
            // Counts the block type 0.2 below each player's feet, which is the block they stand
            // on, so the banned block is the one most players are standing on.
            Map<Material, Integer> cnt = new HashMap<>();
            for (Player p : c.alive()) {
                cnt.merge(p.getLocation().subtract(0, 0.2, 0).getBlock().getType(), 1, Integer::sum);
            }
            // Players in the air would count AIR, which is dropped. If nothing is left, the rule
            // falls back to GRASS_BLOCK.
            cnt.remove(Material.AIR);
            // Example: stone 3 and dirt 1 pick STONE; on a tie the winner depends on the HashMap's
            // iteration order.
            Material m = cnt.isEmpty()
                    ? Material.GRASS_BLOCK
                    : Collections.max(cnt.entrySet(), Map.Entry.comparingByValue()).getKey();
            // Stored under the key block for the per-second check.
            c.data.put("block", m);
            // The subtitle uses a lang tag with the material's translation key, so each client
            // shows the block in its own language.
            c.titleAll(L.t("<red><bold>НЕ СТОЙ НА:"), "<white><lang:" + m.translationKey() + ">");
        }).second(c -> {
            // Reads the material stored by start; if start has not run, m is null and no block
            // type matches.
            Material m = (Material) c.data.get("block");
            for (Player p : c.alive())
                if (p.getLocation().subtract(0, 0.2, 0).getBlock().getType() == m) {
                    c.hurt(p, 1.5);
                    c.bar(p, L.t("<red>Сойди с <lang:") + m.translationKey() + ">!");
                }
        }));

        // Keeps a per-player run of consecutive on-ground samples and burns anyone who stands too
        // long.
        out.add(r("floorlava", L.t("ПОЛ — ЭТО ЛАВА"), L.t("Стоять на земле дольше секунды нельзя — прыгай!"))
                .tick(c -> {
                    for (Player p : c.alive()) {
                        // On the ground, n is what c.count returns for the key ground; in the air,
                        // n is 0 and 0 is written under the player's id in the map c.mem holds as
                        // ground.
                        int n = onGround(p) ? c.count("ground", p, 1) : 0;
                        if (!onGround(p)) c.mem("ground", HashMap::new).put(p.getUniqueId(), 0);
                        // Damage starts at the 6th consecutive ground sample and repeats every 4
                        // samples (n = 6, 10, 14…), so a short landing between jumps costs
                        // nothing.
                        if (n >= 6 && n % 4 == 2) {
                            p.setFireTicks(40);
                            c.hurt(p, 1);
                        }
                    }
                }));

        // ---- ring / distance ----
        out.add(r("together", L.t("ДЕРЖИТЕСЬ ВМЕСТЕ"), L.t("Одиночка дальше 10 блоков от всех получает урон"))
                .second(c -> {
                    for (Player p : c.alive()) {
                        Player n = c.nearestEnemy(p);
                        // A null nearest enemy, with nobody to compare against, skips the check.
                        if (n != null && c.dist(p, n) > 10) {
                            c.hurt(p, 1);
                            c.bar(p, L.t("<red>Ты слишком далеко от всех!"));
                        }
                    }
                }));

        out.add(r("distance", L.t("СОЦИАЛЬНАЯ ДИСТАНЦИЯ"), L.t("Ближе 4 блоков друг к другу — урон"))
                .second(c -> {
                    for (Player p : c.alive()) {
                        Player n = c.nearestEnemy(p);
                        // Each player is checked on their own, so both players of a close pair can
                        // take damage in the same second.
                        if (n != null && c.dist(p, n) < 4) {
                            c.hurt(p, 1);
                            c.bar(p, L.t("<red>Держи дистанцию!"));
                        }
                    }
                }));

        // ---- look ----
        out.add(r("dontlook", L.t("НЕ СМОТРИ В ГЛАЗА"), L.t("Смотришь на врага — получаешь урон"))
                .second(c -> {
                    for (Player p : c.alive()) {
                        // The look direction is taken once per player and compared with the
                        // direction to every other alive player.
                        Vector look = p.getEyeLocation().getDirection();
                        for (Player o : c.alive()) {
                            // Players further than 25 blocks are ignored, however they are aimed
                            // at.
                            if (o.equals(p) || c.dist(p, o) > 25) continue;
                            Vector to = o.getEyeLocation()
                                    .toVector()
                                    .subtract(p.getEyeLocation().toVector());
                            // Zero length means both eyes share a point, where the angle is
                            // undefined.
                            if (to.lengthSquared() <= 0) continue;
                            // Within 12 degrees of the look direction counts as looking at that
                            // player.
                            if (look.angle(to) < Math.toRadians(12)) {
                                c.hurt(p, 1);
                                c.bar(p, L.t("<red>Не смотри на ") + RoyaleCtx.name(o) + "!");
                                // break limits the damage to 1 per second, however many players
                                // are in view.
                                break;
                            }
                        }
                    }
                }));

        out.add(r("lookup", L.t("НЕ СМОТРИ ПОД НОГИ"), L.t("Взгляд вниз — урон"))
                .second(c -> {
                    for (Player p : c.alive())
                        if (p.getLocation().getPitch() > 20) {
                            c.hurt(p, 1);
                            c.bar(p, L.t("<red>Голову выше!"));
                        }
                }));

        // ---- teleport / swap ----
        out.add(r("randomtp", L.t("ТЕЛЕПОРТАЦИОННЫЙ ХАОС"), L.t("Каждые 10 сек всех раскидывает"))
                .second(c -> {
                    // Fires when seconds is a multiple of 10: 10, 20, 30…
                    if (c.seconds % 10 != 0) return;
                    for (Player p : c.alive()) c.tp(p, c.randomSpot());
                    c.soundAll(Sound.ENTITY_ENDERMAN_TELEPORT, 1f);
                }));

        out.add(r("shuffle", L.t("ПЕРЕСТАНОВКА!"), L.t("Все меняются местами — сейчас и каждые 15 сек"))
                .start(RulesMove::shuffle)
                .second(c -> {
                    // Runs once from start and again at every multiple of 15 seconds.
                    if (c.seconds % 15 == 0) shuffle(c);
                }));

        // ---- jumps / knock ----
        out.add(r("trampoline", L.t("БАТУТ"), L.t("Каждые 3 сек всех подкидывает"))
                .damage((c, e) -> fallSafe(e))
                .second(c -> {
                    // Replaces only the vertical velocity with 1.1 and keeps the horizontal
                    // motion.
                    if (c.seconds % 3 == 0) c.alive().forEach(p -> p.setVelocity(p.getVelocity().setY(1.1)));
                }));

        out.add(r("hurricane", L.t("УРАГАН"), L.t("Сильный ветер сносит всех в одну сторону"))
                .start(c -> {
                    // A random angle gives a horizontal unit vector scaled to 0.11. It is fixed
                    // for the whole round and pushes every player on each tick call.
                    double a = c.rnd.nextDouble() * Math.PI * 2;
                    c.data.put("wind", new Vector(Math.cos(a), 0, Math.sin(a)).multiply(0.11));
                })
                .tick(c -> {
                    Vector w = (Vector) c.data.get("wind");
                    for (Player p : c.alive()) {
                        c.push(p, w);
                        // Clouds appear only on every 4th tick call, which keeps the particle
                        // count down.
                        if (c.ticks5 % 4 == 0)
                            c.particles(p.getLocation().add(0, 1, 0), Particle.CLOUD, 3, 0.5);
                    }
                }));

        out.add(r("vortex", L.t("ВОРОНКА"), L.t("Всех затягивает к центру"))
                .tick(c -> {
                    // Pushes each player along c.dirTo from their own location toward the center,
                    // 0.09 per tick call.
                    for (Player p : c.alive()) c.push(p, c.dirTo(p.getLocation(), c.center(), 0.09));
                }));

        out.add(r("shockwave", L.t("ВЗРЫВНАЯ ВОЛНА"), L.t("Каждые 4 сек — волна от центра"))
                .second(c -> {
                    if (c.seconds % 4 != 0) return;
                    // The arguments are in the reverse order from vortex, so the push of 1.5
                    // points away from the center, and Y is replaced by 0.5 to lift players.
                    for (Player p : c.alive()) c.push(p, c.dirTo(c.center(), p.getLocation(), 1.5).setY(0.5));
                    c.ring(c.center(), 4, Particle.EXPLOSION);
                    c.soundAll(Sound.ENTITY_GENERIC_EXPLODE, 1.5f);
                }));

        // ---- border ----
        out.add(r("fastzone", L.t("БЫСТРАЯ ЗОНА"), L.t("Граница сжимается в 4 раза быстрее"))
                .start(c -> c.borderBonus = 3));
        // borderScale swings between 0.5 and 1.0 with a 12-second period: seconds 0 gives cos 0 =
        // 1, so 1.0; seconds 3 gives cos(π/2) = 0, so 0.75; seconds 6 gives −1, so 0.5.
        out.add(r("breathe", L.t("ЗОНА ДЫШИТ"), L.t("Граница то сжимается, то расширяется"))
                .second(c -> c.borderScale = 0.75 + 0.25 * Math.cos(c.seconds * Math.PI / 6)));

        out.add(r("centerzone", L.t("ЗОНА В ЦЕНТРЕ"), L.t("Безопасно только в 12 блоках от центра"))
                .second(c -> {
                    // The ring of radius 12 is redrawn every second to mark the limit; flat
                    // ignores height, so being above or below the center still counts.
                    c.ring(c.center(), 12, Particle.END_ROD);
                    for (Player p : c.alive())
                        if (flat(p.getLocation(), c.center()) > 12) {
                            c.hurt(p, 1);
                            c.bar(p, L.t("<red>Вернись в центр!"));
                        }
                }));

        out.add(r("healcircle", L.t("ЛЕЧЕБНЫЙ КРУГ"),
                        L.t("Стой в зелёном круге — лечишься. Круг переезжает"))
                .second(c -> {
                    // Moves the spot every 10 seconds, or on the first call when no spot exists;
                    // dangerzone writes to the same spot key.
                    if (c.seconds % 10 == 0 || !c.data.containsKey("spot")) c.data.put("spot", c.randomSpot());
                    Location s = (Location) c.data.get("spot");
                    dustRing(c, s, 4, GREEN);
                    // Heals 2 per second for anyone within 4 blocks horizontally of the spot.
                    for (Player p : c.alive())
                        if (flat(p.getLocation(), s) <= 4) c.heal(p, 2);
                }));

        out.add(r("dangerzone", L.t("ЗОНА ПОРАЖЕНИЯ"), L.t("Красный круг жжёт. Он переезжает каждые 8 сек"))
                .second(c -> {
                    if (c.seconds % 8 == 0 || !c.data.containsKey("spot")) {
                        // Centres the circle on a random living player's current position, so that
                        // player is inside it when it moves. With no one alive, c.randomSpot() is
                        // used instead.
                        Player t = c.randomAlive();
                        c.data.put("spot", t != null ? t.getLocation() : c.randomSpot());
                    }
                    Location s = (Location) c.data.get("spot");
                    dustRing(c, s, 5, RED);
                    for (Player p : c.alive())
                        if (flat(p.getLocation(), s) <= 5) c.hurt(p, 2);
                }));

        out.add(r("freeze", L.t("ЗАМРИ!"), L.t("Каждые 8 сек на 2 секунды двигаться нельзя"))
                .tick(c -> {
                    // Each cycle has 32 phases. Phase 24 announces the freeze and resets the
                    // baseline. Phase 25 is a gap with no check, and phases 26 to 31 hurt anyone
                    // who moved more than 0.25 blocks. Phase 0 announces that players may go
                    // again. Because phase 25 skips moved, the check at phase 26 covers all
                    // movement since phase 24.
                    int phase = c.ticks5 % 32; // каждые 8 сек
                    if (phase == 24) {
                        c.titleAll(L.t("<red><bold>■ ЗАМРИ!"), "");
                        c.soundAll(Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f);
                        for (Player p : c.alive()) moved(c, p); // сброс
                    } else if (phase > 25) {
                        for (Player p : c.alive())
                            if (moved(c, p) > 0.25) {
                                c.hurt(p, 2);
                                c.bar(p, L.t("<red>Ты пошевелился!"));
                            }
                    } else if (phase == 0) c.titleAll(L.t("<green><bold>● ИДИ"), "");
                }));

        // ---- moving modes ----
        out.add(r("moonwalk", L.t("ЛУННАЯ ПОХОДКА"), L.t("Идти вперёд больно — только назад и боком"))
                .tick(c -> {
                    for (Player p : c.alive()) {
                        // Reads the shared map directly because this rule needs the direction of
                        // movement, not just its length.
                        Map<UUID, Location> m = lastPos(c);
                        Location now = p.getLocation();
                        Location was = m.put(p.getUniqueId(), now.clone());
                        // The first sample for a player only records a position.
                        if (was == null) continue;
                        // d is the horizontal movement since the previous call, and f is the
                        // horizontal facing.
                        Vector d = now.toVector().subtract(was.toVector()).setY(0);
                        Vector f = now.getDirection().setY(0);
                        // Looking straight up or down leaves f with zero length. A dot product
                        // above 0.5 means moving within 60 degrees of forward, and d over 0.35
                        // ignores slow drift.
                        if (d.length() > 0.35
                                && f.lengthSquared() > 0
                                && d.normalize().dot(f.normalize()) > 0.5
                                && c.ready("mw", p, 4)) {
                            c.hurt(p, 1);
                            c.bar(p, L.t("<red>Только назад!"));
                        }
                    }
                }));

        out.add(r("meditate", L.t("МЕДИТАЦИЯ"), L.t("Стоишь на месте — лечишься"))
                .second(c -> {
                    for (Player p : c.alive())
                        if (moved(c, p) < 0.3 && c.seconds > 1) {
                            c.heal(p, 2);
                            c.particles(p.getLocation().add(0, 2, 0), Particle.HAPPY_VILLAGER, 4, 0.3);
                        }
                }));

        out.add(r("sprintheal", L.t("БЕГ ЛЕЧИТ"), L.t("Пока бежишь — восстанавливаешь здоровье"))
                .second(c -> {
                    // Heals 1 per second for each player who is sprinting at the moment of the
                    // check.
                    for (Player p : c.alive()) if (p.isSprinting()) c.heal(p, 1);
                }));

        // ---- effects ----
        out.add(r("shadows", L.t("КРАДУЩИЕСЯ ТЕНИ"), L.t("Присел — стал невидимым"))
                .tick(c -> {
                    for (Player p : c.alive())
                        if (p.isSneaking()) c.pulse(p, PotionEffectType.INVISIBILITY, 0, 12);
                }));

        // ---- jumps weird ----
        out.add(r("springs", L.t("ПРУЖИНЫ"), L.t("Каждый прыжок — в три раза выше"))
                .damage((c, e) -> fallSafe(e))
                .jump((c, e) -> c.later(1, () -> e.getPlayer().setVelocity(e.getPlayer().getVelocity().setY(1.25)))));

        // A jump turns into a fixed-speed lunge along the horizontal look direction.
        out.add(r("dash", L.t("РЫВОК"), L.t("Прыжок — рывок вперёд"))
                .damage((c, e) -> fallSafe(e))
                .jump((c, e) -> {
                    Player p = e.getPlayer();
                    Vector v = p.getLocation().getDirection().setY(0);
                    // Looking almost straight up or down leaves no horizontal direction to dash
                    // along.
                    if (v.lengthSquared() < 0.01) return;
                    // After normalizing, the horizontal speed is always 1.6 whatever the pitch,
                    // and Y is set to 0.45.
                    c.later(1, () -> p.setVelocity(v.normalize().multiply(1.6).setY(0.45)));
                }));

        // Телепорт вперёд до 7 блоков — пока путь для ног и головы свободен
        out.add(r("blink", L.t("БЛИНК"), L.t("Присел — телепорт на 7 блоков вперёд"))
                .sneak((c, e) -> {
                    Player p = e.getPlayer();
                    // Only pressing sneak triggers the blink, and c.ready is checked before the
                    // path, so a blocked blink has already passed that gate.
                    if (!e.isSneaking() || !c.ready("blink", p, 8)) return;
                    Location l = p.getLocation();
                    Vector dir = l.getDirection().setY(0);
                    if (dir.lengthSquared() < 0.01) return;
                    dir.normalize();
                    Location best = null;
                    // Each step i is i blocks along the flat look direction at the same height.
                    // The loop stops at the first step whose feet or head block is not passable,
                    // so the target is the last clear step and nothing solid is crossed.
                    for (int i = 1; i <= 7; i++) {
                        Location t = l.clone().add(dir.clone().multiply(i));
                        Block feet = t.getBlock();
                        Block head = t.clone().add(0, 1, 0).getBlock();
                        if (!feet.isPassable() || !head.isPassable()) break;
                        best = t;
                    }
                    // If step 1 is already blocked, nothing happens.
                    if (best == null) return;
                    c.particles(l.clone().add(0, 1, 0), Particle.PORTAL, 30, 0.4);
                    c.tp(p, best);
                    p.getWorld().playSound(best, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.4f);
                }));

        // ---- flight ----
        // Даблджамп: попытка взлететь в воздухе превращается в толчок,
        // после приземления полёт снова разрешается.
        out.add(r("doublejump", L.t("ДВОЙНОЙ ПРЫЖОК"), L.t("Нажми прыжок в воздухе ещё раз"))
                .damage((c, e) -> fallSafe(e))
                .start(c -> c.alive().forEach(c::fly))
                .flight((c, e) -> {
                    Player p = e.getPlayer();
                    // Cancelling the toggle and removing allowFlight turns the flight attempt into
                    // a single push; the tick hook gives flight back through c.fly on landing.
                    e.setCancelled(true);
                    p.setFlying(false);
                    p.setAllowFlight(false);
                    // Толчок вперёд по взгляду и вверх
                    Vector v = p.getLocation().getDirection().setY(0).multiply(0.9).setY(0.95);
                    p.setVelocity(v);
                    c.particles(p.getLocation(), Particle.CLOUD, 10, 0.3);
                })
                .tick(c -> {
                    // Приземлился — снова можно сделать второй прыжок
                    for (Player p : c.alive())
                        if (onGround(p) && !p.getAllowFlight()) c.fly(p);
                }));

        // Flight is granted once at start; the damage hook cancels fall damage.
        out.add(r("allfly", L.t("ВСЕ ЛЕТАЮТ"), L.t("Режим полёта для всех — дерёмся в небе"))
                .damage((c, e) -> fallSafe(e))
                .start(c -> c.alive().forEach(p -> {
                    c.fly(p);
                    c.bar(p, L.t("<aqua>Дважды нажми прыжок, чтобы взлететь"));
                })));

        // ---- attract ----
        out.add(r("magnet", L.t("ПРИТЯЖЕНИЕ"), L.t("Тебя тянет к ближайшему врагу"))
                .tick(c -> {
                    for (Player p : c.alive()) {
                        Player n = c.nearestEnemy(p);
                        // The pull of 0.07 per tick call stops once players are within 2 blocks of
                        // each other.
                        if (n != null && c.dist(p, n) > 2)
                            c.push(p, c.dirTo(p.getLocation(), n.getLocation(), 0.07));
                    }
                }));

        out.add(r("repel", L.t("ОДНОИМЁННЫЕ ПОЛЮСА"), L.t("Враги отталкиваются друг от друга"))
                .tick(c -> {
                    for (Player p : c.alive()) {
                        Player n = c.nearestEnemy(p);
                        // The arguments are in the reverse order from magnet, so the push of 0.16
                        // points away from the enemy while closer than 7 blocks.
                        if (n != null && c.dist(p, n) < 7) c.push(p, c.dirTo(n.getLocation(), p.getLocation(), 0.16));
                    }
                }));

        out.add(r("freezer", L.t("ЗАМОРОЗКА"), L.t("Каждые 7 сек случайного игрока сковывает льдом"))
                .second(c -> {
                    if (c.seconds % 7 != 0) return;
                    Player p = c.randomAlive();
                    // With no one alive, c.randomAlive() gives null and the second is skipped.
                    if (p == null) return;
                    c.pulse(p, PotionEffectType.SLOWNESS, 6, 60);
                    c.pulse(p, PotionEffectType.MINING_FATIGUE, 2, 60);
                    p.setFreezeTicks(200);
                    c.say("<aqua>❄ " + RoyaleCtx.name(p) + L.t(" <gray>заморожен!"));
                }));

        // ---- group events ----
        out.add(r("meeting", L.t("ВСТРЕЧА"), L.t("Каждые 15 сек тебя телепортирует к врагу"))
                .second(c -> {
                    // Fires at seconds 1, 16, 31…, one second after the multiples of 15 that
                    // shuffle uses.
                    if (c.seconds % 15 != 1) return;
                    for (Player p : c.alive()) {
                        Player t = c.randomOther(p);
                        // The target's current location is used, so a target already moved earlier
                        // in this loop sends the player to its new place.
                        if (t != null) c.tp(p, c.near(t, 2, 4));
                    }
                }));

        out.add(r("gather", L.t("СХОДКА"), L.t("Все телепортируются в центр"))
                .start(c -> {
                    List<Player> a = c.alive();
                    for (int i = 0; i < a.size(); i++) {
                        // Players are spread evenly on a circle of radius 4: with 4 players the
                        // angles are 0°, 90°, 180° and 270°; an empty list skips the loop and its
                        // division.
                        double ang = Math.PI * 2 * i / a.size();
                        c.tp(
                                a.get(i),
                                c.surface(c.center().getX() + Math.cos(ang) * 4, c.center().getZ() + Math.sin(ang) * 4));
                    }
                }));

        out.add(r("scatter", L.t("РАЗЛЁТ"), L.t("Всех раскидывает к краям зоны"))
                .start(c -> {
                    List<Player> a = c.alive();
                    // The radius is 80% of c.radius() and never below 5: a radius of 20 gives 16,
                    // and a radius of 4 gives 5.
                    double rr = Math.max(5, c.radius() * 0.8);
                    for (int i = 0; i < a.size(); i++) {
                        double ang = Math.PI * 2 * i / a.size();
                        c.tp(
                                a.get(i),
                                c.surface(c.center().getX() + Math.cos(ang) * rr, c.center().getZ() + Math.sin(ang) * rr));
                    }
                }));

        out.add(r("mirror", L.t("ЗЕРКАЛО"), L.t("Каждые 10 сек всех отражает через центр"))
                .second(c -> {
                    if (c.seconds % 10 != 0) return;
                    for (Player p : c.alive()) {
                        Location l = p.getLocation();
                        // Reflects each player through the center on X and Z: center (0, 0) and
                        // player (10, −3) give (−10, 3), with height taken from c.surface.
                        c.tp(
                                p,
                                c.surface(
                                        2 * c.center().getX() - l.getX(),
                                        2 * c.center().getZ() - l.getZ()));
                    }
                    c.soundAll(Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f);
                }));

        // ---- time / history ----
        out.add(r("rewind", L.t("ПЕРЕМОТКА"), L.t("Каждые 10 сек всех откатывает на 5 секунд назад"))
                .tick(c -> {
                    // Each tick call appends the current location and trims the history to the
                    // newest 20, so peekFirst is the oldest of those; the description equates that
                    // span with 5 seconds.
                    Map<UUID, Deque<Location>> hist = c.mem("hist", HashMap::new);
                    for (Player p : c.alive()) {
                        Deque<Location> d = hist.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
                        d.addLast(p.getLocation().clone());
                        while (d.size() > 20) d.removeFirst();
                    }
                    // The rewind fires at phase 39 of each 40-phase cycle. The history is not
                    // cleared, so it keeps filling from the new position.
                    if (c.ticks5 % 40 == 39) {
                        // каждые 10 сек
                        for (Player p : c.alive()) {
                            Deque<Location> d = hist.get(p.getUniqueId());
                            if (d != null && !d.isEmpty()) c.tp(p, d.peekFirst().clone());
                        }
                        c.soundAll(Sound.BLOCK_BEACON_DEACTIVATE, 1.5f);
                        c.barAll(L.t("<light_purple>⏪ Перемотка!"));
                    }
                }));

        out.add(r("marker", L.t("СЛЕДЫ"), L.t("Все оставляют светящиеся следы"))
                .tick(c -> {
                    // Three white dust particles, spread 0.1 on X and Z just above the feet, on
                    // every tick call.
                    for (Player p : c.alive())
                        p.getWorld()
                                .spawnParticle(
                                        Particle.DUST,
                                        p.getLocation().add(0, 0.1, 0),
                                        3,
                                        0.1,
                                        0,
                                        0.1,
                                        0,
                                        WHITE);
                }));
    }

    private static void shuffle(RoyaleCtx c) {
        List<Player> a = c.alive();
        // With fewer than 2 players there is no one to swap with, and nextInt(0) would throw.
        if (a.size() < 2) return;
        List<Location> locs = new ArrayList<>();
        // All targets are captured as clones before the first teleport changes anyone's position.
        for (Player p : a) locs.add(p.getLocation().clone());
        // Rotating by 1 to n−1, never 0 or n, sends each player to another player's former spot.
        // Example with n = 3 and rotation 1: [A, B, C] becomes [C, A, B], so player 0 goes to C's
        // spot.
        Collections.rotate(locs, 1 + c.rnd.nextInt(a.size() - 1));
        for (int i = 0; i < a.size(); i++) c.tp(a.get(i), locs.get(i));
        c.soundAll(Sound.ENTITY_ENDERMAN_TELEPORT, 1f);
    }

    /**
     * Horizontal X/Z distance for the circle checks, where height does not count: (1, 1) to (4, 5)
     * gives 5.
     */
    private static double flat(Location a, Location b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Draws 40 points spaced 9 degrees apart at radius r. Each point is placed through c.surface
     * at its X/Z, lifted 0.3, and gets 2 dust particles with a small vertical spread.
     */
    private static void dustRing(RoyaleCtx c, Location s, double r, Particle.DustOptions o) {
        for (int i = 0; i < 40; i++) {
            double a = Math.PI * 2 * i / 40;
            Location l = c.surface(s.getX() + Math.cos(a) * r, s.getZ() + Math.sin(a) * r)
                    .add(0, 0.3, 0);
            l.getWorld().spawnParticle(Particle.DUST, l, 2, 0.05, 0.2, 0.05, 0, o);
        }
    }
}
