/*
 * Registers the "World" category of royale rules: block, projectile and potion rains, hostile and
 * friendly mobs, a boss, loot drops and health events. Each rule is built by r and given lambdas
 * through the chained start, second, land, hitMob, damage and mobDeath calls. Most second hooks
 * act only when c.seconds matches a modulus. Falling blocks are spawned without entity damage, and
 * their land hook applies damage through crush instead. Spawned mobs start aimed at a player and
 * are re-aimed by retarget every third second. The golem rule shares a golem-to-owner UUID map
 * across its start, second and damage hooks through c.mem("owner").
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vex;
import org.bukkit.entity.Witch;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.util.Vector;

/**
 * Правила категории «Мир»: дожди из блоков, снарядов и зелий, мобы, босс и
 * прочие события на карте. Падающие блоки наносят урон при приземлении.
 */
final class RulesWorld {
    /**
     * Holds only static helpers and the add registration method, so instances are never needed.
     */
    private RulesWorld() {}

    /**
     * Category label passed to every rule through r.
     */
    private static final String C = L.t("Мир");
    /** Цвет красной метки на месте падения блока. */
    private static final Particle.DustOptions WARN = new Particle.DustOptions(Color.RED, 1.8f);
    /**
     * Palette of eight wool colours for blockrain, which picks one uniformly with
     * rnd.nextInt(WOOL.length), an index from 0 to 7.
     */
    private static final Material[] WOOL = {Material.RED_WOOL, Material.ORANGE_WOOL, Material.YELLOW_WOOL,
            Material.LIME_WOOL, Material.LIGHT_BLUE_WOOL, Material.BLUE_WOOL, Material.PURPLE_WOOL, Material.PINK_WOOL};

    /**
     * Shorthand that fixes the category to C, so each rule below supplies only its id, name and
     * description.
     */
    private static RoyaleRule r(String id, String name, String desc) {
        return new RoyaleRule(C, id, name, desc);
    }

    /** Блок-снаряд: метка из частиц и падающий блок над центром клетки цели. */
    private static void dropBlock(RoyaleCtx c, Location target, Material m, int height) {
        // Cloned so the caller's location is not shifted by the centring and height offsets below.
        Location spot = target.clone();
        // Floor plus 0.5 snaps to the block centre even for negative coordinates, for example x =
        // -3.2 floors to -4 and becomes -3.5, which is the centre of block -4.
        spot.setX(Math.floor(spot.getX()) + 0.5);
        spot.setZ(Math.floor(spot.getZ()) + 0.5);
        // Fifteen red dust particles spread 0.4 blocks horizontally and 0.2 blocks above the
        // ground, shown at once as a landing warning before the block arrives.
        spot.getWorld().spawnParticle(Particle.DUST, spot.clone().add(0, 0.2, 0),
                15, 0.4, 0.05, 0.4, 0, WARN);
        // The block starts height blocks straight above the marked centre. Dropping no item keeps
        // the arena free of loose blocks if the falling block cannot settle.
        c.spawn(spot.clone().add(0, height, 0), FallingBlock.class, fb -> {
            fb.setBlockData(m.createBlockData());
            fb.setDropItem(false);
            fb.setHurtEntities(false); // наносим урон сами — точно по центру блока
        });
    }

    /** Урон игрокам рядом с местом приземления блока. */
    private static void crush(RoyaleCtx c, Block b, double dmg, boolean fire) {
        // Reference point is the horizontal centre of the landed block at its bottom Y.
        Location l = b.getLocation().add(0.5, 0, 0.5);
        for (Player p : c.alive()) {
            Location pl = p.getLocation();
            double dx = pl.getX() - l.getX();
            double dz = pl.getZ() - l.getZ();
            // Hit zone is a cylinder with a horizontal radius of 1.2 and a vertical half-height of
            // 2.5. A player offset by 0.8 and 0.8 is about 1.13 away and is hit, while one offset
            // by 1 and 1 is about 1.41 away and is missed. Every alive player is checked, so one
            // block can hurt several players.
            if (Math.sqrt(dx * dx + dz * dz) < 1.2 && Math.abs(pl.getY() - l.getY()) < 2.5) {
                c.hurt(p, dmg);
                // 80 ticks of fire is four seconds at the standard 20 ticks per second.
                if (fire) p.setFireTicks(80);
            }
        }
    }

    // ── Мобы ─────────────────────────────────────────────────────────────

    /** По per мобов рядом с каждым игроком, нацеленных на него. */
    private static <T extends Mob> void mobsPerPlayer(RoyaleCtx c, Class<T> cls, int per,
                                                      double minR, double maxR, Function<T, Void> cfg) {
        // Spawns alive().size() × per mobs in total. cfg is a Function returning Void so callers
        // can pass configuration lambdas, which must return null. It runs after the spawn and
        // before the initial target is set.
        for (Player p : c.alive()) {
            for (int i = 0; i < per; i++) {
                // Lifted half a block above the point from c.near.
                T m = c.spawn(c.near(p, minR, maxR).add(0, 0.5, 0), cls);
                if (cfg != null) cfg.apply(m);
                m.setTarget(p);
            }
        }
    }

    /** Перенацеливание всех наших мобов, кроме големов, на ближайшего живого игрока. */
    private static void retarget(RoyaleCtx c) {
        // Skips anything that is not a Mob, and also iron golems, whose targets are set by the
        // golems rule. Other mobs get the nearest alive player in their own world. Checking the
        // world first is required because Location.distanceSquared throws for locations in
        // different worlds.
        for (Entity e : c.entities()) {
            if (!(e instanceof Mob m) || e instanceof IronGolem)
                continue;
            Player best = null;
            double bd = Double.MAX_VALUE;
            for (Player p : c.alive()) {
                if (!p.getWorld().equals(m.getWorld()))
                    continue;
                // Squared distance keeps the same ordering as true distance without a square root.
                double d = p.getLocation().distanceSquared(m.getLocation());
                if (d < bd) {
                    bd = d;
                    best = p;
                }
            }
            // With no alive player in the mob's world, the current target is left as it is.
            if (best != null)
                m.setTarget(best);
        }
    }

    /** Ракета с эффектом взрыва заданного цвета. */
    private static ItemStack fireworkItem(Color col) {
        // The effect is added only when the meta is a FireworkMeta. Otherwise a plain rocket with
        // no effects is returned.
        ItemStack it = new ItemStack(Material.FIREWORK_ROCKET);
        if (it.getItemMeta() instanceof FireworkMeta fm) {
            fm.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BURST).withColor(col)
                    .flicker(true).build());
            it.setItemMeta(fm);
        }
        return it;
    }

    /**
     * Appends every rule of this category to out, in the order written.
     */
    static void add(List<RoyaleRule> out) {
        // ── Небесный конструктор ─────────────────────────────────────────
        out.add(r("anvilrain", L.t("ДОЖДЬ ИЗ НАКОВАЛЕН"), L.t("Наковальни падают на головы. Красная метка — беги!"))
                .second(c -> {
                    // Runs on even seconds only. Each alive player gets an anvil with a 6-in-10
                    // chance, because nextInt(10) < 6 accepts 0 to 5.
                    if (c.seconds % 2 != 0) return;
                    for (Player p : c.alive())
                        if (c.rnd.nextInt(10) < 6)
                            dropBlock(c, c.near(p, 0, 3), Material.ANVIL, 16);
                })
                .land((c, e) -> {
                    // Landing deals 8 damage to everyone inside the crush cylinder, then plays the
                    // anvil sound at the block.
                    crush(c, e.getBlock(), 8, false);
                    c.world().playSound(e.getBlock().getLocation(), Sound.BLOCK_ANVIL_LAND, 1f, 1f);
                }));
        // Runs every second, with a 50% chance of one coloured block per player from 14 blocks up,
        // and 4 damage on landing.
        out.add(r("blockrain", L.t("ДОЖДЬ ИЗ БЛОКОВ"), L.t("С неба падают разноцветные блоки"))
                .second(c -> {
                    for (Player p : c.alive())
                        if (c.rnd.nextBoolean())
                            dropBlock(c, c.near(p, 0, 4), WOOL[c.rnd.nextInt(WOOL.length)], 14);
                })
                .land((c, e) -> crush(c, e.getBlock(), 4, false)));
        // On even seconds every alive player gets a magma block with no random chance. Landing
        // deals 3 damage and sets the player on fire.
        out.add(r("magmarain", L.t("ЛАВОВЫЙ ДОЖДЬ"), L.t("Падающие магмовые блоки поджигают"))
                .second(c -> {
                    if (c.seconds % 2 != 0) return;
                    for (Player p : c.alive())
                        dropBlock(c, c.near(p, 0, 4), Material.MAGMA_BLOCK, 15);
                })
                .land((c, e) -> {
                    crush(c, e.getBlock(), 3, true);
                    // Lava particles appear at the centre of the landed block.
                    c.particles(e.getBlock().getLocation().add(0.5, 0.5, 0.5), Particle.LAVA, 8, 0.3);
                }));
        // Fires when c.seconds is divisible by 3. Primed TNT spawns 12 blocks above a point within
        // 4 blocks of the player, with a 45-tick fuse, which is 2.25 seconds.
        out.add(r("tntrain", L.t("ДОЖДЬ ИЗ ДИНАМИТА"), L.t("Сверху падает подожжённый динамит"))
                .second(c -> {
                    if (c.seconds % 3 != 0) return;
                    for (Player p : c.alive()) {
                        if (c.rnd.nextBoolean()) continue; // примерно каждому второму
                        Location l = c.near(p, 0, 4).add(0, 12, 0);
                        c.spawn(l, TNTPrimed.class, t -> t.setFuseTicks(45));
                    }
                }));
        // On even seconds a single random alive player is targeted, and the rule does nothing when
        // there is none.
        out.add(r("meteors", L.t("МЕТЕОРИТНЫЙ ДОЖДЬ"), L.t("С неба летят огненные метеориты"))
                .second(c -> {
                    if (c.seconds % 2 != 0) return;
                    Player p = c.randomAlive();
                    if (p == null) return;
                    // Огненный шар летит вниз с высоты 30 блоков.
                    Location l = c.near(p, 0, 6).add(0, 30, 0);
                    c.spawn(l, LargeFireball.class, f -> {
                        // Straight-down direction with a yield of 2 and no fire, so the explosion
                        // damages without igniting.
                        f.setDirection(new Vector(0, -1, 0));
                        f.setIsIncendiary(false);
                        f.setYield(2f);
                    });
                }));
        // Start switches the context into storm mode. Then on even seconds one strike lands within
        // 3 blocks of a random alive player, passing 5 to c.lightning.
        out.add(r("storm", L.t("ГРОЗА"), L.t("Молнии бьют рядом с игроками"))
                .start(c -> c.storm(true, true))
                .second(c -> {
                    if (c.seconds % 2 != 0) return;
                    // Молния в пределах 3 блоков от случайного игрока.
                    Player p = c.randomAlive();
                    if (p != null)
                        c.lightning(c.near(p, 0, 3), 5);
                }));

        // ── Дождь снарядов ───────────────────────────────────────────────
        out.add(r("arrowrain", L.t("ДОЖДЬ ИЗ СТРЕЛ"), L.t("Стрелы сыплются с неба"))
                .second(c -> {
                    // Runs every second with three arrows per alive player, each 18 blocks up
                    // within 5 blocks and pushed down at 2.2 blocks per tick. Pickup is disallowed
                    // so fallen arrows cannot be collected as ammo.
                    for (Player p : c.alive())
                        for (int i = 0; i < 3; i++) {
                            Location l = c.near(p, 0, 5).add(0, 18, 0);
                            c.spawn(l, Arrow.class, a -> {
                                a.setVelocity(new Vector(0, -2.2, 0));
                                a.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
                            });
                        }
                }));

        // ── Орда ─────────────────────────────────────────────────────────
        out.add(r("zombies", L.t("ЗОМБИ-АПОКАЛИПСИС"), L.t("Толпы зомби — каждые 15 сек новая волна"))
                .start(c -> {
                    // Each start hook here that spawns hostile monsters calls allowMonsters before
                    // spawning. Bees, wolves, chickens and pigs do not call it.
                    c.allowMonsters();
                    // Opening wave is two zombies per player at 6–10 blocks. Later waves add one
                    // per player whenever c.seconds is divisible by 15.
                    mobsPerPlayer(c, Zombie.class, 2, 6, 10, null);
                })
                .second(c -> {
                    if (c.seconds % 15 == 0)
                        mobsPerPlayer(c, Zombie.class, 1, 6, 10, null);
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("chickens", L.t("КУРИНЫЙ ПЕРЕПОЛОХ"), L.t("Поймай курицу ударом — вылечишься"))
                .start(c -> {
                    // Twenty-five chickens are spawned once at random spots.
                    for (int i = 0; i < 25; i++)
                        c.spawn(c.randomSpot(), Chicken.class);
                })
                .hitMob((c, e) -> {
                    // Reacts only when a player hits directly, so projectiles do not count. The
                    // damage is cancelled, the player heals 3, and the chicken is removed and
                    // replaced at a new random spot, which keeps the flock size unchanged by
                    // catches.
                    if (e.getEntity() instanceof Chicken ch && e.getDamager() instanceof Player p) {
                        e.setCancelled(true);
                        c.heal(p, 3);
                        c.particles(ch.getLocation(), Particle.HEART, 5, 0.3);
                        ch.remove();
                        c.spawn(c.randomSpot(), Chicken.class);
                    }
                }));
        out.add(r("bees", L.t("ПЧЁЛЫ!"), L.t("Злые пчёлы жалят всех подряд"))
                .start(c -> mobsPerPlayer(c, Bee.class, 2, 3, 6, b -> {
                    b.setAnger(20 * 60);
                    return null;
                }))
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("vexes", L.t("ДУХИ"), L.t("Летающие духи с мечами"))
                .start(c -> {
                    c.allowMonsters();
                    // One vex per player at 3–6 blocks, re-aimed at the nearest player every third
                    // second.
                    mobsPerPlayer(c, Vex.class, 1, 3, 6, null);
                })
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("phantoms", L.t("ФАНТОМЫ"), L.t("С неба пикируют фантомы"))
                .start(c -> {
                    c.allowMonsters();
                    for (Player p : c.alive()) {
                        // One size-2 phantom per player, placed 14 blocks straight above them,
                        // with its target set on the returned entity after spawning.
                        Phantom ph = c.spawn(p.getLocation().add(0, 14, 0), Phantom.class, x -> x.setSize(2));
                        ph.setTarget(p);
                    }
                })
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("slimes", L.t("СЛИЗНИ"), L.t("Большие слизни прыгают на игроков"))
                .start(c -> {
                    c.allowMonsters();
                    mobsPerPlayer(c, Slime.class, 1, 4, 8, s -> {
                        // Size 3 makes the slimes large. They are spawned once per player at 4–8
                        // blocks.
                        s.setSize(3);
                        return null;
                    });
                })
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("wolves", L.t("ВОЛЧЬЯ СТАЯ"), L.t("Голодные волки охотятся на вас"))
                .start(c -> mobsPerPlayer(c, Wolf.class, 2, 5, 9, w -> {
                    // Wolves are set angry so they attack, and no allowMonsters call precedes
                    // them.
                    w.setAngry(true);
                    return null;
                }))
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("creepers", L.t("КРИПЕРЫ!"), L.t("Рядом с каждым — крипер. Ш-ш-ш…"))
                .start(c -> {
                    c.allowMonsters();
                    mobsPerPlayer(c, Creeper.class, 1, 5, 8, null);
                })
                .second(c -> {
                    // An extra creeper per player is added when c.seconds is divisible by 12,
                    // slightly farther out (6–9) than the first one (5–8).
                    if (c.seconds % 12 == 0)
                        mobsPerPlayer(c, Creeper.class, 1, 6, 9, null);
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("skeletons", L.t("СКЕЛЕТЫ-СНАЙПЕРЫ"), L.t("Скелеты обстреливают с краёв"))
                .start(c -> {
                    c.allowMonsters();
                    // Skeletons start 10–16 blocks away, farther than the other mobs, to shoot
                    // from range.
                    mobsPerPlayer(c, Skeleton.class, 1, 10, 16, null);
                })
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("shulkers", L.t("ШАЛКЕРЫ"), L.t("Снаряды шалкеров поднимают в воздух"))
                .start(c -> {
                    c.allowMonsters();
                    // At least three shulkers, or one per alive player if there are more, for
                    // example 2 players give 3 and 5 give 5. They are spawned once and never
                    // retargeted.
                    for (int i = 0; i < Math.max(3, c.alive().size()); i++)
                        c.spawn(c.randomSpot(), Shulker.class);
                }));
        out.add(r("witches", L.t("ВЕДЬМЫ"), L.t("Ведьмы кидаются зельями"))
                .start(c -> {
                    c.allowMonsters();
                    // One witch per player at 6–10 blocks, re-aimed every third second.
                    mobsPerPlayer(c, Witch.class, 1, 6, 10, null);
                })
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("endermen", L.t("ЭНДЕРМЕНЫ"), L.t("Разъярённые эндермены телепортируются к вам"))
                .start(c -> {
                    c.allowMonsters();
                    // One enderman per player at 6–10 blocks, re-aimed every third second.
                    mobsPerPlayer(c, Enderman.class, 1, 6, 10, null);
                })
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                }));
        out.add(r("golems", L.t("ТЕЛОХРАНИТЕЛИ"), L.t("У каждого свой железный голем, который бьёт врагов"))
                .start(c -> {
                    // Запоминаем владельца каждого голема.
                    Map<UUID, UUID> owner = c.mem("owner", HashMap::new);
                    // One player-created golem spawns 2–3 blocks from each alive player and is
                    // named after them. Its UUID is mapped to the player's UUID in the shared
                    // "owner" map, which the second and damage hooks read under the same key.
                    for (Player p : c.alive()) {
                        IronGolem g = c.spawn(c.near(p, 2, 3), IronGolem.class, x -> x.setPlayerCreated(true));
                        g.customName(Fx.mm(L.t("<gold>Голем ") + RoyaleCtx.name(p)));
                        g.setCustomNameVisible(true);
                        owner.put(g.getUniqueId(), p.getUniqueId());
                    }
                })
                .second(c -> {
                    // Голем атакует ближайшего врага владельца, а без живого
                    // владельца — случайного игрока.
                    Map<UUID, UUID> owner = c.mem("owner", HashMap::new);
                    // Golems are skipped by retarget, so this loop is their only targeting. The
                    // owner is resolved through Bukkit.getPlayer, which yields null for offline
                    // players, and a golem with no map entry or a dead owner falls back to a
                    // random alive player.
                    for (Entity e : c.entities()) {
                        if (!(e instanceof IronGolem g))
                            continue;
                        UUID o = owner.get(g.getUniqueId());
                        Player own = o != null ? Bukkit.getPlayer(o) : null;
                        Player target = (own != null && c.isAlive(own)) ? c.nearestEnemy(own) : c.randomAlive();
                        // When there is no candidate, the golem keeps its current target.
                        if (target != null)
                            g.setTarget(target);
                    }
                })
                .damage((c, e) -> {
                    // Голем не наносит урон своему владельцу.
                    if (e instanceof EntityDamageByEntityEvent ee && ee.getDamager() instanceof IronGolem g) {
                        // Cancels only when the victim's UUID equals the owner recorded for the
                        // attacking golem. An unmapped golem gives null, equals(null) is false,
                        // and the damage goes through.
                        Map<UUID, UUID> owner = c.mem("owner", HashMap::new);
                        if (e.getEntity().getUniqueId().equals(owner.get(g.getUniqueId())))
                            e.setCancelled(true);
                    }
                }));
        out.add(r("boss", L.t("БОСС"), L.t("Гигантский зомби-босс. Убивший получает награду"))
                .start(c -> {
                    c.allowMonsters();
                    // Scale and max-health attributes are null-checked before use. Health is set
                    // to 120 only after max health is raised, because Bukkit rejects health above
                    // the maximum. setAdult prevents a baby zombie.
                    Zombie z = c.spawn(c.randomSpot(), Zombie.class, x -> {
                        var s = x.getAttribute(Attribute.SCALE);
                        if (s != null) s.setBaseValue(3.5);
                        var h = x.getAttribute(Attribute.MAX_HEALTH);
                        if (h != null) h.setBaseValue(120);
                        x.setHealth(120);
                        x.setAdult();
                    });
                    z.customName(Fx.mm(L.t("<dark_red><bold>БОСС")));
                    z.setCustomNameVisible(true);
                    z.setGlowing(true);
                })
                .second(c -> {
                    if (c.seconds % 3 == 0)
                        retarget(c);
                })
                .mobDeath((c, e) -> {
                    // The killer is null unless a player dealt the kill, and only a killer who is
                    // still alive is rewarded. The reward is 40 healing plus strength and
                    // resistance pulses for 20 × 30 = 600 ticks.
                    Player k = e.getEntity().getKiller();
                    if (k != null && c.isAlive(k)) {
                        c.heal(k, 40);
                        c.pulse(k, PotionEffectType.STRENGTH, 1, 20 * 30);
                        c.pulse(k, PotionEffectType.RESISTANCE, 1, 20 * 30);
                        c.say("<gold>" + RoyaleCtx.name(k) + L.t(" <gray>победил босса и получил силу!"));
                    }
                }));
        out.add(r("kamikaze", L.t("СВИНЬИ-КАМИКАДЗЕ"), L.t("Ударишь свинью — она взорвётся"))
                .start(c -> {
                    // Eighteen pigs are spawned once at random spots.
                    for (int i = 0; i < 18; i++)
                        c.spawn(c.randomSpot(), Pig.class);
                })
                .hitMob((c, e) -> {
                    // A hit on a pig from any damager is cancelled. The location is read before
                    // remove, and the explosion of power 2.2 happens where the pig stood.
                    if (e.getEntity() instanceof Pig pig) {
                        e.setCancelled(true);
                        Location l = pig.getLocation();
                        pig.remove();
                        c.explode(l, 2.2f);
                    }
                }));
        out.add(r("supply", L.t("ЯЩИКИ С ЛУТОМ"), L.t("Каждые 10 сек на карте появляется лут — беги за ним!"))
                .second(c -> {
                    // Fires when c.seconds % 10 == 1, that is at 1, 11, 21 and so on, so the drop
                    // never shares a second with the roulette rule's remainder of 5.
                    if (c.seconds % 10 != 1)
                        return;
                    ItemStack[] loot = {new ItemStack(Material.GOLDEN_APPLE, 2), new ItemStack(Material.ENDER_PEARL, 3),
                            new ItemStack(Material.DIAMOND_SWORD), new ItemStack(Material.ARROW, 16),
                            new ItemStack(Material.COOKED_BEEF, 8),
                            RoyaleCtx.potion(Material.SPLASH_POTION, PotionType.STRONG_HEALING, 2, null),
                            new ItemStack(Material.IRON_CHESTPLATE)};
                    // The item appears one block above a random spot, picked uniformly from the
                    // seven stacks, and glows. It is passed to c.track.
                    Location l = c.randomSpot().add(0, 1, 0);
                    Item it = l.getWorld().dropItem(l, loot[c.rnd.nextInt(loot.length)]);
                    it.setGlowing(true);
                    c.track(it);
                    // Маяк из частиц виден издалека.
                    for (int y = 0; y < 20; y++)
                        l.getWorld().spawnParticle(Particle.END_ROD, l.clone().add(0, y, 0), 2, 0.1, 0.1, 0.1, 0);
                    // The announcement gives the block X and Z coordinates only.
                    c.say(L.t("<gold>✦ Лут упал на <white>") + l.getBlockX() + " " + l.getBlockZ());
                }));

        // ── Зелья и фейерверки ───────────────────────────────────────────
        out.add(r("healrain", L.t("ЦЕЛЕБНЫЙ ДОЖДЬ"), L.t("С неба падают зелья лечения"))
                .second(c -> {
                    // On even seconds one healing splash potion is thrown from 10 blocks above a
                    // point within 4 blocks of one random alive player.
                    if (c.seconds % 2 != 0)
                        return;
                    Player p = c.randomAlive();
                    if (p == null) return;
                    c.spawn(c.near(p, 0, 4).add(0, 10, 0), ThrownPotion.class,
                            t -> t.setItem(RoyaleCtx.potion(Material.SPLASH_POTION, PotionType.HEALING, 1, null)));
                }));
        out.add(r("poisonrain", L.t("ЯДОВИТЫЙ ДОЖДЬ"), L.t("С неба падают зелья яда"))
                .second(c -> {
                    for (Player p : c.alive()) {
                        // nextInt(3) != 0 skips two of three outcomes, so each player has a 1-in-3
                        // chance each second.
                        if (c.rnd.nextInt(3) != 0) continue; // зелье достаётся примерно каждому третьему
                        c.spawn(c.near(p, 0, 4).add(0, 10, 0), ThrownPotion.class,
                                t -> t.setItem(RoyaleCtx.potion(Material.SPLASH_POTION, PotionType.POISON, 1, null)));
                    }
                }));
        out.add(r("salute", L.t("САЛЮТ"), L.t("Фейерверки взрываются прямо у игроков"))
                .second(c -> {
                    Player p = c.randomAlive();
                    if (p == null)
                        return;
                    // Each channel is drawn from 0 to 255, giving a random colour for every burst.
                    Color col = Color.fromRGB(c.rnd.nextInt(256), c.rnd.nextInt(256), c.rnd.nextInt(256));
                    // Spawned 1.5 blocks up within 2 blocks of one random player. The meta comes
                    // from fireworkItem, so the burst uses the random colour.
                    Firework fw = c.spawn(c.near(p, 0, 2).add(0, 1.5, 0), Firework.class, f -> {
                        var it = fireworkItem(col);
                        f.setFireworkMeta((FireworkMeta) it.getItemMeta());
                    });
                    // Detonation is scheduled through c.later with a delay of 8, so the burst
                    // happens near the player instead of after a long flight.
                    c.later(8, fw::detonate);
                }));

        // ── Урон и здоровье ──────────────────────────────────────────────
        out.add(r("roulette6", L.t("РУССКАЯ РУЛЕТКА"), L.t("Каждые 10 сек случайный игрок теряет 3 сердца"))
                .second(c -> {
                    // Fires when c.seconds % 10 == 5, at 5, 15, 25 and so on. Six damage is three
                    // hearts at two health points per heart, and every player sees the title
                    // naming the victim.
                    if (c.seconds % 10 != 5)
                        return;
                    Player p = c.randomAlive();
                    if (p == null) return;
                    c.titleAll(L.t("<dark_red><bold>БАХ!"), "<white>" + RoyaleCtx.name(p));
                    c.hurt(p, 6);
                    p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.6f);
                }));
        out.add(r("hpswap", L.t("ОБМЕН ЗДОРОВЬЕМ"), L.t("Каждые 15 сек пары игроков меняются здоровьем"))
                .second(c -> {
                    // Fires when c.seconds % 15 == 7.
                    if (c.seconds % 15 != 7)
                        return;
                    List<Player> a = c.alive();
                    Collections.shuffle(a, c.rnd);
                    // Players are paired as (0,1), (2,3) and so on after shuffling. With an odd
                    // count the last one is left unpaired, for example with 5 players index 4
                    // keeps its health.
                    for (int i = 0; i + 1 < a.size(); i += 2) {
                        Player x = a.get(i), y = a.get(i + 1);
                        // Both values are read before either is set, so each player receives the
                        // other's original health.
                        double hx = x.getHealth(), hy = y.getHealth();
                        // Clamped to [1, maxHp]. Receiving 30 with a max of 20 gives 20, and
                        // receiving 0.5 gives 1, so a swap never sets health to zero.
                        x.setHealth(Math.max(1, Math.min(c.maxHp(x), hy)));
                        y.setHealth(Math.max(1, Math.min(c.maxHp(y), hx)));
                        // Each partner gets an action-bar notice naming the other.
                        c.bar(x, L.t("<light_purple>Обмен здоровьем с ") + RoyaleCtx.name(y));
                        c.bar(y, L.t("<light_purple>Обмен здоровьем с ") + RoyaleCtx.name(x));
                    }
                }));
    }
}
