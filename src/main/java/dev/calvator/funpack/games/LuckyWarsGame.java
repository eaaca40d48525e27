package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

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
    private boolean textured;
    private boolean opRuleGiven;

    @Override
    protected void setup() {
        // One player without UiPack turns textures off for everyone. luckyItem and showLucky read
        // this flag, so it is decided before super.setup().
        textured = true;
        for (Player p : alivePlayers()) {
            if (!UiPack.has(p)) {
                textured = false;
                break;
            }
        }
        super.setup();
    }

    private void lwKeys() {
        // Keys are created lazily on first use; every accessor calls this first.
        if (kLucky != null) return;
        kLucky = new NamespacedKey(plugin, "lw_lucky");
        kId = new NamespacedKey(plugin, "lw_id");
        kUses = new NamespacedKey(plugin, "lw_uses");
    }

    private ItemStack luckyItem(Kind k, int n) {
        lwKeys();
        ItemStack it = new ItemStack(k.glass, n);
        ItemMeta m = it.getItemMeta();
        m.displayName(line(k.color + "<bold>" + L.t("Лаки-блок «") + kindName(k) + "»"));
        m.lore(List.of(
                line("<gray>" + kindAbout(k)), Component.empty(),
                line(L.t("<yellow>Поставь и сломай!"))));
        // This stores the enum constant name, not Kind.id, so renaming a constant makes items
        // already handed out unreadable.
        m.getPersistentDataContainer().set(kLucky, PersistentDataType.STRING, k.name());
        if (textured) m.setItemModel(new NamespacedKey("funpack", "lucky/" + k.id));
        it.setItemMeta(m);
        return it;
    }

    private Kind luckyOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        lwKeys();
        String s = it.getItemMeta().getPersistentDataContainer().get(kLucky, PersistentDataType.STRING);
        if (s == null) return null;
        try {
            // An unknown stored name yields null rather than an exception, so the item is treated
            // as not lucky.
            return Kind.valueOf(s);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Item names and lore render italic by default in Minecraft, so italics are turned off
     * explicitly.
     */
    private static Component line(String mm) {
        return Fx.mm(mm).decoration(TextDecoration.ITALIC, false);
    }

    // --- лут ---

    private Kind rollKind(boolean mid) {
        // Out of 1000. Outside mid: guardian 34%, weaponry 34%, wild 10%, insane 11%, crazy 11%.
        // Mid: 7%, 8%, 28%, 29%, 28%. OPRULE is never rolled here; it only comes from chestLoot.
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

    private static final Material[] WOOLS = {Material.WHITE_WOOL, Material.ORANGE_WOOL,
            Material.MAGENTA_WOOL, Material.LIGHT_BLUE_WOOL, Material.YELLOW_WOOL, Material.LIME_WOOL,
            Material.PINK_WOOL, Material.CYAN_WOOL, Material.PURPLE_WOOL, Material.BLUE_WOOL,
            Material.RED_WOOL, Material.GREEN_WOOL};

    @Override
    protected List<ItemStack> chestLoot(boolean mid) {
        List<ItemStack> out = new ArrayList<>();
        // Mid chests get 2–3 lucky blocks and others 1–2; "op" mode doubles this, so a mid chest
        // there holds 4–6.
        int n = (mid ? 2 + rnd.nextInt(2) : 1 + rnd.nextInt(2)) * (isMode("op") ? 2 : 1);
        for (int i = 0; i < n; i++) out.add(luckyItem(rollKind(mid), 1));
        // пачка цветной шерсти
        out.add(new ItemStack(WOOLS[rnd.nextInt(WOOLS.length)], 16 + rnd.nextInt(17)));
        if (mid) {
            // 7% chance of a compass and 5.5% of a rush pearl, rolled independently.
            if (rnd.nextInt(1000) < 70) out.add(compass());
            if (rnd.nextInt(1000) < 55) out.add(tagged(Material.ENDER_PEARL, 1, "rush",
                    L.t("<light_purple>Жемчуг-скакун"), L.t("Брось — и лети вверх на нём")));
            // не больше одного OP-правила за игру
            if (!opRuleGiven && rnd.nextInt(4) == 0) {
                opRuleGiven = true;
                out.add(luckyItem(Kind.OPRULE, 1));
            }
        }
        return out;
    }

    private ItemStack compass() {
        return tagged(Material.COMPASS, 1, "compass",
                L.t("<aqua>Компас игрока"), L.t("Показывает на ближайшего соперника"));
    }

    // --- спецпредметы ---

    private ItemStack tagged(Material m, int n, String id, String name, String... lore) {
        lwKeys();
        ItemStack it = new ItemStack(m, n);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(line(name));
        List<Component> l = new ArrayList<>();
        for (String s : lore) l.add(line("<gray>" + s));
        // Lore is set only when at least one line is passed.
        if (!l.isEmpty()) meta.lore(l);
        meta.getPersistentDataContainer().set(kId, PersistentDataType.STRING, id);
        it.setItemMeta(meta);
        return it;
    }

    private String idOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        lwKeys();
        return it.getItemMeta().getPersistentDataContainer().get(kId, PersistentDataType.STRING);
    }

    private ItemStack ench(ItemStack it, Object... e) {
        // Arguments are (Enchantment, level) pairs. A trailing odd element is ignored and levels
        // of 0 or below are skipped. A wrong type in a pair throws ClassCastException.
        for (int i = 0; i + 1 < e.length; i += 2)
            if ((int) e[i + 1] > 0) it.addUnsafeEnchantment((Enchantment) e[i], (int) e[i + 1]);
        return it;
    }

    private ItemStack leather(Material m, Color c, String id, String name, String... lore) {
        ItemStack it = tagged(m, 1, id, name, lore);
        LeatherArmorMeta lm = (LeatherArmorMeta) it.getItemMeta();
        lm.setColor(c);
        it.setItemMeta(lm);
        return it;
    }

    private ItemStack potion(Material kind, String name, Color c, PotionEffect... effects) {
        ItemStack s = new ItemStack(kind);
        PotionMeta pm = (PotionMeta) s.getItemMeta();
        for (PotionEffect e : effects) pm.addCustomEffect(e, true);
        pm.setColor(c);
        pm.displayName(line(name));
        s.setItemMeta(pm);
        return s;
    }

    private void give(Player p, ItemStack... items) {
        for (ItemStack s : items) {
            Map<Integer, ItemStack> left = p.getInventory().addItem(s);
            // Whatever does not fit in the inventory is dropped at the player's feet.
            for (ItemStack l : left.values()) world.dropItemNaturally(p.getLocation(), l);
        }
    }

    /** Надеть броню: старая уходит в инвентарь, а если места нет — под ноги. */
    private void wear(Player p, ItemStack piece) {
        PlayerInventory inv = p.getInventory();
        String n = piece.getType().name();
        ItemStack old;
        // The slot is chosen by the material name suffix. Anything that is not a helmet,
        // chestplate, leggings or boots is given like a normal item.
        if (n.endsWith("_HELMET")) { old = inv.getHelmet(); inv.setHelmet(piece); }
        else if (n.endsWith("_CHESTPLATE")) { old = inv.getChestplate(); inv.setChestplate(piece); }
        else if (n.endsWith("_LEGGINGS")) { old = inv.getLeggings(); inv.setLeggings(piece); }
        else if (n.endsWith("_BOOTS")) { old = inv.getBoots(); inv.setBoots(piece); }
        else { give(p, piece); return; }
        // An empty slot returns null or air; nothing is given then.
        if (old != null && !old.getType().isAir()) give(p, old);
    }

    private final Map<String, Long> cooldown = new HashMap<>();

    private boolean ready(Player p, String what, long ms) {
        // Cooldowns are kept per player and per action, e.g. "uuid:rush". A key not seen before
        // reads as 0, so the first use always passes.
        String k = p.getUniqueId() + ":" + what;
        long now = System.currentTimeMillis();
        // Wall-clock time: with ms 3000, a second call 2.9 s later is refused and does not restart
        // the wait.
        if (now - cooldown.getOrDefault(k, 0L) < ms) return false;
        cooldown.put(k, now);
        return true;
    }

    private void useUp(Player p, EquipmentSlot hand) {
        ItemStack it = hand == EquipmentSlot.OFF_HAND
                ? p.getInventory().getItemInOffHand() : p.getInventory().getItemInMainHand();
        it.setAmount(it.getAmount() - 1);
    }

    // --- ломание и ставка блоков ---

    private final Map<Block, Kind> placedLucky = new HashMap<>();
    /** Отображения с текстурой поставленных лаки-блоков. */
    private final Map<Block, ItemDisplay> luckyShow = new HashMap<>();
    /** Поставленные спецблоки: mimic и launchpad. */
    private final Map<Block, String> specialBlocks = new HashMap<>();

    private void showLucky(Block b, Kind k) {
        if (!textured) return;
        ItemStack look = new ItemStack(k.glass);
        ItemMeta m = look.getItemMeta();
        m.setItemModel(new NamespacedKey("funpack", "lucky/" + k.id));
        look.setItemMeta(m);
        ItemDisplay d = world.spawn(b.getLocation().add(0.5, 0.5, 0.5), ItemDisplay.class, x -> {
            x.setItemStack(look);
            x.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            // Scale 1.004 makes the model slightly larger than the block, so its faces sit just
            // outside the glass.
            x.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(1.004f), new AxisAngle4f()));
            // Not persistent, so it is not saved with the chunk. Brightness 15/15 keeps it fully
            // lit regardless of surroundings.
            x.setPersistent(false);
            x.setBrightness(new Display.Brightness(15, 15));
        });
        spawned.add(d);
        luckyShow.put(b, d);
    }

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
            // The block stays a normal placed block; only its role is recorded.
            specialBlocks.put(b, "mimic");
        } else if ("launchpad".equals(id)) {
            specialBlocks.put(b, "launchpad");
        } else if ("wall".equals(id)) {
            // кирпичная стенка 5x4 поперёк взгляда
            BlockFace f = p.getFacing();
            // Sideways axis of the wall: facing NORTH (modX 0, modZ -1) gives sx -1, sz 0, so the
            // wall runs along X. The loops make 5 columns (w from -2 to 2) and 4 rows from the
            // placed block upward.
            int sx = f.getModZ(), sz = -f.getModX();   // перпендикуляр к взгляду в плоскости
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
        return super.canBreak(b);
    }

    @Override
    protected void onBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        // The entry is removed first, so a block yields its drop at most once. Its own glass item
        // and XP are suppressed.
        Kind k = placedLucky.remove(b);
        if (k != null) {
            e.setDropItems(false);
            e.setExpToDrop(0);
            ItemDisplay d = luckyShow.remove(b);
            if (d != null) d.remove();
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
        // A special block loses its role once broken.
        specialBlocks.remove(b);
        // The held item's tag is read before super.onBreak handles the event.
        String id = idOf(e.getPlayer().getInventory().getItemInMainHand());
        super.onBreak(e);
        // кувалда ломает соседние блоки в кубе 3x3x3 вокруг
        if ("jackhammer".equals(id)) {
            Player p = e.getPlayer();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        Block x = b.getRelative(dx, dy, dz);
                        // Skips the centre block, which the event already breaks. Also skips air,
                        // chests and lucky blocks, so none vanish without their drop, and anything
                        // the parent forbids.
                        if (x.equals(b) || x.getType().isAir() || x.getType() == Material.CHEST
                                || placedLucky.containsKey(x) || !super.canBreak(x)) continue;
                        arena.remember(x);
                        // false disables physics updates, so neighbours react to none of the
                        // removed blocks.
                        x.setType(Material.AIR, false);   // без физики
                    }
            world.playSound(b.getLocation(), Sound.BLOCK_STONE_BREAK, 1f, 0.6f);
            ItemStack h = p.getInventory().getItemInMainHand();
            // An untagged hammer counts as 15 uses: the first break leaves 14, and the 15th swing
            // removes it. A use is spent even when no neighbour was cleared.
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

}
