/*
 * Runs a SkyWars round: setup either reads spawn and chest markers from a custom map or builds a
 * random-style island ring around the center, fills the loot chests, cages each player over a
 * spawn and hands out the kit selector. begin then opens the cages, swaps the selector for the
 * chosen kit and shows the mode title. During play, tick checks for falls below voidY every four
 * ticks, and second runs the refill schedule, chest holograms and per-player sidebars. Kill credit
 * flows through lastHit/lastHitAt, which onPlayerHit fills and onLethal and tick read. The chests,
 * spawns, cage blocks, boards and holograms that setup creates are the state the later phases
 * depend on, so setup must run first.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Display;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * SkyWars. Players start caged on their own islands, loot chests and knock
 * each other into the void. The arena is either built procedurally
 * (built-in style) or taken from a marker map (spawn / chest markers).
 */
public class SkyWarsGame extends MiniGame {
    // === Variation points for subclasses ===
    /** Island layout radius around the center. */
    private int ring() { return lucky() ? 46 : RING_SW; }
    /** True builds bigger islands and more chests. */
    protected boolean lucky() { return false; }
    /** Scoreboard title. */
    protected String boardTitle() { return "<yellow><bold>SKYWARS"; }
    /** A player fell below the void line. Return true after a successful rescue. */
    protected boolean saveFromVoid(Player p) { return false; }
    /** Called when killer gets credit for the death of victim. */
    protected void onKill(Player killer, Player victim) { }

    /**
     * Block palette for one built-in arena. top is island layer 0, mid covers layers 1–2, low
     * fills the deeper layers (with random coal ore), log and leaves build trees, and core is the
     * 3x3 patch at the center island's middle.
     */
    private record Style(String name, Material top, Material mid, Material low,
                         Material log, Material leaves, Material core) {}

    /**
     * Six palettes; setupBuiltIn picks one uniformly at random, and its name goes into the opening
     * announcement and the sidebar's map line.
     */
    private static final List<Style> STYLES = List.of(
        new Style("Луга", Material.GRASS_BLOCK, Material.DIRT, Material.STONE,
            Material.OAK_LOG, Material.OAK_LEAVES, Material.GOLD_BLOCK),
        new Style("Пустыня", Material.SAND, Material.SANDSTONE, Material.SMOOTH_SANDSTONE,
            Material.STRIPPED_ACACIA_LOG, Material.ACACIA_LEAVES, Material.CHISELED_SANDSTONE),
        new Style("Снега", Material.SNOW_BLOCK, Material.PACKED_ICE, Material.STONE,
            Material.SPRUCE_LOG, Material.SPRUCE_LEAVES, Material.BLUE_ICE),
        new Style("Незер", Material.CRIMSON_NYLIUM, Material.NETHERRACK, Material.BLACKSTONE,
            Material.CRIMSON_STEM, Material.NETHER_WART_BLOCK, Material.GILDED_BLACKSTONE),
        new Style("Энд", Material.END_STONE, Material.END_STONE, Material.PURPUR_BLOCK,
            Material.PURPUR_PILLAR, Material.PURPLE_STAINED_GLASS, Material.OBSIDIAN),
        new Style("Вишня", Material.GRASS_BLOCK, Material.DIRT, Material.CALCITE,
            Material.CHERRY_LOG, Material.CHERRY_LEAVES, Material.PINK_GLAZED_TERRACOTTA));

    /**
     * Starts at the first palette so mapName and the builders have a value before setupBuiltIn
     * picks one.
     */
    private Style style = STYLES.get(0);
    /**
     * Every loot chest of the round, in creation order; fillChests refills exactly these blocks,
     * and onInteract only adds holograms to chests in this list.
     */
    private final List<Block> chests = new ArrayList<>();
    /**
     * Subset of chests that get the better middle loot table.
     */
    private final Set<Block> midChests = new HashSet<>();
    /**
     * Spawn points in assignment order; player i gets spawns[i % size], so extra players share
     * spawns once the list runs out.
     */
    private final List<Location> spawns = new ArrayList<>();
    private boolean refilled;

    /**
     * Default island ring radius; lucky arenas use 46 instead.
     */
    private static final int RING_SW = 30;

    /** Players below this Y have fallen into the void. */
    protected int voidY;

    /**
     * Configuration only; the arena is not touched until setup.
     */
    public SkyWarsGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "skywars"; }
    @Override public String name() { return "SkyWars"; }
    @Override public String description() { return L.t("Свой остров и сундук. Лутай, строй мосты, сбрасывай всех в пустоту"); }
    @Override public Material icon() { return Material.GRASS_BLOCK; }
    @Override public boolean arenaGame() { return true; }
    @Override public int defaultMinutes() { return 15; }

    @Override protected GameMode gameMode() { return GameMode.SURVIVAL; }
    @Override protected Pvp pvp() { return Pvp.FULL; }
    @Override protected boolean envDamage(EntityDamageEvent e) { return true; }
    @Override protected boolean fallDamage() { return true; }
    @Override protected boolean allowContainers() { return true; }
    @Override protected boolean customMaps() { return true; }
    @Override protected boolean freeBlockUse() { return true; }
    @Override protected boolean gameBar() { return false; }

    /**
     * Length of the caged countdown; it is also quoted in the kit-selection message sent at setup.
     */
    @Override protected int countdownSeconds() { return 10; }
    /** @return true to allow the pickup. */
    @Override protected boolean onPickup(Player p, Item item) { return true; }
    /** @return false to cancel the drop. */
    @Override protected boolean allowDrop(Player p, ItemStack it) { return true; }

    /**
     * Three modes: "duel" changes the player cap, round length, island count, kits and refills;
     * "op" swaps the loot tables and adds refills; "normal" uses the defaults.
     */
    @Override
    protected List<Mode> modes() {
        return List.of(
            new Mode("normal", L.t("Обычный"), "<green>", Material.GRASS_BLOCK,
                List.of(L.t("Классический SkyWars"), L.t("Пополнение сундуков на 3:00 и 6:00"), L.t("15 минут")),
            null),
            new Mode("op", "OP", "<light_purple>", Material.ENCHANTED_GOLDEN_APPLE,
                List.of(L.t("Алмаз и незерит с зачарованиями"), L.t("Зачарованные яблоки, жемчуг, TNT, зелья"), L.t("Пополнение каждые 3 мин • 15 минут")),
                null),
            new Mode("duel", L.t("Дуэль"), "<red>", Material.IRON_SWORD,
                List.of(L.t("1 на 1 — два острова друг напротив друга"), L.t("Стартовый набор: меч, кирка, блоки"), L.t("5 минут")),
                null));
    }
    /**
     * Duel is capped at two players; the other modes return 0 and leave the limit to whatever the
     * base game does with that value.
     */
    @Override protected int maxPlayers() { return isMode("duel") ? 2 : 0; }
    /**
     * Duel rounds last 5 minutes whatever the size argument is; other modes return 0 for every
     * size.
     */
    @Override protected int minutesFor(String size) { return isMode("duel") ? 5 : 0; }

    /** Build/reset radius around center — must cover the whole arena. */
    protected int buildR = 55;

    // === Marker map variant ===

    private boolean setupMap() {
        // Each spawn marker is one coordinate array turned into a location by markerLoc; with no
        // spawn markers the method returns false and setup falls back to the built-in arena.
        List<int[]> sp = customMap.markers.getOrDefault("spawn", List.of());
        if (sp.isEmpty()) return false;
        int minY = Integer.MAX_VALUE;
        for (int[] b : sp) {
            Location l = markerLoc(b);
            // Spawns are passed through faceCenter before they are stored, so cage teleports
            // inherit that orientation.
            spawns.add(faceCenter(l));
            minY = Math.min(minY, l.getBlockY());
        }
        // Every block inside a chest marker box becomes a chest;
        // "center_chest" boxes get the better middle loot.
        for (String key : new String[]{"spawn_chest", "center_chest"}) {
            for (int[] b : customMap.markers.getOrDefault(key, List.of())) {
                Location c = mapCorner();
                // Marker boxes hold min x,y,z at indices 0–2 and max x,y,z at 3–5, relative to
                // mapCorner, with both ends inclusive. For example {0,0,0,1,0,0} yields two chest
                // blocks side by side.
                for (int x = b[0]; x <= b[3]; x++)
                for (int y = b[1]; y <= b[4]; y++)
                for (int z = b[2]; z <= b[5]; z++) {
                    Block blk = world.getBlockAt(c.getBlockX() + x, c.getBlockY() + y, c.getBlockZ() + z);
                    // An existing chest or trapped chest is left as is, and anything else becomes
                    // a plain chest; passing false skips physics updates for the placement.
                    if (blk.getType() != Material.CHEST && blk.getType() != Material.TRAPPED_CHEST)
                        blk.setType(Material.CHEST, false);
                    chests.add(blk);
                    if (key.equals("center_chest")) midChests.add(blk);
                }
            }
        }
        // The void line sits 6 blocks below the map's corner.
        voidY = mapCorner().getBlockY() - 6;
        // Build and cleanup reach 12 blocks past the map's own radius, which canPlace, canBreak
        // and cleanupGame all rely on.
        buildR = customMap.radius() + 12;
        // Chests are filled before caging, so loot is in place when the cages open.
        fillChests();
        // Spawns are shuffled; in duel mode only the first spawn and the one
        // farthest from it are kept.
        List<Player> ps = alivePlayers();
        // Shuffling with the game's rnd varies spawn assignment between rounds.
        Collections.shuffle(spawns, rnd);
        if (isMode("duel") && spawns.size() > 2) {
            // b starts as the second shuffled spawn and is replaced by any spawn horizontally
            // farther from a. For example, with spawns 10 and 40 blocks from a, the duel keeps a
            // and the 40-block one.
            Location a = spawns.get(0), b = spawns.get(1);
            for (Location s : spawns) if (flatDist(s, a) > flatDist(b, a)) b = s;
            spawns.clear(); spawns.add(a); spawns.add(b);
        }
        // Same modulo assignment as the built-in path, so more players than spawns wrap around.
        for (int i = 0; i < ps.size(); i++) cage(ps.get(i), spawns.get(i % spawns.size()));
        return true;
    }

    // === Procedural archipelago (relative coordinates, builds via the arena) ===

    private void put(int dx, int y, int dz, Material m) { arena.set(blockAt(dx, y, dz), m); }

    /**
     * Builds an upside-down cone of discs: layer k's radius shrinks linearly from r, loses a
     * random 0 or 1 below the top and never drops under 1. With r=4 and depth=6, layer 0 is 4,
     * layer 3 is 2 or 1, and layer 6 is 1. Math.max(1, depth) avoids a division by zero when depth
     * is 0.
     */
    private void island(int cx, int cz, int r, int depth) {
        for (int k = 0; k <= depth; k++) {
            int rr = Math.max(1, r - (k * r / Math.max(1, depth)) - (k > 0 ? rnd.nextInt(2) : 0));
            for (int dx = -rr; dx <= rr; dx++)
            for (int dz = -rr; dz <= rr; dz++) if (inDisc(dx, dz, rr)) {
                // Layer 0 uses top, layers 1–2 use mid, and deeper layers use low with a 1-in-12
                // chance of coal ore per block.
                Material m = k == 0 ? style.top() : k < 3 ? style.mid()
                    : (rnd.nextInt(12) == 0 ? Material.COAL_ORE : style.low());
                put(cx + dx, baseY - k, cz + dz, m);
            }
        }
    }

    /**
     * Trunk occupies baseY+1 to baseY+4. Leaves fill 5x5 layers from baseY+3 to baseY+5 where
     * |ox|+|oz|+(h-3) ≤ 3, giving a corner-clipped square, then a diamond, then a plus shape. The
     * trunk column at h 3–4 is skipped so leaves never replace the log, while h 5 caps it.
     */
    private void tree(int x, int z) {
        for (int h = 1; h <= 4; h++) put(x, baseY + h, z, style.log());
        for (int ox = -2; ox <= 2; ox++)
        for (int oz = -2; oz <= 2; oz++)
        for (int h = 3; h <= 5; h++) {
            if (Math.abs(ox) + Math.abs(oz) + (h - 3) <= 3 && !(ox == 0 && oz == 0 && h < 5))
                put(x + ox, baseY + h, z + oz, style.leaves());
        }
    }

    /**
     * The chest sits one block above the island surface at baseY and is recorded through the arena
     * like every other built block.
     */
    private Block chest(int x, int z) {
        Block b = blockAt(x, baseY + 1, z);
        arena.set(b, Material.CHEST);
        return b;
    }

    @Override
    protected void setup() {
        // Default void line for built-in arenas; setupMap replaces it with a value derived from
        // the map corner.
        voidY = baseY - 25;
        // Falls back to the procedural arena both when no custom map is set and when the map has
        // no spawn markers.
        if (customMap == null || !setupMap()) setupBuiltIn();
        for (Player p : alivePlayers()) {
            // The kit selector goes in hotbar slot 4 for the countdown; begin clears inventories,
            // which removes it again.
            p.getInventory().setItem(4, kitSelector());
            makeBoard(p);
        }
        send(L.t("<yellow>Выбери набор: <white>ПКМ по луку <gray>в клетке. Клетки откроются через ") + countdownSeconds() + L.t(" сек."));
    }

    private void setupBuiltIn() {
        // Picks the palette before any block is placed, since island, tree and the core all read
        // style.
        style = STYLES.get(rnd.nextInt(STYLES.size()));
        send(L.t("<gold>Арена: <white>") + L.t(style.name()));
        // --- outer islands: one per player (4 to 12) ---
        int n = isMode("duel") ? 2 : Math.max(4, Math.min(12, alivePlayers().size()));
        for (int k = 0; k < n; k++) {
            // Islands are evenly spaced on a circle of radius ring(). With n=4 and ring 30, island
            // k=1 sits at angle π/2, i.e. offset (0, 30).
            double a = Math.PI * 2 * k / n;
            int cx = (int) Math.round(Math.cos(a) * ring());
            int cz = (int) Math.round(Math.sin(a) * ring());
            island(cx, cz, lucky() ? 7 : 4, lucky() ? 8 : 6);
            // starter chest beside the island center
            int ox = (int) Math.round(-Math.cos(a) * 2), oz = (int) Math.round(-Math.sin(a) * 2);
            chests.add(chest(cx - oz, cz + ox));
            if (lucky()) chests.add(chest(cx + oz, cz - ox)); // lucky = second starter chest
            if (rnd.nextBoolean()) tree(cx + oz, cz - ox);
            // Spawn is the block center on the island's top surface, in world coordinates offset
            // from center.
            spawns.add(faceCenter(new Location(world,
                center.getBlockX() + cx + 0.5, baseY + 1, center.getBlockZ() + cz + 0.5)));
        }
        // --- center: big island ---
        island(0, 0, lucky() ? 16 : 9, lucky() ? 12 : 9);
        // Middle chests sit 3 blocks diagonally from the center; lucky arenas add four more 7
        // blocks out on the axes. All of them go into midChests for the better loot.
        int[][] mids = lucky()
            ? new int[][]{{3, 3}, {-3, 3}, {3, -3}, {-3, -3}, {7, 0}, {-7, 0}, {0, 7}, {0, -7}}
            : new int[][]{{3, 3}, {-3, 3}, {3, -3}, {-3, -3}};
        for (int[] c : mids) { Block b = chest(c[0], c[1]); chests.add(b); midChests.add(b); }
        // The 3x3 core replaces the top layer at the center island's middle.
        for (int dx = -1; dx <= 1; dx++)
        for (int dz = -1; dz <= 1; dz++) put(dx, baseY, dz, style.core());
        // --- middle ring ---
        for (int k = 0; k < n; k++) {
            // The middle ring is rotated half a step from the outer islands and sits at 0.6 of the
            // ring radius. For n=4 and ring 30, k=0 is at π/4, giving round(cos(π/4)·18) = 13, so
            // the island is at (13, 13).
            double a = Math.PI * 2 * (k + 0.5) / n;
            int cx = (int) Math.round(Math.cos(a) * ring() * 0.6);
            int cz = (int) Math.round(Math.sin(a) * ring() * 0.6);
            island(cx, cz, lucky() ? 5 : 2, lucky() ? 5 : 3);
            // Lucky arenas put a chest on every middle island; otherwise only even-indexed ones
            // get one.
            if (lucky() || k % 2 == 0) { Block b = chest(cx, cz); chests.add(b); }
        }
        fillChests();
        List<Player> ps = alivePlayers();
        for (int i = 0; i < ps.size(); i++) cage(ps.get(i), spawns.get(i % spawns.size()));
    }

    // === Loot (OP loot only in OP mode, normal loot otherwise) ===

    private ItemStack it(Material m, int n) { return new ItemStack(m, n); }

    /**
     * Blocks (16–32) and beef (2–5) are always added; every other entry is a separate roll. The
     * mid flag upgrades sword and armor tiers and raises the pearl and apple odds.
     */
    private List<ItemStack> loot(boolean mid) {
        List<ItemStack> out = new ArrayList<>();
        out.add(it(rnd.nextBoolean() ? Material.COBBLESTONE : Material.OAK_PLANKS, 16 + rnd.nextInt(17)));
        out.add(it(Material.COOKED_BEEF, 2 + rnd.nextInt(4)));
        Material[] swords = mid ? new Material[]{Material.IRON_SWORD, Material.DIAMOND_SWORD}
            : new Material[]{Material.STONE_SWORD, Material.IRON_SWORD, Material.WOODEN_SWORD};
        // Sword chance is 2 in 3, since nextInt(3) > 0 excludes only one of the three outcomes.
        if (rnd.nextInt(3) > 0) out.add(it(swords[rnd.nextInt(swords.length)], 1));
        Material[][] armor = mid ? new Material[][]{
            {Material.IRON_HELMET, Material.DIAMOND_HELMET}, {Material.IRON_CHESTPLATE, Material.DIAMOND_CHESTPLATE},
            {Material.IRON_LEGGINGS, Material.DIAMOND_LEGGINGS}, {Material.IRON_BOOTS, Material.DIAMOND_BOOTS}
        } : new Material[][]{
            {Material.CHAINMAIL_HELMET, Material.IRON_HELMET}, {Material.CHAINMAIL_CHESTPLATE, Material.IRON_CHESTPLATE},
            {Material.CHAINMAIL_LEGGINGS, Material.IRON_LEGGINGS}, {Material.CHAINMAIL_BOOTS, Material.IRON_BOOTS}
        };
        // Each of the four armor slots rolls independently at 1 in 3, choosing either tier in that
        // slot's pair.
        for (Material[] slot : armor) if (rnd.nextInt(3) == 0) out.add(it(slot[rnd.nextInt(slot.length)], 1));
        if (rnd.nextInt(3) == 0) { out.add(it(Material.BOW, 1)); out.add(it(Material.ARROW, 6 + rnd.nextInt(10))); }
        if (rnd.nextInt(3) == 0) out.add(it(Material.SNOWBALL, 8 + rnd.nextInt(9)));
        if (rnd.nextInt(4) == 0) out.add(it(Material.IRON_PICKAXE, 1));
        // Pearl odds are 1 in 2 for middle chests and 1 in 6 otherwise.
        if (rnd.nextInt(mid ? 2 : 6) == 0) out.add(it(Material.ENDER_PEARL, 1));
        // Golden apple odds are 1 in 2 mid (1–2 apples) and 1 in 5 elsewhere (always 1).
        if (rnd.nextInt(mid ? 2 : 5) == 0) out.add(it(Material.GOLDEN_APPLE, 1 + (mid ? rnd.nextInt(2) : 0)));
        // Middle chests get an extra 50% roll for a Sharpness I–II diamond sword on top of the
        // normal sword roll.
        if (mid && rnd.nextBoolean()) {
            ItemStack s = it(Material.DIAMOND_SWORD, 1);
            s.addEnchantment(Enchantment.SHARPNESS, 1 + rnd.nextInt(2));
            out.add(s);
        }
        return out;
    }

    /**
     * Takes alternating Enchantment and level arguments; a level of 0 is skipped so callers can
     * pass random zero levels, and a trailing unpaired argument is ignored by the i + 1 bound. For
     * example, ench(BOW, POWER, 2, PUNCH, 0) yields a Power II bow with no Punch. Unsafe
     * enchanting allows levels above the vanilla maximum.
     */
    private ItemStack ench(Material m, Object... e) {
        ItemStack s = it(m, 1);
        for (int i = 0; i + 1 < e.length; i += 2)
            if ((int) e[i + 1] > 0) s.addUnsafeEnchantment((Enchantment) e[i], (int) e[i + 1]);
        return s;
    }

    private List<ItemStack> opLoot(boolean mid) {
        List<ItemStack> out = new ArrayList<>();
        out.add(it(rnd.nextBoolean() ? Material.STONE : Material.OAK_PLANKS, 32 + rnd.nextInt(33)));
        out.add(it(Material.COOKED_BEEF, 4 + rnd.nextInt(5)));
        // One Protection level (3–4 mid, 2–3 elsewhere) is shared by every armor piece this chest
        // rolls.
        int prot = mid ? 3 + rnd.nextInt(2) : 2 + rnd.nextInt(2);
        Material[][] armor = {
            {Material.DIAMOND_HELMET, Material.NETHERITE_HELMET},
            {Material.DIAMOND_CHESTPLATE, Material.NETHERITE_CHESTPLATE},
            {Material.DIAMOND_LEGGINGS, Material.NETHERITE_LEGGINGS},
            {Material.DIAMOND_BOOTS, Material.NETHERITE_BOOTS}
        };
        // Each armor slot drops at 1 in 2 for middle chests and 1 in 3 otherwise; netherite
        // appears only in middle chests, on a coin flip.
        for (Material[] slot : armor)
            if (rnd.nextInt(mid ? 2 : 3) == 0)
                out.add(ench(slot[mid && rnd.nextBoolean() ? 1 : 0], Enchantment.PROTECTION, prot));
        if (rnd.nextInt(3) > 0)
            out.add(ench(mid && rnd.nextBoolean() ? Material.NETHERITE_SWORD : Material.DIAMOND_SWORD,
                Enchantment.SHARPNESS, mid ? 4 + rnd.nextInt(2) : 2 + rnd.nextInt(3),
                Enchantment.FIRE_ASPECT, rnd.nextInt(3) == 0 ? 1 : 0));
        if (rnd.nextInt(3) == 0)
            out.add(ench(Material.DIAMOND_AXE, Enchantment.SHARPNESS, 3, Enchantment.EFFICIENCY, 3));
        if (rnd.nextInt(2) == 0) {
            out.add(ench(Material.BOW, Enchantment.POWER, mid ? 4 : 2 + rnd.nextInt(2),
                Enchantment.PUNCH, rnd.nextInt(2)));
            out.add(it(Material.ARROW, 16 + rnd.nextInt(17)));
        }
        // Golden apples (2–4) and snowballs (8–16) are guaranteed in every OP chest.
        out.add(it(Material.GOLDEN_APPLE, 2 + rnd.nextInt(3)));
        if (rnd.nextInt(mid ? 2 : 5) == 0) out.add(it(Material.ENCHANTED_GOLDEN_APPLE, 1));
        if (rnd.nextInt(2) == 0) out.add(it(Material.ENDER_PEARL, 1 + rnd.nextInt(mid ? 3 : 2)));
        if (rnd.nextInt(3) == 0) { out.add(it(Material.TNT, 4 + rnd.nextInt(5))); out.add(it(Material.FLINT_AND_STEEL, 1)); }
        if (rnd.nextInt(3) == 0) out.add(it(rnd.nextBoolean() ? Material.LAVA_BUCKET : Material.WATER_BUCKET, 1));
        if (rnd.nextInt(3) == 0) out.add(ench(Material.DIAMOND_PICKAXE, Enchantment.EFFICIENCY, 4));
        if (rnd.nextInt(3) == 0)
            out.add(potion(rnd.nextBoolean() ? PotionType.STRONG_SWIFTNESS : PotionType.STRONG_STRENGTH));
        if (rnd.nextInt(4) == 0) out.add(potion(PotionType.STRONG_HEALING));
        out.add(it(Material.SNOWBALL, 8 + rnd.nextInt(9)));
        return out;
    }

    /**
     * Vanilla splash potion of the given base type; the meta is written only when the item's meta
     * is a PotionMeta.
     */
    private ItemStack potion(PotionType type) {
        ItemStack s = it(Material.SPLASH_POTION, 1);
        if (s.getItemMeta() instanceof PotionMeta pm) { pm.setBasePotionType(type); s.setItemMeta(pm); }
        return s;
    }

    /**
     * Called after begin's clear and giveKit, which returns early in duel, so duel players end up
     * with exactly this fixed kit.
     */
    private void duelKit() {
        for (Player p : alivePlayers()) {
            p.getInventory().addItem(it(Material.STONE_SWORD, 1), it(Material.STONE_PICKAXE, 1),
                it(Material.OAK_PLANKS, 32), it(Material.COOKED_BEEF, 6));
            p.getInventory().setChestplate(it(Material.LEATHER_CHESTPLATE, 1));
        }
    }

    /**
     * Each chest is emptied and refilled. Every item gets a random slot, redrawn while occupied up
     * to 31 draws in total; if all draws hit occupied slots the last one is overwritten. Blocks
     * that are no longer chests are skipped.
     */
    private void fillChests() {
        for (Block b : chests) {
            if (!(b.getState() instanceof Chest c)) continue;
            Inventory inv = c.getBlockInventory();
            inv.clear();
            // Membership in midChests selects the middle loot tier for this chest.
            for (ItemStack s : chestLoot(midChests.contains(b))) {
                int guard = 0, slot;
                do { slot = rnd.nextInt(inv.getSize()); } while (inv.getItem(slot) != null && guard++ < 30);
                inv.setItem(slot, s);
            }
        }
    }

    /** Loot source; subclasses may swap in their own tables. */
    protected List<ItemStack> chestLoot(boolean mid) {
        return isMode("op") ? opLoot(mid) : loot(mid);
    }

    /** Loot-chest blocks of this round. */
    protected final List<Block> chestBlocks() { return chests; }

    @Override
    protected boolean canPlace(Player p, Block b) {
        // Placement is allowed only strictly between voidY and voidY+120 and within buildR
        // horizontally of the center. Built-in arenas with voidY = baseY-25 thus allow building
        // from 24 below to 94 above baseY.
        return b.getY() > voidY && b.getY() < voidY + 120
            && flatDist(b.getLocation(), center) < buildR;
    }

    @Override
    protected boolean canBreak(Block b) {
        // Chests can never be broken, so the chests list stays valid for refills and holograms.
        if (b.getType() == Material.CHEST || b.getType() == Material.TRAPPED_CHEST) return false;
        // Blocks recorded by the arena can always be broken; other blocks only on custom maps,
        // inside buildR and above the void line.
        if (arena.contains(b)) return true;
        // on custom maps: any block inside the build radius above the void line
        return customMap != null && flatDist(b.getLocation(), center) < buildR
            && b.getY() > voidY;
    }

    @Override
    protected void onBreak(BlockBreakEvent e) {
        // Normal drops and XP are suppressed; instead one item of the broken type goes straight to
        // the breaker. Grass is given as dirt, while leaves and blocks without an item form give
        // nothing.
        e.setDropItems(false);
        e.setExpToDrop(0);
        Material m = e.getBlock().getType();
        if (m == Material.GRASS_BLOCK) m = Material.DIRT;
        if (m.isItem() && !m.name().contains("LEAVES"))
            e.getPlayer().getInventory().addItem(new ItemStack(m));
    }

    // Explosions drop nothing and never destroy chests.
    @Override
    protected void onExplode(EntityExplodeEvent e) {
        // Zero yield means exploded blocks drop nothing; chests are removed from the block list so
        // loot chests survive.
        e.setYield(0);
        e.blockList().removeIf(b -> b.getType() == Material.CHEST || b.getType() == Material.TRAPPED_CHEST);
    }

    @Override
    protected void begin() {
        // Cages open before inventories are cleared; the clear also removes the kit selector
        // before the chosen kit is given.
        openCages();
        for (Player p : alivePlayers()) {
            p.getInventory().clear();
            giveKit(p);
        }
        String sub = isMode("duel") ? L.t("<white>Дуэль 1 на 1 — сбрось соперника!")
            : isMode("op") ? L.t("<light_purple>OP-лут! <white>Лутай и строй мост к центру")
            : L.t("<white>Лутай сундук и строй мост к центру!");
        titleAll(L.t("<gold><bold>SKYWARS"), sub, 50);
        // Runs after giveKit, so in duel this starter set is the only kit.
        if (isMode("duel")) duelKit();
    }

    @Override
    protected void tick() {
        // Void checks run every 4 ticks, i.e. five times a second.
        if (ticks % 4 != 0) return;
        for (Player p : alivePlayers()) {
            // Only players strictly below voidY count as fallen.
            if (p.getLocation().getY() >= voidY) continue;
            // A successful rescue skips both the kill credit and the elimination.
            if (saveFromVoid(p)) continue;
            // The last hitter within 10 seconds gets the kill, the score point and the onKill hook
            // before the victim is eliminated.
            Player k = recentHitter(p);
            if (k != null) {
                kills.merge(k.getUniqueId(), 1, Integer::sum);
                addScore(k, 1);
                Fx.sound(k, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.4f);
                onKill(k, p);
            }
            eliminate(p, k != null ? L.t("сброшен в пустоту игроком ") + k.getName() : L.t("упал в пустоту"));
        }
    }

    // === Chest refill schedule ===

    /** Refill moments in seconds; empty means no refills. */
    private int[] refills() {
        // Duel has no refills; OP refills at 3, 6, 9 and 12 minutes; normal at 3 and 6.
        if (isMode("duel")) return new int[0];
        if (isMode("op")) return new int[]{180, 360, 540, 720};
        return new int[]{180, 360};
    }

    /**
     * Returns the first refill strictly after the current whole second, or -1 when none remain.
     * For example, in normal mode t=200 gives 360, while t=360 already gives -1.
     */
    private int nextRefill() {
        int t = ticks / 20;
        for (int r : refills()) if (r > t) return r;
        return -1;
    }

    /**
     * Last refill second that has already fired; second() checks it so each refill runs at most
     * once even if second() is called again within the same whole second.
     */
    private int lastRefill = -1;

    @Override
    protected void second() {
        int t = ticks / 20;
        for (int r : refills()) {
            if (r == t && lastRefill != r) {
                lastRefill = r;
                fillChests();
                // drop the holograms; they come back when a chest is opened again
                for (TextDisplay d : chestHolo.values()) if (d.isValid()) d.remove();
                chestHolo.clear();
                titleAll("", L.t("<yellow><bold>Сундуки пополнены!"), 40);
                send(L.t("<yellow><bold>Все сундуки пополнены!"));
                soundAll(Sound.BLOCK_CHEST_OPEN, 1f, 1f);
            }
        }
        // Holograms and sidebars are refreshed every second, refill or not, so their countdowns
        // tick.
        updateChestHolos();
        for (Player p : online()) updateBoard(p);
    }

    /** Lethal damage: drops the inventory and credits the killer or the last hitter within 10 s. */
    @Override
    protected void onLethal(Player victim, Player killer) {
        // Without a direct killer, the credit falls back to the last hitter within 10 seconds.
        if (killer == null) killer = recentHitter(victim);
        Location at = victim.getLocation();
        // Everything except the kit selector is dropped at the death spot.
        for (ItemStack s : victim.getInventory().getContents())
            if (s != null && !s.getType().isAir() && !isSelector(s)) world.dropItemNaturally(at, s);
        // Clearing after the drop leaves the dropped copies as the only ones.
        victim.getInventory().clear();
        world.strikeLightningEffect(at);
        // Dying to your own damage gives no credit and uses the plain death message.
        if (killer != null && !killer.equals(victim)) {
            kills.merge(killer.getUniqueId(), 1, Integer::sum);
            addScore(killer, 1);
            Fx.sound(killer, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.4f);
            onKill(killer, victim);
            eliminate(victim, L.t("убит игроком ") + killer.getName());
        } else {
            eliminate(victim, L.t("погиб"));
        }
    }

    /** Player-vs-player hit: remember the attacker (fall-kill credit). */
    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        // Every PvP hit records who hit and when; tick and onLethal read these through
        // recentHitter for kill credit.
        lastHit.put(victim.getUniqueId(), attacker.getUniqueId());
        lastHitAt.put(victim.getUniqueId(), ticks);
        // After an arrow hit, tell the shooter how much health the victim has left.
        if (!(e.getDamager() instanceof Arrow)) return;
        // Deferred one tick because damage events fire before the damage is applied, so health is
        // read after the hit. Health is halved into hearts, e.g. 13.0 health shows "6.5 ❤".
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The victim may have left or been eliminated by the hit itself; in that case nothing
            // is sent.
            if (!victim.isOnline() || !isAliveP(victim)) return;
            attacker.sendMessage(Fx.mm("<white>" + Fx.esc(victim.getName())
                + L.t(" <gray>на <red>") + String.format(Locale.ROOT, "%.1f", victim.getHealth() / 2)
                + " \u2764"));
            Fx.sound(attacker, Sound.ENTITY_ARROW_HIT_PLAYER, 0.6f, 1f);
        });
    }

    /** Last player who hit {@code victim} within 10 seconds, if still online and alive. */
    private Player recentHitter(Player victim) {
        // Both the attacker and the tick of the hit are required; 200 ticks is the 10-second
        // window. The attacker must still be online and alive.
        UUID k = lastHit.get(victim.getUniqueId());
        Integer at = lastHitAt.get(victim.getUniqueId());
        if (k == null || at == null || ticks - at > 200) return null;
        Player p = Bukkit.getPlayer(k);
        return p != null && isAliveP(p) ? p : null;
    }

    /**
     * Only glass actually placed into air is recorded, so openCages never removes pre-existing map
     * blocks.
     */
    private final List<Block> cageBlocks = new ArrayList<>();
    private static final Material[] CAGES = {
        Material.GLASS, Material.LIGHT_BLUE_STAINED_GLASS, Material.LIME_STAINED_GLASS,
        Material.PINK_STAINED_GLASS, Material.YELLOW_STAINED_GLASS,
        Material.PURPLE_STAINED_GLASS, Material.ORANGE_STAINED_GLASS, Material.WHITE_STAINED_GLASS
    };

    /** 5-high glass shell 3 blocks above the spawn, opened by {@link #openCages}. */
    private void cage(Player p, Location spawn) {
        // Floor is 3 blocks above the spawn. The 3x3x5 box keeps the floor and roof layers, the
        // four edge-middle blocks on the three wall layers, and skips the corners and the player's
        // column. Each cage takes one random glass color.
        Material glass = CAGES[rnd.nextInt(CAGES.length)];
        Block floor = spawn.getBlock().getRelative(0, 3, 0);
        for (int dx = -1; dx <= 1; dx++)
        for (int dz = -1; dz <= 1; dz++)
        for (int dy = 0; dy <= 4; dy++) {
            boolean inside = dx == 0 && dz == 0 && dy >= 1 && dy <= 3;
            if (inside || (dy >= 1 && dy <= 3 && Math.abs(dx) + Math.abs(dz) == 2)) continue;
            Block b = floor.getRelative(dx, dy, dz);
            if (b.getType().isAir()) { arena.set(b, glass); cageBlocks.add(b); }
        }
        // The player stands on the cage floor, one block up at the block center.
        p.teleport(faceCenter(floor.getLocation().add(0.5, 1, 0.5)));
    }

    private void openCages() {
        // Only blocks still made of glass are cleared, without physics, so anything else that
        // replaced a cage block is left alone.
        for (Block b : cageBlocks) if (b.getType().name().contains("GLASS")) b.setType(Material.AIR, false);
        cageBlocks.clear();
        // Fall distance is reset so the drop from the cage floor does not hurt.
        for (Player p : alivePlayers()) p.setFallDistance(0);
    }

    // === Kits (kit selector in the countdown) ===

    private record Kit(String id, String name, Material icon, String about) {}

    /**
     * Static, so choices are shared by every game instance and carried into later rounds; a player
     * without an entry gets "none".
     */
    private static final Map<UUID, String> KIT_CHOICE = new ConcurrentHashMap<>();

    /**
     * Kit ids must match the cases in giveKit; openKits has 14 slots, so the list can hold at most
     * 14 kits.
     */
    private List<Kit> kits() {
        return List.of(
            new Kit("none", L.t("Без набора"), Material.BARRIER, L.t("Только то, что найдёшь в сундуках")),
            new Kit("knight", L.t("Рыцарь"), Material.STONE_SWORD, L.t("Каменный меч и золотой шлем")),
            new Kit("archer", L.t("Лучник"), Material.BOW, L.t("Лук и 12 стрел")),
            new Kit("builder", L.t("Строитель"), Material.OAK_PLANKS, L.t("64 доски и каменная кирка")),
            new Kit("healer", L.t("Лекарь"), Material.GOLDEN_APPLE, L.t("2 взрывных зелья лечения и золотое яблоко")),
            new Kit("bomber", L.t("Подрывник"), Material.TNT, L.t("4 динамита и огниво")),
            new Kit("scout", L.t("Разведчик"), Material.FEATHER, L.t("2 взрывных зелья скорости и золотые ботинки")),
            new Kit("enderman", L.t("Странник Края"), Material.ENDER_PEARL, L.t("Эндер-жемчуг")),
            new Kit("fisher", L.t("Рыбак"), Material.FISHING_ROD, L.t("Удочка и 5 жареной трески")),
            new Kit("armorer", L.t("Бронник"), Material.GOLDEN_CHESTPLATE, L.t("Золотые нагрудник и поножи")),
            new Kit("snowman", L.t("Снеговик"), Material.SNOWBALL, L.t("16 снежков и железные ботинки")),
            new Kit("miner", L.t("Шахтёр"), Material.IRON_PICKAXE, L.t("Железная кирка с Эффективностью II и 16 камня"))
        );
    }

    /**
     * The selector is recognised by the presence of the "sw_kits" key in its persistent data, not
     * by its name or material.
     */
    private ItemStack kitSelector() {
        ItemStack it = new ItemStack(Material.BOW);
        ItemMeta m = it.getItemMeta();
        m.displayName(Fx.mm(L.t("<green><bold>Наборы <gray>(ПКМ)")).decoration(TextDecoration.ITALIC, false));
        m.getPersistentDataContainer().set(new NamespacedKey(plugin, "sw_kits"), PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(m);
        return it;
    }

    private boolean isSelector(ItemStack it) {
        return it != null && it.hasItemMeta()
            && it.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(plugin, "sw_kits"));
    }

    @Override
    protected void onCountdownInteract(PlayerInteractEvent e) {
        // Only the tagged bow reacts; the event is cancelled so using it opens the menu instead of
        // drawing the bow.
        if (!isSelector(e.getItem())) return;
        e.setCancelled(true);
        openKits(e.getPlayer());
    }

    private void openKits(Player p) {
        // Four-row menu; g.data maps each icon's raw slot to its kit id for onGuiClick.
        MiniGame.Gui g = gui("sw_kits", 4, L.t("<dark_gray>Наборы SkyWars"));
        String mine = KIT_CHOICE.getOrDefault(p.getUniqueId(), "none");
        int i = 0;
        // Columns 2–8 of rows 2 and 3, i.e. the inner slots, filled in kit order.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        for (Kit k : kits()) {
            ItemStack it = new ItemStack(k.icon());
            ItemMeta m = it.getItemMeta();
            boolean sel = k.id().equals(mine);
            m.displayName(Fx.mm((sel ? "<green><bold>" : "<yellow><bold>") + k.name())
                .decoration(TextDecoration.ITALIC, false));
            m.lore(List.of(Fx.mm("<gray>" + k.about()).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                Fx.mm(sel ? L.t("<green>✔ Выбран") : L.t("<yellow>Нажми, чтобы выбрать"))
                    .decoration(TextDecoration.ITALIC, false)));
            // All item flags are set so icons show only the name and lore.
            m.addItemFlags(ItemFlag.values());
            if (sel) m.setEnchantmentGlintOverride(true);
            it.setItemMeta(m);
            g.getInventory().setItem(slots[i], it);
            g.data.put(slots[i], k.id());
            i++;
        }
        p.openInventory(g.getInventory());
    }

    @Override
    protected void onGuiClick(Player p, MiniGame.Gui g, InventoryClickEvent e) {
        // Only slots with a kit id in g.data react; other clicks in the menu do nothing.
        if (g.kind.equals("sw_kits") && g.data.get(e.getRawSlot()) instanceof String id) {
            KIT_CHOICE.put(p.getUniqueId(), id);
            for (Kit k : kits()) if (k.id().equals(id))
                p.sendMessage(Fx.mm(L.t("<green>Набор выбран: <white>") + k.name()));
            Fx.sound(p, Sound.UI_BUTTON_CLICK, 1f, 1.3f);
            // During the countdown the menu reopens to move the highlight. Afterwards it just
            // closes, and because giveKit already ran, the stored choice applies from the next
            // round.
            if (isCountdown()) openKits(p); else p.closeInventory();
            return;
        }
    }

    /**
     * Custom splash potion: duration is sec·20 ticks and amp is zero-based, so amp 1 is level II;
     * color and name are set on the meta.
     */
    private ItemStack potion(PotionEffectType type, int amp, int sec, Color c, String name) {
        ItemStack s = new ItemStack(Material.SPLASH_POTION);
        if (s.getItemMeta() instanceof PotionMeta pm) {
            pm.addCustomEffect(new PotionEffect(type, sec * 20, amp), true);
            pm.setColor(c);
            pm.displayName(Fx.mm(name).decoration(TextDecoration.ITALIC, false));
            s.setItemMeta(pm);
        }
        return s;
    }

    private void giveKit(Player p) {
        // Duel kits come only from duelKit.
        if (isMode("duel")) return;
        PlayerInventory inv = p.getInventory();
        switch (KIT_CHOICE.getOrDefault(p.getUniqueId(), "none")) {
            case "knight" -> { inv.addItem(it(Material.STONE_SWORD, 1)); inv.setHelmet(it(Material.GOLDEN_HELMET, 1)); }
            case "archer" -> inv.addItem(it(Material.BOW, 1), it(Material.ARROW, 12));
            case "builder" -> inv.addItem(it(Material.OAK_PLANKS, 64), it(Material.STONE_PICKAXE, 1));
            case "healer" -> inv.addItem(potion(PotionEffectType.INSTANT_HEALTH, 0, 1, Color.RED, L.t("<white>Взрывное зелье лечения")),
                potion(PotionEffectType.INSTANT_HEALTH, 0, 1, Color.RED, L.t("<white>Взрывное зелье лечения")),
                it(Material.GOLDEN_APPLE, 1));
            case "bomber" -> inv.addItem(it(Material.TNT, 4), it(Material.FLINT_AND_STEEL, 1));
            case "scout" -> { inv.addItem(potion(PotionEffectType.SPEED, 1, 15, Color.AQUA, L.t("<white>Взрывное зелье скорости II")),
                potion(PotionEffectType.SPEED, 1, 15, Color.AQUA, L.t("<white>Взрывное зелье скорости II")));
                inv.setBoots(it(Material.GOLDEN_BOOTS, 1)); }
            case "enderman" -> inv.addItem(it(Material.ENDER_PEARL, 1));
            case "fisher" -> inv.addItem(it(Material.FISHING_ROD, 1), it(Material.COOKED_COD, 5));
            case "armorer" -> { inv.setChestplate(it(Material.GOLDEN_CHESTPLATE, 1));
                inv.setLeggings(it(Material.GOLDEN_LEGGINGS, 1)); }
            case "snowman" -> { inv.addItem(it(Material.SNOWBALL, 16)); inv.setBoots(it(Material.IRON_BOOTS, 1)); }
            case "miner" -> { ItemStack pk = it(Material.IRON_PICKAXE, 1);
                pk.addUnsafeEnchantment(Enchantment.EFFICIENCY, 2);
                inv.addItem(pk, it(Material.STONE, 16)); }
            default -> { } // "none" gives nothing
        }
    }

    /**
     * Loot chest to its hologram; entries appear on first opening and are dropped at each refill
     * and at cleanup.
     */
    private final Map<Block, TextDisplay> chestHolo = new HashMap<>();

    // === Chest holograms ===

    @Override
    protected void onInteract(PlayerInteractEvent e) {
        // Only right-clicks on a block can open a chest.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        // A loot chest gets a refill hologram the first time it is opened.
        if (!chests.contains(b) || chestHolo.containsKey(b)
            || b.getType() != Material.CHEST && b.getType() != Material.TRAPPED_CHEST) return;
        // Hovers 1.15 above the chest, faces the viewer, has a transparent background and is not
        // saved with the world; it is also added to spawned alongside the game's other entities.
        TextDisplay d = world.spawn(b.getLocation().add(0.5, 1.15, 0.5), TextDisplay.class, x -> {
            x.setBillboard(Display.Billboard.CENTER);
            x.setPersistent(false);
            x.setShadowed(true);
            x.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        });
        spawned.add(d);
        chestHolo.put(b, d);
        // fill in the text on the next tick, after the chest has been opened
        Bukkit.getScheduler().runTask(plugin, this::updateChestHolos);
    }

    /**
     * An empty chest shows an "empty" line plus the refill timer; a non-empty chest shows only the
     * timer. Both are blank once no refill is left. For example, next=360 at second 300 shows
     * fmt(60).
     */
    private void updateChestHolos() {
        int next = nextRefill();
        for (var en : chestHolo.entrySet()) {
            TextDisplay d = en.getValue();
            if (!d.isValid()) continue;
            // A block that is no longer a chest is treated as not empty.
            boolean empty = en.getKey().getState() instanceof Chest c && c.getBlockInventory().isEmpty();
            String timer = next > 0 ? "<white>" + fmt(next - ticks / 20) : "";
            String txt = empty ? L.t("<red><bold>Пусто!") + (timer.isEmpty() ? "" : "\n" + timer) : timer;
            d.text(Fx.mm(txt));
        }
    }

    // === Scoreboard ===

    private final Map<UUID, Integer> kills = new HashMap<>();
    /**
     * victim → last attacker, paired with lastHitAt (victim → tick of that hit).
     */
    private final Map<UUID, UUID> lastHit = new HashMap<>();
    private final Map<UUID, Integer> lastHitAt = new HashMap<>();
    private final Map<UUID, Scoreboard> boards = new HashMap<>();

    /**
     * Each player gets a private scoreboard with a sidebar objective "sw" and hidden score
     * numbers; updateBoard looks it up in boards.
     */
    private void makeBoard(Player p) {
        Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective o = sb.registerNewObjective("sw", Criteria.DUMMY,
            Fx.mm(boardTitle()));
        o.setDisplaySlot(DisplaySlot.SIDEBAR);
        o.numberFormat(NumberFormat.blank());
        boards.put(p.getUniqueId(), sb);
        p.setScoreboard(sb);
        updateBoard(p);
    }

    private String mapName() { return customMap != null ? customMap.name : L.t(style.name()); }

    /**
     * Lines are written top to bottom as entries "§l0", "§l1", …, with score lines.size()-i so the
     * first line is highest. With the current 13 lines, index 0 scores 13 and index 12 scores 1.
     */
    private void updateBoard(Player p) {
        Scoreboard sb = boards.get(p.getUniqueId());
        if (sb == null) return;
        Objective o = sb.getObjective("sw");
        if (o == null) return;
        List<String> lines = new ArrayList<>();
        lines.add("<gray>" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yy"))
            + " <dark_gray>FunPack");
        lines.add("");
        lines.add(L.t("<white>Следующее событие:"));
        int next = nextRefill();
        // Before the round goes live the cages line is shown; then the next refill countdown; once
        // no refills remain, the time left in the round.
        if (!isLive()) lines.add(L.t("<green>Клетки откроются"));
        else if (next > 0) lines.add(L.t("<green>Пополнение ") + fmt(next - ticks / 20));
        else lines.add(L.t("<green>Конец игры ") + fmt(timeLeft()));
        lines.add("");
        lines.add(L.t("<white>Игроков осталось: <green>") + alive.size());
        lines.add("");
        lines.add(L.t("<white>Убийства: <green>") + kills.getOrDefault(p.getUniqueId(), 0));
        lines.add("");
        lines.add(L.t("<white>Карта: <green>") + Fx.esc(mapName()));
        String mt = modeTitle();
        lines.add(L.t("<white>Режим: <green>") + (mt.isEmpty() ? L.t("Обычный") : mt));
        lines.add("");
        lines.add("<yellow>funpack.calvator");
        // Entries whose index is at or past the current line count are reset, so a shorter list
        // leaves no stale rows.
        for (String entry : new ArrayList<>(sb.getEntries()))
            if (entry.startsWith("§l") && Integer.parseInt(entry.substring(2)) >= lines.size())
                sb.resetScores(entry);
        for (int i = 0; i < lines.size(); i++) {
            Score s = o.getScore("§l" + i);
            s.setScore(lines.size() - i);
            // Empty lines are shown as a single space.
            s.customName(Fx.mm(lines.get(i).isEmpty() ? " " : lines.get(i)));
        }
    }

    @Override
    protected void cleanupGame() {
        // restore main scoreboards for anyone still holding the custom one
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        // A player is moved back to the main scoreboard only if still on this game's board,
        // leaving any other board they have since been given untouched.
        for (UUID id : boards.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.getScoreboard() == boards.get(id)) p.setScoreboard(main);
        }
        boards.clear();
        chestHolo.clear();
        // remove dropped items left around the arena
        for (Item i : world.getEntitiesByClass(Item.class))
            if (flatDist(i.getLocation(), center) < Math.max(ring(), buildR) + 40) i.remove();
    }
}
