package dev.calvator.funpack.games;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class LuckyWarsGame extends SkyWarsGame {

    /**
     * kUses has two meanings. On the grapple and the jackhammer it counts the uses left, but on
     * the hot potato it holds the tick at which the potato explodes. Both keys must be set before
     * any drop runs, because the drops write to them.
     */
    private NamespacedKey kId, kUses;
    /**
     * Several drops (the water island, the desert bomb, the hole and the dance floor) skip blocks
     * found in this map, so lucky blocks are never overwritten.
     */
    private final Map<Block, Kind> placedLucky = new HashMap<>();
    /** Особые блоки и их тип (например, «incredible»). */
    private final Map<Block, String> specialBlocks = new HashMap<>();

    private final Set<UUID> ninja = new HashSet<>();
    /** Игроки, за чью голову объявлена награда. */
    private final Set<UUID> bounty = new HashSet<>();
    /** Игрок → тик, когда истекает договор с дьяволом. */
    private final Map<UUID, Integer> devil = new HashMap<>();
    private final Map<Entity, UUID> allyOwner = new HashMap<>();
    private final Map<Entity, UUID> mounts = new HashMap<>();
    /**
     * The value is the tick at which the entity expires. Ghosts get ticks + 1200 (60 s) and the
     * dragon gets ticks + 900 (45 s).
     */
    private final Map<Entity, Integer> lifeUntil = new HashMap<>();
    /**
     * The value is the sheep's index in the colour array of drop 24, from 0 to 6.
     */
    private final Map<Entity, Integer> musicSheep = new HashMap<>();
    /**
     * The value is the owner's name string, not a UUID.
     */
    private final Map<Entity, String> namedWolves = new HashMap<>();
    private final Set<Entity> ghosts = new HashSet<>();
    private final Set<Block> water = new HashSet<>();

    /** Дроп: название и действие. */
    private record Drop(String name, Consumer<Ctx> run) {}

    /**
     * A new list is built on every call. The numbered comments give each drop's position in it.
     */
    private List<Drop> wild() {
        List<Drop> d = new ArrayList<>();

        /* 1 */ d.add(new Drop(L.t("Маяк"), c -> {
            Block base = c.at().getBlock();
            // Nine emerald blocks are placed one level below the base, under the beacon.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // Each block goes through arena.remember before it is changed. Passing false to
                // setType skips physics updates.
                Block b = base.getRelative(dx, -1, dz); arena.remember(b); b.setType(Material.EMERALD_BLOCK, false); }
            arena.remember(base); base.setType(Material.BEACON, false);
            send(L.t("<green>Маяк! <white>") + Fx.esc(c.p().getName()) + L.t(" <gray>на ")
                    + base.getX() + ", " + base.getY() + ", " + base.getZ());
        }));
        /* 2 */ d.add(new Drop(L.t("Бумбокс"), c -> {
            Block b = c.at().getBlock(); arena.remember(b); b.setType(Material.JUKEBOX, false);
            world.playSound(c.at(), org.bukkit.Sound.MUSIC_DISC_CHIRP, 2f, 1f);
            // 120 ticks is 6 seconds. The sound is stopped for every online player.
            later(120, () -> { for (Player x : online()) x.stopSound(org.bukkit.Sound.MUSIC_DISC_CHIRP);
                // The jukebox is cleared only if it is still a jukebox.
                if (b.getType() == Material.JUKEBOX) b.setType(Material.AIR, false); blast(c.at(), 2f, 1.4, c.p()); });
        }));
        /* 3 */ d.add(new Drop(L.t("Жезл иссушения"), c -> give(c.p(),
                tagged(Material.BLAZE_ROD, 5, "witherrod", L.t("<dark_gray>Жезл иссушения"),
                        L.t("ПКМ — черепа иссушителя вблизи")))));
        /* 4 */ d.add(new Drop(L.t("Любимый камень берсерка"), c -> give(c.p(),
                tagged(Material.COBBLESTONE, 1, "rock", L.t("<gray>Любимый камень берсерка"),
                        L.t("Удар — сотрясение земли")))));
        /* 5 */ d.add(new Drop(L.t("Конь"), c -> {
            org.bukkit.entity.Horse h = mob(org.bukkit.entity.Horse.class, c.at());
            h.setTamed(true); h.setOwner(c.p());
            h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
            h.getInventory().setArmor(new ItemStack(Material.IRON_HORSE_ARMOR));
            h.customName(Fx.mm("<white>" + L.t("Конь ") + Fx.esc(c.p().getName())));
        }));
        /* 6 */ d.add(new Drop(L.t("Водяной остров"), c -> {
            Block f = c.p().getLocation().getBlock().getRelative(0, -1, 0);
            // The check r² ≤ 5 inside a 5×5 square drops the four corners (4+4=8). That leaves a
            // rounded patch of 21 blocks.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (dx * dx + dz * dz <= 5) { Block b = f.getRelative(dx, 0, dz);
                    // Chests and lucky blocks are never turned into water. Every block that is
                    // changed is also added to the water set.
                    if (b.getType() != Material.CHEST && !placedLucky.containsKey(b)) {
                        arena.remember(b); b.setType(Material.WATER, false); water.add(b); } }
        }));
        /* 7 */ d.add(new Drop(L.t("Мимик"), c -> give(c.p(),
                tagged(Material.ENDER_CHEST, 1, "mimic", L.t("<dark_purple>Мимик"),
                        L.t("Поставь — откроет враг и получит зомби")))));
        /* 8 */ d.add(new Drop(L.t("Фейерверки"), c -> {
            // Six fireworks go off, one every 6 ticks, from 0 to 30 ticks. Random offsets are
            // drawn when each one spawns.
            for (int i = 0; i < 6; i++) later(i * 6, () -> {
                org.bukkit.entity.Firework fw = (org.bukkit.entity.Firework)
                        world.spawn(c.at().clone().add(rnd.nextDouble() - .5, 1, rnd.nextDouble() - .5),
                                org.bukkit.entity.Firework.class);
                org.bukkit.inventory.meta.FireworkMeta fm = fw.getFireworkMeta(); fm.setPower(1);
                fw.setFireworkMeta(fm); world.spawnParticle(org.bukkit.Particle.FIREWORK, fw.getLocation(), 20, .2, .2, .2, .1);
            }); }));
        /* 9 */ d.add(new Drop(L.t("3 волка"), c -> {
            String[] names = {L.t("Бобик"), L.t("Шарик"), L.t("Тузик")};
            for (String n : names) { Wolf w = mob(Wolf.class, near(c.at(), 1.5));
                w.setTamed(true); w.setOwner(c.p()); w.customName(Fx.mm("<white>" + n));
                w.setCustomNameVisible(true); namedWolves.put(w, c.p().getName()); }
        }));
        /* 10 */ d.add(new Drop(L.t("Большой слизень"), c -> {
            var s = mob(org.bukkit.entity.Slime.class, near(c.at(), 2)); s.setSize(6); s.setTarget(c.p()); }));
        /* 11 */ d.add(new Drop(L.t("Апокалипсис"), c -> {
            send(L.t("<dark_red><bold>АПОКАЛИПСИС! <gray>С неба падают огненные шары!"));
            // There are 18 fireballs, one every 7 ticks, from 0 to 119 ticks. Each one is added to
            // spawned.
            for (int i = 0; i < 18; i++) later(i * 7, () -> {
                // The spread radius is never below 20. For example, buildR 50 gives 40, so
                // fireballs fall within ±40 blocks of center, 35 blocks above it. buildR 25 gives
                // the minimum of 20.
                double r = Math.max(20, buildR - 10);
                Location l = center.clone().add((rnd.nextDouble() - .5) * 2 * r, 35,
                        (rnd.nextDouble() - .5) * 2 * r);
                Fireball fb = world.spawn(l, Fireball.class, x -> { x.setDirection(new Vector(0, -1, 0));
                    x.setYield(2f); x.setIsIncendiary(false); }); spawned.add(fb); });
        }));
        /* 12 */ d.add(new Drop(L.t("Амулет пустоты"), c -> give(c.p(),
                tagged(Material.HEART_OF_THE_SEA, 1, "voidcharm", L.t("<aqua>Амулет пустоты"),
                        L.t("Один раз спасёт от падения в пустоту")))));
        /* 13 */ d.add(new Drop(L.t("Ездовой ифрит"), c -> {
            org.bukkit.entity.Blaze b = mob(org.bukkit.entity.Blaze.class, c.at().clone().add(0, 1, 0));
            // Disabling awareness turns off the blaze's own AI while it carries the rider.
            b.setAware(false); b.addPassenger(c.p());
            mounts.put(b, c.p().getUniqueId());
            c.p().sendMessage(Fx.mm(L.t("<gold>Смотри, куда лететь. Ифрит стреляет сам. Shift — слезть.")));
        }));
        /* 14 */ d.add(new Drop(L.t("КАБУМ!"), c -> {
            // Every alive player is launched, including the one who opened the block. The Feather
            // Falling X boots soften the landing.
            for (Player x : alivePlayers()) { x.setVelocity(new Vector(0, 2.4, 0));
                wear(x, ench(leather(Material.LEATHER_BOOTS, Color.ORANGE, "kaboom", L.t("<gold>Ботинки КАБУМ")),
                        Enchantment.FEATHER_FALLING, 10)); }
            soundAll(org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1f, .8f);
            send(L.t("<gold><bold>КАБУМ! <gray>Все взлетели!"));
        }));
        /* 15 */ d.add(new Drop(L.t("Дождь стрел"), c -> {
            // There are 40 arrows, one every 2 ticks, spread ±6 blocks around the spot and 14
            // blocks up. Pickup is disallowed, so they cannot be collected.
            for (int i = 0; i < 40; i++) later(i * 2, () -> {
                Location l = c.at().clone().add((rnd.nextDouble() - .5) * 12, 14,
                        (rnd.nextDouble() - .5) * 12);
                org.bukkit.entity.Arrow a = world.spawnArrow(l, new Vector(0, -1, 0), 1.6f, 4f);
                a.setPickupStatus(org.bukkit.entity.AbstractArrow.PickupStatus.DISALLOWED);
                spawned.add(a); });
        }));
        /* 16 */ d.add(new Drop(L.t("Золотой рыцарь"), c -> goldenKnight(c.p())));
        /* 17 */ d.add(new Drop(L.t("Толпа жителей"), c -> {
            for (int i = 0; i < 10; i++) mob(org.bukkit.entity.Villager.class, near(c.at(), 3)); }));
        /* 18 */ d.add(new Drop(L.t("Большое дерево"), c -> world.generateTree(
                c.at(), rnd, org.bukkit.TreeType.BIG_TREE, st -> { arena.remember(st.getBlock()); return true; })));
        /* 19 */ d.add(new Drop(L.t("Око телепорта ×3"), c -> give(c.p(),
                tagged(Material.ENDER_EYE, 3, "endertp", L.t("<dark_purple>Око телепорта"),
                        L.t("ПКМ — переместиться туда, куда смотришь")))));
        /* 20 */ d.add(new Drop(L.t("Батут из TNT"), c -> give(c.p(),
                tagged(Material.HEAVY_WEIGHTED_PRESSURE_PLATE, 1, "launchpad", L.t("<red>Батут из TNT"),
                        L.t("Поставь и встань — взлетишь")))));
        /* 21 */ d.add(new Drop(L.t("Обмен местами"), c -> {
            // With no enemy available, the drop does nothing.
            Player x = randomEnemy(c.p()); if (x == null) return;
            c.p().sendMessage(Fx.mm(L.t("<light_purple>Обмен местами через 3 сек...")));
            x.sendMessage(Fx.mm(L.t("<light_purple>Через 3 сек ты поменяешься местами с ") + Fx.esc(c.p().getName()) + "!"));
            // Both players must still be alive after the 60 ticks, which is the 3 seconds
            // announced above. Otherwise nothing happens.
            later(60, () -> { if (!isAliveP(c.p()) || !isAliveP(x)) return;
                // Both locations are read before either teleport, so each player lands on the
                // other's original spot.
                Location a = c.p().getLocation(); Location b2 = x.getLocation();
                c.p().teleport(b2); x.teleport(a); });
        }));
        /* 22 */ d.add(new Drop(L.t("Сила джедая"), c -> give(c.p(),
                tagged(Material.PRISMARINE_SHARD, 1, "jedi", L.t("<aqua>Сила джедая"),
                        L.t("ПКМ по врагу рядом — отшвырнуть его далеко")))));
        /* 23 */ d.add(new Drop(L.t("Вонючая бомба"), c -> {
            blast(c.p().getLocation(), .5f, 1.5, c.p());
            wear(c.p(), ench(leather(Material.LEATHER_BOOTS, Color.fromRGB(0x5A3A1A), "smelly", L.t("<gold>Вонючие ботинки")),
                    Enchantment.FEATHER_FALLING, 5));
        }));
        /* 24 */ d.add(new Drop(L.t("Музыкальные овцы"), c -> {
            DyeColor[] cols = {DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.LIME,
                    DyeColor.LIGHT_BLUE, DyeColor.BLUE, DyeColor.PURPLE};
            for (int i = 0; i < cols.length; i++) { Sheep s = mob(Sheep.class, near(c.at(), 3));
                s.setColor(cols[i]); musicSheep.put(s, i); }
        }));
        /* 25 */ d.add(new Drop(L.t("Пустынная бомба"), c -> {
            Block f = c.at().getBlock();
            for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
                // Only about one in three of the 121 columns in the 11×11 area gets sand, roughly
                // 40.
                if (rnd.nextInt(3) != 0) continue;
                // спуск сверху до первой твёрдой поверхности, не ниже пустоты
                Block top = f.getRelative(dx, 4, dz); int k = 0;
                // The descent takes at most 10 steps from 4 above the drop, so the lowest block
                // checked is 6 below it. It also stops at voidY.
                while (k < 10 && top.getType().isAir() && top.getY() > voidY) { top = top.getRelative(0, -1, 0); k++; }
                // If the column is still air, no surface was found in range. Chests and lucky
                // blocks are never covered with sand.
                if (top.getType().isAir() || top.getType() == Material.CHEST || placedLucky.containsKey(top)) continue;
                Block s = top.getRelative(0, 1, 0); setBlock(s, Material.SAND);
                // One in three of the sanded columns also gets a two-block cactus on top.
                if (rnd.nextInt(3) == 0) { setBlock(s.getRelative(0, 1, 0), Material.CACTUS);
                    setBlock(s.getRelative(0, 2, 0), Material.CACTUS); }
            }
        }));
        /* 26 */ d.add(new Drop(L.t("Башня из свиней"), c -> {
            Entity below = null;
            // Five pigs are stacked, each one riding the pig spawned before it.
            for (int i = 0; i < 5; i++) { var p = mob(org.bukkit.entity.Pig.class, c.at());
                if (below != null) below.addPassenger(p); below = p; }
        }));
        /* 27 */ d.add(new Drop(L.t("Призраки"), c -> {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            org.bukkit.inventory.meta.SkullMeta sm = (org.bukkit.inventory.meta.SkullMeta) head.getItemMeta();
            sm.setOwningPlayer(c.p()); head.setItemMeta(sm);
            for (int i = 0; i < 4; i++) { var v = mob(org.bukkit.entity.Vex.class, c.at().clone().add(0, 1.5, 0));
                v.getEquipment().setHelmet(head.clone()); v.customName(Fx.mm(L.t("<gray>Призрак")));
                allyOwner.put(v, c.p().getUniqueId()); lifeUntil.put(v, ticks + 1200); ghosts.add(v); }
        }));
        /* 28 */ d.add(new Drop(L.t("Армия зомби"), c -> {
            for (int i = 0; i < 5; i++) { Zombie z = mob(Zombie.class, near(c.at(), 3));
                z.setCanPickupItems(true); z.customName(Fx.mm("<white>" + L.t("Зомби ") + Fx.esc(c.p().getName())));
                allyOwner.put(z, c.p().getUniqueId()); }
        }));
        /* 29 */ d.add(new Drop(L.t("3 таинственных яйца"), c -> {
            Class<?>[] types = {Zombie.class, org.bukkit.entity.Skeleton.class, org.bukkit.entity.Spider.class,
                org.bukkit.entity.Creeper.class, org.bukkit.entity.Cow.class,
                org.bukkit.entity.Pig.class, org.bukkit.entity.Witch.class, org.bukkit.entity.Slime.class,
                org.bukkit.entity.Chicken.class, org.bukkit.entity.Rabbit.class};
            for (int i = 0; i < 3; i++) {
                // The cast is unchecked. Every class in types is an Entity subtype.
                @SuppressWarnings("unchecked")
                Class<? extends Entity> t = (Class<? extends Entity>) types[rnd.nextInt(types.length)];
                Entity e2 = mob(t, near(c.at(), 2));
                // A target is set only when the spawned entity is a Mob.
                if (e2 instanceof org.bukkit.entity.Mob mb) mb.setTarget(c.p()); }
        }));
        /* 30 */ d.add(new Drop(L.t("Мгновенная стена"), c -> give(c.p(),
                tagged(Material.BRICKS, 1, "wall", L.t("<red>Мгновенная стена"),
                        L.t("Поставь — вырастет кирпичная стена")))));
        /* 31 */ d.add(new Drop(L.t("Телепорт к игроку"), c -> {
            Player x = randomEnemy(c.p());
            if (x != null) c.p().teleport(x.getLocation());
        }));
        /* 32 */ d.add(new Drop(L.t("Метательный динамит"), c -> give(c.p(),
                tagged(Material.TNT, 3, "throwtnt", L.t("<red>Метательный динамит"),
                        L.t("ПКМ — бросить")))));
        /* 33 */ d.add(new Drop(L.t("Режим ниндзя!"), c -> {
            c.p().addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.INVISIBILITY, 1200, 0));
            ninja.add(c.p().getUniqueId());
        }));
        /* 34 */ d.add(new Drop(L.t("Железный столб"), c -> {
            Block b = c.at().getBlock();
            // The column is 10 iron blocks, from the drop spot upward.
            for (int k = 0; k < 10; k++) setBlock(b.getRelative(0, k, 0), Material.IRON_BLOCK);
        }));
        /* 35 */ d.add(new Drop(L.t("Фонтан из яиц"), c -> {
            // There are 30 eggs, one every 2 ticks, each marked with the kId tag "fountain".
            for (int i = 0; i < 30; i++) later(i * 2, () -> {
                var e = world.spawn(c.at().clone().add(0, 1, 0),
                        org.bukkit.entity.Egg.class);
                e.setShooter(c.p());
                e.setVelocity(new Vector((rnd.nextDouble() - .5) * .8,
                        .9 + rnd.nextDouble() * .4, (rnd.nextDouble() - .5) * .8));
                e.getPersistentDataContainer().set(kId, PersistentDataType.STRING, "fountain");
                spawned.add(e);
            });
        }));
        /* 36 */ d.add(new Drop(L.t("Крюк-кошка"), c -> {
            ItemStack rod = tagged(Material.FISHING_ROD, 1, "grapple",
                    L.t("<gray>Крюк-кошка"), L.t("Зацепись за блок и подтянись. 6 раз"));
            ItemMeta m = rod.getItemMeta();
            // The starting count of 6 matches the "6 раз" in the lore.
            m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, 6);
            rod.setItemMeta(m);
            give(c.p(), rod);
        }));
        /* 37 */ d.add(new Drop(L.t("Золотое дитя"), c -> {
            Zombie z = mob(Zombie.class, near(c.at(), 2));
            z.setBaby();
            z.getEquipment().setHelmet(new ItemStack(Material.GOLDEN_HELMET));
            z.getEquipment().setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
            z.getEquipment().setLeggings(new ItemStack(Material.GOLDEN_LEGGINGS));
            z.getEquipment().setBoots(new ItemStack(Material.GOLDEN_BOOTS));
            z.customName(Fx.mm(L.t("<gold>Золотое дитя"))); z.setTarget(c.p());
        }));
        /* 38 */ d.add(new Drop(L.t("Волшебные свитки"), c -> {
            String[][] sc = {
                {"scroll_launch", L.t("<light_purple>Свиток полёта"), L.t("ПКМ по врагу — подбросить")},
                {"scroll_heal", L.t("<green>Свиток лечения"), L.t("ПКМ — полное здоровье")},
                {"scroll_creeper", L.t("<dark_green>Свиток криперов"), L.t("ПКМ — армия криперов на врагов")},
                {"scroll_tnt", L.t("<red>Свиток фонтана TNT"), L.t("ПКМ — фонтан динамита")}};
            // Scrolls are drawn with replacement from the four kinds, so duplicates are possible.
            for (int i = 0; i < 3; i++) { var s = sc[rnd.nextInt(sc.length)];
                give(c.p(), tagged(Material.PAPER, 1, s[0], s[1], s[2])); }
        }));
        /* 39 */ d.add(new Drop(L.t("Лягушачье зелье"), c ->
                give(c.p(), potion(Material.POTION,
                        L.t("<green>Лягушачье зелье"), Color.LIME,
                        new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SPEED, 1200, 1),
                        new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST, 1200, 2)))));
        /* 40 */ d.add(new Drop(L.t("Договор с дьяволом"), c -> {
            give(c.p(), ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 1),
                    new ItemStack(Material.ENDER_PEARL, 16));
            // 20 × 60 = 1200 ticks, which matches the 60 seconds in the message.
            devil.put(c.p().getUniqueId(), ticks + 20 * 60);
            c.p().sendMessage(Fx.mm(L.t("<dark_red><bold>Договор подписан. <red>Через 60 секунд ты умрёшь.")));
        }));
        /* 41 */ d.add(new Drop(L.t("Супер-кубик"), c -> give(c.p(),
                tagged(Material.QUARTZ_BLOCK, 1, "superdie", L.t("<white><bold>Супер-кубик"),
                        L.t("ПКМ — бросить. Может повезти, а может и нет")))));
        /* 42 */ d.add(new Drop(L.t("Мгновенная дыра"), c -> {
            Block f = c.at().getBlock();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                for (int y = f.getY(); y >= Math.max(world.getMinHeight(), voidY - 2); y--) {
                    Block b = world.getBlockAt(f.getX() + dx, y, f.getZ() + dz);
                    if (b.getType().isAir() || b.getType() == Material.CHEST || placedLucky.containsKey(b)) continue;
                    arena.remember(b); b.setType(Material.AIR, false); }
        }));
        /* 43 */ d.add(new Drop(L.t("Отбойный молоток"), c -> {
            ItemStack h = tagged(Material.DIAMOND_PICKAXE, 1, "jackhammer",
                    L.t("<yellow>Отбойный молоток"), L.t("Ломает 3×3×3. 15 раз"));
            ItemMeta m = h.getItemMeta();
            // The starting count of 15 matches the "15 раз" in the lore.
            m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, 15);
            h.setItemMeta(m);
            give(c.p(), h);
        }));
        /* 44 */ d.add(new Drop(L.t("Делящиеся слизни"), c -> {
            for (int i = 0; i < 3; i++) { var s = mob(org.bukkit.entity.Slime.class, near(c.at(), 2));
                s.setSize(2); s.setTarget(c.p()); }
        }));
        /* 45 */ d.add(new Drop(L.t("Одинокий волк"), c -> {
            var w = mob(Wolf.class, near(c.at(), 1.5));
            w.setTamed(true); w.setOwner(c.p());
        }));
        /* 46 */ d.add(new Drop(L.t("Летающая свинья"), c -> {
            var p = mob(org.bukkit.entity.Pig.class, c.at().clone().add(0, .5, 0));
            p.setSaddle(true); p.addPassenger(c.p()); mounts.put(p, c.p().getUniqueId());
        }));
        /* 47 */ d.add(new Drop(L.t("Яйца-мосты"), c -> give(c.p(),
                tagged(Material.EGG, 4, "bridgeegg", L.t("<yellow>Яйцо-мост"),
                        L.t("Брось — за ним построится мост")))));
        /* 48 */ d.add(new Drop(L.t("Сундук с лаки-блоками"), c -> {
            Block b = c.at().getBlock(); arena.remember(b); b.setType(Material.CHEST, false);
            BlockState state = b.getState();
            // Slots are drawn at random and may repeat, and a repeat overwrites the earlier item.
            // So the chest holds 1 to 5 lucky items. If the state is not a Chest, it stays empty.
            if (state instanceof Chest ch) for (int i = 0; i < 5; i++)
                ch.getBlockInventory().setItem(rnd.nextInt(27), luckyItem(rollKind(true), 1));
        }));
        /* 49 */ d.add(new Drop(L.t("Танцпол"), c -> {
            Block f = c.p().getLocation().getBlock().getRelative(0, -1, 0);
            List<Block> floor = new ArrayList<>();
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                Block b = f.getRelative(dx, 0, dz);
                if (b.getType() == Material.CHEST || placedLucky.containsKey(b)) continue;
                // Floor blocks are passed to arena.remember once, here, before any recolouring.
                // The 30 later recolours of the same blocks do not call it again.
                arena.remember(b); floor.add(b); }
            Material[] cols = {Material.RED_CONCRETE, Material.YELLOW_CONCRETE, Material.LIME_CONCRETE,
                    Material.LIGHT_BLUE_CONCRETE, Material.MAGENTA_CONCRETE, Material.ORANGE_CONCRETE};
            // There are 30 recolours at 8-tick intervals, from 0 to 232 ticks, which is about 12
            // seconds. Chests and lucky blocks in the 7×7 area were left out above.
            for (int k = 0; k < 30; k++) later(k * 8, () -> {
                for (Block b2 : floor) b2.setType(cols[rnd.nextInt(cols.length)], false);
                world.playSound(f.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_BIT, .8f, .5f + rnd.nextFloat()); });
        }));
        /* 50 */ d.add(new Drop(L.t("Жемчуг-скакун"), c -> give(c.p(),
                tagged(Material.ENDER_PEARL, 1, "rush", L.t("<light_purple>Жемчуг-скакун"),
                        L.t("Брось — и лети верхом на нём")))));
        /* 51 */ d.add(new Drop(L.t("Водяные шарики"), c -> give(c.p(),
                tagged(Material.SNOWBALL, 8, "balloon", L.t("<aqua>Водяной шарик"),
                        L.t("Там, куда попадёт, будет вода")))));
        /* 52 */ d.add(new Drop(L.t("Огненные шары"), c -> give(c.p(),
                tagged(Material.FIRE_CHARGE, 8, "fireball", L.t("<gold>Огненный шар"),
                        L.t("ПКМ — бросить")))));
        /* 53 */ d.add(new Drop(L.t("Горячая картошка"), c -> {
            ItemStack pot = tagged(Material.BAKED_POTATO, 1, "hotpotato",
                    L.t("<red><bold>Горячая картошка"), L.t("Взорвётся через 10 сек! Ударь врага — передашь"));
            ItemMeta m = pot.getItemMeta();
            // здесь kUses хранит тик взрыва
            m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, ticks + 200);
            pot.setItemMeta(m);
            give(c.p(), pot);
        }));
        /* 54 */ d.add(new Drop(L.t("Невероятный сундук"), c -> {
            Block b = c.at().getBlock(); arena.remember(b); b.setType(Material.CHEST, false);
            specialBlocks.put(b, "incredible");
        }));
        /* 55 */ d.add(new Drop(L.t("Ездовой иссушитель"), c -> {
            var w = mob(org.bukkit.entity.Wither.class, c.at().clone().add(0, 1, 0));
            // Zero invulnerable ticks skips the wither's spawn charge-up, so the rider can use it
            // immediately.
            w.setInvulnerableTicks(0);
            org.bukkit.attribute.AttributeInstance a = w.getAttribute(
                    org.bukkit.attribute.Attribute.MAX_HEALTH);
            // The base max health is lowered before setHealth(20) because Bukkit rejects a health
            // value above the current maximum. If the attribute is missing, the wither keeps its
            // default maximum and is only set to 20 health.
            if (a != null) a.setBaseValue(20); w.setHealth(20);
            w.setAware(false); w.addPassenger(c.p());
            mounts.put(w, c.p().getUniqueId());
        }));
        /* 56 */ d.add(new Drop(L.t("Коньки"), c -> give(c.p(),
                ench(leather(Material.LEATHER_BOOTS, Color.fromRGB(0xBFE8FF), "skates",
                        L.t("<aqua>Коньки"), L.t("Скорость и лёд под ногами")),
                        Enchantment.FROST_WALKER, 2, Enchantment.PROTECTION, 1))));
        /* 57 */ d.add(new Drop(L.t("Награда за голову"), c -> {
            bounty.add(c.p().getUniqueId());
            send(L.t("<gold><bold>НАГРАДА! <white>За голову ") + Fx.esc(c.p().getName()) + L.t(" <gray>— алмазный меч и золотые яблоки!"));
        }));
        /* 58 */ d.add(new Drop(L.t("Нашествие зомби"), c -> {
            Player x = randomEnemy(c.p()); if (x == null) return;
            for (int i = 0; i < 4; i++) {
                Zombie z = mob(Zombie.class, near(x.getLocation(), 3));
                z.setTarget(x); }
            x.sendMessage(Fx.mm(L.t("<dark_green>На тебя напали зомби от ") + Fx.esc(c.p().getName()) + "!"));
        }));
        /* 59 */ d.add(new Drop(L.t("Большая бомба"), c -> {
            send(L.t("<red><bold>Большая бомба! <gray>Бегите от ") + Fx.esc(c.p().getName()) + "!");
            var t = world.spawn(c.at(), org.bukkit.entity.TNTPrimed.class, x -> x.setFuseTicks(80));
            spawned.add(t);
            // взрыв чуть раньше фитиля, с силой больше обычного TNT
            later(78, () -> { if (t.isValid()) { Location l = t.getLocation(); t.remove();
                // Power 7 is larger than the power of 4 used by vanilla TNT. There is no fire, and
                // blocks are broken.
                world.createExplosion(l, 7f, false, true); } });
        }));
        /* 60 */ d.add(new Drop(L.t("Дынемёт"), c -> {
            ItemStack m = tagged(Material.GLISTERING_MELON_SLICE, 5, "melon",
                    L.t("<green>Дынемёт"), L.t("ПКМ — выстрелить дыней"));
            give(c.p(), m);
        }));
        /* 61 */ d.add(new Drop(L.t("Прицел ядерного удара"), c -> give(c.p(),
                tagged(Material.REDSTONE_TORCH, 1, "nuke",
                        L.t("<dark_red><bold>Прицел ядерного удара"),
                        L.t("ПКМ по блоку — через 5 сек туда прилетит ядерка")))));
        /* 62 */ d.add(new Drop(L.t("Эндер-дракон"), c -> {
            // The dragon spawns 25 blocks above the drop.
            var dr = mob(org.bukkit.entity.EnderDragon.class, c.at().clone().add(0, 25, 0));
            dr.setPhase(org.bukkit.entity.EnderDragon.Phase.CIRCLING);
            lifeUntil.put(dr, ticks + 900);
            send(L.t("<dark_purple><bold>В небе появился Эндер-дракон!"));
        }));
        return d;
    }

}
