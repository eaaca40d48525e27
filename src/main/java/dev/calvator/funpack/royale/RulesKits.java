/*
 * Builds the weapon-themed battle royale rules and appends them, in a fixed order, to a list
 * supplied by the caller. Each rule is made through r with the shared category label C, so every
 * call only adds an id, a name and a description. Hooks are then chained onto the rule. Start
 * hooks hand out kits to the players alive at that moment, and pvp, projHit, consume, use and end
 * hooks react to events while the rule runs. The small static helpers hitLoc, isArrow, bowKit and
 * rocket are reused by several of these hooks.
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.L;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.util.Vector;

/**
 * Static-only holder. The private constructor keeps it from being instantiated.
 */
final class RulesKits {
    private RulesKits() {
    }

    /**
     * Category label for every rule built through r. It is resolved through L.t once, when the
     * class loads.
     */
    private static final String C = L.t("Оружие");

    /**
     * Fixes the category to C, so each rule is built from its id, display name and description
     * only.
     */
    private static RoyaleRule r(String id, String name, String desc) {
        return new RoyaleRule(C, id, name, desc);
    }

    /**
     * Точка попадания снаряда: сущность (если в неё попала) либо сам снаряд.
     */
    private static Location hitLoc(ProjectileHitEvent e) {
        // If the projectile struck an entity, its location is used; for a block hit the
        // projectile's own position is used. Grenades, telebow, thunderarrows and boomarrows all
        // place their effect here.
        Entity h = e.getHitEntity();
        return h != null ? h.getLocation() : e.getEntity().getLocation();
    }

    private static boolean isArrow(ProjectileHitEvent e) {
        // Matches any AbstractArrow subtype. In Bukkit that includes tipped arrows and tridents,
        // so all of them trigger the arrow rules.
        return e.getEntity() instanceof AbstractArrow;
    }

    // Общий кит «Лук правил» для стрелковых правил
    private static void bowKit(RoyaleCtx c) {
        // Only players in c.alive() at call time get the kit: one named bow plus a stack of 64
        // arrows each. The bows rule and four arrow-effect rules share it.
        for (Player p : c.alive()) {
            c.give(p, RoyaleCtx.item(Material.BOW, 1, L.t("<gold><bold>Лук правил")));
            c.give(p, RoyaleCtx.item(Material.ARROW, 64, null));
        }
    }

    // Ракеты: star — боевая со взрывом, иначе обычная для полёта
    private static ItemStack rocket(boolean star) {
        // Builds a stack of 32 rockets. The combat variant gets power 1 and an exploding
        // large-ball effect, while the flight variant gets power 2 and no effect.
        org.bukkit.inventory.ItemStack it = RoyaleCtx.item(Material.FIREWORK_ROCKET, 32,
                star ? L.t("<red>Боевая ракета") : L.t("<aqua>Ракета"));
        // getItemMeta returns a copy, so the edited meta only takes effect through setItemMeta
        // below. The instanceof check also skips editing if the meta is not a FireworkMeta.
        if (it.getItemMeta() instanceof FireworkMeta fm) {
            fm.setPower(star ? 1 : 2);
            if (star)
                fm.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE).withColor(Color.RED, Color.ORANGE).build());
            it.setItemMeta(fm);
        }
        return it;
    }

    /**
     * Each out.add call registers one rule with its id string. The hooks chained before the call
     * are what the rule does at start, on hits, on eating, on use and at the end.
     */
    static void add(List<RoyaleRule> out) {
        // ══ ОРУЖИЕ ════════════════════════════════════════════════════════
        out.add(r("bows", L.t("ТОЛЬКО ЛУКИ"), L.t("Ближний бой не работает — стреляй!"))
                .start(RulesKits::bowKit)
                .pvp((c, h) -> {
                    // Any hit that did not come from a projectile is cancelled, so melee deals
                    // nothing while arrows still hit.
                    if (!h.projectile()) h.cancel();
                }));

        out.add(r("crossbows", L.t("АРБАЛЕТЧИКИ"), L.t("Арбалеты с тройным выстрелом")).start(c -> {
            for (Player p : c.alive()) {
                c.give(p, RoyaleCtx.ench(RoyaleCtx.item(Material.CROSSBOW, 1, L.t("<gold>Арбалет")), Enchantment.MULTISHOT, 1));
                c.give(p, RoyaleCtx.item(Material.ARROW, 64, null));
            }
        }));

        out.add(r("tridents", L.t("ПОСЕЙДОНЫ"), L.t("Трезубцы, которые возвращаются"))
                .start(c -> c.giveAll(() -> RoyaleCtx.ench(RoyaleCtx.item(Material.TRIDENT, 1, L.t("<aqua><bold>Трезубец")), Enchantment.LOYALTY, 3))));

        out.add(r("snowwar", L.t("СНЕЖНАЯ ВОЙНА"), L.t("Снежки отбрасывают очень сильно"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.SNOWBALL, 64, null)))
                .projHit((c, e) -> {
                    // Needs a snowball that hit a living player. The push direction comes from
                    // c.dirTo scaled by 1.4, and its vertical part is then replaced with 0.5, so
                    // the victim is always lifted as well as knocked away.
                    if (e.getEntity() instanceof Snowball && e.getHitEntity() instanceof Player v && c.isAlive(v))
                        c.push(v, c.dirTo(e.getEntity().getLocation(), v.getLocation(), 1.4).setY(0.5));
                }));

        out.add(r("eggs", L.t("ЯИЧНАЯ ВОЙНА"), L.t("Яйца бьют на 2 сердца"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.EGG, 64, null)))
                .projHit((c, e) -> {
                    // A value of 4 health points is two hearts, matching the rule's description.
                    // Egg hits on anything other than a living player are ignored.
                    if (e.getEntity() instanceof Egg && e.getHitEntity() instanceof Player v && c.isAlive(v))
                        c.hurt(v, 4);
                }));

        out.add(r("pearls", L.t("ТЕЛЕПОРТЁРЫ"), L.t("У всех 16 эндер-жемчужин"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.ENDER_PEARL, 16, null))));

        out.add(r("rods", L.t("РЫБАКИ"), L.t("Удочки — подтягивай врагов"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.FISHING_ROD, 1, L.t("<aqua>Удочка")))));

        out.add(r("maces", L.t("БУЛАВЫ"), L.t("Булава и заряды ветра — прыгай и бей сверху")).start(c -> {
            for (Player p : c.alive()) {
                c.give(p, RoyaleCtx.item(Material.MACE, 1, L.t("<gold><bold>Булава")));
                c.give(p, RoyaleCtx.item(Material.WIND_CHARGE, 16, null));
            }
        }));

        out.add(r("wind", L.t("ВЕТРЕНЫЕ ЗАРЯДЫ"), L.t("64 заряда ветра каждому"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.WIND_CHARGE, 64, null))));

        out.add(r("gapples", L.t("ЗОЛОТАЯ ЛИХОРАДКА"), L.t("8 золотых яблок каждому"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.GOLDEN_APPLE, 8, null))));

        out.add(r("axes", L.t("ДРОВОСЕКИ"), L.t("Урон наносят только топоры"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.DIAMOND_AXE, 1, L.t("<white>Топор"))))
                .pvp((c, h) -> {
                    if (h.projectile()) return;
                    // Projectile hits are returned above without a check. For melee, the held
                    // item's material name must end in "_AXE": DIAMOND_AXE passes, but
                    // DIAMOND_PICKAXE ends in "KAXE" and does not. Anything else, including an
                    // empty hand, cancels the hit.
                    if (!h.attacker().getInventory().getItemInMainHand().getType().name().endsWith("_AXE"))
                        h.cancel();
                }));

        out.add(r("fists", L.t("КУЛАЧНЫЙ БОЙ"), L.t("Только голыми руками"))
                .pvp((c, h) -> {
                    // A projectile hit, or any non-air item in the main hand, cancels the damage
                    // and shows the attacker an action-bar warning.
                    if (h.projectile() || !h.attacker().getInventory().getItemInMainHand().getType().isAir()) {
                        h.cancel();
                        c.bar(h.attacker(), L.t("<red>Только кулаками!"));
                    }
                }));

        out.add(r("kbsticks", L.t("ПАЛКИ-БАТУТЫ"), L.t("Палка с отбрасыванием V"))
                .start(c -> c.giveAll(() ->
                        RoyaleCtx.ench(RoyaleCtx.item(Material.STICK, 1, L.t("<gold><bold>Батут")), Enchantment.KNOCKBACK, 5))));

        out.add(r("knights", L.t("РЫЦАРИ"), L.t("Щит и железный меч каждому")).start(c -> {
            for (Player p : c.alive()) {
                c.give(p, RoyaleCtx.item(Material.IRON_SWORD, 1, L.t("<white>Меч рыцаря")));
                // The shield goes directly into the off-hand slot through c.equip rather than the
                // inventory.
                c.equip(p, EquipmentSlot.OFF_HAND, RoyaleCtx.item(Material.SHIELD, 1, null));
            }
        }));

        out.add(r("alchemy", L.t("АЛХИМИКИ"), L.t("Взрывные зелья урона"))
                .start(c -> c.giveAll(() -> RoyaleCtx.potion(Material.SPLASH_POTION, PotionType.HARMING, 5, L.t("<dark_red>Зелье боли")))));

        out.add(r("medics", L.t("ЛЕКАРИ"), L.t("Взрывные зелья лечения"))
                .start(c -> c.giveAll(() ->
                        RoyaleCtx.potion(Material.SPLASH_POTION, PotionType.STRONG_HEALING, 5, L.t("<red>Аптечка")))));

        out.add(r("totems", L.t("ВТОРОЙ ШАНС"), L.t("Тотем бессмертия во второй руке"))
                .start(c -> {
                    for (Player p : c.alive())
                        c.equip(p, EquipmentSlot.OFF_HAND, RoyaleCtx.item(Material.TOTEM_OF_UNDYING, 1, null));
                }));

        out.add(r("grenades", L.t("ГРАНАТОМЁТЧИКИ"), L.t("Снежки взрываются при попадании"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.SNOWBALL, 16, L.t("<red>Граната"))))
                .projHit((c, e) -> {
                    if (e.getEntity() instanceof Snowball)
                        c.explode(hitLoc(e), 1.6f);
                }));

        out.add(r("fireworks", L.t("САЛЮТ-ВОЙНА"), L.t("Арбалет стреляет боевыми фейерверками")).start(c -> {
            for (Player p : c.alive()) {
                c.give(p, RoyaleCtx.item(Material.CROSSBOW, 1, L.t("<red>Салютница")));
                // The combat rocket is placed in the off hand, where a crossbow loads fireworks
                // from in Minecraft.
                c.equip(p, EquipmentSlot.OFF_HAND, rocket(true));
            }
        }));

        out.add(r("elytra", L.t("ПОЛЁТ НА КРЫЛЬЯХ"), L.t("Элитры и ракеты всем")).start(c -> {
            for (Player p : c.alive()) {
                c.equip(p, EquipmentSlot.CHEST, RoyaleCtx.item(Material.ELYTRA, 1, null));
                c.give(p, rocket(false));
                // Right after the elytra and rockets are handed out, each player gets an upward
                // velocity of 1.6.
                c.push(p, new Vector(0, 1.6, 0));
            }
        }));

        out.add(r("pumpkins", L.t("ТЫКВЕННЫЕ ГОЛОВЫ"), L.t("Тыква на голове закрывает обзор"))
                .start(c -> {
                    for (Player p : c.alive())
                        c.equip(p, EquipmentSlot.HEAD, new ItemStack(Material.CARVED_PUMPKIN));
                }));

        out.add(r("randomweapon", L.t("СЛУЧАЙНОЕ ОРУЖИЕ"), L.t("Каждому — что-то своё")).start(c -> {
            // Ten candidates. nextInt(pool.length) picks an index from 0 to 9 for each player
            // independently, so several players can draw the same item.
            Material[] pool = {Material.NETHERITE_SWORD, Material.WOODEN_HOE, Material.MACE, Material.TRIDENT,
                    Material.BOW, Material.GOLDEN_AXE, Material.STICK, Material.FISHING_ROD, Material.CROSSBOW, Material.BLAZE_ROD};
            for (Player p : c.alive()) {
                Material m = pool[c.rnd.nextInt(pool.length)];
                c.give(p, RoyaleCtx.item(m, 1, L.t("<light_purple>Сюрприз")));
                // Only the two ranged weapons need ammunition, so 32 arrows are added just for BOW
                // or CROSSBOW.
                if (m == Material.BOW || m == Material.CROSSBOW)
                    c.give(p, RoyaleCtx.item(Material.ARROW, 32, null));
                // The lang tag takes the material's translation key, so the item name is shown in
                // each client's own language.
                c.bar(p, L.t("<light_purple>Тебе досталось: <white><lang:") + m.translationKey() + ">");
            }
        }));

        out.add(r("firesword", L.t("ОГНЕННЫЕ МЕЧИ"), L.t("Золотые мечи с заговором огня"))
                .start(c -> c.giveAll(() ->
                        RoyaleCtx.ench(RoyaleCtx.item(Material.GOLDEN_SWORD, 1, L.t("<gold>Огненный меч")), Enchantment.FIRE_ASPECT, 2))));

        out.add(r("icesnow", L.t("ЛЕДЯНЫЕ СНЕЖКИ"), L.t("Попадание снежком замораживает"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.SNOWBALL, 32, L.t("<aqua>Ледышка"))))
                .projHit((c, e) -> {
                    if (e.getEntity() instanceof Snowball && e.getHitEntity() instanceof Player v && c.isAlive(v)) {
                        // Both effects apply only when a snowball hits a living player. 160 ticks
                        // is eight seconds at 20 ticks per second.
                        c.pulse(v, PotionEffectType.SLOWNESS, 4, 40);
                        v.setFreezeTicks(160);
                    }
                }));

        out.add(r("poisonarrows", L.t("ОТРАВЛЕННЫЕ СТРЕЛЫ"), L.t("Стрелы с ядом")).start(c -> {
            for (Player p : c.alive()) {
                c.give(p, RoyaleCtx.item(Material.BOW, 1, L.t("<dark_green>Ядовитый лук")));
                // Bows here fire tipped arrows built through the potion helper with STRONG_POISON,
                // 32 per player.
                c.give(p, RoyaleCtx.potion(Material.TIPPED_ARROW, PotionType.STRONG_POISON, 32, null));
            }
        }));

        out.add(r("balloonarrows", L.t("СТРЕЛЫ-ШАРИКИ"), L.t("Попадание стрелой поднимает в воздух"))
                .start(RulesKits::bowKit)
                .projHit((c, e) -> {
                    // Any arrow hitting a living player gives the target Levitation through
                    // c.pulse.
                    if (isArrow(e) && e.getHitEntity() instanceof Player v && c.isAlive(v))
                        c.pulse(v, PotionEffectType.LEVITATION, 3, 40);
                }));

        out.add(r("telebow", L.t("ЭНДЕР-ЛУК"), L.t("Ты телепортируешься туда, куда попала стрела"))
                .start(RulesKits::bowKit)
                .projHit((c, e) -> {
                    if (!isArrow(e)) return;
                    // Arrows fired by non-players, and arrows from shooters no longer alive, are
                    // skipped. Block hits count, so the shooter can teleport onto terrain.
                    var shooter = e.getEntity().getShooter();
                    if (shooter instanceof Player s && c.isAlive(s)) {
                        // The shooter lands 0.2 blocks above the hit point. After that the arrow
                        // entity is removed and the teleport sound plays at the new position.
                        c.tp(s, hitLoc(e).add(0, 0.2, 0));
                        e.getEntity().remove();
                        s.getWorld().playSound(s.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1, 1);
                    }
                }));

        out.add(r("thunderarrows", L.t("СТРЕЛЫ-МОЛНИИ"), L.t("Куда попала стрела — туда бьёт молния"))
                .start(RulesKits::bowKit)
                .projHit((c, e) -> {
                    if (isArrow(e)) {
                        // Fires for every arrow hit, on an entity or a block, and removes the
                        // arrow afterwards.
                        c.lightning(hitLoc(e), 5);
                        e.getEntity().remove();
                    }
                }));

        out.add(r("boomarrows", L.t("ВЗРЫВНЫЕ СТРЕЛЫ"), L.t("Стрелы взрываются"))
                .start(RulesKits::bowKit)
                .projHit((c, e) -> {
                    if (isArrow(e)) {
                        // The explosion uses 1.8, a little larger than the grenade snowballs' 1.6,
                        // and the arrow is removed after it goes off.
                        c.explode(hitLoc(e), 1.8f);
                        e.getEntity().remove();
                    }
                }));

        out.add(r("swaparrows", L.t("СТРЕЛЫ-ОБМЕН"), L.t("Попал стрелой — меняешься местами с целью"))
                .start(RulesKits::bowKit)
                .projHit((c, e) -> {
                    // The swap happens only for an arrow that hit a living player.
                    if (!isArrow(e) || !(e.getHitEntity() instanceof Player v) || !c.isAlive(v)) return;
                    var shooter = e.getEntity().getShooter();
                    // Comparing with equals stops a player from swapping with themselves.
                    if (shooter instanceof Player s && c.isAlive(s) && !s.equals(v)) {
                        // Both locations are read before either teleport. Without that, the second
                        // tp would send v to s's new spot, which is v's own old place.
                        Location a = s.getLocation(), b = v.getLocation();
                        c.tp(s, b);
                        c.tp(v, a);
                    }
                }));

        out.add(r("cookies", L.t("ПЕЧЕНЬКИ СИЛЫ"), L.t("Съел печеньку — скорость и сила на 5 сек"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.COOKIE, 16, L.t("<gold>Печенька силы"))))
                .consume((c, e) -> {
                    // Only the material is checked, so any cookie triggers the boost, not just the
                    // named stack handed out at start.
                    if (e.getItem().getType() == Material.COOKIE) {
                        c.pulse(e.getPlayer(), PotionEffectType.SPEED, 2, 100);
                        c.pulse(e.getPlayer(), PotionEffectType.STRENGTH, 1, 100);
                    }
                }));

        out.add(r("sniper", L.t("СНАЙПЕРЫ"), L.t("Луки с силой V, но всего 5 стрел")).start(c -> {
            for (Player p : c.alive()) {
                c.give(p, RoyaleCtx.ench(RoyaleCtx.item(Material.BOW, 1, L.t("<red><bold>Снайперка")), Enchantment.POWER, 5));
                // Power V on the bow, but only five plain arrows per player.
                c.give(p, RoyaleCtx.item(Material.ARROW, 5, null));
            }
        }));

        out.add(r("punchbows", L.t("ЛУКИ-ОТБОЙНИКИ"), L.t("Стрелы с отбрасыванием II")).start(c -> {
            for (Player p : c.alive()) {
                c.give(p, RoyaleCtx.ench(RoyaleCtx.item(Material.BOW, 1, L.t("<gold>Отбойник")), Enchantment.PUNCH, 2));
                c.give(p, RoyaleCtx.item(Material.ARROW, 64, null));
            }
        }));

        out.add(r("netherite", L.t("НЕЗЕРИТОВАЯ ЛОТЕРЕЯ"), L.t("Одному случайному — незеритовый меч"))
                .start(c -> {
                    // randomAlive can yield null when nobody is alive, and the whole start hook
                    // then does nothing.
                    Player lucky = c.randomAlive();
                    if (lucky == null) return;
                    c.give(lucky, RoyaleCtx.ench(RoyaleCtx.item(Material.NETHERITE_SWORD, 1, L.t("<dark_purple><bold>Меч судьбы")), Enchantment.SHARPNESS, 5));
                    c.say("<dark_purple>" + RoyaleCtx.name(lucky) + L.t(" <gray>получил Меч судьбы!"));
                    // Glowing marks the sword holder for the rest of the round. The end hook turns
                    // glowing off for every player still alive.
                    lucky.setGlowing(true);
                })
                .end(c -> c.alive().forEach(p -> p.setGlowing(false))));

        out.add(r("fireballs", L.t("ОГНЕННЫЕ ПОСОХИ"), L.t("Правый клик стержнем ифрита — огненный шар"))
                .start(c -> c.giveAll(() -> RoyaleCtx.item(Material.BLAZE_ROD, 1, L.t("<gold><bold>Огненный посох"))))
                .use((c, e) -> {
                    Player p = e.getPlayer();
                    // The use hook reacts only when a blaze rod is in the main hand.
                    if (p.getInventory().getItemInMainHand().getType() != Material.BLAZE_ROD) return;
                    // If c.ready returns false for the "fireball" key and this player, nothing is
                    // launched.
                    if (!c.ready("fireball", p, 4)) return;
                    var fb = p.launchProjectile(SmallFireball.class);
                    // A non-incendiary fireball does not set fire where it lands. c.track then
                    // hands the projectile to the context.
                    fb.setIsIncendiary(false);
                    c.track(fb);
                    p.getWorld().playSound(p.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1, 1);
                }));
    }
}
