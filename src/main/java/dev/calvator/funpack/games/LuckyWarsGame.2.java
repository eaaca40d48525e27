package dev.calvator.funpack.games;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class LuckyWarsGame extends SkyWarsGame {
    enum Kind {
        GUARDIAN("guardian", "<blue>",  Material.BLUE_STAINED_GLASS),
        WEAPONRY("weaponry", "<red>",   Material.RED_STAINED_GLASS),
        WILD("wild", "<gold>",          Material.ORANGE_STAINED_GLASS),
        INSANE("insane", "<green>",     Material.LIME_STAINED_GLASS),
        CRAZY("crazy", "<yellow>",      Material.YELLOW_STAINED_GLASS),
        OPRULE("oprule", "<aqua>",      Material.LIGHT_BLUE_STAINED_GLASS);
        final String id; final String color; final Material glass;
        Kind(String id, String c, Material g) { this.id = id; this.color = c; this.glass = g; }
    }

    /**
     * Maps each placed lucky block to its kind. It is keyed by Block, so explosions can look up
     * affected blocks directly.
     */
    private final Map<Block, Kind> placedLucky = new HashMap<>();


    @Override
    protected void onExplode(EntityExplodeEvent e) {
        super.onExplode(e);
        // Blocks in placedLucky are taken out of every explosion's block list, so no blast can
        // break them.
        e.blockList().removeIf(b -> placedLucky.containsKey(b));
        // remove() both tests and clears the entity's mark, so one marked explosion leaves every
        // block intact and later explosions from that entity break blocks again.
        if (noBlockDamage.remove(e.getEntity())) e.blockList().clear();
    }

    /**
     * Entities whose next explosion must not break blocks; onExplode consumes each entry once.
     */
    private final Set<org.bukkit.entity.Entity> noBlockDamage = new HashSet<>();

    private void setBlock(Block b, Material m) {
        // Only fills air, and only where canPlace allows with no player given; occupied or
        // forbidden spots are skipped silently.
        if (!b.getType().isAir() || !canPlace(null, b)) return;
        // The block is remembered before it changes, and is set without physics updates.
        arena.remember(b); b.setType(m, false);
    }
    private void blast(Location l, float power, double launch, Player source) {
        // The explosion sets no fire and breaks no blocks; source is the player it is credited to.
        world.createExplosion(l, power, false, false, source);
        if (launch > 0) {
            // distanceSquared < 25 means only living players within 5 blocks of the blast are
            // thrown.
            for (Player x : alivePlayers()) if (x.getLocation().distanceSquared(l) < 25) {
                Vector v = x.getLocation().toVector().subtract(l.toVector()).setY(0);
                // A player almost at the centre (horizontal length at most 0.1) is not normalized,
                // so the push stays tiny and no near-zero vector is divided. For launch 1.5 the
                // horizontal speed becomes 0.9.
                if (v.lengthSquared() > 0.01) v.normalize().multiply(launch * 0.6);
                // The vertical speed always equals launch, whatever the horizontal part is.
                x.setVelocity(v.setY(launch));
            }
        }
    }

    private record Drop(String name, java.util.function.Consumer<Ctx> run) {}
    private record Ctx(Player p, Location at) {}

    private void drop(Player p, Location at, Kind k) {
        // GUARDIAN, WEAPONRY and OPRULE use their own pools. Every other kind takes guardian or
        // weaponry with 1/8 chance each and wild with 3/4.
        List<Drop> pool = switch (k) {
            case GUARDIAN -> guardian();
            case WEAPONRY -> weaponry();
            case OPRULE -> opRules();
            default -> rnd.nextInt(4) == 0
                    ? (rnd.nextBoolean() ? guardian() : weaponry()) : wild();
        };
        // Every pool must be non-empty, because nextInt(0) throws.
        Drop d = pool.get(rnd.nextInt(pool.size()));
        // A drop that throws is only logged, and the title, sound and particles below still play.
        try { d.run().accept(new Ctx(p, at)); }
        catch (RuntimeException ex) { plugin.getLogger().warning("lucky " + d.name() + ": " + ex); }
        Fx.title(p, "", k.color + "<bold>" + kindName(k) + ": <white>" + d.name(), 0, 35, 8);
        Fx.sound(p, k == Kind.OPRULE ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_PLAYER_LEVELUP,
                0.8F, 1.5F);
        // Firework particles appear 0.6 above the block location.
        world.spawnParticle(Particle.FIREWORK, at.clone().add(0, 0.6, 0), 15, .3, .3, .3, .05);
    }

    /**
     * A fresh mutable list is built on every call.
     */
    private List<Drop> guardian() { return new ArrayList<>(List.of(
            new Drop(L.t("Диско-броня"), c -> {
                for (Material m : new Material[]{Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE,
                        Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS}) {
                    give(c.p(), ench(leather(m, Color.RED, "disco", L.t("<light_purple>Диско-броня"),
                            L.t("Переливается всеми цветами")), Enchantment.PROTECTION, 3));
                }
            }),
            new Drop(L.t("Броня Эльдорадо"), c -> {
                Material[] g = {Material.GOLDEN_HELMET, Material.GOLDEN_CHESTPLATE,
                        Material.GOLDEN_LEGGINGS, Material.GOLDEN_BOOTS};
                // Picks one random golden piece with Protection 3 or 4.
                give(c.p(), ench(tagged(g[rnd.nextInt(4)], 1, "eldorado", L.t("<gold>Броня Эльдорадо")),
                        Enchantment.PROTECTION, 3 + rnd.nextInt(2)));
            }),
            new Drop(L.t("Таинственное мясо"), c -> give(c.p(), tagged(Material.COOKED_PORKCHOP,
                    1, "meat", L.t("<red>Таинственное мясо"), L.t("ПКМ — три случайных эффекта")))),
            new Drop(L.t("Железная броня"), c -> {
                Material[] g = {Material.IRON_HELMET, Material.IRON_CHESTPLATE,
                        Material.IRON_LEGGINGS, Material.IRON_BOOTS};
                give(c.p(), new ItemStack(g[rnd.nextInt(4)]));
            }),
            new Drop(L.t("Суперзвезда"), c -> give(c.p(), tagged(Material.NETHER_STAR, 1, "star",
                    L.t("<yellow><bold>Суперзвезда"), L.t("ПКМ — почти неуязвимость на 15 сек")))),
            new Drop(L.t("Куртка смазчика"), c -> give(c.p(), ench(leather(Material.LEATHER_CHESTPLATE,
                    Color.BLACK, "greaser", L.t("<dark_gray>Куртка смазчика"),
                    L.t("Получая урон, роняешь динамит")), Enchantment.PROTECTION, 1,
                    Enchantment.BLAST_PROTECTION, 2))),
            new Drop(L.t("Гриб 1-UP"), c -> give(c.p(), tagged(Material.RED_MUSHROOM, 1, "1up",
                    L.t("<red>Гриб 1-UP"), L.t("ПКМ — +10 HP")))),
            new Drop(L.t("Ботинки спринтера"), c -> give(c.p(), ench(leather(Material.LEATHER_BOOTS,
                    Color.AQUA, "speedster", L.t("<aqua>Ботинки спринтера"),
                    L.t("Скорость II, пока надеты")), Enchantment.PROTECTION, 1))),
            new Drop(L.t("Книга улучшений"), c -> give(c.p(), tagged(Material.BOOK, 1, "upgrade",
                    L.t("<light_purple>Книга улучшений"),
                    L.t("ПКМ — +2 к Защите всей надетой брони")))),
            new Drop(L.t("Ботинки-краскопульты"), c -> give(c.p(), ench(leather(Material.LEATHER_BOOTS,
                    Color.FUCHSIA, "splat", L.t("<light_purple>Ботинки-краскопульты"),
                    L.t("Красят блоки под ногами, Скорость I")), Enchantment.PROTECTION, 1,
                    Enchantment.PROJECTILE_PROTECTION, 3))),
            new Drop(L.t("+10 сердец поглощения"), c -> c.p().addPotionEffect(new PotionEffect(
                    PotionEffectType.ABSORPTION, 1200, 4))),
            new Drop(L.t("Морозные штаны"), c -> give(c.p(), ench(leather(Material.LEATHER_LEGGINGS,
                    Color.fromRGB(0x5AA0FF), "chilly", L.t("<aqua>Морозные штаны"),
                    L.t("Замораживают землю под ногами")), Enchantment.PROTECTION, 2,
                    Enchantment.PROJECTILE_PROTECTION, 3))),
            new Drop(L.t("Ботинки Манитоу"), c -> give(c.p(), ench(leather(Material.LEATHER_BOOTS,
                    Color.WHITE, "manitou", L.t("<white>Ботинки Манитоу")),
                    Enchantment.PROTECTION, 1, Enchantment.FIRE_PROTECTION, 2,
                    Enchantment.FEATHER_FALLING, 3, Enchantment.UNBREAKING, 3,
                    Enchantment.BLAST_PROTECTION, 2, Enchantment.PROJECTILE_PROTECTION, 1,
                    Enchantment.THORNS, 1, Enchantment.DEPTH_STRIDER, 3))),
            new Drop(L.t("Милые штанишки"), c -> give(c.p(), ench(leather(Material.LEATHER_LEGGINGS,
                    Color.fromRGB(0xFF9AD5), "cute", L.t("<light_purple>Милые штанишки")),
                    Enchantment.PROTECTION, 2))),
            new Drop(L.t("Огненные ботинки"), c -> give(c.p(), ench(leather(Material.LEATHER_BOOTS,
                    Color.RED, "lit", L.t("<red>Огненные ботинки"),
                    L.t("Оставляют огненный след")), Enchantment.PROTECTION, 5,
                    Enchantment.FEATHER_FALLING, 5, Enchantment.BLAST_PROTECTION, 5))),
            new Drop(L.t("Горячая голова"), c -> give(c.p(), ench(leather(Material.LEATHER_HELMET,
                    Color.RED, "hothead", L.t("<red>Горячая голова"),
                    L.t("Поджигает тебя и всех, кого бьёшь")), Enchantment.PROTECTION, 1,
                    Enchantment.FIRE_PROTECTION, 10, Enchantment.UNBREAKING, 1))),
            new Drop(L.t("Лягушачий шлем"), c -> give(c.p(), ench(leather(Material.LEATHER_HELMET,
                    Color.GREEN, "frog", L.t("<green>Лягушачий шлем"),
                    L.t("Прыгучесть III, пока надет")), Enchantment.PROTECTION, 1,
                    Enchantment.FEATHER_FALLING, 10))),
            new Drop(L.t("Жалящие поножи"), c -> give(c.p(), ench(leather(Material.LEATHER_LEGGINGS,
                    Color.fromRGB(0xD040D0), "stinged", L.t("<light_purple>Жалящие поножи"),
                    L.t("Оставляют облако яда")), Enchantment.PROTECTION, 2))),
            new Drop(L.t("OP-зелье"), c -> {
                PotionEffectType[] good = {PotionEffectType.SPEED, PotionEffectType.STRENGTH,
                        PotionEffectType.REGENERATION, PotionEffectType.RESISTANCE,
                        PotionEffectType.JUMP_BOOST, PotionEffectType.FIRE_RESISTANCE,
                        PotionEffectType.ABSORPTION, PotionEffectType.HASTE};
                List<PotionEffect> fx = new ArrayList<>();
                for (int i = 0; i < 4; i++)
                    fx.add(new PotionEffect(good[rnd.nextInt(good.length)],
                            (10 + rnd.nextInt(50)) * 20, rnd.nextInt(2)));
                give(c.p(), potion(Material.POTION, L.t("<light_purple><bold>OP-зелье"),
                        Color.FUCHSIA, fx.toArray(new PotionEffect[0])));
            }),
            new Drop(L.t("Экзодус"), c -> give(c.p(), tagged(Material.DIAMOND_HELMET, 1,
                    "exodus", L.t("<aqua>Экзодус"),
                    L.t("Регенерация II на 5 сек после удара по тебе")))),
            new Drop(L.t("+4 сердца"), c -> addMaxHealth(c.p(), 8)),
            new Drop(L.t("Рог изобилия"), c -> {
                // 12000 ticks is 10 minutes.
                c.p().addPotionEffect(new PotionEffect(PotionEffectType.SATURATION, 12000, 0));
                // Amplifier 1 gives Regeneration II for the same 10 minutes.
                c.p().addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 12000, 1));
            }),
            new Drop(L.t("Золотые яблоки"), c -> give(c.p(), new ItemStack(Material.GOLDEN_APPLE, 32)))
    )); }

}
