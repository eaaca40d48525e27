/*
 * Turns the SkyWars base into a lucky-block game: most chest loot is tagged glass, placing one
 * records the block in placedLucky (with a textured ItemDisplay when UiPack.has held for every
 * alive player at setup), and breaking it schedules, one tick later, a random Drop from the pool
 * of its Kind. Special items carry a string id in their persistent data under kId, and the place,
 * break, interact, launch, projectile-hit, fish and player-hit hooks all dispatch on that id.
 * State lives in maps keyed by block, entity or player UUID; tick() and second() walk them to
 * steer mounts, detonate shots, build egg bridges, run armor effects, enforce OP rules and expire
 * timed entities. cleanupGame() removes the added health modifiers, flight, fire trail, water and
 * mounts, then clears the block maps.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Display;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Horse;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Extends SkyWarsGame and only overrides its hooks; lucky() returning true and the Mode list are
 * the points where the base game is switched into this variant.
 */
public final class LuckyWarsGame extends SkyWarsGame {

    public LuckyWarsGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override public String id() { return "luckywars"; }
    @Override public String name() { return L.t("Лаки варс"); }
    @Override public String description() { return L.t("SkyWars с лаки-блоками: ставь, ломай — и надейся на удачу"); }
    @Override public Material icon() { return Material.YELLOW_STAINED_GLASS; }
    @Override protected boolean lucky() { return true; }
    @Override protected String boardTitle() { return "<gold><bold>LUCKY WARS"; }

    /**
     * The mode ids matter elsewhere: isMode("op") doubles the lucky blocks per chest in chestLoot,
     * and isMode("duel") makes begin() hand every player one WEAPONRY and one GUARDIAN block.
     */
    @Override
    protected List<Mode> modes() {
        return List.of(
                new Mode("normal", L.t("Обычный"), "<green>", Material.YELLOW_STAINED_GLASS, List.of(
                        L.t("Как на Hypixel: лаки-блоки в сундуках"),
                        L.t("Пополнение сундуков на 3:00 и 6:00"),
                        L.t("15 минут")), null, "lucky/crazy"),
                new Mode("op", L.t("Безумный"), "<light_purple>", Material.LIME_STAINED_GLASS, List.of(
                        L.t("Вдвое больше лаки-блоков в сундуках"),
                        L.t("Пополнение каждые 3 мин"),
                        L.t("15 минут")), null, "lucky/insane"),
                new Mode("duel", L.t("Дуэль"), "<red>", Material.IRON_SWORD, List.of(
                        L.t("1 на 1 — два острова друг напротив друга"),
                        L.t("Стартовый набор и лаки-блоки"),
                        L.t("5 минут")), null));
    }

    /** Вид лаки-блока: от него зависит, что выпадает при поломке. */
    enum Kind {
        /**
         * id is also the path of the item model key "funpack:lucky/<id>" used by luckyItem and
         * showLucky, color is a markup prefix for names and titles, and glass is the material
         * placed and carried.
         */
        GUARDIAN("guardian", "<blue>", Material.BLUE_STAINED_GLASS),
        WEAPONRY("weaponry", "<red>", Material.RED_STAINED_GLASS),
        WILD("wild", "<gold>", Material.ORANGE_STAINED_GLASS),
        INSANE("insane", "<green>", Material.LIME_STAINED_GLASS),
        CRAZY("crazy", "<yellow>", Material.YELLOW_STAINED_GLASS),
        OPRULE("oprule", "<aqua>", Material.LIGHT_BLUE_STAINED_GLASS);

        final String id;
        final String color;
        final Material glass;
        Kind(String id, String color, Material glass) {
            this.id = id;
            this.color = color;
            this.glass = glass;
        }
    }

    /**
     * Display name per kind, used in the item name and in the title shown after a drop; the switch
     * covers every constant, so adding a Kind without a case here fails to compile.
     */
    private String kindName(Kind k) {
        return switch (k) {
            case GUARDIAN -> L.t("Страж");
            case WEAPONRY -> L.t("Оружейник");
            case WILD -> L.t("Дикий");
            case INSANE -> L.t("Безумный");
            case CRAZY -> L.t("Чокнутый");
            case OPRULE -> L.t("OP-правило");
        };
    }

    /**
     * WILD, INSANE and CRAZY share one description because drop() also sends all three to the same
     * mixed pool.
     */
    private String kindAbout(Kind k) {
        return switch (k) {
            case GUARDIAN -> L.t("Броня, лечение и усиления");
            case WEAPONRY -> L.t("Оружие на любой вкус");
            case OPRULE -> L.t("Правило для всех до конца игры!");
            case WILD, INSANE, CRAZY -> L.t("Дикие события и странные предметы");
        };
    }

    // --- предметы ---
    private NamespacedKey kLucky, kId, kUses;
    /**
     * True only if every player in alivePlayers() at setup passes UiPack.has; a single player
     * without it switches item models and ItemDisplay overlays off for everyone, while an empty
     * player list leaves it true.
     */
    private boolean textured;
    /**
     * Set the first time chestLoot hands out an OPRULE block; it is never reset in the code shown,
     * so later chests skip that roll for the rest of this instance.
     */
    private boolean opRuleGiven;

    /**
     * textured is settled before delegating to super.setup(), so lucky items created from this
     * point on already get the correct item model choice.
     */
    @Override
    protected void setup() {
        textured = true;
        for (Player p : alivePlayers()) {
            if (!UiPack.has(p)) {
                textured = false;
                break;
            }
        }
        super.setup();
    }

    /**
     * Creates the three keys once, on first use; kLucky doubles as the "already done" flag, so
     * every reader and writer of item tags calls this first instead of relying on construction
     * order.
     */
    private void lwKeys() {
        if (kLucky != null) return;
        kLucky = new NamespacedKey(plugin, "lw_lucky");
        kId = new NamespacedKey(plugin, "lw_id");
        kUses = new NamespacedKey(plugin, "lw_uses");
    }

    /**
     * Stores the Kind's enum name (not its id) under kLucky, which luckyOf reads back with
     * Kind.valueOf; renaming a constant therefore orphans items already created with the old name.
     */
    private ItemStack luckyItem(Kind k, int n) {
        lwKeys();
        ItemStack it = new ItemStack(k.glass, n);
        ItemMeta m = it.getItemMeta();
        m.displayName(line(k.color + "<bold>" + L.t("Лаки-блок «") + kindName(k) + "»"));
        m.lore(List.of(
                line("<gray>" + kindAbout(k)), Component.empty(),
                line(L.t("<yellow>Поставь и сломай!"))));
        m.getPersistentDataContainer().set(kLucky, PersistentDataType.STRING, k.name());
        if (textured) m.setItemModel(new NamespacedKey("funpack", "lucky/" + k.id));
        it.setItemMeta(m);
        return it;
    }

    /**
     * Returns null for a null stack, a stack without meta, a stack with no kLucky tag, or a tag
     * whose text no longer matches a constant, so callers only need one null check.
     */
    private Kind luckyOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        lwKeys();
        String s = it.getItemMeta().getPersistentDataContainer().get(kLucky, PersistentDataType.STRING);
        if (s == null) return null;
        try {
            return Kind.valueOf(s);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Turns italic off explicitly because custom item names and lore render in italics by default;
     * every name and lore line built here goes through this.
     */
    private static Component line(String mm) {
        return Fx.mm(mm).decoration(TextDecoration.ITALIC, false);
    }

    // --- лут ---

    private Kind rollKind(boolean mid) {
        // r is uniform over 0..999, so the thresholds are per-mille cuts: outside mid it yields
        // GUARDIAN 34%, WEAPONRY 34%, WILD 10%, INSANE 11%, CRAZY 11%; in mid GUARDIAN 7%,
        // WEAPONRY 8%, WILD 28%, INSANE 29%, CRAZY 28%. Example: r = 700 outside mid passes 340
        // and 680 and stops at 780, giving WILD. OPRULE is never rolled here.
        int r = rnd.nextInt(1000);
        if (!mid) {
            if (r < 340) return Kind.GUARDIAN;
            if (r < 680) return Kind.WEAPONRY;
            if (r < 780) return Kind.WILD;
            if (r < 890) return Kind.INSANE;
            return Kind.CRAZY;
        } else {
            if (r < 70) return Kind.GUARDIAN;
            if (r < 150) return Kind.WEAPONRY;
            if (r < 430) return Kind.WILD;
            if (r < 720) return Kind.INSANE;
            return Kind.CRAZY;
        }
    }

    /**
     * Twelve wool colours; chestLoot picks one for its wool stack and onLaunch picks one per
     * bridge egg as the block the bridge is built from.
     */
    private static final Material[] WOOLS = {Material.WHITE_WOOL, Material.ORANGE_WOOL,
            Material.MAGENTA_WOOL, Material.LIGHT_BLUE_WOOL, Material.YELLOW_WOOL, Material.LIME_WOOL,
            Material.PINK_WOOL, Material.CYAN_WOOL, Material.PURPLE_WOOL, Material.BLUE_WOOL,
            Material.RED_WOOL, Material.GREEN_WOOL};

    /**
     * Every chest gets n lucky blocks plus one wool stack; only mid chests can add the compass,
     * the rush pearl and the single OPRULE block, each on its own independent roll.
     */
    @Override
    protected List<ItemStack> chestLoot(boolean mid) {
        List<ItemStack> out = new ArrayList<>();
        // Mid chests get 2 or 3 blocks, others 1 or 2, and the "op" mode doubles either count;
        // example: mid with nextInt(2) = 1 gives 3, doubled to 6 in op mode.
        int n = (mid ? 2 + rnd.nextInt(2) : 1 + rnd.nextInt(2)) * (isMode("op") ? 2 : 1);
        for (int i = 0; i < n; i++) out.add(luckyItem(rollKind(mid), 1));
        // пачка цветной шерсти
        out.add(new ItemStack(WOOLS[rnd.nextInt(WOOLS.length)], 16 + rnd.nextInt(17)));
        if (mid) {
            // 70 of 1000 gives a 7% compass chance; the next roll gives the rush pearl 5.5%.
            if (rnd.nextInt(1000) < 70) out.add(compass());
            if (rnd.nextInt(1000) < 55) out.add(tagged(Material.ENDER_PEARL, 1, "rush",
                    L.t("<light_purple>Жемчуг-скакун"), L.t("Брось — и лети вверх на нём")));
            // не больше одного OP-правила за игру
            if (!opRuleGiven && rnd.nextInt(4) == 0) {
                // The flag is raised before the item is added and only mid chests test it, so at
                // most one OPRULE block comes from chests however many mid chests are filled; each
                // mid chest tries it at 1 in 4 until it succeeds.
                opRuleGiven = true;
                out.add(luckyItem(Kind.OPRULE, 1));
            }
        }
        return out;
    }

    /**
     * The "compass" tag itself is not checked anywhere shown: second() retargets any player
     * holding a plain COMPASS material.
     */
    private ItemStack compass() {
        return tagged(Material.COMPASS, 1, "compass",
                L.t("<aqua>Компас игрока"), L.t("Показывает на ближайшего соперника"));
    }

    // --- спецпредметы ---

    private ItemStack tagged(Material m, int n, String id, String name, String... lore) {
        // Every special item is recognised only through the id string written under kId, so the
        // ids passed here must match the case labels in onInteract, onLaunch, onPlayerHit,
        // armorTick and the other handlers exactly; an empty lore list leaves the lore untouched.
        lwKeys();
        ItemStack it = new ItemStack(m, n);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(line(name));
        List<Component> l = new ArrayList<>();
        for (String s : lore) l.add(line("<gray>" + s));
        if (!l.isEmpty()) meta.lore(l);
        meta.getPersistentDataContainer().set(kId, PersistentDataType.STRING, id);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Returns null for null, air without meta, or untagged items, so it can be called directly on
     * empty armor slots and empty hands.
     */
    private String idOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        lwKeys();
        return it.getItemMeta().getPersistentDataContainer().get(kId, PersistentDataType.STRING);
    }

    /**
     * Arguments are read as (Enchantment, Integer) pairs; a level of 0 or less is skipped and a
     * trailing odd element is ignored, while a pair in the wrong order throws ClassCastException.
     * addUnsafeEnchantment allows levels past the vanilla cap, which is how Knockback 10 or Fire
     * Protection 10 become possible.
     */
    private ItemStack ench(ItemStack it, Object... e) {
        for (int i = 0; i + 1 < e.length; i += 2)
            if ((int) e[i + 1] > 0) it.addUnsafeEnchantment((Enchantment) e[i], (int) e[i + 1]);
        return it;
    }

    /**
     * m must be a leather armor material, since the meta is cast to LeatherArmorMeta; the id, name
     * and lore are applied first by tagged and the colour is written over the same meta.
     */
    private ItemStack leather(Material m, Color c, String id, String name, String... lore) {
        ItemStack it = tagged(m, 1, id, name, lore);
        LeatherArmorMeta lm = (LeatherArmorMeta) it.getItemMeta();
        lm.setColor(c);
        it.setItemMeta(lm);
        return it;
    }

    /**
     * Effects are added with overwrite enabled, so a later effect of the same type in the array
     * replaces an earlier one in the potion.
     */
    private ItemStack potion(Material kind, String name, Color c, PotionEffect... effects) {
        ItemStack s = new ItemStack(kind);
        PotionMeta pm = (PotionMeta) s.getItemMeta();
        for (PotionEffect e : effects) pm.addCustomEffect(e, true);
        pm.setColor(c);
        pm.displayName(line(name));
        s.setItemMeta(pm);
        return s;
    }

    /**
     * addItem returns whatever did not fit, keyed by argument index; those leftovers are dropped
     * at the player's feet so a full inventory never loses a reward.
     */
    private void give(Player p, ItemStack... items) {
        for (ItemStack s : items) {
            Map<Integer, ItemStack> left = p.getInventory().addItem(s);
            for (ItemStack l : left.values()) world.dropItemNaturally(p.getLocation(), l);
        }
    }

    /** Надеть броню: старая уходит в инвентарь, а если места нет — под ноги. */
    private void wear(Player p, ItemStack piece) {
        // The slot is chosen from the material name's suffix, so any helmet, chestplate, leggings
        // or boots material works; anything else just goes to the inventory. Only a non-air old
        // piece is handed back.
        PlayerInventory inv = p.getInventory();
        String n = piece.getType().name();
        ItemStack old;
        if (n.endsWith("_HELMET")) { old = inv.getHelmet(); inv.setHelmet(piece); }
        else if (n.endsWith("_CHESTPLATE")) { old = inv.getChestplate(); inv.setChestplate(piece); }
        else if (n.endsWith("_LEGGINGS")) { old = inv.getLeggings(); inv.setLeggings(piece); }
        else if (n.endsWith("_BOOTS")) { old = inv.getBoots(); inv.setBoots(piece); }
        else { give(p, piece); return; }
        if (old != null && !old.getType().isAir()) give(p, old);
    }

    /**
     * Keyed by "<uuid>:<what>", holding the wall-clock millis of the last successful use.
     */
    private final Map<String, Long> cooldown = new HashMap<>();

    /**
     * Answers true and stamps the time only if at least ms have passed; a refused call does not
     * move the stamp, so spamming cannot extend the wait. The first call is always allowed because
     * the default stamp is 0. Example: ms = 600, last use at 1000, call at 1500 gives 500 < 600,
     * refused.
     */
    private boolean ready(Player p, String what, long ms) {
        String k = p.getUniqueId() + ":" + what;
        long now = System.currentTimeMillis();
        if (now - cooldown.getOrDefault(k, 0L) < ms) return false;
        cooldown.put(k, now);
        return true;
    }

    /**
     * Takes one from the stack in the hand that raised the event, not always the main hand;
     * dropping to amount 0 empties the slot.
     */
    private void useUp(Player p, EquipmentSlot hand) {
        ItemStack it = hand == EquipmentSlot.OFF_HAND
                ? p.getInventory().getItemInOffHand() : p.getInventory().getItemInMainHand();
        it.setAmount(it.getAmount() - 1);
    }
    /**
     * Placed lucky blocks and their Kind; membership is what lets them be broken anywhere, survive
     * explosions, and be skipped by every block-rewriting effect in this class.
     */
    private final Map<Block, Kind> placedLucky = new HashMap<>();
    /** Отображения с текстурой поставленных лаки-блоков. */
    private final Map<Block, ItemDisplay> luckyShow = new HashMap<>();
    /** Особые блоки и их тип (например, «incredible»). */
    private final Map<Block, String> specialBlocks = new HashMap<>();

    /**
     * Does nothing unless textured is set. The display sits at the block centre, scaled to 1.004
     * so its faces lie just outside the glass faces, with full brightness and persistence off; it
     * is tracked both in spawned and in luckyShow so onBreak can remove it.
     */
    private void showLucky(Block b, Kind k) {
        if (!textured) return;
        ItemStack look = new ItemStack(k.glass);
        ItemMeta m = look.getItemMeta();
        m.setItemModel(new NamespacedKey("funpack", "lucky/" + k.id));
        look.setItemMeta(m);
        ItemDisplay d = world.spawn(b.getLocation().add(0.5, 0.5, 0.5), ItemDisplay.class, x -> {
            x.setItemStack(look);
            x.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            x.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(1.004f), new AxisAngle4f()));
            x.setPersistent(false);
            x.setBrightness(new Display.Brightness(15, 15));
        });
        spawned.add(d);
        luckyShow.put(b, d);
    }

    /**
     * A lucky item returns right after registering the block, so its own id tag is never looked
     * at; untagged items return at the idOf null check.
     */
    @Override
    protected void onPlace(BlockPlaceEvent e) {
        ItemStack hand = e.getItemInHand();
        Block b = e.getBlockPlaced();
        Kind k = luckyOf(hand);
        if (k != null) {
            placedLucky.put(b, k);
            showLucky(b, k);
            return;
        }
        String id = idOf(hand);
        if (id == null) return;
        Player p = e.getPlayer();
        if ("mimic".equals(id)) {
            // mimic and launchpad only mark the block; their behaviour lives in onInteract and
            // second().
            specialBlocks.put(b, "mimic");
        } else if ("launchpad".equals(id)) {
            specialBlocks.put(b, "launchpad");
        } else if ("wall".equals(id)) {
            // кирпичная стенка 5x4 поперёк взгляда
            BlockFace f = p.getFacing();
            // Worked case: facing NORTH has modX 0 and modZ -1, so sx = -1 and sz = 0 and the wall
            // runs along X; facing EAST (modX 1, modZ 0) gives sx = 0, sz = -1, running along Z.
            int sx = f.getModZ(), sz = -f.getModX();   // перпендикуляр к взгляду в плоскости
            // Five columns wide (w from -2 to 2) and four high starting at the placed block's
            // level; setBlock fills only air that canPlace accepts, so the placed brick itself and
            // any solid block in the way are left as they are.
            for (int w = -2; w <= 2; w++)
                for (int h = 0; h < 4; h++)
                    setBlock(b.getRelative(sx * w, h, sz * w), Material.BRICKS);
            Fx.sound(p, Sound.BLOCK_STONE_PLACE, 1f, 0.8f);
        }
    }

    @Override
    protected boolean canBreak(Block b) {
        // лаки и спецблоки можно ломать всегда
        if (placedLucky.containsKey(b) || specialBlocks.containsKey(b)) return true;
        // Everything else, including blocks next to a jackhammer break, is judged by the base
        // rule.
        return super.canBreak(b);
    }

    @Override
    protected void onBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        // Removing before anything else makes a second break event on the same block fall through
        // to the normal path instead of rolling a second drop.
        Kind k = placedLucky.remove(b);
        if (k != null) {
            // The glass itself drops nothing and gives no experience; the reward is only the Drop.
            e.setDropItems(false);
            e.setExpToDrop(0);
            ItemDisplay d = luckyShow.remove(b);
            if (d != null) d.remove();
            // Captured now, at the block centre just above its floor, because the block is gone
            // when the scheduled task runs; drop effects that build or spawn at c.at() use this
            // point.
            Location at = b.getLocation().add(0.5, 0.1, 0.5);
            world.spawnParticle(Particle.BLOCK, at.clone().add(0, 0.4, 0), 30,
                    0.3, 0.3, 0.3, Material.GOLD_BLOCK.createBlockData());
            Player p = e.getPlayer();
            // выпадение на следующем тике, если игра ещё идёт и игрок жив
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (isLive() && isAliveP(p)) drop(p, at, k);
            });
            return;
        }
        // A broken mimic, launchpad or incredible chest loses its special meaning here, before the
        // base break runs.
        specialBlocks.remove(b);
        // The tool is read before super.onBreak so the jackhammer check sees the item that did the
        // break.
        String id = idOf(e.getPlayer().getInventory().getItemInMainHand());
        super.onBreak(e);
        // кувалда ломает соседние блоки в кубе 3x3x3 вокруг
        if ("jackhammer".equals(id)) {
            Player p = e.getPlayer();
            // Visits the 26 neighbours of the broken block; air, chests, lucky blocks and anything
            // the base canBreak refuses are left alone.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        Block x = b.getRelative(dx, dy, dz);
                        if (x.equals(b) || x.getType().isAir() || x.getType() == Material.CHEST
                                || placedLucky.containsKey(x) || !super.canBreak(x)) continue;
                        // Each cleared neighbour goes through arena.remember first, like every
                        // other block change in this class.
                        arena.remember(x);
                        x.setType(Material.AIR, false);   // без физики
                    }
            world.playSound(b.getLocation(), Sound.BLOCK_STONE_BREAK, 1f, 0.6f);
            // One use is spent per break, not per neighbour cleared. A missing kUses tag counts as
            // 15; a fresh hammer goes 15 → 14 on its first break, and the break that brings it to
            // 0 removes it.
            ItemStack h = p.getInventory().getItemInMainHand();
            int uses = h.getItemMeta().getPersistentDataContainer()
                    .getOrDefault(kUses, PersistentDataType.INTEGER, 15) - 1;
            if (uses <= 0) {
                h.setAmount(0);
                Fx.sound(p, Sound.ENTITY_ITEM_BREAK, 1f, 1f);
            } else {
                ItemMeta m = h.getItemMeta();
                m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, uses);
                h.setItemMeta(m);
            }
        }
    }


    @Override
    protected void onExplode(EntityExplodeEvent e) {
        // Runs after the base so lucky blocks are taken out of whatever list it leaves; then an
        // entity found in noBlockDamage clears the whole list and is removed from the set in the
        // same call.
        super.onExplode(e);
        e.blockList().removeIf(b -> placedLucky.containsKey(b));
        if (noBlockDamage.remove(e.getEntity())) e.blockList().clear();
    }

    private final Set<org.bukkit.entity.Entity> noBlockDamage = new HashSet<>();

    /**
     * Only fills air, and only where canPlace(null, b) agrees; used by the wall, desert bomb, iron
     * pillar and egg bridges so none of them overwrite existing blocks.
     */
    private void setBlock(Block b, Material m) {
        if (!b.getType().isAir() || !canPlace(null, b)) return;
        arena.remember(b); b.setType(m, false);
    }
    /**
     * The explosion is created with no fire and no block breaking; launch > 0 then throws every
     * alive player within 5 blocks (distance squared < 25) horizontally away at launch × 0.6 and
     * upward at launch. Example: launch 1.4 gives 0.84 outward and 1.4 up; a player almost exactly
     * at the centre (horizontal length² ≤ 0.01) keeps that tiny horizontal vector unscaled.
     */
    private void blast(Location l, float power, double launch, Player source) {
        world.createExplosion(l, power, false, false, source);
        if (launch > 0) {
            for (Player x : alivePlayers()) if (x.getLocation().distanceSquared(l) < 25) {
                Vector v = x.getLocation().toVector().subtract(l.toVector()).setY(0);
                if (v.lengthSquared() > 0.01) v.normalize().multiply(launch * 0.6);
                x.setVelocity(v.setY(launch));
            }
        }
    }

    /**
     * name appears in the title after a drop and in the warning log; run receives the breaker and
     * the saved break point.
     */
    private record Drop(String name, Consumer<Ctx> run) {}
    private record Ctx(Player p, Location at) {}

    /**
     * GUARDIAN, WEAPONRY and OPRULE use their own pools; WILD, INSANE and CRAZY take guardian or
     * weaponry with 1/8 chance each and the wild pool otherwise (3/4). Pools are rebuilt on every
     * call and one entry is picked uniformly.
     */
    private void drop(Player p, Location at, Kind k) {
        List<Drop> pool = switch (k) {
            case GUARDIAN -> guardian();
            case WEAPONRY -> weaponry();
            case OPRULE -> opRules();
            default -> rnd.nextInt(4) == 0
                    ? (rnd.nextBoolean() ? guardian() : weaponry()) : wild();
        };
        Drop d = pool.get(rnd.nextInt(pool.size()));
        // A RuntimeException inside a drop is logged with the drop's name and swallowed, so the
        // title, sound and particles below still play and the caller is unaffected.
        try { d.run().accept(new Ctx(p, at)); }
        catch (RuntimeException ex) { plugin.getLogger().warning("lucky " + d.name() + ": " + ex); }
        Fx.title(p, "", k.color + "<bold>" + kindName(k) + ": <white>" + d.name(), 0, 35, 8);
        Fx.sound(p, k == Kind.OPRULE ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_PLAYER_LEVELUP,
                0.8F, 1.5F);
        world.spawnParticle(Particle.FIREWORK, at.clone().add(0, 0.6, 0), 15, .3, .3, .3, .05);
    }

    /**
     * Twenty-three entries picked uniformly. Several give tagged items whose effect lives
     * elsewhere: meat, star, 1up and upgrade in onInteract; greaser and exodus in onDamaged;
     * disco, speedster, splat, chilly, lit, hothead, frog and stinged in armorTick. Absorption at
     * amplifier 4 for 1200 ticks means Absorption V, 20 extra points (10 hearts), for 60 seconds.
     */
    private List<Drop> guardian() { return new ArrayList<>(List.of(
            new Drop(L.t("Диско-броня"), c -> {
                // All four disco pieces start red; armorTick repaints every worn "disco" piece
                // along a moving hue.
                for (Material m : new Material[]{Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE,
                        Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS}) {
                    give(c.p(), ench(leather(m, Color.RED, "disco", L.t("<light_purple>Диско-броня"),
                            L.t("Переливается всеми цветами")), Enchantment.PROTECTION, 3));
                }
            }),
            new Drop(L.t("Броня Эльдорадо"), c -> {
                // One random gold piece, Protection 3 or 4.
                Material[] g = {Material.GOLDEN_HELMET, Material.GOLDEN_CHESTPLATE,
                        Material.GOLDEN_LEGGINGS, Material.GOLDEN_BOOTS};
                give(c.p(), ench(tagged(g[rnd.nextInt(4)], 1, "eldorado", L.t("<gold>Броня Эльдорадо")),
                        Enchantment.PROTECTION, 3 + rnd.nextInt(2)));
            }),
            new Drop(L.t("Таинственное мясо"), c -> give(c.p(), tagged(Material.COOKED_PORKCHOP,
                    1, "meat", L.t("<red>Таинственное мясо"), L.t("ПКМ — три случайных эффекта")))),
            new Drop(L.t("Железная броня"), c -> {
                // One random iron piece, untagged and unenchanted.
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
                // Four effects drawn with repetition from these eight, so the potion may hold the
                // same type twice, and with overwrite on the later one wins.
                PotionEffectType[] good = {PotionEffectType.SPEED, PotionEffectType.STRENGTH,
                        PotionEffectType.REGENERATION, PotionEffectType.RESISTANCE,
                        PotionEffectType.JUMP_BOOST, PotionEffectType.FIRE_RESISTANCE,
                        PotionEffectType.ABSORPTION, PotionEffectType.HASTE};
                List<PotionEffect> fx = new ArrayList<>();
                // Each duration is 10 to 59 seconds converted to ticks; amplifier is 0 or 1.
                // Example: nextInt(50) = 20 gives 30 × 20 = 600 ticks.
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
                // 12000 ticks is ten minutes of Saturation; the next line adds Regeneration II for
                // the same time.
                c.p().addPotionEffect(new PotionEffect(PotionEffectType.SATURATION, 12000, 0));
                c.p().addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 12000, 1));
            }),
            new Drop(L.t("Золотые яблоки"), c -> give(c.p(), new ItemStack(Material.GOLDEN_APPLE, 32)))
    )); }

    /**
     * Players who got the fist upgrade; onPlayerHit poisons and slows victims they hit with an
     * empty main hand.
     */
    private final Set<UUID> fist = new HashSet<>();

    // Weapon drops of the Lucky Wars game; each drop gives the player its items.
    private List<Drop> weaponry() {
        // Twenty-seven entries picked uniformly.
        List<Drop> d = new ArrayList<>();
        // Six comparators are six shots; onInteract spends one per accepted shot.
        d.add(new Drop(L.t("Дробовик"), c -> give(c.p(),
                tagged(Material.COMPARATOR, 6, "shotgun", L.t("<gray>Дробовик"),
                        L.t("ПКМ — выстрел дробью вблизи")))));
        // One use; the target is a random living enemy chosen when it is used, not one in sight.
        d.add(new Drop(L.t("Морковный порчер"), c -> give(c.p(),
                tagged(Material.CARROT_ON_A_STICK, 1, "corrupter", L.t("<gold>Морковный порчер"),
                        L.t("ПКМ — у случайного врага предмет станет морковкой")))));
        d.add(new Drop(L.t("Палка правды"), c -> give(c.p(),
                ench(tagged(Material.STICK, 1, "truth", L.t("<white>Палка правды")), Enchantment.SHARPNESS, 1))));
        d.add(new Drop(L.t("Та самая палка"), c -> give(c.p(),
                ench(tagged(Material.STICK, 1, "thestick", L.t("<white>Та самая палка")), Enchantment.KNOCKBACK, 4))));
        // Both modifiers apply only in the main hand; each is identified by its own key, so the
        // two keys must stay distinct.
        d.add(new Drop(L.t("Экскалибур"), c -> {
            ItemStack s = tagged(Material.DIAMOND_SWORD, 1, "excalibur",
                    L.t("<gold><bold>Экскалибур"), L.t("+7 к урону"));
            ItemMeta m = s.getItemMeta();
            m.addAttributeModifier(Attribute.ATTACK_DAMAGE, new AttributeModifier(new NamespacedKey(plugin, "excalibur_dmg"), 13.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
            m.addAttributeModifier(Attribute.ATTACK_SPEED, new AttributeModifier(new NamespacedKey(plugin, "excalibur_spd"), -2.4, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
            s.setItemMeta(m);
            give(c.p(), s);
        }));
        // 21 arrows come with each of the two bows.
        d.add(new Drop(L.t("Лук и стрелы"), c -> give(c.p(), new ItemStack(Material.BOW), new ItemStack(Material.ARROW, 21))));
        d.add(new Drop(L.t("Лук с Откидыванием"), c -> give(c.p(),
                ench(new ItemStack(Material.BOW), Enchantment.PUNCH, 2, Enchantment.POWER, 2), new ItemStack(Material.ARROW, 21))));
        // Four stacks of 16 tagged snowballs, 64 in all; onLaunch copies the "paint" tag onto each
        // thrown ball.
        d.add(new Drop(L.t("Снежки-пейнтболы"), c -> { for (int i = 0; i < 4; i++) give(c.p(),
                tagged(Material.SNOWBALL, 16, "paint", L.t("<light_purple>Пейнтбол"), L.t("Красит блоки и отбрасывает"))); }));
        d.add(new Drop(L.t("Железный меч"), c -> give(c.p(), new ItemStack(Material.IRON_SWORD))));
        d.add(new Drop(L.t("Слизь Отбрасывания X"), c -> give(c.p(),
                ench(tagged(Material.SLIME_BALL, 1, "kbslime", L.t("<green>Слизь Отбрасывания X")), Enchantment.KNOCKBACK, 10))));
        d.add(new Drop(L.t("Деревянный меч"), c -> give(c.p(),
                ench(new ItemStack(Material.WOODEN_SWORD), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Взрывной лук"), c -> {
            ItemStack b = tagged(Material.BOW, 1, "expbow", L.t("<red>Взрывной лук"), L.t("Стрелы взрываются и подбрасывают"));
            // Leave the bow with only 6 uses
            Damageable dm = (Damageable) b.getItemMeta();
            // A bow's maximum durability is 384, so damage is set to 378, leaving six shots before
            // it breaks; six arrows come with it.
            dm.setDamage(Material.BOW.getMaxDurability() - 6);
            b.setItemMeta(dm);
            give(c.p(), b, new ItemStack(Material.ARROW, 6));
        }));
        d.add(new Drop(L.t("Ложка"), c -> give(c.p(),
                ench(tagged(Material.WOODEN_SHOVEL, 1, "spoon", L.t("<white>Ложка")), Enchantment.SHARPNESS, 5))));
        d.add(new Drop(L.t("Меч Эльдорадо"), c -> give(c.p(),
                ench(tagged(Material.GOLDEN_SWORD, 1, "eldsword", L.t("<gold>Меч Эльдорадо")), Enchantment.SHARPNESS, 4, Enchantment.FIRE_ASPECT, 1))));
        d.add(new Drop(L.t("Тошнотный бублик"), c -> give(c.p(),
                ench(tagged(Material.PUMPKIN_PIE, 1, "bagel", L.t("<green>Тошнотный бублик"), L.t("Удар — тошнота на 8 сек")), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Счастливое деревце"), c -> give(c.p(),
                ench(tagged(Material.OAK_SAPLING, 1, "tree", L.t("<green>Счастливое деревце")), Enchantment.SHARPNESS, 3))));
        d.add(new Drop(L.t("Рыба на фунт"), c -> give(c.p(),
                ench(tagged(Material.COD, 1, "fish", L.t("<aqua>Рыба на фунт")), Enchantment.SHARPNESS, 1, Enchantment.KNOCKBACK, 3))));
        d.add(new Drop(L.t("Меч-самобой"), c -> give(c.p(),
                tagged(Material.IRON_SWORD, 1, "selfsword", L.t("<red>Меч-самобой"), L.t("Ранит и того, кто им бьёт")))));
        // Three charges, spent one per launch with an 800 ms cooldown.
        d.add(new Drop(L.t("Волшебная палочка"), c -> give(c.p(),
                tagged(Material.BREEZE_ROD, 3, "toystick", L.t("<light_purple>Волшебная палочка"), L.t("ПКМ — снаряд без гравитации подбрасывает всех рядом")))));
        d.add(new Drop(L.t("Топор Перуна"), c -> give(c.p(),
                tagged(Material.DIAMOND_AXE, 1, "perun", L.t("<yellow><bold>Топор Перуна"), L.t("Удар молнией: +5 чистого урона")))));
        // Infinity still needs one arrow in the inventory to shoot, which is why exactly one is
        // given.
        d.add(new Drop(L.t("Лук-невидимка"), c -> give(c.p(),
                ench(tagged(Material.BOW, 1, "invisibow", L.t("<gray>Лук-невидимка"), L.t("Попавшие становятся невидимыми")),
                        Enchantment.POWER, 1, Enchantment.INFINITY, 1), new ItemStack(Material.ARROW, 1))));
        // A permanent flag on the player, not an item.
        d.add(new Drop(L.t("Улучшение кулаков"), c -> { fist.add(c.p().getUniqueId());
                c.p().sendMessage(Fx.mm(L.t("<green>Удар голой рукой теперь отравляет и замедляет!"))); }));
        // Three pigs; each shot lives 50 ticks.
        d.add(new Drop(L.t("Поросячья базука"), c -> give(c.p(),
                tagged(Material.WHEAT, 3, "bazooka", L.t("<light_purple>Поросячья базука"), L.t("ПКМ — запустить свинью-снаряд")))));
        d.add(new Drop(L.t("Меч правосудия"), c -> give(c.p(),
                ench(tagged(Material.IRON_SWORD, 1, "justice", L.t("<aqua>Меч правосудия"), L.t("Каждый удар лечит 1 сердце")), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Андурил"), c -> give(c.p(),
                ench(tagged(Material.IRON_SWORD, 1, "anduril", L.t("<aqua><bold>Андурил"), L.t("В руке — Скорость и Сопротивление")), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Меч ангела смерти"), c -> give(c.p(),
                tagged(Material.STONE_SWORD, 1, "death", L.t("<dark_gray><bold>Меч ангела смерти"), L.t("Каждый удар — +2 чистого урона")))));
        // Single use: onInteract spends the hoe on its first shot.
        d.add(new Drop(L.t("Рельсотрон"), c -> give(c.p(),
                tagged(Material.DIAMOND_HOE, 1, "railgun", L.t("<aqua><bold>Рельсотрон"), L.t("Один выстрел: 12 чистого урона по цели")))));
        return d;
    }

    /**
     * Players in ninja mode; their invisibility is stripped on the first hit they deal or take.
     */
    private final Set<UUID> ninja = new HashSet<>();
    /** Игроки, за чью голову объявлена награда. */
    private final Set<UUID> bounty = new HashSet<>();
    /** Игрок → тик, когда истекает договор с дьяволом. */
    private final Map<UUID, Integer> devil = new HashMap<>();
    private final Map<Entity, UUID> allyOwner = new HashMap<>(); // союзный моб → владелец
    /**
     * Ridden mob to rider UUID; tick() steers every entry and drops it once the rider is gone.
     */
    private final Map<Entity, UUID> mounts = new HashMap<>();
    /**
     * Entity to the tick after which it is removed; second() enforces it, and the shots and
     * bridge-egg loops also read it for their own entries.
     */
    private final Map<Entity, Integer> lifeUntil = new HashMap<>();
    /**
     * Sheep to note index 0..6; second() turns the index into a harp pitch.
     */
    private final Map<Entity, Integer> musicSheep = new HashMap<>();
    /**
     * Wolf to owner name, read once when the wolf dies to announce it.
     */
    private final Map<Entity, String> namedWolves = new HashMap<>();
    /**
     * Vexes from the ghost drop; envDamage adds Wither to any player they damage.
     */
    private final Set<Entity> ghosts = new HashSet<>();
    /**
     * Blocks turned into water; second() drains around them every 15 seconds and then forgets them
     * all.
     */
    private final Set<Block> water = new HashSet<>();

    private List<Drop> wild() {
        // The sixty-two numbered entries are picked uniformly, so one wild drop has 1/62 of the
        // wild pool, that is 3/248 overall per break of a WILD, INSANE or CRAZY block.
        List<Drop> d = new ArrayList<>();

        /* 1 */ d.add(new Drop(L.t("Маяк"), c -> {
            // A 3×3 emerald layer one block under the break point with a beacon at the point
            // itself; these blocks are set directly, not through setBlock.
            Block base = c.at().getBlock();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                Block b = base.getRelative(dx, -1, dz); arena.remember(b); b.setType(Material.EMERALD_BLOCK, false); }
            arena.remember(base); base.setType(Material.BEACON, false);
            send(L.t("<green>Маяк! <white>") + Fx.esc(c.p().getName()) + L.t(" <gray>на ")
                    + base.getX() + ", " + base.getY() + ", " + base.getZ());
        }));
        /* 2 */ d.add(new Drop(L.t("Бумбокс"), c -> {
            // The jukebox and disc sound start at once; 120 ticks later the sound is stopped for
            // online players, the jukebox is removed if still there, and a power-2 blast throws
            // nearby players with launch 1.4.
            Block b = c.at().getBlock(); arena.remember(b); b.setType(Material.JUKEBOX, false);
            world.playSound(c.at(), org.bukkit.Sound.MUSIC_DISC_CHIRP, 2f, 1f);
            later(120, () -> { for (Player x : online()) x.stopSound(org.bukkit.Sound.MUSIC_DISC_CHIRP);
                if (b.getType() == Material.JUKEBOX) b.setType(Material.AIR, false); blast(c.at(), 2f, 1.4, c.p()); });
        }));
        /* 3 */ d.add(new Drop(L.t("Жезл иссушения"), c -> give(c.p(),
                tagged(Material.BLAZE_ROD, 5, "witherrod", L.t("<dark_gray>Жезл иссушения"),
                        L.t("ПКМ — черепа иссушителя вблизи")))));
        /* 4 */ d.add(new Drop(L.t("Любимый камень берсерка"), c -> give(c.p(),
                tagged(Material.COBBLESTONE, 1, "rock", L.t("<gray>Любимый камень берсерка"),
                        L.t("Удар — сотрясение земли")))));
        /* 5 */ d.add(new Drop(L.t("Конь"), c -> {
            // A tamed, saddled horse in iron armor, owned and named after the breaker.
            org.bukkit.entity.Horse h = mob(org.bukkit.entity.Horse.class, c.at());
            h.setTamed(true); h.setOwner(c.p());
            h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
            h.getInventory().setArmor(new ItemStack(Material.IRON_HORSE_ARMOR));
            h.customName(Fx.mm("<white>" + L.t("Конь ") + Fx.esc(c.p().getName())));
        }));
        /* 6 */ d.add(new Drop(L.t("Водяной остров"), c -> {
            // The layer under the breaker's feet, not under the break point.
            Block f = c.p().getLocation().getBlock().getRelative(0, -1, 0);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (dx * dx + dz * dz <= 5) { Block b = f.getRelative(dx, 0, dz);
                    // Chests and lucky blocks are never flooded; every converted block is added to
                    // water for later draining.
                    if (b.getType() != Material.CHEST && !placedLucky.containsKey(b)) {
                        arena.remember(b); b.setType(Material.WATER, false); water.add(b); } }
        }));
        /* 7 */ d.add(new Drop(L.t("Мимик"), c -> give(c.p(),
                tagged(Material.ENDER_CHEST, 1, "mimic", L.t("<dark_purple>Мимик"),
                        L.t("Поставь — откроет враг и получит зомби")))));
        /* 8 */ d.add(new Drop(L.t("Фейерверки"), c -> {
            // Six fireworks spaced 6 ticks apart, 0 to 30 ticks after the drop, each within half a
            // block of the break point.
            for (int i = 0; i < 6; i++) later(i * 6, () -> {
                org.bukkit.entity.Firework fw =
                        world.spawn(c.at().clone().add(rnd.nextDouble() - .5, 1, rnd.nextDouble() - .5),
                                org.bukkit.entity.Firework.class);
                org.bukkit.inventory.meta.FireworkMeta fm = fw.getFireworkMeta(); fm.setPower(1);
                fw.setFireworkMeta(fm); world.spawnParticle(org.bukkit.Particle.FIREWORK, fw.getLocation(), 20, .2, .2, .2, .1);
            }); }));
        /* 9 */ d.add(new Drop(L.t("3 волка"), c -> {
            // Three tamed, visibly named wolves; their owner's name is kept for the death message
            // in onEntityDeath.
            String[] names = {L.t("Бобик"), L.t("Шарик"), L.t("Тузик")};
            for (String n : names) { Wolf w = mob(Wolf.class, near(c.at(), 1.5));
                w.setTamed(true); w.setOwner(c.p()); w.customName(Fx.mm("<white>" + n));
                w.setCustomNameVisible(true); namedWolves.put(w, c.p().getName()); }
        }));
        /* 10 */ d.add(new Drop(L.t("Большой слизень"), c -> {
            // A size-6 slime aimed at the breaker.
            var s = mob(org.bukkit.entity.Slime.class, near(c.at(), 2)); s.setSize(6); s.setTarget(c.p()); }));
        /* 11 */ d.add(new Drop(L.t("Апокалипсис"), c -> {
            send(L.t("<dark_red><bold>АПОКАЛИПСИС! <gray>С неба падают огненные шары!"));
            // Eighteen fireballs 7 ticks apart, about six seconds in all.
            for (int i = 0; i < 18; i++) later(i * 7, () -> {
                // Spread radius is at least 20; example: buildR 40 gives r = 30, so each fireball
                // starts at a random x and z within ±30 of center, 35 blocks up.
                double r = Math.max(20, buildR - 10);
                Location l = center.clone().add((rnd.nextDouble() - .5) * 2 * r, 35,
                        (rnd.nextDouble() - .5) * 2 * r);
                // Pointed straight down with yield 2 and no fire; each one joins spawned.
                Fireball fb = world.spawn(l, Fireball.class, x -> { x.setDirection(new Vector(0, -1, 0));
                    x.setYield(2f); x.setIsIncendiary(false); }); spawned.add(fb); });
        }));
        /* 12 */ d.add(new Drop(L.t("Амулет пустоты"), c -> give(c.p(),
                tagged(Material.HEART_OF_THE_SEA, 1, "voidcharm", L.t("<aqua>Амулет пустоты"),
                        L.t("Один раз спасёт от падения в пустоту")))));
        /* 13 */ d.add(new Drop(L.t("Ездовой ифрит"), c -> {
            // AI off, breaker seated; tick() steers it along the rider's look and fires a small
            // fireball every 40 ticks. Leaving the seat makes tick() delete the blaze.
            org.bukkit.entity.Blaze b = mob(org.bukkit.entity.Blaze.class, c.at().clone().add(0, 1, 0));
            b.setAware(false); b.addPassenger(c.p());
            mounts.put(b, c.p().getUniqueId());
            c.p().sendMessage(Fx.mm(L.t("<gold>Смотри, куда лететь. Ифрит стреляет сам. Shift — слезть.")));
        }));
        /* 14 */ d.add(new Drop(L.t("КАБУМ!"), c -> {
            // Hits every alive player, not just the breaker: 2.4 upward and Feather Falling X
            // boots forced on, with their old boots handed back by wear.
            for (Player x : alivePlayers()) { x.setVelocity(new Vector(0, 2.4, 0));
                wear(x, ench(leather(Material.LEATHER_BOOTS, Color.ORANGE, "kaboom", L.t("<gold>Ботинки КАБУМ")),
                        Enchantment.FEATHER_FALLING, 10)); }
            soundAll(org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1f, .8f);
            send(L.t("<gold><bold>КАБУМ! <gray>Все взлетели!"));
        }));
        /* 15 */ d.add(new Drop(L.t("Дождь стрел"), c -> {
            // Forty arrows 2 ticks apart, 14 blocks up and within ±6 blocks of the break point,
            // speed 1.6 with spread 4; none can be picked up.
            for (int i = 0; i < 40; i++) later(i * 2, () -> {
                Location l = c.at().clone().add((rnd.nextDouble() - .5) * 12, 14,
                        (rnd.nextDouble() - .5) * 12);
                org.bukkit.entity.Arrow a = world.spawnArrow(l, new Vector(0, -1, 0), 1.6f, 4f);
                a.setPickupStatus(org.bukkit.entity.AbstractArrow.PickupStatus.DISALLOWED);
                spawned.add(a); });
        }));
        /* 16 */ d.add(new Drop(L.t("Золотой рыцарь"), c -> goldenKnight(c.p())));
        /* 17 */ d.add(new Drop(L.t("Толпа жителей"), c -> {
            // Ten villagers on free spots within 3 blocks.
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
            // Does nothing when there is no other alive player; otherwise both are warned and
            // swapped 60 ticks later, provided both are still alive.
            Player x = randomEnemy(c.p()); if (x == null) return;
            c.p().sendMessage(Fx.mm(L.t("<light_purple>Обмен местами через 3 сек...")));
            x.sendMessage(Fx.mm(L.t("<light_purple>Через 3 сек ты поменяешься местами с ") + Fx.esc(c.p().getName()) + "!"));
            later(60, () -> { if (!isAliveP(c.p()) || !isAliveP(x)) return;
                Location a = c.p().getLocation(); Location b2 = x.getLocation();
                c.p().teleport(b2); x.teleport(a); });
        }));
        /* 22 */ d.add(new Drop(L.t("Сила джедая"), c -> give(c.p(),
                tagged(Material.PRISMARINE_SHARD, 1, "jedi", L.t("<aqua>Сила джедая"),
                        L.t("ПКМ по врагу рядом — отшвырнуть его далеко")))));
        /* 23 */ d.add(new Drop(L.t("Вонючая бомба"), c -> {
            // The blast is on the breaker, so it throws the breaker and anyone within 5 blocks;
            // then Feather Falling V boots are forced on.
            blast(c.p().getLocation(), .5f, 1.5, c.p());
            wear(c.p(), ench(leather(Material.LEATHER_BOOTS, Color.fromRGB(0x5A3A1A), "smelly", L.t("<gold>Вонючие ботинки")),
                    Enchantment.FEATHER_FALLING, 5));
        }));
        /* 24 */ d.add(new Drop(L.t("Музыкальные овцы"), c -> {
            // Seven coloured sheep; the loop index becomes the note index used by second() for
            // pitch.
            DyeColor[] cols = {DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.LIME,
                    DyeColor.LIGHT_BLUE, DyeColor.BLUE, DyeColor.PURPLE};
            for (int i = 0; i < cols.length; i++) { Sheep s = mob(Sheep.class, near(c.at(), 3));
                s.setColor(cols[i]); musicSheep.put(s, i); }
        }));
        /* 25 */ d.add(new Drop(L.t("Пустынная бомба"), c -> {
            // Covers an 11×11 square around the break point, each column with a 1 in 3 chance.
            Block f = c.at().getBlock();
            for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
                if (rnd.nextInt(3) != 0) continue;
                // спуск сверху до первой твёрдой поверхности, не ниже пустоты
                Block top = f.getRelative(dx, 4, dz); int k = 0;
                // Walks down from 4 above at most 10 steps while the block is air and above voidY.
                // Example: ground at break level − 1 is reached after 5 steps, and sand goes at
                // break level.
                while (k < 10 && top.getType().isAir() && top.getY() > voidY) { top = top.getRelative(0, -1, 0); k++; }
                // Columns that stay air, or end on a chest or lucky block, are skipped.
                if (top.getType().isAir() || top.getType() == Material.CHEST || placedLucky.containsKey(top)) continue;
                Block s = top.getRelative(0, 1, 0); setBlock(s, Material.SAND);
                // A third of the sanded columns also get two cactus blocks above, again only into
                // air.
                if (rnd.nextInt(3) == 0) { setBlock(s.getRelative(0, 1, 0), Material.CACTUS);
                    setBlock(s.getRelative(0, 2, 0), Material.CACTUS); }
            }
        }));
        /* 26 */ d.add(new Drop(L.t("Башня из свиней"), c -> {
            // Five pigs at one spot, each riding the one before.
            Entity below = null;
            for (int i = 0; i < 5; i++) { var p = mob(org.bukkit.entity.Pig.class, c.at());
                if (below != null) below.addPassenger(p); below = p; }
        }));
        /* 27 */ d.add(new Drop(L.t("Призраки"), c -> {
            // The vexes wear the breaker's head, are the breaker's allies, expire after 1200 ticks
            // (60 s), and their hits add Wither through envDamage.
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            org.bukkit.inventory.meta.SkullMeta sm = (org.bukkit.inventory.meta.SkullMeta) head.getItemMeta();
            sm.setOwningPlayer(c.p()); head.setItemMeta(sm);
            for (int i = 0; i < 4; i++) { var v = mob(org.bukkit.entity.Vex.class, c.at().clone().add(0, 1.5, 0));
                v.getEquipment().setHelmet(head.clone()); v.customName(Fx.mm(L.t("<gray>Призрак")));
                allyOwner.put(v, c.p().getUniqueId()); lifeUntil.put(v, ticks + 1200); ghosts.add(v); }
        }));
        /* 28 */ d.add(new Drop(L.t("Армия зомби"), c -> {
            // Five zombies allied to the breaker that can pick up items; second() points them at
            // the owner's nearest enemy.
            for (int i = 0; i < 5; i++) { Zombie z = mob(Zombie.class, near(c.at(), 3));
                z.setCanPickupItems(true); z.customName(Fx.mm("<white>" + L.t("Зомби ") + Fx.esc(c.p().getName())));
                allyOwner.put(z, c.p().getUniqueId()); }
        }));
        /* 29 */ d.add(new Drop(L.t("3 таинственных яйца"), c -> {
            // Three mobs drawn with repetition from ten types; any that is a Mob is set on the
            // breaker, passive kinds included.
            Class<?>[] types = {Zombie.class, org.bukkit.entity.Skeleton.class, org.bukkit.entity.Spider.class,
                org.bukkit.entity.Creeper.class, org.bukkit.entity.Cow.class,
                org.bukkit.entity.Pig.class, org.bukkit.entity.Witch.class, org.bukkit.entity.Slime.class,
                org.bukkit.entity.Chicken.class, org.bukkit.entity.Rabbit.class};
            for (int i = 0; i < 3; i++) {
                @SuppressWarnings("unchecked")
                Class<? extends Entity> t = (Class<? extends Entity>) types[rnd.nextInt(types.length)];
                Entity e2 = mob(t, near(c.at(), 2));
                if (e2 instanceof org.bukkit.entity.Mob mb) mb.setTarget(c.p()); }
        }));
        /* 30 */ d.add(new Drop(L.t("Мгновенная стена"), c -> give(c.p(),
                tagged(Material.BRICKS, 1, "wall", L.t("<red>Мгновенная стена"),
                        L.t("Поставь — вырастет кирпичная стена")))));
        /* 31 */ d.add(new Drop(L.t("Телепорт к игроку"), c -> {
            Player x = randomEnemy(c.p());
            // Nothing happens when no enemy is alive.
            if (x != null) c.p().teleport(x.getLocation());
        }));
        /* 32 */ d.add(new Drop(L.t("Метательный динамит"), c -> give(c.p(),
                tagged(Material.TNT, 3, "throwtnt", L.t("<red>Метательный динамит"),
                        L.t("ПКМ — бросить")))));
        /* 33 */ d.add(new Drop(L.t("Режим ниндзя!"), c -> {
            // Sixty seconds of invisibility; being in ninja means the first hit dealt or taken
            // ends it early.
            c.p().addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.INVISIBILITY, 1200, 0));
            ninja.add(c.p().getUniqueId());
        }));
        /* 34 */ d.add(new Drop(L.t("Железный столб"), c -> {
            Block b = c.at().getBlock();
            // Up to ten iron blocks upward from the break point; setBlock stops at nothing, it
            // just skips cells that are not air.
            for (int k = 0; k < 10; k++) setBlock(b.getRelative(0, k, 0), Material.IRON_BLOCK);
        }));
        /* 35 */ d.add(new Drop(L.t("Фонтан из яиц"), c -> {
            // Thirty eggs 2 ticks apart, credited to the breaker; kId is already set here because
            // a lucky block can only be placed after luckyOf has run lwKeys, and onProjectileHit
            // reads the "fountain" tag.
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
            // Six uses stored in kUses; onFish spends one per successful pull.
            ItemStack rod = tagged(Material.FISHING_ROD, 1, "grapple",
                    L.t("<gray>Крюк-кошка"), L.t("Зацепись за блок и подтянись. 6 раз"));
            ItemMeta m = rod.getItemMeta();
            m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, 6);
            rod.setItemMeta(m);
            give(c.p(), rod);
        }));
        /* 37 */ d.add(new Drop(L.t("Золотое дитя"), c -> {
            // A baby zombie in full gold armor aimed at the breaker.
            Zombie z = mob(Zombie.class, near(c.at(), 2));
            z.setBaby();
            z.getEquipment().setHelmet(new ItemStack(Material.GOLDEN_HELMET));
            z.getEquipment().setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
            z.getEquipment().setLeggings(new ItemStack(Material.GOLDEN_LEGGINGS));
            z.getEquipment().setBoots(new ItemStack(Material.GOLDEN_BOOTS));
            z.customName(Fx.mm(L.t("<gold>Золотое дитя"))); z.setTarget(c.p());
        }));
        /* 38 */ d.add(new Drop(L.t("Волшебные свитки"), c -> {
            // Three scrolls drawn with repetition from four kinds; each row is id, name, lore, and
            // the ids are handled in onInteract.
            String[][] sc = {
                {"scroll_launch", L.t("<light_purple>Свиток полёта"), L.t("ПКМ по врагу — подбросить")},
                {"scroll_heal", L.t("<green>Свиток лечения"), L.t("ПКМ — полное здоровье")},
                {"scroll_creeper", L.t("<dark_green>Свиток криперов"), L.t("ПКМ — армия криперов на врагов")},
                {"scroll_tnt", L.t("<red>Свиток фонтана TNT"), L.t("ПКМ — фонтан динамита")}};
            for (int i = 0; i < 3; i++) { var s = sc[rnd.nextInt(sc.length)];
                give(c.p(), tagged(Material.PAPER, 1, s[0], s[1], s[2])); }
        }));
        /* 39 */ d.add(new Drop(L.t("Лягушачье зелье"), c ->
                give(c.p(), potion(Material.POTION,
                        L.t("<green>Лягушачье зелье"), Color.LIME,
                        new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SPEED, 1200, 1),
                        new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST, 1200, 2)))));
        /* 40 */ d.add(new Drop(L.t("Договор с дьяволом"), c -> {
            // The deadline is 1200 ticks away; second() shows the countdown and kills the player
            // with 1000 true damage when it passes.
            give(c.p(), ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 1),
                    new ItemStack(Material.ENDER_PEARL, 16));
            devil.put(c.p().getUniqueId(), ticks + 20 * 60);
            c.p().sendMessage(Fx.mm(L.t("<dark_red><bold>Договор подписан. <red>Через 60 секунд ты умрёшь.")));
        }));
        /* 41 */ d.add(new Drop(L.t("Супер-кубик"), c -> give(c.p(),
                tagged(Material.QUARTZ_BLOCK, 1, "superdie", L.t("<white><bold>Супер-кубик"),
                        L.t("ПКМ — бросить. Может повезти, а может и нет")))));
        /* 42 */ d.add(new Drop(L.t("Мгновенная дыра"), c -> {
            // Clears a 3×3 shaft from the break level down to the higher of the world minimum and
            // voidY − 2, leaving chests and lucky blocks in place.
            Block f = c.at().getBlock();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                for (int y = f.getY(); y >= Math.max(world.getMinHeight(), voidY - 2); y--) {
                    Block b = world.getBlockAt(f.getX() + dx, y, f.getZ() + dz);
                    if (b.getType().isAir() || b.getType() == Material.CHEST || placedLucky.containsKey(b)) continue;
                    arena.remember(b); b.setType(Material.AIR, false); }
        }));
        /* 43 */ d.add(new Drop(L.t("Отбойный молоток"), c -> {
            // Fifteen uses; onBreak spends them and clears the 3×3×3 around each break.
            ItemStack h = tagged(Material.DIAMOND_PICKAXE, 1, "jackhammer",
                    L.t("<yellow>Отбойный молоток"), L.t("Ломает 3×3×3. 15 раз"));
            ItemMeta m = h.getItemMeta();
            m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, 15);
            h.setItemMeta(m);
            give(c.p(), h);
        }));
        /* 44 */ d.add(new Drop(L.t("Делящиеся слизни"), c -> {
            // Three size-2 slimes aimed at the breaker.
            for (int i = 0; i < 3; i++) { var s = mob(org.bukkit.entity.Slime.class, near(c.at(), 2));
                s.setSize(2); s.setTarget(c.p()); }
        }));
        /* 45 */ d.add(new Drop(L.t("Одинокий волк"), c -> {
            var w = mob(Wolf.class, near(c.at(), 1.5));
            // A single tamed wolf; unlike the three-wolf drop it is not named or tracked.
            w.setTamed(true); w.setOwner(c.p());
        }));
        /* 46 */ d.add(new Drop(L.t("Летающая свинья"), c -> {
            // Saddled and ridden; tick() drives it along the rider's look and kills it as soon as
            // a solid block is 1.2 blocks ahead.
            var p = mob(org.bukkit.entity.Pig.class, c.at().clone().add(0, .5, 0));
            p.setSaddle(true); p.addPassenger(c.p()); mounts.put(p, c.p().getUniqueId());
        }));
        /* 47 */ d.add(new Drop(L.t("Яйца-мосты"), c -> give(c.p(),
                tagged(Material.EGG, 4, "bridgeegg", L.t("<yellow>Яйцо-мост"),
                        L.t("Брось — за ним построится мост")))));
        /* 48 */ d.add(new Drop(L.t("Сундук с лаки-блоками"), c -> {
            // The chest replaces the block at the break point.
            Block b = c.at().getBlock(); arena.remember(b); b.setType(Material.CHEST, false);
            BlockState state = b.getState();
            // Five lucky blocks rolled with mid odds into random slots of 27; two can land in the
            // same slot, so the chest may end up with fewer than five.
            if (state instanceof Chest ch) for (int i = 0; i < 5; i++)
                ch.getBlockInventory().setItem(rnd.nextInt(27), luckyItem(rollKind(true), 1));
        }));
        /* 49 */ d.add(new Drop(L.t("Танцпол"), c -> {
            // A 7×7 square under the breaker's feet; chests and lucky blocks are left out, but air
            // cells are included and get filled with concrete too.
            Block f = c.p().getLocation().getBlock().getRelative(0, -1, 0);
            List<Block> floor = new ArrayList<>();
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                Block b = f.getRelative(dx, 0, dz);
                if (b.getType() == Material.CHEST || placedLucky.containsKey(b)) continue;
                arena.remember(b); floor.add(b); }
            Material[] cols = {Material.RED_CONCRETE, Material.YELLOW_CONCRETE, Material.LIME_CONCRETE,
                    Material.LIGHT_BLUE_CONCRETE, Material.MAGENTA_CONCRETE, Material.ORANGE_CONCRETE};
            // Thirty recolours 8 ticks apart, about 12 seconds, each with a note at a random pitch
            // from 0.5 to 1.5.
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
            // kUses here is the absolute tick of the explosion, ticks + 200, i.e. 10 seconds; the
            // value travels with the item, so passing it on with a hit never resets the timer.
            // armorTick counts it down.
            ItemStack pot = tagged(Material.BAKED_POTATO, 1, "hotpotato",
                    L.t("<red><bold>Горячая картошка"), L.t("Взорвётся через 10 сек! Ударь врага — передашь"));
            ItemMeta m = pot.getItemMeta();
            // здесь kUses хранит тик взрыва
            m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, ticks + 200);
            pot.setItemMeta(m);
            give(c.p(), pot);
        }));
        /* 54 */ d.add(new Drop(L.t("Невероятный сундук"), c -> {
            // The chest replaces the block at the break point; the "incredible" mark makes
            // onInteract open the pick-one GUI instead of the chest.
            Block b = c.at().getBlock(); arena.remember(b); b.setType(Material.CHEST, false);
            specialBlocks.put(b, "incredible");
        }));
        /* 55 */ d.add(new Drop(L.t("Ездовой иссушитель"), c -> {
            // Invulnerable ticks set to 0 and max health cut to 20; AI off, the breaker seated,
            // and tick() fires a skull every 40 ticks while steering it.
            var w = mob(org.bukkit.entity.Wither.class, c.at().clone().add(0, 1, 0));
            w.setInvulnerableTicks(0);
            org.bukkit.attribute.AttributeInstance a = w.getAttribute(
                    org.bukkit.attribute.Attribute.MAX_HEALTH);
            if (a != null) a.setBaseValue(20); w.setHealth(20);
            w.setAware(false); w.addPassenger(c.p());
            mounts.put(w, c.p().getUniqueId());
        }));
        /* 56 */ d.add(new Drop(L.t("Коньки"), c -> give(c.p(),
                ench(leather(Material.LEATHER_BOOTS, Color.fromRGB(0xBFE8FF), "skates",
                        L.t("<aqua>Коньки"), L.t("Скорость и лёд под ногами")),
                        Enchantment.FROST_WALKER, 2, Enchantment.PROTECTION, 1))));
        /* 57 */ d.add(new Drop(L.t("Награда за голову"), c -> {
            // The mark is consumed by onKill, which rewards whoever kills this player.
            bounty.add(c.p().getUniqueId());
            send(L.t("<gold><bold>НАГРАДА! <white>За голову ") + Fx.esc(c.p().getName()) + L.t(" <gray>— алмазный меч и золотые яблоки!"));
        }));
        /* 58 */ d.add(new Drop(L.t("Нашествие зомби"), c -> {
            // Four zombies spawn near a random enemy and target that enemy; they are not allies of
            // the breaker. Nothing happens without an enemy.
            Player x = randomEnemy(c.p()); if (x == null) return;
            for (int i = 0; i < 4; i++) {
                Zombie z = mob(Zombie.class, near(x.getLocation(), 3));
                z.setTarget(x); }
            x.sendMessage(Fx.mm(L.t("<dark_green>На тебя напали зомби от ") + Fx.esc(c.p().getName()) + "!"));
        }));
        /* 59 */ d.add(new Drop(L.t("Большая бомба"), c -> {
            send(L.t("<red><bold>Большая бомба! <gray>Бегите от ") + Fx.esc(c.p().getName()) + "!");
            // The TNT's own 80-tick fuse never finishes: 78 ticks later, if it still exists, it is
            // removed and a power-7 explosion that breaks blocks and sets no fire replaces it.
            var t = world.spawn(c.at(), org.bukkit.entity.TNTPrimed.class, x -> x.setFuseTicks(80));
            spawned.add(t);
            // взрыв чуть раньше фитиля, с силой больше обычного TNT
            later(78, () -> { if (t.isValid()) { Location l = t.getLocation(); t.remove();
                world.createExplosion(l, 7f, false, true); } });
        }));
        /* 60 */ d.add(new Drop(L.t("Дынемёт"), c -> {
            // Five melons; onInteract spends one per shot with a 500 ms cooldown.
            give(c.p(), tagged(Material.GLISTERING_MELON_SLICE, 5, "melon",
                    L.t("<green>Дынемёт"), L.t("ПКМ — выстрелить дыней")));
        }));
        /* 61 */ d.add(new Drop(L.t("Прицел ядерного удара"), c -> give(c.p(),
                tagged(Material.REDSTONE_TORCH, 1, "nuke",
                        L.t("<dark_red><bold>Прицел ядерного удара"),
                        L.t("ПКМ по блоку — через 5 сек туда прилетит ядерка")))));
        /* 62 */ d.add(new Drop(L.t("Эндер-дракон"), c -> {
            // Spawns 25 blocks up in the circling phase and is removed by second() once 900 ticks
            // (45 s) have passed.
            var dr = mob(org.bukkit.entity.EnderDragon.class, c.at().clone().add(0, 25, 0));
            dr.setPhase(org.bukkit.entity.EnderDragon.Phase.CIRCLING);
            lifeUntil.put(dr, ticks + 900);
            send(L.t("<dark_purple><bold>В небе появился Эндер-дракон!"));
        }));
        // Returned fresh on each call, like the other pools.
        return d;
    }

    /** Действующие правила раунда. */
    private final Set<String> rules = new HashSet<>();

  /**
   * Six rules picked uniformly; each is stored in rules and stays active until the game ends.
   */
  private List<Drop> opRules() {
    List<Drop> d = new ArrayList<>();
    d.add(new Drop(L.t("Двойной прыжок"), c -> rule(
        "doublejump", L.t("Двойной прыжок"))));
    // addMaxHealth already adds 40 to maximum and heals 40, and the next line heals another 40,
    // both capped at maximum. Example: 20 max at full health becomes 60 max and 60 health.
    d.add(new Drop(L.t("Тройное здоровье"), c -> {
      rule("triplehp", L.t("Тройное здоровье"));
      for (Player x : alivePlayers()) {
        addMaxHealth(x, 40);
        x.setHealth(Math.min(MiniGame.maxHealth(x), x.getHealth() + 40));
      }
    }));
    // second() reads "creepers" every 6 seconds, "speed" every second, and "tntrain" every 4
    // seconds; onLaunch reads "throw".
    d.add(new Drop(L.t("Дождь из криперов"), c -> rule(
        "creepers", L.t("Дождь из криперов"))));
    d.add(new Drop(L.t("Скорость IV"), c -> rule(
        "speed", L.t("Скорость IV"))));
    d.add(new Drop(L.t("Дождь из TNT"), c -> rule(
        "tntrain", L.t("Дождь из TNT"))));
    d.add(new Drop(L.t("Дальние броски"), c -> rule(
        "throw", L.t("Дальние броски"))));
    return d;
  }

  /**
   * The set ignores a repeat, but the title, chat line and sound still play again.
   */
  private void rule(String id, String title) {
    rules.add(id);
    titleAll(L.t("<aqua><bold>OP-ПРАВИЛО"), "<white>" + title, 60);
    send(L.t("<aqua><bold>OP-ПРАВИЛО: <white>") + title
        + L.t(" <gray>— до конца игры!"));
    soundAll(Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
    // Двойной прыжок — выдаём полёт
    if (id.equals("doublejump")) {
      // Flight is granted only to players alive at this moment; tick() re-grants it on the ground
      // every 2 ticks and onToggleFlight turns the flight toggle into a jump.
      for (Player x : alivePlayers()) x.setAllowFlight(true);
    }
  }
    /**
     * Bazooka pigs and melons to the shooter's UUID; tick() detonates them near enemies.
     */
    private final Map<Entity, UUID> shots = new HashMap<>();
    /**
     * Thrown bridge eggs to the wool they build with.
     */
    private final Map<org.bukkit.entity.Egg, Material> bridgeEggs = new HashMap<>();
    /**
     * Fire blocks laid by "lit" boots to the tick they are put out.
     */
    private final Map<Block, Integer> fireTrail = new HashMap<>();
    /**
     * Updated every 5 ticks while a player stands on the ground; the void charm teleports back
     * here.
     */
    private final Map<UUID, Location> lastGround = new HashMap<>();
  /**
   * Armor and hotbar slot 0 from before a golden knight turn, in the order helmet, chestplate,
   * leggings, boots, slot 0.
   */
  private final Map<UUID, ItemStack[]> knightSaved = new HashMap<>();
    /**
     * Every health modifier key ever issued, so cleanupGame can try removing all of them from
     * every player.
     */
    private final Set<NamespacedKey> hpKeys = new HashSet<>();
  /**
   * Counter that makes each modifier key unique, so repeated boosts stack instead of replacing one
   * another.
   */
  private int hpSeq;

  private void later(long ticksDelay, Runnable r) {
    // The delayed action runs only if isLive() is still true when it fires, so scheduled effects
    // do nothing after the game has ended.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (isLive()) r.run();
    }, ticksDelay);
  }

  private <T extends Entity> T mob(Class<T> type, Location l) {
    // Spawned non-persistent and registered in spawned like every other mob from this class.
    T e = world.spawn(l, type, x -> x.setPersistent(false));
    spawned.add(e);
    return e;
  }

  private Location near(Location l, double r) {
    // Up to ten random points in a square of ±r at the same height, accepting the first whose feet
    // and head blocks are passable and whose floor is solid; otherwise a copy of l itself.
    for (int i = 0; i < 10; i++) {
      Location c = l.clone().add((rnd.nextDouble() - 0.5) * 2 * r, 0,
          (rnd.nextDouble() - 0.5) * 2 * r);
      Block b = c.getBlock();
      if (b.isPassable() && b.getRelative(0, 1, 0).isPassable()
          && b.getRelative(0, -1, 0).getType().isSolid()) return c;
    }
    return l.clone();
  }

  private Player randomEnemy(Player p) {
    List<Player> o = new ArrayList<>();
    // Any alive player other than p; returns null when p is alone.
    for (Player x : alivePlayers()) if (!x.equals(p)) o.add(x);
    return o.isEmpty() ? null : o.get(rnd.nextInt(o.size()));
  }

  private Player nearestEnemy(UUID owner, Location from, double r) {
    Player best = null;
    // Compares squared distances against r², strictly less, so the range bound itself is excluded;
    // returns null if nobody other than owner is inside.
    double bd = r * r;
    for (Player x : alivePlayers()) {
      if (x.getUniqueId().equals(owner)) continue;
      double d = x.getLocation().distanceSquared(from);
      if (d < bd) { bd = d; best = x; }
    }
    return best;
  }

  private void addMaxHealth(Player p, double amount) {
    AttributeInstance a = p.getAttribute(Attribute.MAX_HEALTH);
    if (a == null) return;
    // A new key per call keeps every boost as its own modifier; example: +8 on a 20 max gives 28,
    // and 15 health becomes min(28, 23) = 23.
    NamespacedKey k = new NamespacedKey(plugin, "lw_hp_" + (hpSeq++));
    hpKeys.add(k);
    a.addModifier(new AttributeModifier(k, amount,
        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
    p.setHealth(Math.min(a.getValue(), p.getHealth() + amount));
  }

  /** Урон напрямую по здоровью, без учёта брони. */
  private void trueDamage(Player victim, double amount, Player by) {
    // Ignores armor by setting health directly; results at or below 0.5 go to handleLethal with
    // the given attacker instead. Example: 12 damage on 10 health leaves −2 and is handed over as
    // lethal.
    if (!isAliveP(victim)) return;
    double h = victim.getHealth() - amount;
    victim.playHurtAnimation(0);
    if (h <= 0.5) handleLethal(victim, by);
    else victim.setHealth(h);
  }

  private void goldenKnight(Player p) {
    PlayerInventory inv = p.getInventory();
    // putIfAbsent keeps the gear from before the first knight turn if a second turn starts while
    // one is running; the first timer restores it and removes the entry, and the later timer then
    // only removes its own horse.
    knightSaved.putIfAbsent(p.getUniqueId(), new ItemStack[]{
        inv.getHelmet(), inv.getChestplate(), inv.getLeggings(),
        inv.getBoots(), inv.getItem(0)});
    inv.setHelmet(new ItemStack(Material.GOLDEN_HELMET));
    inv.setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
    inv.setLeggings(new ItemStack(Material.GOLDEN_LEGGINGS));
    inv.setBoots(new ItemStack(Material.GOLDEN_BOOTS));
    inv.setItem(0, ench(new ItemStack(Material.GOLDEN_SWORD),
        Enchantment.SHARPNESS, 2));
    Horse h = mob(Horse.class, p.getLocation());
    h.setTamed(true);
    h.setOwner(p);
    h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
    h.getInventory().setArmor(new ItemStack(Material.GOLDEN_HORSE_ARMOR));
    h.addPassenger(p);
    p.sendMessage(Fx.mm(L.t("<gold>Ты — золотой рыцарь на 60 секунд!")));
    // 1200 ticks later the horse is removed in any case, but the saved gear goes back only if the
    // player is still alive.
    later(20 * 60, () -> {
      ItemStack[] s = knightSaved.remove(p.getUniqueId());
      if (h.isValid()) h.remove();
      if (s == null || !isAliveP(p)) return;
      inv.setHelmet(s[0]); inv.setChestplate(s[1]); inv.setLeggings(s[2]);
      inv.setBoots(s[3]); inv.setItem(0, s[4]);
      p.sendMessage(Fx.mm(L.t("<gray>Рыцарство закончилось.")));
    });
  }

    @Override
    protected void onInteract(PlayerInteractEvent e) {
        // The base handling runs first; everything after may still cancel the event.
        super.onInteract(e);
        Player p = e.getPlayer();

        // Special blocks are checked before the held item, so right-clicking a mimic or incredible
        // chest never triggers the item in hand.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null) {
            Block b = e.getClickedBlock();
            String sb = specialBlocks.get(b);
            if ("mimic".equals(sb)) {
                // The mimic turns into a zombie aimed at whoever clicks it, its placer included.
                e.setCancelled(true);
                specialBlocks.remove(b);
                b.setType(Material.AIR, false);
                Zombie z = mob(Zombie.class, b.getLocation().add(0.5, 0, 0.5));
                z.customName(Fx.mm(L.t("<dark_purple>Мимик")));
                z.setTarget(p);
                Fx.title(p, "", L.t("<dark_purple><bold>Это был мимик!"), 0, 30, 8);
                return;
            }
            if ("incredible".equals(sb)) {
                e.setCancelled(true);
                openIncredible(p, b);
                return;
            }
        }
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        String id = idOf(e.getItem());
        // Events with no hand are ignored, because useUp needs to know which hand to take from.
        if (id == null || e.getHand() == null) return;
        EquipmentSlot hand = e.getHand();
        Vector dir = p.getLocation().getDirection();

        switch (id) {
            // Each case cancels the event so the vanilla use of the item (eating, placing,
            // throwing) does not also happen.
            case "meat" -> {
                e.setCancelled(true);
                useUp(p, hand);
                PotionEffectType[] all = {PotionEffectType.SPEED, PotionEffectType.STRENGTH, PotionEffectType.REGENERATION,
                        PotionEffectType.JUMP_BOOST, PotionEffectType.POISON, PotionEffectType.SLOWNESS,
                        PotionEffectType.NAUSEA, PotionEffectType.BLINDNESS, PotionEffectType.RESISTANCE, PotionEffectType.WEAKNESS};
                // Three effects drawn with repetition from ten, good and bad mixed, each 8 to 27
                // seconds at amplifier 0 or 1.
                for (int i = 0; i < 3; i++)
                    p.addPotionEffect(new PotionEffect(all[rnd.nextInt(all.length)], (8 + rnd.nextInt(20)) * 20, rnd.nextInt(2)));
                Fx.sound(p, Sound.ENTITY_PLAYER_BURP, 1f, 1f);
            }
            case "star" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // 300 ticks is 15 seconds of Resistance IV (amplifier 3), plus Speed II and
                // glowing.
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 300, 3));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 1));
                p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 300, 0));
                Fx.sound(p, Sound.BLOCK_BEACON_POWER_SELECT, 1f, 2f);
            }
            case "1up" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // 10 health points is five hearts, capped at the maximum.
                p.setHealth(Math.min(maxHealth(p), p.getHealth() + 10));
                Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
            }
            case "upgrade" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // Adds two Protection levels to each non-empty stack from getArmorContents; unsafe
                // enchanting lets Protection IV become VI.
                for (ItemStack piece : p.getInventory().getArmorContents())
                    if (piece != null && !piece.getType().isAir())
                        piece.addUnsafeEnchantment(Enchantment.PROTECTION, piece.getEnchantmentLevel(Enchantment.PROTECTION) + 2);
                Fx.sound(p, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);
            }
            case "shotgun" -> {
                e.setCancelled(true);
                // The cooldown is checked before a charge is spent, so a blocked click costs
                // nothing.
                if (!ready(p, id, 600)) return;
                useUp(p, hand);
                // Six pellets at speed 3 with a small random spread, each tagged "pellet" and
                // removed after 8 ticks, which limits their range; onProjectileHit turns a pellet
                // hit into 2.5 true damage.
                for (int i = 0; i < 6; i++) {
                    Vector v = dir.clone().add(new Vector((rnd.nextDouble() - .5) * .25, (rnd.nextDouble() - .5) * .2, (rnd.nextDouble() - .5) * .25)).normalize().multiply(3);
                    Snowball s = p.launchProjectile(Snowball.class, v);
                    s.getPersistentDataContainer().set(kId, PersistentDataType.STRING, "pellet");
                    s.setItem(new ItemStack(Material.IRON_NUGGET));
                    spawned.add(s);
                    later(8, () -> {
                        if (s.isValid()) s.remove();
                    });
                }
                world.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, .6f, 1.8f);
            }
            case "corrupter" -> {
                e.setCancelled(true);
                // The charge is spent only when an enemy exists, and it is spent even if that
                // enemy's hotbar turns out to be empty.
                Player x = randomEnemy(p);
                if (x == null) return;
                useUp(p, hand);
                List<Integer> slots = new ArrayList<>();
                // Only hotbar slots 0 to 8 are eligible.
                for (int i = 0; i < 9; i++) {
                    ItemStack s = x.getInventory().getItem(i);
                    if (s != null && !s.getType().isAir()) slots.add(i);
                }
                if (slots.isEmpty()) return;
                int sl = slots.get(rnd.nextInt(slots.size()));
                x.getInventory().setItem(sl, new ItemStack(Material.CARROT));
                x.sendMessage(Fx.mm(L.t("<gold>Морковный порчер! <gray>Один твой предмет стал морковкой.")));
                p.sendMessage(Fx.mm(L.t("<gold>Ты испортил предмет игрока ") + Fx.esc(x.getName())));
            }
            case "toystick" -> {
                e.setCancelled(true);
                // A gravity-free snowball tagged "toy", removed after 100 ticks; on hit,
                // onProjectileHit throws everyone within 4 blocks up.
                if (!ready(p, id, 800)) return;
                useUp(p, hand);
                Snowball s = p.launchProjectile(Snowball.class, dir.clone().multiply(1.6));
                s.setGravity(false);
                s.setItem(new ItemStack(Material.BREEZE_ROD));
                s.getPersistentDataContainer().set(kId, PersistentDataType.STRING, "toy");
                spawned.add(s);
                later(100, () -> {
                    if (s.isValid()) s.remove();
                });
            }
            case "railgun" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // rayTraceEntities tests entities only, so the 60-block beam passes through
                // blocks; the filter keeps it to alive players other than the shooter.
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), dir, 60, .4, ent -> ent instanceof Player pl && !pl.equals(p) && isAliveP(pl));
                Location end = r != null ? r.getHitPosition().toLocation(world) : p.getEyeLocation().add(dir.clone().multiply(60));
                // Sparks every half block from the eye to the hit point, or to 60 blocks out on a
                // miss.
                for (double t = 0; t < p.getEyeLocation().distance(end); t += .5)
                    world.spawnParticle(Particle.ELECTRIC_SPARK, p.getEyeLocation().add(dir.clone().multiply(t)), 1, 0, 0, 0, 0);
                world.playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST_FAR, 1f, .6f);
                if (r != null && r.getHitEntity() instanceof Player target) trueDamage(target, 12, p);
            }
            case "bazooka" -> {
                e.setCancelled(true);
                if (!ready(p, id, 700)) return;
                useUp(p, hand);
                // The pig starts one block in front of the eyes at twice the look vector; it lives
                // 50 ticks and tick() makes it hit for 6 true damage near an enemy.
                Pig pig = mob(Pig.class, p.getEyeLocation().add(dir));
                pig.setVelocity(dir.clone().multiply(2));
                shots.put(pig, p.getUniqueId());
                lifeUntil.put(pig, ticks + 50);
                world.playSound(p.getLocation(), Sound.ENTITY_PIG_HURT, 1f, 1.5f);
            }
            case "melon" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                // A falling melon block that drops nothing, tracked for 80 ticks; tick() makes it
                // hit for 4 true damage.
                FallingBlock fb = world.spawn(p.getEyeLocation().add(dir), FallingBlock.class, ent -> {
                    ent.setBlockData(Material.MELON.createBlockData());
                    ent.setDropItem(false);
                    ent.setPersistent(false);
                });
                fb.setVelocity(dir.clone().multiply(1.5));
                spawned.add(fb);
                shots.put(fb, p.getUniqueId());
                lifeUntil.put(fb, ticks + 80);
            }
            case "witherrod" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                WitherSkull ws = p.launchProjectile(WitherSkull.class, dir.clone().multiply(1.2));
                spawned.add(ws);
                // The skull is removed after 15 ticks, which keeps it close range.
                later(15, () -> {
                    if (ws.isValid()) ws.remove();
                });
            }
            case "endertp" -> {
                e.setCancelled(true);
                RayTraceResult r = world.rayTraceBlocks(p.getEyeLocation(), dir, 40);
                // The charge is spent only when the 40-block ray hits a block.
                if (r == null || r.getHitBlock() == null) return;
                useUp(p, hand);
                Block top = r.getHitBlock();
                // Climbs from the hit block until two passable blocks are above it. Example:
                // hitting the side of a 3-high wall climbs to its top, landing the player on it.
                while (!top.getRelative(0, 1, 0).isPassable() || !top.getRelative(0, 2, 0).isPassable())
                    top = top.getRelative(0, 1, 0);
                Location to = top.getLocation().add(0.5, 1, 0.5);
                to.setDirection(dir);
                p.teleport(to);
                world.playSound(to, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
            }
            case "jedi" -> {
                e.setCancelled(true);
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), dir, 6, .6, ent -> ent instanceof Player pl && !pl.equals(p) && isAliveP(pl));
                // Needs an alive enemy within 6 blocks in the line of sight; the charge is kept
                // otherwise.
                if (r == null || !(r.getHitEntity() instanceof Player target)) return;
                useUp(p, hand);
                // Flattens the look direction, then sends the target 4 along it and 1.2 up.
                target.setVelocity(dir.clone().setY(0).normalize().multiply(4).setY(1.2));
                world.playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1f, 1f);
            }
            case "throwtnt" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                // Two-second fuse, credited to the thrower.
                TNTPrimed t = world.spawn(p.getEyeLocation(), TNTPrimed.class, ent -> {
                    ent.setFuseTicks(40);
                    ent.setSource(p);
                });
                t.setVelocity(dir.clone().multiply(1));
                spawned.add(t);
            }
            case "fireball" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                Fireball fb = p.launchProjectile(Fireball.class, dir.clone().multiply(1.4));
                // Yield 2 without fire.
                fb.setYield(2);
                fb.setIsIncendiary(false);
                spawned.add(fb);
            }
            case "superdie" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // One to six, uniform.
                int roll = 1 + rnd.nextInt(6);
                Fx.title(p, "<white><bold>" + roll, "", 0, 30, 5);
                switch (roll) {
                    case 1 -> {
                        p.sendMessage(Fx.mm(L.t("<dark_red>1 — мгновенная смерть...")));
                        trueDamage(p, 1000, null);
                    }
                    case 2 -> {
                        p.sendMessage(Fx.mm(L.t("<red>2 — минус половина здоровья")));
                        // Half of the current health as true damage, lethal only at 1 health or
                        // less. Example: 20 health becomes 10.
                        trueDamage(p, p.getHealth() / 2, null);
                    }
                    case 3 -> {
                        p.sendMessage(Fx.mm(L.t("<green>3 — +2 сердца навсегда")));
                        addMaxHealth(p, 4);
                    }
                    case 4 -> {
                        p.sendMessage(Fx.mm(L.t("<aqua>4 — алмазный меч")));
                        give(p, ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 1));
                    }
                    case 5 -> {
                        p.sendMessage(Fx.mm(L.t("<aqua>5 — скорость и огненный меч")));
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 60, 1));
                        give(p, ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.FIRE_ASPECT, 1));
                    }
                    // Rolling 6 wears a full diamond set, returning old armor through wear, and
                    // adds a sword.
                    default -> {
                        p.sendMessage(Fx.mm(L.t("<gold>6 — полный алмазный комплект!")));
                        for (Material m : new Material[]{Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE,
                                Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS})
                            wear(p, new ItemStack(m));
                        give(p, new ItemStack(Material.DIAMOND_SWORD));
                    }
                }
            }
            case "nuke" -> {
                e.setCancelled(true);
                // Clicking air returns before a charge is spent.
                if (e.getClickedBlock() == null) return;
                useUp(p, hand);
                Block c = e.getClickedBlock();
                // Marks the 9×9 layer at the clicked block's height in red wool, skipping air,
                // chests and lucky blocks.
                for (int dx = -4; dx <= 4; dx++)
                    for (int dz = -4; dz <= 4; dz++) {
                        Block b = c.getRelative(dx, 0, dz);
                        if (!b.getType().isAir() && b.getType() != Material.CHEST && !placedLucky.containsKey(b)) {
                            arena.remember(b);
                            b.setType(Material.RED_WOOL, false);
                        }
                    }
                send(L.t("<dark_red><bold>ЯДЕРНЫЙ УДАР! <red>Через 5 секунд — по красной зоне!"));
                soundAll(Sound.ENTITY_WITHER_SPAWN, .6f, 1.4f);
                Location at = c.getLocation().add(.5, 1, .5);
                // 100 ticks later a power-10, block-breaking explosion hits one block above the
                // clicked block.
                later(100, () -> world.createExplosion(at, 10, false, true));
            }
            case "scroll_launch" -> {
                e.setCancelled(true);
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), dir, 15, .6, ent -> ent instanceof Player pl && !pl.equals(p) && isAliveP(pl));
                // Needs an alive enemy within 15 blocks in sight; otherwise the scroll is kept.
                if (r == null || !(r.getHitEntity() instanceof Player t)) return;
                useUp(p, hand);
                t.setVelocity(new Vector(0, 2, 0));
            }
            case "scroll_heal" -> {
                e.setCancelled(true);
                useUp(p, hand);
                p.setHealth(maxHealth(p));
                Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.8f);
            }
            case "scroll_creeper" -> {
                e.setCancelled(true);
                useUp(p, hand);
                for (int i = 0; i < 4; i++) {
                    Creeper cr = mob(Creeper.class, near(p.getLocation(), 3));
                    // The creepers are the clicker's allies, so allowTarget stops them targeting
                    // the owner and second() aims them at enemies.
                    allyOwner.put(cr, p.getUniqueId());
                }
            }
            case "scroll_tnt" -> {
                e.setCancelled(true);
                useUp(p, hand);
                for (int i = 0; i < 6; i++) {
                    // Six TNT with fuses of 40 to 59 ticks, thrown up 0.9 and up to 0.4 sideways;
                    // unlike throwtnt they have no source.
                    TNTPrimed t = world.spawn(p.getLocation().add(0, 1, 0), TNTPrimed.class, ent -> ent.setFuseTicks(40 + rnd.nextInt(20)));
                    t.setVelocity(new Vector((rnd.nextDouble() - .5) * .8, .9, (rnd.nextDouble() - .5) * .8));
                    spawned.add(t);
                }
            }
        }
    }

    private void openIncredible(Player p, Block b) {
        // Fixed rewards in slots 11 to 15 of a 3-row GUI; data maps each slot to its item and −1
        // to the chest block, which onGuiClick needs.
        MiniGame.Gui g = gui("lw_incredible", 3, L.t("<dark_purple>Невероятный сундук — возьми один!"));
        ItemStack[] items = {
                ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 5, Enchantment.FIRE_ASPECT, 2),
                ench(new ItemStack(Material.DIAMOND_CHESTPLATE), Enchantment.PROTECTION, 4, Enchantment.THORNS, 2),
                ench(new ItemStack(Material.BOW), Enchantment.POWER, 5, Enchantment.PUNCH, 2, Enchantment.FLAME, 1),
                new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 3),
                new ItemStack(Material.TOTEM_OF_UNDYING)
        };
        int[] slots = {11, 12, 13, 14, 15};
        for (int i = 0; i < items.length; i++) {
            g.getInventory().setItem(slots[i], items[i]);
            g.data.put(slots[i], items[i]);
        }
        g.data.put(-1, b);
        p.openInventory(g.getInventory());
    }


    @Override
    protected void onGuiClick(Player p, MiniGame.Gui g, InventoryClickEvent e) {
        // Only clicks on one of the reward slots count; the return afterwards keeps this GUI away
        // from the base handler.
        if (g.kind.equals("lw_incredible")) {
            if (g.data.get(e.getRawSlot()) instanceof ItemStack it
                    && g.data.get(-1) instanceof Block b) {
                // The first taker consumes the mark; anyone else with the same GUI still open is
                // just closed with nothing.
                if (!"incredible".equals(specialBlocks.remove(b))) { p.closeInventory(); return; }
                b.setType(Material.AIR, false);
                // A clone is given so the stack stored in g.data is never handed out itself.
                give(p, it.clone());
                p.closeInventory();
                Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.4f);
            }
            return;
        }
        super.onGuiClick(p, g, e);
    }

    @Override
    protected void onLaunch(ProjectileLaunchEvent e, Player shooter) {
        // Runs for every launch by a player, tagged or not.
        Projectile pr = e.getEntity();
        // правило throw: брошенные снаряды летят в 1.7 раза быстрее
        if (rules.contains("throw")) Bukkit.getScheduler().runTask(plugin, () -> {
            if (pr.isValid()) pr.setVelocity(pr.getVelocity().multiply(1.7));
        });
        // The tag comes from the items held at launch time, main hand first, then off hand.
        ItemStack hand = shooter.getInventory().getItemInMainHand();
        String id = idOf(hand);
        if (id == null) id = idOf(shooter.getInventory().getItemInOffHand());
        if (id == null) return;
        switch (id) {
            case "rush" -> { // бросивший летит верхом на эндер-жемчуге
                // The thrower is seated on the pearl one tick later.
                if (pr instanceof EnderPearl ep) Bukkit.getScheduler().runTask(plugin, () -> {
                    if (ep.isValid()) ep.addPassenger(shooter);
                });
            }
            case "bridgeegg" -> { // яйцо-мост
                if (pr instanceof Egg egg) {
                    // Each egg gets its own random wool and a 50-tick lifetime.
                    bridgeEggs.put(egg, WOOLS[rnd.nextInt(WOOLS.length)]);
                    lifeUntil.put(egg, ticks + 50);
                }
            }
            // The id is copied onto the projectile, since onProjectileHit reads the projectile,
            // not the item.
            case "paint", "balloon" -> pr.getPersistentDataContainer().set(kId, PersistentDataType.STRING, id);
            // Only arrows are tagged, so other projectiles shot while holding these bows carry
            // nothing.
            case "expbow", "invisibow" -> { if (pr instanceof AbstractArrow) pr.getPersistentDataContainer()
                    .set(kId, PersistentDataType.STRING, id); }
        }
    }

    @Override
    protected void onProjectileHit(ProjectileHitEvent e, Player shooter) {
        Projectile pr = e.getEntity();
        // Until lwKeys has run kId is null, so an equal key is built by name instead, keeping this
        // working before any item was made.
        String t = pr.getPersistentDataContainer()
                .get(kId == null ? new NamespacedKey(plugin, "lw_id") : kId, PersistentDataType.STRING);
        if (t == null) return;
        Location at = pr.getLocation();
        // Only alive players count as hit players.
        Player hitP = e.getHitEntity() instanceof Player hp && isAliveP(hp) ? hp : null;

        switch (t) {
            // A shooter's own pellets do not harm the shooter.
            case "pellet" -> { if (hitP != null && !hitP.equals(shooter)) trueDamage(hitP, 2.5, shooter); }
            case "toy" -> { // подбрасывает всех рядом
                // Within 4 blocks (distance squared < 16), the shooter included; vertical speed
                // set to 1.4, horizontal kept.
                for (Player x : alivePlayers()) if (x.getLocation().distanceSquared(at) < 16)
                    x.setVelocity(x.getVelocity().setY(1.4));
                world.spawnParticle(Particle.CLOUD, at, 30, 1, 0.5, 1, 0.05);
                pr.remove();
            }
            case "paint" -> { // краска
                // A hit player is pushed along the ball's flight at 0.6 with 0.3 up.
                if (hitP != null) hitP.setVelocity(pr.getVelocity().normalize().multiply(0.6).setY(0.3));
                Block hb = e.getHitBlock();
                if (hb != null) {
                    Material[] cols = {Material.RED_TERRACOTTA, Material.YELLOW_TERRACOTTA,
                            Material.LIME_TERRACOTTA, Material.LIGHT_BLUE_TERRACOTTA,
                            Material.MAGENTA_TERRACOTTA, Material.ORANGE_TERRACOTTA};
                    Material c = cols[rnd.nextInt(cols.length)];
                    // Recolours the 3×3×3 around the hit block in one random terracotta, skipping
                    // air, non-solid blocks, chests and lucky blocks.
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 1; dy++) {
                        Block b = hb.getRelative(dx, dy, dz);
                        if (!b.getType().isAir() && b.getType().isSolid() && b.getType() != Material.CHEST
                                && !placedLucky.containsKey(b)) {
                            arena.remember(b); b.setType(c, false);
                        }
                    }
                }
            }
            case "balloon" -> { // водяной шар
                // Water goes in the block in front of the hit face, or at the ball's position on
                // an entity hit, and only into air.
                Block b = e.getHitBlock() != null && e.getHitBlockFace() != null
                        ? e.getHitBlock().getRelative(e.getHitBlockFace()) : at.getBlock();
                if (b.getType().isAir()) { arena.remember(b); b.setType(Material.WATER, false); water.add(b); }
            }
            // Power 1.5 without block damage, throwing players within 5 blocks with launch 1.2.
            case "expbow" -> { blast(at, 1.5f, 1.2, shooter); pr.remove(); }
            // Five seconds of invisibility on the player hit.
            case "invisibow" -> { if (hitP != null) hitP.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 100, 0)); }
            case "fountain" -> { // иногда появляется цыплёнок, который через 50 тиков взрывается
                if (rnd.nextInt(4) == 0) {
                    // The chick's blast has no source.
                    Chicken ch = mob(Chicken.class, at);
                    ch.setBaby();
                    later(50L, () -> {
                        if (ch.isValid()) {
                            Location l = ch.getLocation();
                            ch.remove();
                            blast(l, 1.2f, 0.6, null);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onFish(PlayerFishEvent e) {
        Player p = e.getPlayer();
        // Only a grapple in the main hand works.
        ItemStack rod = p.getInventory().getItemInMainHand();
        if (!"grapple".equals(idOf(rod))) return;
        if (e.getState() != PlayerFishEvent.State.IN_GROUND && e.getState() != PlayerFishEvent.State.REEL_IN
                && e.getState() != PlayerFishEvent.State.FAILED_ATTEMPT) return;
        Location hook = e.getHook().getLocation();
        // A reel-in or failed attempt also counts when the block just below the hook is solid.
        if (!hook.clone().add(0, -0.3, 0).getBlock().getType().isSolid()
                && e.getState() != PlayerFishEvent.State.IN_GROUND) return;
        // подтягиваем к точке крюка
        Vector v = hook.toVector().subtract(p.getLocation().toVector());
        double dist = v.length();
        // Under 1 block nothing happens and no use is spent.
        if (dist < 1) return;
        // Speed grows with distance and is capped: dist 10 gives 0.6 + 0.9 = 1.5, dist 20 gives
        // 2.4 capped at 2.2. Vertical is set separately, 0.3 + dy × 0.05 capped at 0.8; example dy
        // = 4 gives 0.5.
        p.setVelocity(v.normalize().multiply(Math.min(2.2, 0.6 + dist * 0.09)).setY(Math.min(0.8, 0.3 + v.getY() * 0.05)));
        // ресурс: 6 использований
        ItemMeta m = rod.getItemMeta();
        // A missing tag counts as 6; at 0 the rod breaks.
        int uses = m.getPersistentDataContainer().getOrDefault(kUses, PersistentDataType.INTEGER, 6) - 1;
        if (uses <= 0) { rod.setAmount(0); Fx.sound(p, Sound.ENTITY_ITEM_BREAK, 1f, 1f); }
        else { m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, uses); rod.setItemMeta(m); }
    }

    @Override
    protected void onToggleFlight(PlayerToggleFlightEvent e) {
        if (!rules.contains("doublejump")) return;
        Player p = e.getPlayer();
        // The flight toggle becomes a single jump; allow-flight stays off until tick() sees the
        // player on the ground again.
        e.setCancelled(true);
        p.setFlying(false);
        p.setAllowFlight(false);
        p.setVelocity(p.getLocation().getDirection().multiply(0.6).setY(0.9));
        Fx.sound(p, Sound.ENTITY_BAT_TAKEOFF, 0.6f, 1.4f);
    }

   
    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        // The base runs first, and a hit it cancels triggers none of the effects below.
        super.onPlayerHit(attacker, victim, e);
        if (e.isCancelled()) return;
        // удар снимает невидимость ниндзя — и с атакующего, и с жертвы
        if (ninja.remove(attacker.getUniqueId())) attacker.removePotionEffect(PotionEffectType.INVISIBILITY);
        if (ninja.remove(victim.getUniqueId())) victim.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Item effects need a direct melee hit; projectile hits skip to onDamaged.
        if (e.getDamager() instanceof Player) {
            ItemStack hand = attacker.getInventory().getItemInMainHand();
            String id = idOf(hand);
            // Кулак
            if (hand.getType().isAir() && fist.contains(attacker.getUniqueId())) {
                victim.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
                victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0));
            }
            if (id != null) switch (id) {
                // 160 ticks is 8 seconds of Nausea.
                case "bagel" -> victim.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 160, 0));
                // Heals the attacker 2 points, one heart, capped at maximum.
                case "justice" -> attacker.setHealth(Math.min(MiniGame.maxHealth(attacker), attacker.getHealth() + 2));
                // Deferred one tick so it lands after the hit's own damage; the same holds for
                // death, perun and rock.
                case "selfsword" -> later(1L, () -> trueDamage(attacker, 2, null));
                case "death" -> later(1L, () -> trueDamage(victim, 2, attacker));
                case "perun" -> {
                    // A 2-second cooldown; the lightning is only visual, and the damage is 5 true
                    // damage.
                    if (ready(attacker, "perun", 2000)) {
                        world.strikeLightningEffect(victim.getLocation());
                        later(1L, () -> trueDamage(victim, 5, attacker));
                    }
                }
                case "rock" -> {
                    // A 4-second cooldown; every alive player except the attacker within 4 blocks
                    // of the victim, victim included, is bounced up 0.9 and takes 3 true damage.
                    if (ready(attacker, "rock", 4000)) {
                        world.spawnParticle(Particle.BLOCK, victim.getLocation(), 60, 2, 0.2, 2,
                                Material.DIRT.createBlockData());
                        world.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 0.6f);
                        for (Player x : alivePlayers()) if (!x.equals(attacker)
                                && x.getLocation().distanceSquared(victim.getLocation()) < 16) {
                            x.setVelocity(x.getVelocity().setY(0.9));
                            later(1L, () -> trueDamage(x, 3, attacker));
                        }
                    }
                }
                case "hotpotato" -> {
                    // The potion leaves the attacker's main hand and goes to the victim, whose
                    // full inventory makes give drop it.
                    attacker.getInventory().setItemInMainHand(null);
                    give(victim, hand);
                    victim.sendMessage(Fx.mm(L.t("<red><bold>Тебе передали горячую картошку!")));
                }
            }
            // Огонь на шлеме
            ItemStack helm = attacker.getInventory().getHelmet();
            // 80 ticks is 4 seconds of fire on the victim.
            if ("hothead".equals(idOf(helm))) victim.setFireTicks(80);
        }
        onDamaged(victim);
    }

    /** Реакция жертвы на полученный урон. */
    private void onDamaged(Player victim) {
        // Reached from onPlayerHit and from envDamage.
        if (ninja.remove(victim.getUniqueId())) victim.removePotionEffect(PotionEffectType.INVISIBILITY);
        if ("greaser".equals(idOf(victim.getInventory().getChestplate()))
                && ready(victim, "greaser", 3000)) {
            TNTPrimed t = world.spawn(victim.getLocation(), TNTPrimed.class, x -> x.setFuseTicks(30));
            spawned.add(t);
        }
        // Exodus gives Regeneration II for 5 seconds on every qualifying hit.
        if ("exodus".equals(idOf(victim.getInventory().getHelmet())))
            victim.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1));
    }

    @Override
    protected boolean envDamage(EntityDamageEvent e) {
        // Only alive players are handled; anything else goes straight to the base.
        if (e.getEntity() instanceof Player v && isAliveP(v)) {
            // удар призрака накладывает иссушение
            if (e instanceof EntityDamageByEntityEvent ee && ghosts.contains(ee.getDamager()))
                v.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 0));
            // союзный моб не ранит своего владельца
            if (e instanceof EntityDamageByEntityEvent ee && allyOwner.get(ee.getDamager()) != null
                    && allyOwner.get(ee.getDamager()).equals(v.getUniqueId()))
                return false;
            // реакции на урон, кроме урона от горения, яда и иссушения
            if (e.getCause() != EntityDamageEvent.DamageCause.FIRE_TICK
                    && e.getCause() != EntityDamageEvent.DamageCause.POISON
                    && e.getCause() != EntityDamageEvent.DamageCause.WITHER)
                onDamaged(v);
        }
        // Reached unless an ally hit its owner, which returns false instead of asking the base.
        return super.envDamage(e);
    }

    @Override
    protected boolean allowTarget(Entity mob, Player target) {
        // Mobs without an owner may target anyone; allies never target their own owner.
        UUID owner = allyOwner.get(mob);
        return owner == null || !owner.equals(target.getUniqueId());
    }

    @Override
    protected void onEntityDeath(EntityDeathEvent e) {
        // Only named wolves are announced, each once, as the entry is removed.
        String owner = namedWolves.remove(e.getEntity());
        if (owner != null) send(L.t("<gray>Волк ") + Fx.esc(PlainName.of(e.getEntity())) + L.t(" игрока ") + Fx.esc(owner) + L.t(" погиб."));
    }

    private static final class PlainName {
        /**
         * The plain text of the custom name, or an empty string without one.
         */
        static String of(Entity e) {
            Component n = e.customName();
            return n == null ? "" : PlainTextComponentSerializer.plainText().serialize(n);
        }
    }

    @Override
    protected boolean saveFromVoid(Player p) {
        // Амулет пустоты ловит падающего и телепортирует к месту последнего его контакта с «полом»
        PlayerInventory inv = p.getInventory();
        // Scans inventory slots in order and uses the first void charm found, taking one from its
        // stack.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!"voidcharm".equals(idOf(s))) continue;
            s.setAmount(s.getAmount() - 1);
            // Falls back to 10 blocks above center when the player has no recorded ground yet;
            // velocity and fall distance are zeroed before teleporting.
            Location back = lastGround.getOrDefault(p.getUniqueId(), center.clone().add(0, 10, 0));
            p.setVelocity(new org.bukkit.util.Vector());
            p.setFallDistance(0);
            p.teleport(back);
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0));
            Fx.title(p, "", L.t("<aqua><bold>Амулет пустоты спас тебя!"), 0, 40, 10);
            Fx.sound(p, Sound.ITEM_TOTEM_USE, 1f, 1f);
            return true;
        }
        return false;
    }

    /** Убийца игрока с наградой за голову получает награду. */
    @Override
    protected void onKill(Player killer, Player victim) {
        // Each bounty pays once: the mark is removed on the kill that claims it.
        if (bounty.remove(victim.getUniqueId())) {
            give(killer, new ItemStack(Material.DIAMOND_SWORD), new ItemStack(Material.GOLDEN_APPLE, 3));
            send(L.t("<gold><bold>НАГРАДА ПОЛУЧЕНА! <white>") + Fx.esc(killer.getName())
                    + L.t(" <gray>за голову ") + Fx.esc(victim.getName()));
        }
    }

    @Override
    protected void tick() {
        // Order each tick: base logic, armorTick every 5 ticks, mounts, shots, bridge eggs, then
        // the double-jump refresh.
        super.tick();
        if (ticks % 5 == 0) armorTick();
        // управляемые свиньи/мобы
        Iterator<Map.Entry<Entity, UUID>> mit = mounts.entrySet().iterator();
        while (mit.hasNext()) {
            Map.Entry<Entity, UUID> en = mit.next();
            Entity m = en.getKey();
            Player p = Bukkit.getPlayer(en.getValue());
            // A mount is dropped and deleted when it is gone, its rider is offline, has dismounted
            // or is dead.
            if (!m.isValid() || p == null || !m.getPassengers().contains(p) || !isAliveP(p)) {
                mit.remove();
                if (m.isValid()) m.remove();
                continue;
            }
            Vector dir = p.getLocation().getDirection();
            if (m instanceof Pig pig) { // свинья несётся вперёд и погибает, врезавшись в блок
                // The pig is killed when the block 1.2 blocks ahead along the rider's look is
                // solid; otherwise it moves at 0.7 along the full look vector, so looking up makes
                // it climb.
                Location ahead = pig.getLocation().add(dir.clone().multiply(1.2));
                if (ahead.getBlock().getType().isSolid()) {
                    pig.remove();
                    mit.remove();
                    world.playSound(ahead, Sound.ENTITY_PIG_DEATH, 1f, 1f);
                } else {
                    pig.setVelocity(dir.clone().multiply(0.7));
                    if (ticks % 4 == 0) world.spawnParticle(Particle.HEART, pig.getLocation(), 1, 0.2, 0.2, 0.2, 0);
                }
            } else { // другой моб: ифрит стреляет огненным шаром, иссушитель — черепом
                // Other mounts move at 0.5 along the look and fire every 40 ticks; the blaze
                // shoots small fireballs, the wither skulls.
                m.setVelocity(dir.clone().multiply(0.5));
                if (ticks % 40 == 0) {
                    if (m instanceof Blaze b) {
                        SmallFireball f = b.launchProjectile(SmallFireball.class, dir.clone().multiply(1.5));
                        spawned.add(f);
                    } else if (m instanceof Wither w) {
                        org.bukkit.entity.WitherSkull s = w.launchProjectile(WitherSkull.class, dir.clone().multiply(1.2));
                        spawned.add(s);
                    }
                }
            }
        }
        // летящие снаряды: при сближении с живым игроком взрываются на нём
        Iterator<Map.Entry<Entity, UUID>> sit = shots.entrySet().iterator();
        while (sit.hasNext()) {
            Map.Entry<Entity, UUID> en = sit.next();
            Entity s = en.getKey();
            Integer until = lifeUntil.get(s);
            // A shot ends when its entity is gone, it has no lifetime entry, or its deadline has
            // passed.
            if (!s.isValid() || until == null || ticks > until) {
                sit.remove();
                lifeUntil.remove(s);
                if (s.isValid()) s.remove();
                continue;
            }
            Player owner = Bukkit.getPlayer(en.getValue());
            // The first alive non-owner within √2.5 (about 1.6) blocks takes 6 true damage from a
            // pig or 4 from anything else, is knocked 1.2 along the shot with 0.5 up, and the shot
            // is consumed; an offline owner leaves the damage without an attacker.
            for (Player x : alivePlayers()) if (!x.getUniqueId().equals(en.getValue())
                    && x.getLocation().distanceSquared(s.getLocation()) <= 2.5) {
                trueDamage(x, s instanceof Pig ? 6 : 4, owner);
                x.setVelocity(s.getVelocity().clone().normalize().multiply(1.2).setY(0.5));
                world.spawnParticle(Particle.EXPLOSION, s.getLocation(), 1);
                s.remove();
                sit.remove();
                lifeUntil.remove(s);
                break;
            }
        }
        bridgeTick();
        // правило doublejump: на земле двойной прыжок снова разрешён
        if (rules.contains("doublejump") && ticks % 2 == 0) for (Player p : alivePlayers()) {
            if (p.isOnGround() && !p.getAllowFlight()) p.setAllowFlight(true);
        }
    }

    // ================== bridge eggs ==================
    private void bridgeTick() {
        // Eggs are dropped from tracking when gone or after their 50-tick lifetime.
        Iterator<Map.Entry<org.bukkit.entity.Egg, Material>> it = bridgeEggs.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Egg e = en.getKey();
            Integer until = lifeUntil.get(e);
            if (!e.isValid() || until == null || ticks > until) {
                it.remove(); lifeUntil.remove(e); continue;
            }
            Location l = e.getLocation();
            // No bridge within 3 blocks of the throw point (distance squared < 9), so it does not
            // start at the thrower's feet.
            if (e.getOrigin() != null && l.distanceSquared(e.getOrigin()) < 9) continue;
            // A plus of five wool blocks two below the egg's current position each tick, only into
            // air.
            Block b0 = l.getBlock().getRelative(0, -2, 0);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (Math.abs(dx) + Math.abs(dz) <= 1) setBlock(b0.getRelative(dx, 0, dz), en.getValue());
        }
    }

    // ================== lucky armor & item effects ==================
    private void armorTick() {
        // The hue wraps every 100 ticks; at one call per 5 ticks that is 20 steps per cycle.
        float hue = (ticks % 100) / 100f;
        java.awt.Color rgb = java.awt.Color.getHSBColor(hue, 0.9f, 1f);
        for (Player p : alivePlayers()) {
            PlayerInventory inv = p.getInventory();
            boolean ground = p.isOnGround();
            // Stores the ground position every 5 ticks for saveFromVoid.
            if (ground) lastGround.put(p.getUniqueId(), p.getLocation());
            for (ItemStack a : inv.getArmorContents()) {
                String id = idOf(a);
                if (id == null) continue;
                switch (id) {
                    case "disco" -> {
                        LeatherArmorMeta lm = (LeatherArmorMeta) a.getItemMeta();
                        lm.setColor(Color.fromRGB(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
                        a.setItemMeta(lm);
                    }
                    // Effects last 30 ticks and are renewed every 5, so they hold while worn and
                    // fade about 1.5 seconds after removal; ambient, without particles, with icon.
                    case "speedster" -> p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 1, true, false, true));
                    case "skates" -> p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, true, false, true));
                    case "frog" -> p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 30, 2, true, false, true));
                    case "splat" -> {
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, true, false, true));
                        Block b = p.getLocation().getBlock().getRelative(0, -1, 0);
                        // Recolours the solid block under the feet, skipping chests and lucky
                        // blocks.
                        if (ground && b.getType().isSolid() && b.getType() != Material.CHEST && !placedLucky.containsKey(b)) {
                            Material[] cols = {Material.RED_TERRACOTTA, Material.YELLOW_TERRACOTTA, Material.LIME_TERRACOTTA,
                                    Material.LIGHT_BLUE_TERRACOTTA, Material.MAGENTA_TERRACOTTA};
                            arena.remember(b); b.setType(cols[rnd.nextInt(cols.length)], false);
                        }
                    }
                    case "chilly" -> {
                        Block b = p.getLocation().getBlock().getRelative(0, -1, 0);
                        // Packed ice replaces the solid block underneath; existing packed ice is
                        // left alone.
                        if (ground && b.getType().isSolid() && b.getType() != Material.CHEST && !placedLucky.containsKey(b)
                                && b.getType() != Material.PACKED_ICE) {
                            arena.remember(b); b.setType(Material.PACKED_ICE, false);
                        }
                    }
                    case "lit" -> {
                        Block f = p.getLocation().getBlock();
                        // Fire fills the air cell the player stands in when the floor is solid,
                        // and is put out 60 ticks later if still there.
                        if (ground && f.getType().isAir() && f.getRelative(0, -1, 0).getType().isSolid()) {
                            arena.remember(f); f.setType(Material.FIRE, false); fireTrail.put(f, ticks + 60);
                        }
                    }
                    // Keeps the wearer burning by resetting to 40 ticks when below 20.
                    case "hothead" -> { if (p.getFireTicks() < 20) p.setFireTicks(40); }
                    case "stinged" -> {
                        // Since armorTick runs only on multiples of 5, ticks % 40 matches every 40
                        // ticks; the cloud spawns 1.5 blocks behind the wearer, radius 1.4, 3
                        // seconds of Poison.
                        if (ticks % 40 == 0) {
                            var cl = world.spawn(p.getLocation().subtract(p.getLocation().getDirection().setY(0).normalize().multiply(1.5)),
                                    org.bukkit.entity.AreaEffectCloud.class, c -> {
                                        c.setRadius(1.4f); c.setDuration(60);
                                        c.setColor(Color.fromRGB(0xd040d0));
                                        c.addCustomEffect(new PotionEffect(PotionEffectType.POISON, 60, 0), true);
                                    });
                            spawned.add(cl);
                        }
                    }
                }
            }
            if ("anduril".equals(idOf(inv.getItemInMainHand()))) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, true, false, true));
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 30, 0, true, false, true));
            }
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack s = inv.getItem(i);
                if ("hotpotato".equals(idOf(s))) {
                    // A missing tag reads as 0, so the potion goes off at once.
                    int boom = s.getItemMeta().getPersistentDataContainer().getOrDefault(kUses, PersistentDataType.INTEGER, 0);
                    // At its deadline the potion is removed and deals 16 true damage.
                    if (ticks >= boom) {
                        inv.setItem(i, null);
                        world.spawnParticle(Particle.EXPLOSION_EMITTER, p.getLocation(), 1);
                        world.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1f);
                        trueDamage(p, 16, null);
                    } else if ((boom - ticks) % 20 < 5) {
                        Fx.actionBar(p, L.t("<red><bold>Горячая картошка: ") + ((boom - ticks) / 20 + 1) + L.t(" сек!"));
                    }
                }
            }
        }
        Iterator<Map.Entry<Block, Integer>> fit = fireTrail.entrySet().iterator();
        while (fit.hasNext()) {
            var en = fit.next();
            // Entries not yet due stay; a due entry is forgotten even if its fire has already
            // gone.
            if (ticks < en.getValue()) continue;
            if (en.getKey().getType() == Material.FIRE) en.getKey().setType(Material.AIR, false);
            fit.remove();
        }
    }

    // ================== per-second mechanics ==================
    @Override
    protected void second() {
        // Runs each second after the base: per-player rules and timers, then rule spawns, ally
        // targeting, expiries, sheep notes, launchpads, water draining, and lucky block particles.
        super.second();
        // ticks counted as seconds, used for the rules spaced in seconds.
        int t = ticks / 20;
        for (Player p : alivePlayers()) {
            // Speed IV (amplifier 3) for 50 ticks, renewed each second.
            if (rules.contains("speed")) p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 3, true, false, true));
            if (p.getInventory().contains(Material.COMPASS)) {
                // Any compass, tagged or not, points at the nearest enemy within 1000 blocks.
                Player x = nearestEnemy(p.getUniqueId(), p.getLocation(), 1000);
                if (x != null) p.setCompassTarget(x.getLocation());
            }
            Integer die = devil.get(p.getUniqueId());
            if (die != null) {
                // Seconds left, rounded down; the action bar shows at 30, 10, and 5 down to 1.
                int left = (die - ticks) / 20;
                if (left == 30 || left == 10 || (left <= 5 && left > 0))
                    Fx.actionBar(p, L.t("<dark_red>Договор с дьяволом: ") + left + L.t(" сек"));
                // At the deadline the entry is removed and 1000 true damage kills the player.
                if (ticks >= die) {
                    devil.remove(p.getUniqueId());
                    p.sendMessage(Fx.mm(L.t("<dark_red>Дьявол пришёл за своим...")));
                    trueDamage(p, 1000, null);
                }
            }
        }
        // Every 6 seconds a creeper spawns 12 blocks above a free spot within 6 blocks of each
        // player, aimed at that player.
        if (rules.contains("creepers") && t % 6 == 0)
            for (Player p : alivePlayers()) { var c = mob(Creeper.class, near(p.getLocation(), 6).add(0, 12, 0)); c.setTarget(p); }
        // Every 4 seconds a 60-tick TNT spawns 18 up within ±5 blocks of each player.
        if (rules.contains("tntrain") && t % 4 == 0)
            for (Player p : alivePlayers()) {
                TNTPrimed tnt = world.spawn(p.getLocation().add((rnd.nextDouble() - .5) * 10, 18, (rnd.nextDouble() - .5) * 10), TNTPrimed.class, x -> x.setFuseTicks(60));
                spawned.add(tnt);
            }
        // allies target the nearest enemy of their owner
        for (var en : new ArrayList<>(allyOwner.entrySet())) {
            // A copy of the entries is walked so invalid allies can be removed during the loop.
            Entity m = en.getKey();
            if (!m.isValid()) { allyOwner.remove(m); continue; }
            if (m instanceof Mob mob) {
                LivingEntity cur = mob.getTarget();
                // A target is replaced only when it is not a player, is the owner, or is dead; the
                // nearest enemy within 20 blocks, or null, takes its place.
                if (!(cur instanceof Player cp) || cp.getUniqueId().equals(en.getValue()) || !isAliveP(cp))
                    mob.setTarget(nearestEnemy(en.getValue(), m.getLocation(), 20));
            }
        }
        // expiry
        for (var en : new ArrayList<>(lifeUntil.entrySet())) {
            // Expired entities are removed, except eggs, which bridgeTick drops itself.
            if (ticks > en.getValue()) {
                lifeUntil.remove(en.getKey());
                if (en.getKey().isValid() && !(en.getKey() instanceof Egg)) en.getKey().remove();
            }
        }
        // music sheep notes
        if (!musicSheep.isEmpty())
            for (Player p : alivePlayers()) {
                // A 20-block ray from each alive player's eye, once per second.
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), p.getLocation().getDirection(), 20, 0.3, x -> musicSheep.containsKey(x));
                if (r != null && r.getHitEntity() != null) {
                    int n = musicSheep.get(r.getHitEntity());
                    // Two semitones per index: n = 0 gives 0.5, n = 6 gives 1.0, n = 3 gives about
                    // 0.71.
                    float pitch = (float) Math.pow(2, (n * 2 - 12) / 12.0);
                    world.playSound(r.getHitEntity().getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 1f, pitch);
                    world.spawnParticle(Particle.NOTE, r.getHitEntity().getLocation().add(0, 1.4, 0), 1, 0, 0, 0, n / 24.0);
                }
            }
        // launchpads
        for (var en : new ArrayList<>(specialBlocks.entrySet())) {
            // A player standing in a launchpad's block consumes it: the pad is removed, an
            // explosion particle plays, and the player goes 2.6 up with fall distance reset.
            if (!"launchpad".equals(en.getValue())) continue;
            Block b = en.getKey();
            for (Player p : alivePlayers()) {
                if (p.getLocation().getBlock().equals(b)) {
                    specialBlocks.remove(b); b.setType(Material.AIR, false);
                    world.spawnParticle(Particle.EXPLOSION_EMITTER, b.getLocation().add(.5, .2, .5), 1);
                    world.playSound(b.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.2f);
                    p.setVelocity(new Vector(0, 2.6, 0)); p.setFallDistance(0);
                    break;
                }
            }
        }
        // empty water
        if (!water.isEmpty() && t % 15 == 0) {
            // Every 15 seconds, all water in the 7×7 columns around each tracked block, from one
            // above it to 80 below, is removed; then the list is cleared.
            for (Block b : new ArrayList<>(water)) {
                for (int dx = -3; dx <= 3; dx++)
                    for (int dz = -3; dz <= 3; dz++)
                        for (int y = b.getY() + 1; y >= Math.max(world.getMinHeight(), b.getY() - 80); y--) {
                            Block x = world.getBlockAt(b.getX() + dx, y, b.getZ() + dz);
                            if (x.getType() == Material.WATER) x.setType(Material.AIR, false);
                        }
            }
            water.clear();
        }
        // lucky block idle glow
        if (t % 2 == 0) for (var en : placedLucky.entrySet())
            world.spawnParticle(Particle.WAX_ON, en.getKey().getLocation().add(.5, .6, .5), 2, .3, .3, .3, 0);
    }

    @Override
    protected void begin() {
        // The base start runs first.
        super.begin();
        // Duel mode starts each alive player with one weaponry and one guardian block.
        if (isMode("duel")) for (Player p : alivePlayers()) give(p, luckyItem(Kind.WEAPONRY, 1), luckyItem(Kind.GUARDIAN, 1));
        send(L.t("<gold>В сундуках — лаки-блоки! <gray>Поставь и сломай. Синий — броня, красный — оружие, оранжевый, зелёный и жёлтый — дикие, голубой — OP-правило."));
    }

    @Override
    protected void cleanupGame() {
        // The base cleanup runs first.
        super.cleanupGame();
        for (UUID id : players) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            var a = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
            // Tries every issued key on every player.
            if (a != null) for (NamespacedKey k : hpKeys) a.removeModifier(k);
            // Creative players keep their flight.
            if (p.getGameMode() != GameMode.CREATIVE) { p.setAllowFlight(false); p.setFlying(false); }
            // The disc sound is stopped for everyone online.
            for (Player x : Bukkit.getOnlinePlayers()) x.stopSound(Sound.MUSIC_DISC_CHIRP);
        }
        // Put out only the trail blocks still on fire; the water blocks are turned to air.
        for (Block b : fireTrail.keySet()) if (b.getType() == Material.FIRE) b.setType(Material.AIR, false);
        for (Block b : water) b.setType(Material.AIR, false);
        // Mounts are removed; the block maps are cleared.
        for (Entity m : new ArrayList<>(mounts.keySet())) if (m.isValid()) m.remove();
        placedLucky.clear(); luckyShow.clear(); specialBlocks.clear();
    }
}
