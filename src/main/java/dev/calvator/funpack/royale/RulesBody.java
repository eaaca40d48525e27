/*
 * Registers the rules of one body category. The add method appends one RoyaleRule per effect to
 * the caller's list. Each rule comes from the rule helper and gets callbacks passed to start,
 * second, tick or damage. Start callbacks apply fixed potion effects or attribute values. Second
 * callbacks branch on ctx.seconds modulo a period to fire repeating pulses, or derive a value that
 * changes over time, and damage callbacks inspect EntityDamageEvent. The GOOD and BAD arrays are
 * shared pools that the random rules draw from through ctx.rnd, and the class's only fields are
 * constants.
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.L;

import java.util.List;

import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Rules for what the body and the world around it do to you: potion effects, attributes,
 * scale, gravity and the day clock.
 */
final class RulesBody {

    /**
     * Only the static add method is meant to be used; the private constructor blocks instances.
     */
    private RulesBody() {}

    /**
     * The one category label shared by every rule that rule() builds here.
     */
    private static final String CATEGORY = L.t("Тело");

    /**
     * Builds a rule with the shared CATEGORY; callers then chain start, second, tick or damage on
     * the returned object.
     */
    private static RoyaleRule rule(String id, String name, String desc) {
        return new RoyaleRule(CATEGORY, id, name, desc);
    }

    /**
     * Pool of helpful effects used by kaleido and roulette, indexed by rnd.nextInt(GOOD.length),
     * so entries can be added freely. The array must stay non-empty because nextInt(0) throws.
     */
    private static final PotionEffectType[] GOOD = {
            PotionEffectType.SPEED, PotionEffectType.STRENGTH, PotionEffectType.RESISTANCE,
            PotionEffectType.REGENERATION, PotionEffectType.JUMP_BOOST, PotionEffectType.ABSORPTION,
            PotionEffectType.FIRE_RESISTANCE, PotionEffectType.INVISIBILITY,
            PotionEffectType.HEALTH_BOOST, PotionEffectType.SLOW_FALLING
    };
    /**
     * Harmful counterpart to GOOD, drawn from only by roulette and held to the same non-empty
     * rule.
     */
    private static final PotionEffectType[] BAD = {
            PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.POISON,
            PotionEffectType.BLINDNESS, PotionEffectType.NAUSEA, PotionEffectType.LEVITATION,
            PotionEffectType.HUNGER, PotionEffectType.GLOWING, PotionEffectType.DARKNESS,
            PotionEffectType.MINING_FATIGUE
    };

    /**
     * Rules are appended in a fixed order. Potion amplifiers here are the level minus one, as the
     * descriptions show: 2 is Speed III.
     */
    static void add(List<RoyaleRule> out) {
        // --- effects on everyone ---
        out.add(rule("turbo", L.t("ТУРБО-РЕЖИМ"), L.t("Скорость III для всех"))
                .start(ctx -> ctx.effectAll(PotionEffectType.SPEED, 2)));
        out.add(rule("snails", L.t("УЛИТКИ"), L.t("Все ползают еле-еле"))
                .start(ctx -> ctx.effectAll(PotionEffectType.SLOWNESS, 1)));
        out.add(rule("moon", L.t("ЛУННАЯ ГРАВИТАЦИЯ"), L.t("Прыжки до небес и мягкое приземление"))
                .start(ctx -> {
                    // Jump Boost IV is paired with slow falling so the high jumps do not end in
                    // hard landings.
                    ctx.effectAll(PotionEffectType.JUMP_BOOST, 3);
                    ctx.effectAll(PotionEffectType.SLOW_FALLING, 0);
                }));
        out.add(rule("glow", L.t("ВСЕХ ВИДНО"), L.t("Подсветка сквозь стены"))
                .start(ctx -> ctx.effectAll(PotionEffectType.GLOWING, 0)));
        out.add(rule("invis", L.t("НЕВИДИМКИ"), L.t("Видна только броня и оружие"))
                .start(ctx -> ctx.effectAll(PotionEffectType.INVISIBILITY, 0)));
        out.add(rule("darkness", L.t("ТЬМА"), L.t("Мир погружается во мрак"))
                .start(ctx -> ctx.effectAll(PotionEffectType.DARKNESS, 0)));
        out.add(rule("berserk", L.t("БЕРСЕРКИ"), L.t("Сила II всем — бьёт больнее"))
                .start(ctx -> ctx.effectAll(PotionEffectType.STRENGTH, 1)));
        out.add(rule("cotton", L.t("ВАТНЫЕ РУКИ"), L.t("Слабость — удары почти не ранят"))
                .start(ctx -> ctx.effectAll(PotionEffectType.WEAKNESS, 1)));
        out.add(rule("tanks", L.t("ТАНКИ"), L.t("Сопротивление урону III"))
                .start(ctx -> ctx.effectAll(PotionEffectType.RESISTANCE, 2)));
        out.add(rule("healair", L.t("ЛЕЧЕБНЫЙ ВОЗДУХ"), L.t("Регенерация II всем"))
                .start(ctx -> ctx.effectAll(PotionEffectType.REGENERATION, 1)));
        out.add(rule("poisonfog", L.t("ОТРАВЛЕННЫЙ ТУМАН"), L.t("Каждые 8 сек — волна яда"))
                .second(ctx -> {
                    // Fires on seconds divisible by 8, e.g. 0, 8, 16, and the bar message goes out
                    // in the same call as the poison pulse.
                    if (ctx.seconds % 8 == 0) {
                        ctx.pulseAll(PotionEffectType.POISON, 0, 60);
                        ctx.barAll(L.t("<dark_green>☠ Волна яда!"));
                    }
                }));
        out.add(rule("goldhearts", L.t("ЗОЛОТЫЕ СЕРДЦА"), L.t("+8 жёлтых сердец поглощения"))
                .start(ctx -> ctx.effectAll(PotionEffectType.ABSORPTION, 3)));
        out.add(rule("bighp", L.t("ПЛЮС ЖИЗНИ"), L.t("+4 сердца к здоровью"))
                .start(ctx -> {
                    // HEALTH_BOOST amplifier 1 adds 8 health (4 hearts) of empty capacity, and the
                    // heal by 8 fills it right away.
                    ctx.effectAll(PotionEffectType.HEALTH_BOOST, 1);
                    for (Player p : ctx.alive()) ctx.heal(p, 8);
                }));
        out.add(rule("drunk", L.t("ПЬЯНАЯ ДРАКА"), L.t("Тошнота — экран плывёт"))
                .start(ctx -> ctx.effectAll(PotionEffectType.NAUSEA, 0)));
        out.add(rule("gravbug", L.t("ГРАВИТАЦИЯ СБОИТ"), L.t("Каждые 6 сек всех подбрасывает вверх"))
                .second(ctx -> {
                    // Remainder 3 staggers this pulse off the multiples of 6, so it fires at 3, 9,
                    // 15.
                    if (ctx.seconds % 6 == 3)
                        ctx.pulseAll(PotionEffectType.LEVITATION, 2, 30);
                }));
        out.add(rule("strobe", L.t("МИГАЮЩИЙ СВЕТ"), L.t("Каждые 7 сек — ослепление"))
                .second(ctx -> {
                    // Fires at 0, 7, 14 and so on.
                    if (ctx.seconds % 7 == 0)
                        ctx.pulseAll(PotionEffectType.BLINDNESS, 0, 40);
                }));
        out.add(rule("hungry", L.t("ГОЛОДНЫЕ ИГРЫ"), L.t("Голод III — еда тает на глазах"))
                .start(ctx -> ctx.effectAll(PotionEffectType.HUNGER, 2)));
        out.add(rule("wither", L.t("ИССУШЕНИЕ"), L.t("Каждые 10 сек иссушение на 3 сек"))
                .second(ctx -> {
                    // Fires at 5, 15, 25, half a period away from the multiples of 10.
                    if (ctx.seconds % 10 == 5)
                        ctx.pulseAll(PotionEffectType.WITHER, 0, 60);
                }));
        // Fire ticks are reset to 40, two seconds of burning, on each second call, so the flames
        // never lapse between calls. The fire resistance from start keeps the burning harmless.
        out.add(rule("onfire", L.t("ВСЕ В ОГНЕ"), L.t("Все горят… но огнестойкие"))
                .start(ctx -> ctx.effectAll(PotionEffectType.FIRE_RESISTANCE, 0))
                .second(ctx -> ctx.alive().forEach(p -> p.setFireTicks(40))));
        out.add(rule("feathers", L.t("ПЁРЫШКИ"), L.t("Медленное падение для всех"))
                .start(ctx -> ctx.effectAll(PotionEffectType.SLOW_FALLING, 0)));
        out.add(rule("superjump", L.t("СУПЕРПРЫЖОК"), L.t("Прыжок V и никакого урона от падения"))
                .start(ctx -> ctx.effectAll(PotionEffectType.JUMP_BOOST, 4))
                .damage((ctx, e) -> {
                    // Only FALL damage is cancelled; every other cause passes through unchanged.
                    if (e.getCause() == EntityDamageEvent.DamageCause.FALL) e.setCancelled(true);
                }));
        out.add(rule("kaleido", L.t("КАЛЕЙДОСКОП"), L.t("Каждые 4 сек — случайный бонус всем"))
                .second(ctx -> {
                    // The early return skips three of every four seconds.
                    if (ctx.seconds % 4 != 0) return;
                    // One type is picked for all players at once, unlike roulette, which rolls for
                    // each player.
                    PotionEffectType type = GOOD[ctx.rnd.nextInt(GOOD.length)];
                    ctx.pulseAll(type, 1, 80);
                }));
        out.add(rule("roulette", L.t("РУЛЕТКА ЭФФЕКТОВ"), L.t("Каждые 5 сек каждому — случайный эффект"))
                .second(ctx -> {
                    if (ctx.seconds % 5 != 0) return;
                    for (Player p : ctx.alive()) {
                        // The coin flip picks the pool first, so good and bad each come up half
                        // the time whatever the two arrays' lengths.
                        boolean good = ctx.rnd.nextBoolean();
                        PotionEffectType type = good
                                ? GOOD[ctx.rnd.nextInt(GOOD.length)]
                                : BAD[ctx.rnd.nextInt(BAD.length)];
                        ctx.pulse(p, type, ctx.rnd.nextInt(2), 100);
                        // Builds a lang tag from the effect's translation key, so the effect name
                        // is not written out here, prefixed by a green plus or a red minus.
                        ctx.bar(p, (good ? "<green>+ " : "<red>- ") + "<lang:" + type.translationKey() + ">");
                    }
                }));
        out.add(rule("darkhide", L.t("ПРЯТКИ ВО ТЬМЕ"), L.t("Тьма и невидимость одновременно"))
                .start(ctx -> {
                    ctx.effectAll(PotionEffectType.DARKNESS, 0);
                    ctx.effectAll(PotionEffectType.INVISIBILITY, 0);
                }));

        // --- time and temperature ---
        out.add(rule("speedup", L.t("РАЗГОН"), L.t("Скорость растёт каждые 10 секунд"))
                .second(ctx -> {
                    // Runs at 1, 11, 21 and so on. At 11, lvl = min(4, 1) = 1, and from second 41
                    // on lvl stays capped at 4.
                    if (ctx.seconds % 10 != 1) return;
                    int lvl = Math.min(4, ctx.seconds / 10);
                    for (Player p : ctx.alive()) ctx.effect(p, PotionEffectType.SPEED, lvl);
                    // Shows lvl + 1 because lvl is the zero-based amplifier, so lvl 1 is shown as
                    // 2.
                    ctx.barAll(L.t("<aqua>Скорость: ") + (lvl + 1));
                }));
        out.add(rule("midnight", L.t("ПОЛНОЧЬ"), L.t("Глубокая ночь, но у всех ночное зрение"))
                .start(ctx -> {
                    // 18000 is midnight on the Minecraft day clock, which is why night vision
                    // comes with it.
                    ctx.time(18000);
                    ctx.effectAll(PotionEffectType.NIGHT_VISION, 0);
                }));
        // Alternates 6000 (noon) on even seconds with 18000 (midnight) on odd ones.
        out.add(rule("strobeday", L.t("СТРОБОСКОП"), L.t("День и ночь меняются каждую секунду"))
                .second(ctx -> ctx.time(ctx.seconds % 2 == 0 ? 6000 : 18000)));
        out.add(rule("icetime", L.t("ЛЕДНИКОВЫЙ ПЕРИОД"), L.t("Все замерзают и замедляются"))
                .start(ctx -> ctx.effectAll(PotionEffectType.SLOWNESS, 0))
                .second(ctx -> {
                    for (Player p : ctx.alive()) {
                        // Freeze ticks are set to 200 on each call, not added to, so the frozen
                        // state is topped up rather than growing.
                        p.setFreezeTicks(200);
                        // Snowflakes spawn 2 blocks above the feet, around head height at normal
                        // scale.
                        ctx.particles(p.getLocation().add(0, 2, 0), Particle.SNOWFLAKE, 6, 0.6);
                    }
                }));
        out.add(rule("inferno", L.t("ПЕКЛО"), L.t("Каждые 5 сек всех поджигает"))
                .second(ctx -> {
                    // Every fifth second sets 50 fire ticks, 2.5 seconds, so players burn for
                    // about half of each period.
                    if (ctx.seconds % 5 == 0)
                        ctx.alive().forEach(p -> p.setFireTicks(50));
                }));

        // --- physical attributes ---
        out.add(rule("gnomes", L.t("ВСЕ — ГНОМЫ"), L.t("Крошечные — попробуй попади"))
                .start(ctx -> ctx.attrAll(Attribute.SCALE, 0.4)));
        out.add(rule("giants", L.t("ВЕЛИКАНЫ"), L.t("Все в два раза больше"))
                .start(ctx -> ctx.attrAll(Attribute.SCALE, 2.0)));
        out.add(rule("sizes", L.t("КТО БОЛЬШЕ?"), L.t("У каждого случайный размер"))
                .start(ctx -> {
                    // Scale is 0.3 + [0, 1) × 2.2, which gives [0.3, 2.5). Each player rolls
                    // separately, so sizes can repeat.
                    for (Player p : ctx.alive())
                        ctx.attr(p, Attribute.SCALE, 0.3 + ctx.rnd.nextDouble() * 2.2);
                }));
        // 0.18 is more than twice the vanilla default gravity of 0.08.
        out.add(rule("heavy", L.t("ТЯЖЁЛАЯ ГРАВИТАЦИЯ"), L.t("Падаете как камни"))
                .start(ctx -> ctx.attrAll(Attribute.GRAVITY, 0.18)));
        // At 0.012 gravity is near zero, and the damage hook also cancels fall damage on landing.
        out.add(rule("zerog", L.t("НЕВЕСОМОСТЬ"), L.t("Почти нулевая гравитация"))
                .start(ctx -> ctx.attrAll(Attribute.GRAVITY, 0.012))
                .damage((ctx, e) -> {
                    if (e.getCause() == EntityDamageEvent.DamageCause.FALL) e.setCancelled(true);
                }));
        out.add(rule("longarms", L.t("ДЛИННЫЕ РУКИ"), L.t("Достаёшь противника за 8 блоков"))
                .start(ctx -> ctx.attrAll(Attribute.ENTITY_INTERACTION_RANGE, 8.0)));
        out.add(rule("shortarms", L.t("КОРОТКИЕ РУКИ"), L.t("Бить можно только впритык"))
                .start(ctx -> ctx.attrAll(Attribute.ENTITY_INTERACTION_RANGE, 1.6)));
        // An attack speed of 100 makes the attack cooldown effectively vanish.
        out.add(rule("spam", L.t("БЕЗ ПЕРЕЗАРЯДКИ"), L.t("Кликай как в 1.8 — кулдауна нет"))
                .start(ctx -> ctx.attrAll(Attribute.ATTACK_SPEED, 100.0)));
        out.add(rule("sledge", L.t("КУВАЛДЫ"), L.t("Огромная отдача от каждого удара"))
                .start(ctx -> ctx.attrAll(Attribute.ATTACK_KNOCKBACK, 3.0)));
        out.add(rule("rooted", L.t("НЕСДВИГАЕМЫЕ"), L.t("Отбрасывания нет вообще"))
                .start(ctx -> ctx.attrAll(Attribute.KNOCKBACK_RESISTANCE, 1.0)));
        // MAX_HEALTH counts half-hearts: 10 is 5 hearts, and 2.0 in oneheart is a single heart.
        out.add(rule("halfhp", L.t("ПОЛОВИНА ЖИЗНИ"), L.t("Максимум 5 сердец"))
                .start(ctx -> ctx.attrAll(Attribute.MAX_HEALTH, 10.0)));
        out.add(rule("doublehp", L.t("ДВОЙНОЕ ЗДОРОВЬЕ"), L.t("20 сердец и полное лечение"))
                .start(ctx -> {
                    ctx.attrAll(Attribute.MAX_HEALTH, 40.0);
                    // Raising MAX_HEALTH alone leaves current health where it was, so heal(40)
                    // fills the new 20 hearts.
                    for (Player p : ctx.alive()) ctx.heal(p, 40);
                }));
        out.add(rule("oneheart", L.t("ОДНО СЕРДЕЧКО"), L.t("У всех ровно одно сердце. Осторожно!"))
                .start(ctx -> ctx.attrAll(Attribute.MAX_HEALTH, 2.0)));
        out.add(rule("stairs", L.t("ЛЕСТНИЦЫ НЕ НУЖНЫ"), L.t("Заходишь на 3 блока без прыжка"))
                .start(ctx -> ctx.attrAll(Attribute.STEP_HEIGHT, 3.0)));
        out.add(rule("glassbones", L.t("ХРУСТАЛЬНЫЕ НОГИ"), L.t("Урон от падения ×4"))
                .start(ctx -> {
                    ctx.attrAll(Attribute.FALL_DAMAGE_MULTIPLIER, 4.0);
                    // A safe fall distance of 1 lowers the usual 3-block threshold, so fall damage
                    // starts sooner as well as being multiplied.
                    ctx.attrAll(Attribute.SAFE_FALL_DISTANCE, 1.0);
                }));
        out.add(rule("grasshopper", L.t("КУЗНЕЧИКИ"), L.t("Сила прыжка ×3"))
                .start(ctx -> {
                    // 1.25 is about three times the default jump strength of 0.42. The 20-block
                    // safe fall distance keeps those jumps from hurting.
                    ctx.attrAll(Attribute.JUMP_STRENGTH, 1.25);
                    ctx.attrAll(Attribute.SAFE_FALL_DISTANCE, 20.0);
                }));
        out.add(rule("glued", L.t("ПРИЛИПЛИ К ЗЕМЛЕ"), L.t("Прыгать невозможно"))
                .start(ctx -> ctx.attrAll(Attribute.JUMP_STRENGTH, 0.0)));
        out.add(rule("hare", L.t("ЧЕРЕПАХИ И ЗАЙЦЫ"), L.t("Половина игроков быстрая, половина медленная"))
                .start(ctx -> {
                    // Only the first player's role is random; the flag then flips for each player,
                    // so with five players the split is 3 and 2.
                    boolean fast = ctx.rnd.nextBoolean();
                    for (Player p : ctx.alive()) {
                        // Compare with the default player movement speed of 0.1: 0.17 is faster
                        // and 0.06 slower.
                        ctx.attr(p, Attribute.MOVEMENT_SPEED, fast ? 0.17 : 0.06);
                        ctx.title(p, fast ? L.t("<aqua>ТЫ ЗАЯЦ") : L.t("<green>ТЫ ЧЕРЕПАХА"), "");
                        fast = !fast;
                    }
                }));
        // SNEAKING_SPEED scales walking speed, so 1.0 removes the slowdown from sneaking.
        out.add(rule("ninjawalk", L.t("КРАДУЩИЕСЯ СПРИНТЕРЫ"), L.t("Присед такой же быстрый, как ходьба"))
                .start(ctx -> ctx.attrAll(Attribute.SNEAKING_SPEED, 1.0)));
        out.add(rule("mice", L.t("МЫШКИ"), L.t("Маленькие и юркие"))
                .start(ctx -> {
                    ctx.attrAll(Attribute.SCALE, 0.5);
                    ctx.effectAll(PotionEffectType.SPEED, 1);
                }));
        out.add(rule("titans", L.t("ТИТАНЫ"), L.t("Огромные, медленные и сильные"))
                .start(ctx -> {
                    ctx.attrAll(Attribute.SCALE, 3.0);
                    ctx.effectAll(PotionEffectType.SLOWNESS, 0);
                    ctx.effectAll(PotionEffectType.STRENGTH, 0);
                }));
        out.add(rule("ironskin", L.t("ЖЕЛЕЗНАЯ КОЖА"), L.t("Всем +20 брони"))
                .start(ctx -> ctx.attrAll(Attribute.ARMOR, 20.0)));
        out.add(rule("hammerfists", L.t("КУЛАКИ-КУВАЛДЫ"), L.t("Голые руки бьют на 3 сердца"))
                .start(ctx -> ctx.attrAll(Attribute.ATTACK_DAMAGE, 6.0)));
        // Scale drops by 0.02 each second and is floored at 0.3, which is reached at second 35:
        // 1.0 − 35 × 0.02 = 0.3.
        out.add(rule("shrinking", L.t("УСЫХАНИЕ"), L.t("С каждой секундой все становятся меньше"))
                .second(ctx -> ctx.attrAll(Attribute.SCALE, Math.max(0.3, 1.0 - ctx.seconds * 0.02))));
        // Grows by 0.05 each second and hits the 3.0 cap at second 40.
        out.add(rule("growing", L.t("ДРОЖЖИ"), L.t("С каждой секундой все растут"))
                .second(ctx -> ctx.attrAll(Attribute.SCALE, Math.min(3.0, 1.0 + ctx.seconds * 0.05))));
        // Uses the tick hook: 1.0 + 0.6 × sin(ticks5 × 0.35) swings between 0.4 and 1.6, one full
        // cycle about every 18 steps of ticks5.
        out.add(rule("sponge", L.t("ГУБКИ"), L.t("Размер пульсирует туда-сюда"))
                .tick(ctx -> ctx.attrAll(Attribute.SCALE,
                        1.0 + 0.6 * Math.sin(ctx.ticks5 * 0.35))));
        // Seconds 0 to 2 of every 6 get gravity 0.02, and seconds 3 to 5 get 0.16.
        out.add(rule("swing", L.t("КАЧЕЛИ"), L.t("Гравитация то сильная, то слабая"))
                .second(ctx -> ctx.attrAll(Attribute.GRAVITY, ctx.seconds % 6 < 3 ? 0.02 : 0.16)));
        // A 100-block safe fall distance removes fall damage through the attribute rather than a
        // damage hook, while gravity 0.05 slows the fall.
        out.add(rule("fastfly", L.t("ЛЁГКИЕ НОГИ"), L.t("Нет урона от падения, падаешь мягко"))
                .start(ctx -> {
                    ctx.attrAll(Attribute.SAFE_FALL_DISTANCE, 100.0);
                    ctx.attrAll(Attribute.GRAVITY, 0.05);
                }));
    }
}
