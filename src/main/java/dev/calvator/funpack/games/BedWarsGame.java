/*
 * Runs a team BedWars round as a MiniGame subclass on a Bukkit/Paper server. setup builds teams
 * either from an authored map's markers or from a generated arena of islands around a centre, then
 * spawns shop villagers, generator holograms and each player's starting kit. After that, tick and
 * second drive resource drops, timed generator upgrades, team upgrades, traps, bridge eggs and
 * summoned mobs. Per-player purchase tiers and combat history are kept in maps keyed by UUID, and
 * the placed set is what the break, explosion and tower code consult. Every death goes through
 * death, which respawns a player whose bed still stands and eliminates the rest; checkWin or
 * timeUp then picks the winning team.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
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
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * BedWars: each team has an island with a bed, a resource generator and two shops.
 * Break enemy beds so they can no longer respawn; the last team standing wins.
 * A player killed without a bed is out for good.
 */
public final class BedWarsGame extends MiniGame {

    /**
     * Distance in blocks from the arena centre to each team island in the generated arena, along
     * the x or z axis; cleanupGame also uses it for its item sweep radius.
     */
    private static final int DIST = 38;

    /**
     * Fixed look of one team. letter is the short tag used in scoreboard prefixes and sidebar
     * rows, tc colours the scoreboard team, and the four materials give the team its wool, bed,
     * glass and terracotta.
     */
    private record TeamDef(String name, String color, String letter, NamedTextColor tc,
                           Material wool, Material bed, Material glass, Material clay, Color leather) {}

    /**
     * Built on every call, so the L.t strings are looked up again each time. Index order matters:
     * defIndex returns 0 to 3 into this list, and the generated arena gives team k the entry at
     * index k.
     */
    private static List<TeamDef> defs() {
        return List.of(
                new TeamDef(L.t("Красные"), "<red>", L.t("К"), NamedTextColor.RED, Material.RED_WOOL, Material.RED_BED, Material.RED_STAINED_GLASS, Material.RED_TERRACOTTA, Color.RED),
                new TeamDef(L.t("Синие"), "<blue>", L.t("С"), NamedTextColor.BLUE, Material.BLUE_WOOL, Material.BLUE_BED, Material.BLUE_STAINED_GLASS, Material.BLUE_TERRACOTTA, Color.BLUE),
                new TeamDef(L.t("Зелёные"), "<green>", L.t("З"), NamedTextColor.GREEN, Material.LIME_WOOL, Material.LIME_BED, Material.LIME_STAINED_GLASS, Material.LIME_TERRACOTTA, Color.LIME),
                new TeamDef(L.t("Жёлтые"), "<yellow>", L.t("Ж"), NamedTextColor.YELLOW, Material.YELLOW_WOOL, Material.YELLOW_BED, Material.YELLOW_STAINED_GLASS, Material.YELLOW_TERRACOTTA, Color.YELLOW));
    }

    /**
     * Runtime state of one team. members holds every UUID assigned to the team, including
     * eliminated ones; liveness is checked against the alive set wherever it matters.
     */
    private static final class Team {
        final TeamDef d;
        final Set<UUID> members = new HashSet<>();
        /**
         * Set after construction by base or setupMap, before any player is spawned; canPlace and
         * the trap and heal checks all measure distance from it.
         */
        Location spawn;       // player spawn (faces arena center)
        /**
         * Drop point for this team's iron, gold and forge emeralds in tick.
         */
        Location iron;
        Location shop;
        Location upgrades;
        /**
         * Both halves of the team bed. canBreak and onBreak test membership here, and the blocks
         * stay in the set after they are turned to air.
         */
        final Set<Block> bedBlocks = new HashSet<>();
        /**
         * Cleared when an enemy breaks the bed or when the final timed event fires. death reads it
         * to decide between a respawn and elimination.
         */
        boolean bed = true;
        // purchased upgrades
        boolean sharp;
        /**
         * Turns on base regeneration in upgradesTick. It is bought once and never switched off.
         */
        boolean healPool;
        int prot;        // 0..4 prot level applied to all armor pieces
        int haste;       // 0..2 team haste level
        int forge;       // 0..4 forge tier (spawn rate multiplier)
        /**
         * FIFO queue of trap ids, capped at three by buyUpgrade. upgradesTick polls from the head,
         * so traps fire in the order they were bought.
         */
        final java.util.Deque<String> traps = new java.util.ArrayDeque<>();
        /**
         * Tick count before which no trap of this team may fire; set to 600 ticks ahead each time
         * one fires.
         */
        int trapCooldownUntil;

        Team(TeamDef d) {
            this.d = d;
        }
    }

    /**
     * A diamond or emerald generator together with its two display entities.
     */
    private static final class Gen {
        final Location loc;
        final boolean diamond;
        /**
         * Seconds left until the next drop. second counts it down, and it may reach zero or below
         * for one call before it is reset.
         */
        int left;
        TextDisplay text;
        ItemDisplay block;
        /**
         * Accumulated Y rotation in radians for the floating block; spinHolograms adds 60 degrees
         * per call.
         */
        float angle;

        Gen(Location loc, boolean diamond) {
            this.loc = loc;
            this.diamond = diamond;
        }
    }

    /** Block palette for terrain. */
    private record Style(String name, Material base, Material under, Material center, Material diamondTop) {}

    /**
     * Palettes for the generated arena only; setup picks one at random. base is the island top,
     * under the underside, center the middle island top, and diamondTop the diamond islands.
     */
    private static final List<Style> STYLES = List.of(
            new Style("Классика", Material.END_STONE, Material.END_STONE, Material.STONE_BRICKS, Material.GRASS_BLOCK),
            new Style("Пустыня", Material.SMOOTH_SANDSTONE, Material.SANDSTONE, Material.CUT_RED_SANDSTONE, Material.SAND),
            new Style("Снега", Material.SNOW_BLOCK, Material.PACKED_ICE, Material.POLISHED_DIORITE, Material.SNOW_BLOCK),
            new Style("Незер", Material.POLISHED_BLACKSTONE_BRICKS, Material.BLACKSTONE, Material.CRIMSON_NYLIUM, Material.WARPED_NYLIUM),
            new Style("Кварц", Material.QUARTZ_BRICKS, Material.QUARTZ_BLOCK, Material.SMOOTH_QUARTZ, Material.MOSS_BLOCK));

    /**
     * Only matters in the generated arena. An authored map keeps this default because setupMap
     * never reads style.
     */
    private Style style = STYLES.get(0);

    /**
     * Order is fixed at setup and is the order used for the scoreboard team names bw0 to bw3, the
     * sidebar rows and the timeUp tie-break.
     */
    private final List<Team> teams = new ArrayList<>();
    private final Map<UUID, Team> teamOf = new HashMap<>();
    /**
     * Every block a player placed or that the game built for them. It is the only whitelist for
     * breaking and for explosion damage besides bed blocks.
     */
    private final Set<Block> placed = new HashSet<>();
    private final List<Gen> gens = new ArrayList<>();

    /**
     * Armour tier per player: 0 leather, 1 chainmail, 2 iron, 3 diamond. It applies to leggings
     * and boots only and is kept across deaths.
     */
    private final Map<UUID, Integer> armorTier = new HashMap<>();   // 0..3
    /**
     * Pickaxe and axe tiers index PICKS/AXES. A tier of 0 means no tool, and death lowers the tier
     * by one but never below 1.
     */
    private final Map<UUID, Integer> pickTier = new HashMap<>();    // 0..4
    private final Map<UUID, Integer> axeTier = new HashMap<>();     // 0..4
    private final Set<UUID> shears = new HashSet<>();
    /**
     * Victim UUID to the UUID of the last player who hit them, with the tick of that hit in
     * lastHitAt. Together they credit void and environment kills that happen within 200 ticks.
     */
    private final Map<UUID, UUID> lastHit = new HashMap<>();
    private final Map<UUID, Integer> lastHitAt = new HashMap<>();   // tick of the last hit
    /**
     * Players waiting out the five-second respawn as spectators. Many checks skip them: void
     * deaths, pickups, shop clicks, traps, mob targeting and being hit.
     */
    private final Set<UUID> respawning = new HashSet<>();
    private final Map<UUID, Integer> kills = new HashMap<>();
    private final Map<UUID, Integer> finals = new HashMap<>();
    private final Map<UUID, Integer> beds = new HashMap<>();
    /**
     * Last shop tab each player viewed, so reopening the shop or buying an item returns to the
     * same tab.
     */
    private final Map<UUID, String> shopTab = new HashMap<>();
    /**
     * Wall-clock milliseconds of each player's last fireball, for the 500 ms cooldown in
     * onInteract.
     */
    private final Map<UUID, Long> fireballCd = new HashMap<>();
    private final Map<org.bukkit.entity.Egg, Team> bridgeEggs = new HashMap<>();
    private final Map<org.bukkit.entity.Entity, Team> mobTeam = new HashMap<>();
    /**
     * Expiry tick for summoned mobs and also for bridge eggs. mobsTick and bridgeTick each remove
     * their own entries from it.
     */
    private final Map<org.bukkit.entity.Entity, Integer> mobUntil = new HashMap<>();
    /**
     * One private scoreboard per viewer, so updateBoard can mark the viewer's own team row.
     */
    private final Map<UUID, Scoreboard> boards = new HashMap<>();

    /**
     * Generator tiers run from 1 to 3 and are raised only by fireEvent. interval reads them for
     * the next countdown and ROMAN reads them for the hologram label.
     */
    private int diamondTier = 1;
    private int emeraldTier = 1;
    /**
     * Index of the next entry in events() that has not fired yet. It also chooses which countdown
     * the sidebar shows.
     */
    private int eventIdx;

    /**
     * Created in setup before any villager or special item is made. It tags villagers, special
     * shop items and bedbug snowballs with a string id.
     */
    private NamespacedKey key;
    /**
     * Players below this Y die in tick, and canPlace refuses blocks below it or more than 70 above
     * it. setup sets it to baseY - 20, and setupMap may lower it to 12 below the lowest spawn or
     * map corner.
     */
    private int voidY;

    public BedWarsGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override
    public String id() {
        return "bedwars";
    }

    @Override
    public String name() {
        return "BedWars";
    }

    @Override
    public String description() {
        return L.t("Защити свою кровать, сломай чужие. Без кровати не возродишься");
    }

    @Override
    public Material icon() {
        return Material.RED_BED;
    }

    @Override
    public boolean arenaGame() {
        return true;
    }

    @Override
    public int defaultMinutes() {
        return 30;
    }

    @Override
    protected GameMode gameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    protected Pvp pvp() {
        return Pvp.FULL;
    }

    @Override
    protected boolean envDamage(EntityDamageEvent e) {
        return true;
    }

    @Override
    protected boolean fallDamage() {
        return true;
    }

    @Override
    protected boolean lastStanding() {
        return false;
    }

    @Override
    protected boolean showScoreBar() {
        return false;
    }

    @Override
    protected boolean customMaps() {
        return true;
    }

    @Override
    protected boolean freeBlockUse() {
        return true;
    }

    @Override
    protected boolean allowContainers() {
        return true;
    }

    @Override
    protected boolean gameBar() {
        return false;
    }

    /**
     * Horizontal build radius from the centre for canPlace. It stays 58 in the generated arena; an
     * authored map sets it to the map radius plus 12.
     */
    private int buildR = 58;

    private record GameEvent(int at, String title) {}

    /**
     * Times are in seconds since the round began, compared against ticks / 20. They must stay in
     * ascending order, because second fires them in sequence through eventIdx.
     */
    private List<GameEvent> events() {
        return List.of(
                new GameEvent(300, L.t("Алмазы II")),
                new GameEvent(600, L.t("Изумруды II")),
                new GameEvent(900, L.t("Алмазы III")),
                new GameEvent(1200, L.t("Изумруды III")),
                new GameEvent(1500, L.t("Кровати сломаются")));
    }

    /**
     * idx is the position in events(), so both lists must be kept in the same order. Generator
     * tier raises take effect only when each generator next resets its countdown in second.
     */
    private void fireEvent(int idx) {
        switch (idx) {
            case 0 -> {
                diamondTier = 2;
                announce(L.t("<aqua>Алмазные генераторы — <yellow>уровень II"));
            }
            case 1 -> {
                emeraldTier = 2;
                announce(L.t("<green>Изумрудные генераторы — <yellow>уровень II"));
            }
            case 2 -> {
                diamondTier = 3;
                announce(L.t("<aqua>Алмазные генераторы — <yellow>уровень III"));
            }
            case 3 -> {
                emeraldTier = 3;
                announce(L.t("<green>Изумрудные генераторы — <yellow>уровень III"));
            }
            case 4 -> {
                // Teams whose bed is already gone are skipped. The others lose their bed flag and
                // both bed blocks without physics updates, so nothing drops. From then on every
                // death counts as final.
                for (Team t : teams) {
                    if (!t.bed) continue;
                    t.bed = false;
                    for (Block b : t.bedBlocks) b.setType(Material.AIR, false);
                }
                titleAll(L.t("<red><bold>КРОВАТИ УНИЧТОЖЕНЫ"), L.t("<white>Больше никто не возродится"), 60);
                soundAll(Sound.ENTITY_ENDER_DRAGON_GROWL, 0.8f, 1f);
                send(L.t("<red><bold>Все кровати уничтожены!"));
            }
        }
    }

    private void announce(String mm) {
        send("<bold>" + mm);
        soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.6f);
    }

    /** Seconds between spawns of a diamond or emerald generator at the current tier. */
    private int interval(boolean diamond) {
        int tier = diamond ? diamondTier : emeraldTier;
        if (diamond) return tier == 1 ? 30 : tier == 2 ? 23 : 12;
        return tier == 1 ? 65 : tier == 2 ? 50 : 35;
    }

    /** Team colour index guessed from a marker key, or {@code fallback}. */
    private static int defIndex(String key, int fallback) {
        if (key.contains("red") || key.contains("crimson")) return 0;
        if (key.contains("blue") || key.contains("warped")) return 1;
        if (key.contains("green") || key.contains("lime") || key.contains("enderman")) return 2;
        if (key.contains("yellow") || key.contains("shulker") || key.contains("basalt")) return 3;
        return fallback;
    }

    /** A walkable spot 2–4 blocks around {@code l}, away from {@code avoid}; otherwise two blocks east of {@code l}. */
    private Location freeNear(Location l, Location avoid) {
        for (int r = 2; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Skips the inner cells so that each pass of r looks only at the ring at
                    // exactly that distance, and closer rings are tried first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -1; dy <= 1; dy++) {
                        Block b = l.getBlock().getRelative(dx, dy, dz);
                        if (b.isPassable() && b.getRelative(BlockFace.UP).isPassable()
                                && b.getRelative(BlockFace.DOWN).getType().isSolid()
                                && (avoid == null || b.getLocation().distanceSquared(avoid) > 2.5)) {
                            return b.getLocation().add(0.5, 0, 0.5);
                        }
                    }
                }
            }
        }
        return l.clone().add(2, 0, 0);
    }

    // ---- authored map ---------------------------------------------------------

    private boolean setupMap(List<Player> ps, int nTeams) {
        List<String> keys = new ArrayList<>();
        for (String k : customMap.markers.keySet()) {
            if (!k.endsWith("_spawn")) continue;
            // Removes the six characters of "_spawn" to get the team prefix, for example
            // "red_spawn" gives "red".
            String t = k.substring(0, k.length() - 6);
            if (!t.equals("center") && !t.equals("diamond") && !t.equals("emerald") && !t.equals("waiting")
                    && customMap.markers.containsKey(t + "_bed")) keys.add(t);
        }
        if (keys.size() < 2) return false;
        // The alphabetical sort comes first, and List.sort is stable, so keys with the same colour
        // index keep their alphabetical order after the second sort by defIndex.
        Collections.sort(keys);
        keys.sort((a, b) -> Integer.compare(defIndex(a, 9), defIndex(b, 9)));
        nTeams = Math.min(nTeams, keys.size());
        List<TeamDef> ds = defs();
        Set<Integer> used = new HashSet<>();   // each team gets a distinct colour
        int minY = Integer.MAX_VALUE;

        Location c = mapCorner();
        for (int k = 0; k < nTeams; k++) {
            String key = keys.get(k);
            int di = defIndex(key, -1);
            // If the name has no colour, or its colour is already taken, the team gets the lowest
            // unused index. With at most four teams this always ends inside 0 to 3.
            if (di < 0 || used.contains(di)) {
                di = 0;
                while (used.contains(di)) di++;
            }
            used.add(di);
            Team t = new Team(ds.get(di));
            Location sp = markerLoc(customMap.markers.get(key + "_spawn").get(0));
            t.spawn = faceCenter(sp);
            t.iron = sp.clone();
            minY = Math.min(minY, sp.getBlockY());

            for (int[] b : customMap.markers.get(key + "_bed")) {
                // Each bed marker is a box of offsets from the map corner: indices 0 to 2 are the
                // minimum x, y, z and 3 to 5 the maximum. Every block in the box is checked for
                // bed data.
                for (int x = b[0]; x <= b[3]; x++) for (int y = b[1]; y <= b[4]; y++) for (int z = b[2]; z <= b[5]; z++) {
                    Block blk = world.getBlockAt(c.getBlockX() + x, c.getBlockY() + y, c.getBlockZ() + z);
                    if (blk.getBlockData() instanceof Bed bd) {
                        t.bedBlocks.add(blk);
                        // A foot half faces toward its head, so the partner is in the facing
                        // direction from a foot and in the opposite direction from a head. Adding
                        // both into the set keeps the pair even when the box covers only one half.
                        Block other = blk.getRelative(
                                bd.getPart() == Bed.Part.FOOT ? bd.getFacing() : bd.getFacing().getOppositeFace());
                        if (other.getBlockData() instanceof Bed) t.bedBlocks.add(other);
                    }
                }
            }
            if (t.bedBlocks.isEmpty()) {
                // No bed in the map yet — place one so the mode is playable.
                int[] b = customMap.markers.get(key + "_bed").get(0);
                Block foot = world.getBlockAt(c.getBlockX() + b[0], c.getBlockY() + b[1], c.getBlockZ() + b[2]);
                Block head = foot.getRelative(BlockFace.EAST);
                org.bukkit.block.data.type.Bed fd = (org.bukkit.block.data.type.Bed) t.d.bed().createBlockData();
                fd.setPart(org.bukkit.block.data.type.Bed.Part.FOOT);
                fd.setFacing(BlockFace.EAST);
                org.bukkit.block.data.type.Bed hd = (org.bukkit.block.data.type.Bed) t.d.bed().createBlockData();
                hd.setPart(org.bukkit.block.data.type.Bed.Part.HEAD);
                hd.setFacing(BlockFace.EAST);
                arena.set(foot, fd);
                arena.set(head, hd);
                t.bedBlocks.add(foot);
                t.bedBlocks.add(head);
            }
            // Shop markers are optional: fall back to the other shop marker or a free spot nearby.
            List<int[]> shop = customMap.markers.getOrDefault(key + "_item_shop", List.of());
            List<int[]> up = customMap.markers.getOrDefault(key + "_team_shop", List.of());
            // The item shop uses the item_shop marker, otherwise the team_shop marker, otherwise a
            // free spot near the spawn. The upgrades villager gets its own marker only when both
            // markers exist; in every other case it goes near the shop while avoiding the shop
            // itself. Example: only a team_shop marker exists, so the item shop stands on it and
            // the upgrades villager gets a free spot 2 to 4 blocks away.
            t.shop = shop.isEmpty() ? (up.isEmpty() ? freeNear(sp, null) : markerLoc(up.get(0))) : markerLoc(shop.get(0));
            t.upgrades = !up.isEmpty() && !shop.isEmpty() ? markerLoc(up.get(0)) : freeNear(t.shop, t.shop);
            spawnVillagers(t);
            teams.add(t);
        }

        for (int[] b : customMap.markers.getOrDefault("diamond_spawn", List.of()))
            gens.add(new Gen(markerLoc(b), true));
        for (int[] b : customMap.markers.getOrDefault("emerald_spawn", List.of()))
            gens.add(new Gen(markerLoc(b), false));

        // Sets voidY 12 blocks under the lower of the lowest team spawn and the map corner, so
        // maps built below the corner still have room before the void.
        voidY = Math.min(minY, mapCorner().getBlockY()) - 12;
        buildR = customMap.radius() + 12;
        assign(ps);
        return true;
    }

    /**
     * Round robin by list position: player i joins team i % teams. For example, 5 players and 3
     * teams give sizes 2, 2 and 1. ps is shuffled in setup, so teams are random.
     */
    private void assign(List<Player> ps) {
        for (int i = 0; i < ps.size(); i++) {
            Team t = teams.get(i % teams.size());
            t.members.add(ps.get(i).getUniqueId());
            teamOf.put(ps.get(i).getUniqueId(), t);
        }
    }

    /**
     * Spawns a stationary, invulnerable, silent villager that turns horizontally toward lookAt,
     * with a "ПКМ" text display 2.35 blocks above it. Both entities go into spawned.
     */
    private Villager villager(Location at, Location lookAt, String name, Villager.Profession prof) {
        Location l = at.clone();
        // setY(0) keeps the villager from tilting its head up or down when lookAt is at a
        // different height.
        if (lookAt != null) l.setDirection(lookAt.toVector().subtract(at.toVector()).setY(0));
        Villager v = world.spawn(l, Villager.class, e -> {
            e.setAI(false);
            e.setInvulnerable(true);
            e.setSilent(true);
            e.setPersistent(false);
            e.setCollidable(false);
            e.customName(Fx.mm(name));
            e.setCustomNameVisible(true);
            e.setProfession(prof);
            e.setVillagerLevel(5);
        });
        spawned.add(v);
        TextDisplay hint = world.spawn(l.clone().add(0, 2.35, 0), TextDisplay.class, d -> {
            d.text(Fx.mm(L.t("<yellow><bold>ПКМ")));
            d.setBillboard(Display.Billboard.CENTER);
            d.setPersistent(false);
            d.setShadowed(true);
            d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        });
        spawned.add(hint);
        return v;
    }

    /**
     * Tags the two villagers with "shop" and "upgrades". onEntityClick reads this tag, and any
     * other value, including none, opens the item shop.
     */
    private void spawnVillagers(Team t) {
        villager(t.shop, t.spawn, L.t("<aqua><bold>МАГАЗИН ПРЕДМЕТОВ"), Villager.Profession.WEAPONSMITH)
                .getPersistentDataContainer().set(key, PersistentDataType.STRING, "shop");
        villager(t.upgrades, t.spawn, L.t("<aqua><bold>УЛУЧШЕНИЯ КОМАНДЫ"), Villager.Profession.LIBRARIAN)
                .getPersistentDataContainer().set(key, PersistentDataType.STRING, "upgrades");
    }

    // ---- arena ---------------------------------------------------------------

    private void put(int dx, int y, int dz, Material m) {
        arena.set(blockAt(dx, y, dz), m);
    }

    /**
     * Converts centre-relative offsets to a world location centred in the block on x and z; y is
     * absolute.
     */
    private Location loc(double dx, double y, double dz) {
        return new Location(world, center.getBlockX() + dx + 0.5, y, center.getBlockZ() + dz + 0.5);
    }

    /** One team base: an 11x11 island at coordinate (cx, cz), facing the center. */
    private void base(Team t, int cx, int cz, int fx, int fz) {
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                // The outer ring of the 11x11 square is team wool, so a base's colour shows from a
                // distance.
                boolean edge = Math.abs(dx) == 5 || Math.abs(dz) == 5;
                put(cx + dx, baseY, cz + dz, edge ? t.d.wool() : style.base());
                // tapered underside
                for (int k = 1; k <= 3; k++) {
                    // Layer k below the top covers only cells within Chebyshev distance 5 - k,
                    // giving 9x9, 7x7 and 5x5 layers under the 11x11 top.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) <= 5 - k) {
                        put(cx + dx, baseY - k, cz + dz, style.under());
                    }
                }
            }
        }
        // bed at the far side
        int bx = cx - fx * 3, bz = cz - fz * 3;
        // Picks the facing so that the bed head points away from the centre. fz < 0 with fx = 0
        // falls to SOUTH.
        BlockFace face = fx > 0 ? BlockFace.WEST : fx < 0 ? BlockFace.EAST : fz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
        Block foot = blockAt(bx, baseY + 1, bz);
        Block head = foot.getRelative(face);
        org.bukkit.block.data.type.Bed fd = (org.bukkit.block.data.type.Bed) t.d.bed().createBlockData();
        fd.setPart(org.bukkit.block.data.type.Bed.Part.FOOT);
        fd.setFacing(face);
        org.bukkit.block.data.type.Bed hd = (org.bukkit.block.data.type.Bed) t.d.bed().createBlockData();
        hd.setPart(org.bukkit.block.data.type.Bed.Part.HEAD);
        hd.setFacing(face);
        arena.set(foot, fd);
        arena.set(head, hd);
        t.bedBlocks.add(foot);
        t.bedBlocks.add(head);

        t.spawn = faceCenter(loc(cx, baseY + 1, cz));
        t.iron = loc(cx + fx * 3, baseY + 1, cz + fz * 3);

        put(cx + fx * 3, baseY, cz + fz * 3, Material.IRON_BLOCK);

        int sx = cx + fz * 3, sz = cz - fx * 3;
        put(sx, baseY, sz, Material.EMERALD_BLOCK);
        t.shop = loc(sx, baseY + 1, sz);

        int ux = cx - fz * 3, uz = cz + fx * 3;
        put(ux, baseY, uz, Material.DIAMOND_BLOCK);
        t.upgrades = loc(ux, baseY + 1, uz);

        spawnVillagers(t);
    }

    /** A small round island at (cx, cz) with its own top and underside — for center and diamond islands. */
    private void smallIsland(int cx, int cz, int r, Material top) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (inDisc(dx, dz, r)) {
                put(cx + dx, baseY, cz + dz, top);
                put(cx + dx, baseY - 1, cz + dz, style.under());
            }
        }
    }

    // ---- lifecycle -------------------------------------------------------------

    @Override
    protected void setup() {
        // Must run before any villager or special item is created, because both write this key.
        key = new NamespacedKey(plugin, "bw");
        List<Player> ps = new ArrayList<>(alivePlayers());
        Collections.shuffle(ps, rnd);
        // With 2 or fewer players there are 2 teams; 3 players give 3 teams; 4 to 6 players give
        // (n + 1) / 2, so 4 gives 2, 5 gives 3 and 6 gives 3; 7 or more give 4. The next line
        // clamps the result to 2 to 4.
        int nTeams = ps.size() <= 2 ? 2 : ps.size() <= 6 ? Math.min(4, ps.size() == 3 ? 3 : (ps.size() + 1) / 2) : 4;
        nTeams = Math.max(2, Math.min(4, nTeams));

        // Default void level for the generated arena; setupMap replaces it when an authored map is
        // used.
        voidY = baseY - 20;
        if (customMap == null || !setupMap(ps, nTeams)) {
            List<TeamDef> ds = defs();
            style = STYLES.get(rnd.nextInt(STYLES.size()));
            send(L.t("<gold>Арена: <white>") + L.t(style.name()));
            // Team directions in a fixed order of east, west, south and north, so 2 teams face
            // each other across x and a third team sits on +z.
            int[][] dirs = nTeams == 2 ? new int[][]{{1, 0}, {-1, 0}} : nTeams == 3
                    ? new int[][]{{1, 0}, {-1, 0}, {0, 1}} : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int k = 0; k < nTeams; k++) {
                Team t = new Team(ds.get(k));
                base(t, dirs[k][0] * DIST, dirs[k][1] * DIST, -dirs[k][0], -dirs[k][1]);
                teams.add(t);
            }
            assign(ps);

            smallIsland(0, 0, 7, style.center());
            // Two emerald generators stand 3 blocks east and west of centre on the middle island,
            // each with an emerald block underneath.
            for (int[] e : new int[][]{{3, 0}, {-3, 0}}) {
                put(e[0], baseY, e[1], Material.EMERALD_BLOCK);
                gens.add(new Gen(loc(e[0], baseY + 1, e[1]), false));
            }
            // Four diamond islands of radius 3 sit on the diagonals at 20 blocks on each axis.
            for (int[] d : new int[][]{{20, 20}, {-20, 20}, {20, -20}, {-20, -20}}) {
                smallIsland(d[0], d[1], 3, style.diamondTop());
                put(d[0], baseY, d[1], Material.DIAMOND_BLOCK);
                gens.add(new Gen(loc(d[0], baseY + 1, d[1]), true));
            }
        }
        // Runs for both arena kinds, so generators from map markers also get a full first
        // countdown and a hologram.
        for (Gen g : gens) {
            g.left = interval(g.diamond);
            makeHologram(g);
        }

        for (Player p : ps) spawnAt(p);

        Map<Team, List<String>> names = new LinkedHashMap<>();
        // LinkedHashMap keeps the order of first appearance. The roster loop below goes by teams
        // order and uses an empty list for a team that got no players.
        for (Player p : ps) names.computeIfAbsent(teamOf.get(p.getUniqueId()), t -> new ArrayList<>()).add(p.getName());
        for (Team t : teams) {
            send(t.d.color() + "<bold>" + t.d.name() + "</bold><gray>: <white>"
                    + String.join(", ", names.getOrDefault(t, List.of())));
        }

        // Boards are made for everyone returned by online(), not only for living players, and only
        // after all teams have been filled.
        for (Player p : online()) makeBoard(p);
    }

    // ---- generator holograms ----------------------------------------------------

    private void makeHologram(Gen g) {
        // A text display 2.2 blocks up shows tier and countdown, and an item display 1.6 blocks up
        // shows the spinning block at 0.55 scale. Both are put in spawned.
        Location top = g.loc.clone().add(0, 2.2, 0);
        g.text = world.spawn(top, TextDisplay.class, d -> {
            d.setBillboard(Display.Billboard.CENTER);
            d.setPersistent(false);
            d.setShadowed(true);
            d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            d.setLineWidth(240);
        });
        spawned.add(g.text);
        g.block = world.spawn(g.loc.clone().add(0, 1.6, 0), ItemDisplay.class, d -> {
            d.setItemStack(new ItemStack(g.diamond ? Material.DIAMOND_BLOCK : Material.EMERALD_BLOCK));
            d.setPersistent(false);
            d.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(0.55f), new AxisAngle4f()));
            d.setTeleportDuration(0);
        });
        spawned.add(g.block);
        updateHologram(g);
    }

    /**
     * Indexed by generator tier 1 to 3; index 0 is unused.
     */
    private static final String[] ROMAN = {"", "I", "II", "III"};

    private void updateHologram(Gen g) {
        // Returns quietly once the display is gone or before it exists.
        if (g.text == null || !g.text.isValid()) return;
        int tier = g.diamond ? diamondTier : emeraldTier;
        String name = g.diamond ? L.t("<aqua><bold>Алмаз") : L.t("<dark_green><bold>Изумруд");
        // The countdown is clamped at 0 for display, because left can be 0 or below briefly before
        // second resets it.
        g.text.text(Fx.mm(L.t("<yellow>Уровень <red>") + ROMAN[tier] + "\n" + name + "\n"
                + L.t("<yellow>Появится через <red>") + Math.max(0, g.left) + L.t(" <yellow>сек")));
    }

    /**
     * Called every 10 ticks. Each call adds 60 degrees and lets the client blend over 10 ticks, so
     * a full turn takes 60 ticks. The bob moves up and down by 0.08 blocks with a period of 2π
     * seconds, about 6.3 s.
     */
    private void spinHolograms() {
        for (Gen g : gens) {
            if (g.block == null || !g.block.isValid()) continue;
            g.angle += Math.toRadians(60);
            // Smooth rotation + a small bob, interpolated every 10 ticks instead of teleporting.
            double bob = Math.sin(ticks / 20.0) * 0.08;
            // An interpolation delay of 0 with a duration equal to the call spacing makes each new
            // transformation ease in exactly until the next call arrives.
            g.block.setInterpolationDelay(0);
            g.block.setInterpolationDuration(10);
            g.block.setTransformation(new Transformation(new Vector3f(0, (float) bob, 0),
                    new AxisAngle4f(g.angle, 0, 1, 0), new Vector3f(0.55f), new AxisAngle4f()));
        }
    }

    // ---- gear -------------------------------------------------------------------

    private ItemStack leather(Material m, Team t) {
        ItemStack it = new ItemStack(m);
        if (it.getItemMeta() instanceof LeatherArmorMeta lm) {
            lm.setColor(t.d.leather());
            lm.setUnbreakable(true);
            lm.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_DYE);
            it.setItemMeta(lm);
        }
        return protect(it, t);
    }

    private ItemStack protect(ItemStack it, Team t) {
        // Enchants at the team's current level 1 to 4. Pieces made before an upgrade get the new
        // level only when equipArmor runs again.
        if (t != null && t.prot > 0) it.addUnsafeEnchantment(Enchantment.PROTECTION, t.prot);
        return it;
    }

    private static ItemStack unbreakable(ItemStack it) {
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            m.setUnbreakable(true);
            m.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            it.setItemMeta(m);
        }
        return it;
    }

    private ItemStack sword(Material m, Team t) {
        ItemStack s = unbreakable(new ItemStack(m));
        // Swords pick up team Sharpness when they are made, while buyUpgrade enchants swords that
        // already exist.
        if (t != null && t.sharp) s.addUnsafeEnchantment(Enchantment.SHARPNESS, 1);
        return s;
    }

    /**
     * Indexed by tier 1 to 4; index 0 stays null because tier 0 means no tool and callers check
     * tier > 0 first. The matching _EFF arrays give the Efficiency level per tier.
     */
    private static final Material[] PICKS = {null, Material.WOODEN_PICKAXE, Material.IRON_PICKAXE,
            Material.GOLDEN_PICKAXE, Material.DIAMOND_PICKAXE};
    private static final int[] PICK_EFF = {0, 1, 2, 3, 3};
    private static final Material[] AXES = {null, Material.WOODEN_AXE, Material.STONE_AXE,
            Material.IRON_AXE, Material.DIAMOND_AXE};
    private static final int[] AXE_EFF = {0, 1, 1, 2, 3};

    private ItemStack tool(Material m, int eff) {
        ItemStack s = unbreakable(new ItemStack(m));
        if (eff > 0) s.addUnsafeEnchantment(Enchantment.EFFICIENCY, eff);
        return s;
    }

    /**
     * Rebuilds all four armour slots from armorTier and team protection. The helmet and chestplate
     * are always leather, and tier 1 to 3 changes only the leggings and boots, replacing whatever
     * was there.
     */
    private void equipArmor(Player p) {
        Team t = teamOf.get(p.getUniqueId());
        if (t == null) return;
        PlayerInventory inv = p.getInventory();
        int tier = armorTier.getOrDefault(p.getUniqueId(), 0);
        inv.setHelmet(leather(Material.LEATHER_HELMET, t));
        inv.setChestplate(leather(Material.LEATHER_CHESTPLATE, t));
        Material[] legs = {Material.LEATHER_LEGGINGS, Material.CHAINMAIL_LEGGINGS,
                Material.IRON_LEGGINGS, Material.DIAMOND_LEGGINGS};
        Material[] boots = {Material.LEATHER_BOOTS, Material.CHAINMAIL_BOOTS,
                Material.IRON_BOOTS, Material.DIAMOND_BOOTS};
        inv.setLeggings(tier == 0 ? leather(legs[0], t) : protect(unbreakable(new ItemStack(legs[tier])), t));
        inv.setBoots(tier == 0 ? leather(boots[0], t) : protect(unbreakable(new ItemStack(boots[tier])), t));
    }

    /**
     * Clears the whole inventory, so currency and bought blocks are lost. Then it gives the wooden
     * sword in slot 0, armour, and the kept pickaxe, axe and shears at their current tiers.
     */
    private void kit(Player p) {
        Team t = teamOf.get(p.getUniqueId());
        PlayerInventory inv = p.getInventory();
        inv.clear();
        inv.setItem(0, sword(Material.WOODEN_SWORD, t));
        equipArmor(p);
        int pick = pickTier.getOrDefault(p.getUniqueId(), 0);
        if (pick > 0) inv.addItem(tool(PICKS[pick], PICK_EFF[pick]));
        int axe = axeTier.getOrDefault(p.getUniqueId(), 0);
        if (axe > 0) inv.addItem(tool(AXES[axe], AXE_EFF[axe]));
        if (shears.contains(p.getUniqueId())) inv.addItem(unbreakable(new ItemStack(Material.SHEARS)));
    }

    /**
     * Restores full health, food, fire and fall state, strips all potion effects, and re-kits the
     * player at the team spawn. Players with no team are left untouched.
     */
    private void spawnAt(Player p) {
        Team t = teamOf.get(p.getUniqueId());
        if (t == null) return;
        p.setGameMode(GameMode.SURVIVAL);
        p.teleport(t.spawn);
        p.setHealth(maxHealth(p));
        p.setFoodLevel(20);
        p.setFireTicks(0);
        p.setFallDistance(0);
        // Iterates over a copy, so removing effects never changes the collection being walked.
        for (PotionEffect e : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(e.getType());
        kit(p);
    }

    // ---- generators tick ----------------------------------------------------------

    private void drop(Location l, Material m, int cap) {
        int near = 0;
        for (org.bukkit.entity.Entity e : world.getNearbyEntities(l, 1.5, 1.5, 1.5)) {
            if (e instanceof org.bukkit.entity.Item i && i.getItemStack().getType() == m) near += i.getItemStack().getAmount();
        }
        if (near >= cap) return;
        org.bukkit.entity.Item i = world.dropItem(l.clone().add(0, 0.3, 0), new ItemStack(m));
        i.setVelocity(new Vector(0, 0.05, 0));
    }

    /** Forge multiplies spawn speed: it shortens the iron/gold interval. */
    private int forgeTicks(Team t, int base) {
        // Forge 0, 1, 2, 3 and 4 give multipliers 1, 1.5, 2, 2 and 3. With base 20 the iron
        // interval becomes 20, 13, 10, 10 and 7 ticks; with base 160 gold becomes 160, 107, 80, 80
        // and 53. The result is never below 4.
        double mult = t.forge >= 4 ? 3.0 : t.forge >= 2 ? 2.0 : t.forge >= 1 ? 1.5 : 1.0;
        return Math.max(4, (int) Math.round(base / mult));
    }

    @Override
    protected void tick() {
        // Resource piles: the rates advance every tick so a forge upgrade takes effect
        // immediately instead of waiting for the old interval to run out.
        for (Team t : teams) {
            if (ticks % forgeTicks(t, 20) == 0) drop(t.iron, Material.IRON_INGOT, 48);
            if (ticks % forgeTicks(t, 160) == 0) drop(t.iron, Material.GOLD_INGOT, 16);
            // From forge tier 3 the base also drops an emerald every 1200 ticks, with at most 2
            // lying near it.
            if (t.forge >= 3 && ticks % 1200 == 0) drop(t.iron, Material.EMERALD, 2);
        }
        if (ticks % 10 == 0) spinHolograms();
        bridgeTick();
        if (ticks % 4 == 0) {
            for (Player p : alivePlayers()) {
                if (respawning.contains(p.getUniqueId())) continue;
                // Checked every 4 ticks for living, non-respawning players. Falling below voidY
                // counts as death, credited to the last hitter if that hit came within the
                // previous 200 ticks.
                if (p.getLocation().getY() < voidY) {
                    UUID k = lastHit.get(p.getUniqueId());
                    Integer at = lastHitAt.get(p.getUniqueId());
                    Player killer = k != null && at != null && ticks - at < 200 ? Bukkit.getPlayer(k) : null;
                    death(p, killer);
                }
            }
        }
    }

    @Override
    protected void second() {
        int t = ticks / 20;
        List<GameEvent> ev = events();
        // A while loop so that several overdue events fire in one call when their times have
        // already passed.
        while (eventIdx < ev.size() && t >= ev.get(eventIdx).at()) {
            fireEvent(eventIdx++);
        }

        for (Gen g : gens) {
            g.left--;
            // The tier is read at reset, so a tier raise changes the countdown only after the
            // current one ends. For example, a tier 1 diamond generator at 10 seconds left still
            // drops after those 10, then waits 23.
            if (g.left <= 0) {
                drop(g.loc, g.diamond ? Material.DIAMOND : Material.EMERALD, g.diamond ? 4 : 2);
                g.left = interval(g.diamond);
            }
            updateHologram(g);
        }
        upgradesTick();
        mobsTick();

        for (Player p : online()) updateBoard(p);
    }

    // ---- building / breaking ---------------------------------------------------------

    @Override
    protected boolean onPickup(Player p, org.bukkit.entity.Item item) {
        // Spectators waiting to respawn cannot pick anything up.
        return !respawning.contains(p.getUniqueId());
    }

    @Override
    protected boolean allowDrop(Player p, ItemStack it) {
        // Players may throw away only the four currencies; everything else is refused.
        Material m = it.getType();
        return m == Material.IRON_INGOT || m == Material.GOLD_INGOT
                || m == Material.DIAMOND || m == Material.EMERALD;
    }

    @Override
    protected boolean canPlace(Player p, Block b) {
        // A block is allowed only inside a vertical window of 70 blocks above voidY and within
        // buildR horizontally of the centre.
        if (b.getY() < voidY || b.getY() > voidY + 70) return false;
        if (flatDist(b.getLocation(), center) > buildR) return false;
        // Keep team spawns and generators free.
        for (Team t : teams) {
            // Squared distance below 2.5 from the block centre refuses the blocks at the spawn and
            // the 8 blocks around it at spawn level. A block 2 away has squared distance 4 and is
            // allowed. Generators use 4, which refuses those within 2 blocks.
            if (t.spawn.distanceSquared(b.getLocation().add(0.5, 0, 0.5)) < 2.5) return false;
        }
        for (Gen g : gens) {
            if (g.loc.distanceSquared(b.getLocation().add(0.5, 0, 0.5)) < 4) return false;
        }
        return true;
    }

    @Override
    protected void onPlace(BlockPlaceEvent e) {
        Block b = e.getBlockPlaced();
        if (b.getType() == Material.TNT) {
            Player p = e.getPlayer();
            // On the next tick the TNT block is swapped for primed TNT with a 52-tick fuse,
            // credited to the placer. If the block was already changed by then, nothing spawns.
            // TNT is not added to placed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (b.getType() != Material.TNT) return;
                b.setType(Material.AIR, false);
                TNTPrimed tnt = world.spawn(b.getLocation().add(0.5, 0, 0.5), TNTPrimed.class, x -> {
                    x.setFuseTicks(52);
                    x.setSource(p);
                });
                spawned.add(tnt);
            });
            return;
        }
        // Every other placed block is recorded, which makes it breakable and open to explosion
        // damage.
        placed.add(b);
    }

    @Override
    protected boolean canBreak(Block b) {
        if (placed.contains(b)) return true;
        // Beds may be broken; onBreak decides what happens.
        for (Team t : teams) if (t.bedBlocks.contains(b)) return true;
        return false;
    }

    @Override
    protected void onBreak(BlockBreakEvent e) {
        // Nothing drops and no experience is given; placed blocks are refunded by hand below.
        e.setDropItems(false);
        e.setExpToDrop(0);
        Block b = e.getBlock();
        // remove both tests the set and drops the entry, so a block stops being a placed block
        // once it is broken.
        if (placed.remove(b)) {
            Material m = b.getType();
            // Return the block to the builder as a placeable item, except glass.
            if (m.isItem() && !m.name().contains("GLASS")) {
                e.getPlayer().getInventory().addItem(new ItemStack(m));
            }
            return;
        }
        for (Team t : teams) {
            if (!t.bedBlocks.contains(b)) continue;
            Team mine = teamOf.get(e.getPlayer().getUniqueId());
            // Breaking your own bed is cancelled with a message, and the bed stays in place.
            if (mine == t) {
                e.setCancelled(true);
                Fx.actionBar(e.getPlayer(), L.t("<red>Это твоя кровать — защищай её!"));
                return;
            }
            t.bed = false;
            // Both halves are set to air without physics, so neither half drops a bed item. The
            // breaker gets a bed stat and 2 score.
            for (Block bb : t.bedBlocks) bb.setType(Material.AIR, false);
            send("<bold>" + L.t("<white>КРОВАТЬ СЛОМАНА > ") + t.d.color()
                    + L.t("Кровать команды «") + t.d.name() + L.t("»</bold> <gray>сломал ")
                    + (mine != null ? mine.d.color() : "") + Fx.esc(e.getPlayer().getName()));
            soundAll(Sound.ENTITY_ENDER_DRAGON_GROWL, 0.6f, 1.2f);
            for (UUID id : t.members) {
                Player m = Bukkit.getPlayer(id);
                if (m != null) Fx.title(m, L.t("<red><bold>КРОВАТЬ СЛОМАНА"), L.t("<white>Больше не возродишься"), 5, 50, 10);
            }
            beds.merge(e.getPlayer().getUniqueId(), 1, Integer::sum);
            addScore(e.getPlayer(), 2);
            // checkWin counts teams with living members, not beds, so this only ends the round if
            // team membership has already narrowed to one.
            checkWin();
            return;
        }
    }

    @Override
    protected void onExplode(EntityExplodeEvent e) {
        // A yield of 0 means destroyed blocks drop nothing.
        e.setYield(0);
        boolean fireball = e.getEntity() instanceof org.bukkit.entity.Fireball;
        // removeIf returning true keeps the block. Only placed blocks can be destroyed, and of
        // those glass and obsidian always survive, while end stone survives fireballs but not TNT.
        e.blockList().removeIf(b -> {
            if (!placed.contains(b)) return true;
            Material m = b.getType();
            if (m.name().endsWith("_STAINED_GLASS") || m == Material.GLASS) return true;
            // Obsidian and glass resist every blast; end stone resists fireballs.
            if (m == Material.OBSIDIAN) return true;
            return fireball && m == Material.END_STONE;
        });
        // Blocks still in the list will be destroyed, so they stop being tracked as placed.
        placed.removeAll(e.blockList());
    }

    // ---- shop -------------------------------------------------------------

    /** A shop entry; the id is the value stored on its button. */
    private record Buy(String id, String name, ItemStack icon, Material cost, int price, String note,
                       boolean maxed) {}

    /**
     * Tab ids in button order; openShop puts tab i in slot i and its marker pane in slot 9 + i.
     */
    private static final String[] TABS = {"quick", "blocks", "melee", "armor", "tools", "ranged", "potions", "utility"};

    private String tabName(String tab) {
        return switch (tab) {
            case "quick" -> L.t("Быстрая покупка");
            case "blocks" -> L.t("Блоки");
            case "melee" -> L.t("Ближний бой");
            case "armor" -> L.t("Броня");
            case "tools" -> L.t("Инструменты");
            case "ranged" -> L.t("Дальний бой");
            case "potions" -> L.t("Зелья");
            default -> L.t("Полезное");
        };
    }

    private Material tabIcon(String tab) {
        return switch (tab) {
            case "quick" -> Material.NETHER_STAR;
            case "blocks" -> Material.TERRACOTTA;
            case "melee" -> Material.GOLDEN_SWORD;
            case "armor" -> Material.CHAINMAIL_BOOTS;
            case "tools" -> Material.STONE_PICKAXE;
            case "ranged" -> Material.BOW;
            case "potions" -> Material.BREWING_STAND;
            default -> Material.TNT;
        };
    }

    /**
     * Ids must match cases in buy; any id it does not know gives null and is skipped. Quick
     * purchase lists 21 ids, exactly the number of item slots in openShop.
     */
    private List<String> tabItems(String tab) {
        return switch (tab) {
            case "quick" -> List.of("wool", "stone_sword", "chain", "pickaxe", "bow", "speed", "tnt",
                    "planks", "iron_sword", "iron_armor", "shears", "arrows", "jump", "fireball",
                    "endstone", "gapple", "axe", "pearl", "ladder", "invis", "bridge_egg");
            case "blocks" -> List.of("wool", "clay", "glass", "endstone", "ladder", "planks", "obsidian");
            case "melee" -> List.of("stone_sword", "iron_sword", "diamond_sword", "kb_stick");
            case "armor" -> List.of("chain", "iron_armor", "diamond_armor");
            case "tools" -> List.of("shears", "pickaxe", "axe");
            case "ranged" -> List.of("arrows", "bow", "bow_power", "bow_punch");
            case "potions" -> List.of("speed", "jump", "invis");
            default -> List.of("gapple", "bedbug", "golem", "fireball", "tnt", "pearl", "bridge_egg", "tower");
        };
    }

    private static ItemStack named(ItemStack it, String name) {
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            m.displayName(Fx.mm(name).decoration(TextDecoration.ITALIC, false));
            it.setItemMeta(m);
        }
        return it;
    }

    /**
     * Stores id under key in the item's persistent data. specialOf reads it back in onInteract and
     * onLaunch to recognise fireballs, golems, towers, bridge eggs and bedbugs.
     */
    private ItemStack special(Material m, String id, String name) {
        ItemStack it = named(new ItemStack(m), name);
        ItemMeta meta = it.getItemMeta();
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
        it.setItemMeta(meta);
        return it;
    }

    private String specialOf(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * sec is converted to ticks, and amp is the zero-based amplifier, so amp 1 is level II.
     */
    private ItemStack potion(String name, Color c, PotionEffectType type, int amp, int sec) {
        ItemStack it = new ItemStack(Material.POTION);
        PotionMeta pm = (PotionMeta) it.getItemMeta();
        pm.addCustomEffect(new PotionEffect(type, sec * 20, amp), true);
        pm.setColor(c);
        pm.displayName(Fx.mm(name).decoration(TextDecoration.ITALIC, false));
        it.setItemMeta(pm);
        return it;
    }

    /** The only place shop entries are defined. */
    private Buy buy(String id, Player p) {
        Team t = teamOf.get(p.getUniqueId());
        UUID u = p.getUniqueId();
        return switch (id) {
            case "wool" -> new Buy(id, L.t("Шерсть"), new ItemStack(t.d.wool(), 16), Material.IRON_INGOT,
                    4, L.t("Быстрый мост к любому острову"), false);
            case "clay" -> new Buy(id, L.t("Терракота"), new ItemStack(t.d.clay(), 16), Material.IRON_INGOT,
                    12, L.t("Прочнее шерсти"), false);
            case "glass" -> new Buy(id, L.t("Взрывоустойчивое стекло"), new ItemStack(t.d.glass(), 4),
                    Material.IRON_INGOT, 12, L.t("Не ломается от TNT и огненных шаров"), false);
            case "endstone" -> new Buy(id, L.t("Эндерняк"), new ItemStack(Material.END_STONE, 12),
                    Material.IRON_INGOT, 24, L.t("Крепкий блок для защиты кровати"), false);
            case "ladder" -> new Buy(id, L.t("Лестница"), new ItemStack(Material.LADDER, 8),
                    Material.IRON_INGOT, 4, L.t("Чтобы спасти котика с дерева"), false);
            case "planks" -> new Buy(id, L.t("Доски"), new ItemStack(Material.OAK_PLANKS, 16),
                    Material.GOLD_INGOT, 4, L.t("Хорошо защищает кровать"), false);
            case "obsidian" -> new Buy(id, L.t("Обсидиан"), new ItemStack(Material.OBSIDIAN, 4),
                    Material.EMERALD, 4, L.t("Самая надёжная защита кровати"), false);
            case "stone_sword" -> new Buy(id, L.t("Каменный меч"), new ItemStack(Material.STONE_SWORD),
                    Material.IRON_INGOT, 10, "", false);
            case "iron_sword" -> new Buy(id, L.t("Железный меч"), new ItemStack(Material.IRON_SWORD),
                    Material.GOLD_INGOT, 7, "", false);
            case "diamond_sword" -> new Buy(id, L.t("Алмазный меч"), new ItemStack(Material.DIAMOND_SWORD),
                    Material.EMERALD, 4, "", false);
            case "kb_stick" -> {
                ItemStack s = new ItemStack(Material.STICK);
                s.addUnsafeEnchantment(Enchantment.KNOCKBACK, 1);
                yield new Buy(id, L.t("Палка-отбрасывалка"), s, Material.GOLD_INGOT, 5, L.t("Отбрасывание I"), false);
            }
            case "chain" -> new Buy(id, L.t("Кольчужная броня"), new ItemStack(Material.CHAINMAIL_BOOTS),
                    Material.IRON_INGOT, 24, L.t("Поножи и ботинки навсегда"), armorTier.getOrDefault(u, 0) >= 1);
            case "iron_armor" -> new Buy(id, L.t("Железная броня"), new ItemStack(Material.IRON_BOOTS),
                    Material.GOLD_INGOT, 12, L.t("Поножи и ботинки навсегда"), armorTier.getOrDefault(u, 0) >= 2);
            case "diamond_armor" -> new Buy(id, L.t("Алмазная броня"), new ItemStack(Material.DIAMOND_BOOTS),
                    Material.EMERALD, 6, L.t("Поножи и ботинки навсегда"), armorTier.getOrDefault(u, 0) >= 3);
            case "shears" -> new Buy(id, L.t("Ножницы"), new ItemStack(Material.SHEARS), Material.IRON_INGOT,
                    20, L.t("Режут шерсть. Остаются навсегда"), shears.contains(u));
            // The next tier is capped at 4. Tiers 1 and 2 cost 10 iron, tier 3 costs 3 gold and
            // tier 4 costs 6 gold. At tier 4 the entry is maxed and still shows tier IV.
            case "pickaxe" -> {
                int tier = pickTier.getOrDefault(u, 0);
                int next = Math.min(4, tier + 1);
                Material cost = next <= 2 ? Material.IRON_INGOT : Material.GOLD_INGOT;
                int price = next <= 2 ? 10 : next == 3 ? 3 : 6;
                yield new Buy(id, L.t("Кирка") + " " + ROMAN_T[next], tool(PICKS[next], PICK_EFF[next]),
                        cost, price, L.t("Улучшается. После смерти — на уровень ниже"), tier >= 4);
            }
            case "axe" -> {
                int tier = axeTier.getOrDefault(u, 0);
                int next = Math.min(4, tier + 1);
                Material cost = next <= 2 ? Material.IRON_INGOT : Material.GOLD_INGOT;
                int price = next <= 2 ? 10 : next == 3 ? 3 : 6;
                yield new Buy(id, L.t("Топор") + " " + ROMAN_T[next], tool(AXES[next], AXE_EFF[next]),
                        cost, price, L.t("Улучшается. После смерти — на уровень ниже"), tier >= 4);
            }
            case "arrows" -> new Buy(id, L.t("Стрелы"), new ItemStack(Material.ARROW, 8), Material.GOLD_INGOT, 2, "", false);
            case "bow" -> new Buy(id, L.t("Лук"), unbreakable(new ItemStack(Material.BOW)), Material.GOLD_INGOT, 12, "", false);
            case "bow_power" -> {
                ItemStack b = unbreakable(new ItemStack(Material.BOW));
                b.addUnsafeEnchantment(Enchantment.POWER, 1);
                yield new Buy(id, L.t("Лук (Сила I)"), b, Material.GOLD_INGOT, 20, "", false);
            }
            case "bow_punch" -> {
                ItemStack b = unbreakable(new ItemStack(Material.BOW));
                b.addUnsafeEnchantment(Enchantment.POWER, 1);
                b.addUnsafeEnchantment(Enchantment.PUNCH, 1);
                yield new Buy(id, L.t("Лук (Сила I, Откидывание I)"), b, Material.EMERALD, 6, "", false);
            }
            case "speed" -> new Buy(id, L.t("Зелье скорости II (45 сек)"),
                    potion(L.t("<white>Зелье скорости II"), Color.AQUA, PotionEffectType.SPEED, 1, 45), Material.EMERALD, 1, "", false);
            case "jump" -> new Buy(id, L.t("Зелье прыгучести V (45 сек)"),
                    potion(L.t("<white>Зелье прыгучести V"), Color.LIME, PotionEffectType.JUMP_BOOST, 4, 45), Material.EMERALD, 1, "", false);
            case "invis" -> new Buy(id, L.t("Зелье невидимости (30 сек)"),
                    potion(L.t("<white>Зелье невидимости"), Color.GRAY, PotionEffectType.INVISIBILITY, 0, 30), Material.EMERALD, 2, L.t("Тебя не видно, но броня видна"), false);
            case "gapple" -> new Buy(id, L.t("Золотое яблоко"), new ItemStack(Material.GOLDEN_APPLE), Material.GOLD_INGOT, 3, L.t("Лечит и даёт поглощение"), false);
            case "bedbug" -> new Buy(id, L.t("Чешуйница"), special(Material.SNOWBALL, "bedbug", L.t("<white>Чешуйница")), Material.IRON_INGOT, 24, L.t("Брось — появится чешуйница и нападёт на врагов (15 сек)"), false);
            case "golem" -> new Buy(id, L.t("Защитник мечты"), special(Material.IRON_GOLEM_SPAWN_EGG, "golem", L.t("<white>Защитник мечты")), Material.IRON_INGOT, 120, L.t("Железный голем защищает базу 2 минуты"), false);
            case "fireball" -> new Buy(id, L.t("Огненный шар"), special(Material.FIRE_CHARGE, "fireball", L.t("<white>Огненный шар")), Material.IRON_INGOT, 40, L.t("ПКМ — запустить. Ломает поставленные блоки"), false);
            case "tnt" -> new Buy(id, L.t("Динамит"), new ItemStack(Material.TNT), Material.GOLD_INGOT, 4, L.t("Поджигается сразу после установки"), false);
            case "pearl" -> new Buy(id, L.t("Эндер-жемчуг"), new ItemStack(Material.ENDER_PEARL), Material.EMERALD, 4, L.t("Телепорт туда, куда упадёт"), false);
            case "bridge_egg" -> new Buy(id, L.t("Мост-яйцо"), special(Material.EGG, "bridge_egg", L.t("<white>Мост-яйцо")), Material.EMERALD, 1, L.t("Брось — за яйцом построится мост"), false);
            case "tower" -> new Buy(id, L.t("Компактная башня"), special(Material.CHEST, "tower", L.t("<white>Компактная башня")), Material.IRON_INGOT, 24, L.t("ПКМ по блоку — мгновенная башня с лестницей"), false);
            default -> null;
        };
    }

    /**
     * Roman labels for levels 1 to 4; index 0 is empty.
     */
    private static final String[] ROMAN_T = {"", "I", "II", "III", "IV"};

    /**
     * Sums only the main storage slots, leaving armour and offhand out, so price checks ignore
     * currency held in the offhand.
     */
    private int count(Player p, Material m) {
        int n = 0;
        for (ItemStack s : p.getInventory().getStorageContents()) {
            if (s != null && s.getType() == m) n += s.getAmount();
        }
        return n;
    }

    /**
     * Diamond and emerald choose a word form by n: 1, below 5, or otherwise. The default branch
     * covers emeralds and any other material.
     */
    private String costWord(Material m, int n) {
        return switch (m) {
            case IRON_INGOT -> "<white>" + n + L.t(" железа");
            case GOLD_INGOT -> "<gold>" + n + L.t(" золота");
            case DIAMOND -> "<aqua>" + n + (n == 1 ? L.t(" алмаз") : n < 5 ? L.t(" алмаза") : L.t(" алмазов"));
            default -> "<dark_green>" + n + (n == 1 ? L.t(" изумруд") : n < 5 ? L.t(" изумруда") : L.t(" изумрудов"));
        };
    }

    private static net.kyori.adventure.text.Component line(String mm) {
        return Fx.mm(mm).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * An unnamed filler item whose tooltip is hidden, used for decoration and spacing.
     */
    private ItemStack pane(Material m) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(net.kyori.adventure.text.Component.text(" "));
        meta.setHideTooltip(true);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Lays out the eight tab buttons in row 0, an indicator row under them with the active tab
     * lime, and up to 21 entries in the inner 7x3 block. g.data maps each button slot to its id
     * for onGuiClick.
     */
    private void openShop(Player p, String tab) {
        Team t = teamOf.get(p.getUniqueId());
        if (t == null) return;
        shopTab.put(p.getUniqueId(), tab);
        MiniGame.Gui g = gui("bw_shop", 6, L.t("<dark_gray>") + tabName(tab));
        Inventory inv = g.getInventory();

        for (int i = 0; i < TABS.length; i++) {
            ItemStack it = new ItemStack(tabIcon(TABS[i]));
            ItemMeta m = it.getItemMeta();
            m.displayName(line("<green>" + tabName(TABS[i])));
            m.lore(List.of(line(L.t("<yellow>Нажми, чтобы открыть"))));
            m.addItemFlags(ItemFlag.values());
            it.setItemMeta(m);
            inv.setItem(i, it);
            g.data.put(i, "tab:" + TABS[i]);

            inv.setItem(9 + i, pane(TABS[i].equals(tab) ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE));
        }
        inv.setItem(8, pane(Material.BLACK_STAINED_GLASS_PANE));
        inv.setItem(17, pane(Material.GRAY_STAINED_GLASS_PANE));

        List<String> items = tabItems(tab);
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41,
                42, 43};
        for (int i = 0; i < items.size() && i < slots.length; i++) {
            Buy b = buy(items.get(i), p);
            if (b == null) continue;
            ItemStack show = b.icon().clone();
            ItemMeta m = show.getItemMeta();
            boolean can = count(p, b.cost()) >= b.price();
            // Maxed and affordable entries are green and the rest red; the lore below gives the
            // exact reason.
            m.displayName(line((b.maxed() ? "<green>" : (can ? "<green>" : "<red>")) + b.name()));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(line(L.t("<gray>Стоимость: ") + costWord(b.cost(), b.price())));
            if (show.getAmount() > 1) lore.add(line(L.t("<gray>Количество: <white>") + show.getAmount()));
            lore.add(net.kyori.adventure.text.Component.empty());
            if (!b.note().isEmpty()) {
                lore.add(line("<gray>" + b.note()));
                lore.add(net.kyori.adventure.text.Component.empty());
            }
            if (b.maxed()) lore.add(line(L.t("<green>Уже куплено")));
            else if (can) lore.add(line(L.t("<yellow>Нажми, чтобы купить!")));
            else lore.add(line(L.t("<red>Не хватает: ") + costWord(b.cost(), b.price() - count(p, b.cost()))));
            m.lore(lore);
            m.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            show.setItemMeta(m);
            inv.setItem(slots[i], show);
            g.data.put(slots[i], b.id());
        }
        p.openInventory(inv);
    }

    /**
     * Checks the storage count first, then removes exactly price items of that type from the
     * inventory.
     */
    private boolean pay(Player p, Material cost, int price) {
        if (count(p, cost) < price) {
            Fx.sound(p, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 0.6f);
            p.sendMessage(Fx.mm(L.t("<red>Не хватает! Нужно ещё ") + costWord(cost, price - count(p, cost))));
            return false;
        }
        p.getInventory().removeItem(new ItemStack(cost, price));
        return true;
    }

    /**
     * The steps run in order: refuse maxed items, refuse a full inventory, take payment, apply the
     * item, then redraw the shop on the remembered tab so that prices and colours update.
     */
    private void purchase(Player p, String id) {
        Buy b = buy(id, p);
        if (b == null) return;
        if (b.maxed()) {
            Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
            p.sendMessage(Fx.mm(L.t("<red>Уже куплено!")));
            return;
        }
        // Full inventory — block the purchase before taking payment, but only where the item
        // would actually have to fit into a free slot. Armour swaps in place and therefore
        // works even with a full inventory.
        if (p.getInventory().firstEmpty() < 0
                && !id.endsWith("armor") && !id.equals("chain")) {
            // Allowed only if a similar stack can take the whole amount. For example, 50 of the
            // same wool plus a 16 pack makes 66, which is over 64, so the purchase is refused.
            boolean stack = false;
            for (ItemStack s : p.getInventory().getStorageContents()) {
                if (s != null && s.isSimilar(b.icon()) && s.getAmount() + b.icon().getAmount() <= s.getMaxStackSize())
                    stack = true;
            }
            if (!stack) { p.sendMessage(Fx.mm(L.t("<red>Инвентарь полон!"))); return; }
        }
        if (!pay(p, b.cost(), b.price())) return;

        UUID u = p.getUniqueId();
        Team t = teamOf.get(u);
        PlayerInventory inv = p.getInventory();
        switch (id) {
            case "chain" -> { armorTier.put(u, 1); equipArmor(p); }
            // Using max keeps a diamond buyer from being lowered, although the maxed flag already
            // hides iron once the tier is 2 or more.
            case "iron_armor" -> { armorTier.put(u, Math.max(2, armorTier.getOrDefault(u, 0))); equipArmor(p); }
            case "diamond_armor" -> { armorTier.put(u, 3); equipArmor(p); }
            case "shears" -> { shears.add(u); inv.addItem(unbreakable(new ItemStack(Material.SHEARS))); }
            case "pickaxe", "axe" -> {
                Map<UUID, Integer> tiers = id.equals("pickaxe") ? pickTier : axeTier;
                int next = Math.min(4, tiers.getOrDefault(u, 0) + 1);
                tiers.put(u, next);
                String suffix = id.equals("pickaxe") ? "_PICKAXE" : "_AXE";
                int slot = -1;
                // Removes every item whose type ends in the suffix and remembers the first slot,
                // so the new tool takes the old one's place. "_AXE" does not match pickaxes, since
                // their names have K before AXE.
                for (int i = 0; i < inv.getSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    if (s != null && s.getType().name().endsWith(suffix)) { if (slot < 0) slot = i; inv.setItem(i, null); }
                }
                ItemStack tl = id.equals("pickaxe") ? tool(PICKS[next], PICK_EFF[next]) : tool(AXES[next], AXE_EFF[next]);
                if (slot >= 0) inv.setItem(slot, tl); else inv.addItem(tl);
            }
            case "stone_sword", "iron_sword", "diamond_sword" -> {
                // A bought sword replaces the wooden sword if one is held, otherwise it is added.
                // Either way the team's Sharpness is applied.
                int ws = inv.first(Material.WOODEN_SWORD);
                ItemStack s = sword(b.icon().getType(), t);
                if (ws >= 0) inv.setItem(ws, s); else inv.addItem(s);
            }
            default -> inv.addItem(b.icon().clone());
        }
        Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.6f);
        p.sendMessage(Fx.mm(L.t("<green>Ты купил <gold>") + b.name()));
        openShop(p, shopTab.getOrDefault(u, "quick"));
    }

    // ---- team upgrades shop ----------------------------------------------------------

    private record Up(String id, Material icon, String name, String about, int price,
                      boolean maxed, String level) {}

    /**
     * Prices in diamonds indexed by the current level, so the next level's price is COST[level].
     * For example, prot 2 costs 8 for level III. The maxed check keeps the index inside the array.
     */
    private static final int[] PROT_COST = {2, 4, 8, 16};
    private static final int[] FORGE_COST = {2, 4, 6, 8};
    private static final int[] HASTE_COST = {2, 4};

    /**
     * Upgrade entries in fixed order for upSlots. level is the next level's numeral, and price is
     * 0 once maxed.
     */
    private List<Up> upgrades(Team t) {
        List<Up> list = new ArrayList<>();
        list.add(new Up("sharp", Material.IRON_SWORD, L.t("Острые мечи"),
                L.t("Острота I на все мечи команды"), 4, t.sharp, ""));
        list.add(new Up("prot", Material.IRON_CHESTPLATE, L.t("Укреплённая броня"),
                L.t("Защита на всю броню команды"), t.prot >= 4 ? 0 : PROT_COST[t.prot], t.prot >= 4,
                ROMAN_T[Math.min(4, t.prot + 1)]));
        list.add(new Up("haste", Material.GOLDEN_PICKAXE, L.t("Маньяк-шахтёр"),
                L.t("Спешка для всей команды"), t.haste >= 2 ? 0 : HASTE_COST[t.haste], t.haste >= 2,
                ROMAN_T[Math.min(2, t.haste + 1)]));
        // The description shown is the one for the next forge tier; at tier 4 and above it stays
        // on the last entry.
        String[] forge = {L.t("Железная кузница: +50% ресурсов"), L.t("Золотая кузница: +100% ресурсов"),
                L.t("Изумрудная кузница: изумруды на базе"), L.t("Огненная кузница: +200% ресурсов")};
        list.add(new Up("forge", Material.FURNACE, L.t("Кузница"),
                forge[Math.min(3, t.forge)], t.forge >= 4 ? 0 : FORGE_COST[t.forge], t.forge >= 4,
                ROMAN_T[Math.min(4, t.forge + 1)]));
        list.add(new Up("heal", Material.BEACON, L.t("Лечебный источник"),
                L.t("Регенерация на базе"), 1, t.healPool, ""));
        return list;
    }

    private record Trap(String id, Material icon, String name, String about) {}

    private List<Trap> traps() {
        return List.of(
                new Trap("trap", Material.TRIPWIRE_HOOK, L.t("Это ловушка!"),
                        L.t("Слепота и замедление врагу на 8 сек")),
                new Trap("counter", Material.FEATHER, L.t("Контратака"),
                        L.t("Скорость и прыгучесть команде на 15 сек")),
                new Trap("alarm", Material.REDSTONE_TORCH, L.t("Тревога"),
                        L.t("Снимает невидимость и подсвечивает врага")),
                new Trap("fatigue", Material.IRON_PICKAXE, L.t("Усталость шахтёра"),
                        L.t("Утомление врагу на 10 сек")));
    }

    /**
     * The price of the next trap depends on the current queue size: 1, 2, then 4 diamonds.
     */
    private int trapCost(Team t) {
        // The queue gets more expensive as more traps wait to fire.
        return t.traps.size() == 0 ? 1 : t.traps.size() == 1 ? 2 : 4;
    }

    private void openUpgrades(Player p) {
        Team t = teamOf.get(p.getUniqueId());
        if (t == null) return;
        // Upgrades go in slots 10, 11, 12, 19 and 20, traps in 14, 15, 16 and 23, a filler row in
        // 27 to 35, and the three queue slots in 39 to 41. Only the upgrade and trap slots get
        // g.data entries.
        MiniGame.Gui g = gui("bw_up", 5, L.t("<dark_gray>Улучшения и ловушки"));
        Inventory inv = g.getInventory();
        int diamonds = count(p, Material.DIAMOND);

        int[] upSlots = {10, 11, 12, 19, 20};
        List<Up> ups = upgrades(t);
        for (int i = 0; i < ups.size(); i++) {
            Up u = ups.get(i);
            ItemStack it = new ItemStack(u.icon());
            ItemMeta m = it.getItemMeta();
            boolean can = diamonds >= u.price();
            m.displayName(line((u.maxed() || can ? "<green>" : "<red>") + u.name()
                    + (u.level().isEmpty() ? "" : " " + u.level())));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(line("<gray>" + u.about()));
            lore.add(net.kyori.adventure.text.Component.empty());
            if (u.maxed()) lore.add(line(L.t("<green>Максимальный уровень")));
            else {
                lore.add(line(L.t("<gray>Стоимость: ") + costWord(Material.DIAMOND, u.price())));
                lore.add(net.kyori.adventure.text.Component.empty());
                lore.add(line(can ? L.t("<yellow>Нажми, чтобы купить!") : L.t("<red>Не хватает алмазов")));
            }
            m.lore(lore);
            m.addItemFlags(ItemFlag.values());
            it.setItemMeta(m);
            inv.setItem(upSlots[i], it);
            g.data.put(upSlots[i], "up:" + u.id());
        }

        int[] trapSlots = {14, 15, 16, 23};
        List<Trap> tl = traps();
        int tc = trapCost(t);
        for (int i = 0; i < tl.size(); i++) {
            Trap tr = tl.get(i);
            ItemStack it = new ItemStack(tr.icon());
            ItemMeta m = it.getItemMeta();
            boolean full = t.traps.size() >= 3;
            boolean can = diamonds >= tc;
            m.displayName(line((full || !can ? "<red>" : "<green>") + tr.name()));
            List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            lore.add(line("<gray>" + tr.about()));
            lore.add(line(L.t("<gray>Срабатывает, когда враг заходит на базу")));
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.add(line(L.t("<gray>Стоимость: ") + costWord(Material.DIAMOND, tc)));
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.add(line(full ? L.t("<red>Очередь ловушек заполнена")
                    : can ? L.t("<yellow>Нажми, чтобы купить!") : L.t("<red>Не хватает алмазов")));
            m.lore(lore);
            m.addItemFlags(ItemFlag.values());
            it.setItemMeta(m);
            inv.setItem(trapSlots[i], it);
            g.data.put(trapSlots[i], "trap:" + tr.id());
        }

        // Queue display (read-only): three slots showing what is armed.
        for (int i = 27; i < 36; i++) inv.setItem(i, pane(Material.GRAY_STAINED_GLASS_PANE));
        List<String> q = new ArrayList<>(t.traps);
        // Queue slot i shows the trap at that position, or the price the trap would cost when
        // bought at that queue size.
        for (int i = 0; i < 3; i++) {
            ItemStack it;
            if (i < q.size()) {
                Trap tr = null;
                for (Trap x : tl) if (x.id().equals(q.get(i))) tr = x;
                it = new ItemStack(tr != null ? tr.icon() : Material.BARRIER);
                ItemMeta m = it.getItemMeta();
                m.displayName(line(L.t("<green>Ловушка №") + (i + 1) + ": " + (tr != null ? tr.name() : "")));
                m.addItemFlags(ItemFlag.values());
                it.setItemMeta(m);
            } else {
                it = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS);
                ItemMeta m = it.getItemMeta();
                m.displayName(line(L.t("<red>Ловушка №") + (i + 1) + L.t(": пусто")));
                m.lore(List.of(line(L.t("<gray>Следующая ловушка стоит ")
                        + costWord(Material.DIAMOND, i == 0 ? 1 : i == 1 ? 2 : 4))));
                it.setItemMeta(m);
            }
            inv.setItem(39 + i, it);
        }
        p.openInventory(inv);
    }

    /**
     * what carries a prefix: "up:" for a team upgrade and "trap:" for a trap. Both are paid in
     * diamonds from the buyer's own inventory, and the upgrades screen is redrawn at the end.
     */
    private void buyUpgrade(Player p, String what) {
        Team t = teamOf.get(p.getUniqueId());
        if (t == null) return;
        if (what.startsWith("up:")) {
            String id = what.substring(3);
            Up u = null;
            for (Up x : upgrades(t)) if (x.id().equals(id)) u = x;
            if (u == null || u.maxed()) { Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f); return; }
            if (!pay(p, Material.DIAMOND, u.price())) return;
            switch (id) {
                case "sharp" -> {
                    t.sharp = true;
                    // Enchants the swords living teammates already carry; swords made later get
                    // Sharpness from sword().
                    for (Player m : members(t)) for (ItemStack s : m.getInventory().getContents())
                        if (s != null && s.getType().name().endsWith("_SWORD"))
                            s.addUnsafeEnchantment(Enchantment.SHARPNESS, 1);
                }
                // Re-equipping rebuilds every living member's armour with the new protection
                // level.
                case "prot" -> { t.prot++; for (Player m : members(t)) equipArmor(m); }
                // haste and forge only raise the stored level. upgradesTick and tick apply them
                // from then on.
                case "haste" -> t.haste++;
                case "forge" -> t.forge++;
                case "heal" -> t.healPool = true;
            }
            for (Player m : members(t)) {
                m.sendMessage(Fx.mm(t.d.color() + Fx.esc(p.getName()) + L.t(" <green>купил улучшение <gold>")
                        + u.name() + (u.level().isEmpty() ? "" : " " + u.level())));
                Fx.sound(m, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.8f);
            }
        } else if (what.startsWith("trap:")) {
            if (t.traps.size() >= 3) {
                p.sendMessage(Fx.mm(L.t("<red>Очередь ловушек заполнена!")));
                return;
            }
            if (!pay(p, Material.DIAMOND, trapCost(t))) return;
            String id = what.substring(5);
            // The trap id comes from the button and is queued as given. Its display name is looked
            // up only for the message.
            t.traps.add(id);
            String nm = id;
            for (Trap x : traps()) if (x.id().equals(id)) nm = x.name();
            for (Player m : members(t)) {
                m.sendMessage(Fx.mm(t.d.color() + Fx.esc(p.getName()) + L.t(" <green>купил ловушку <gold>") + nm));
                Fx.sound(m, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.8f);
            }
        }
        openUpgrades(p);
    }

    /**
     * Online members who are still in the alive set. Players waiting to respawn are still
     * included, so callers skip them separately.
     */
    private List<Player> members(Team t) {
        List<Player> out = new ArrayList<>();
        for (UUID id : t.members) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && alive.contains(id)) out.add(p);
        }
        return out;
    }

    // ---- upgrade effects tick ------------------------------------------------------

    private void upgradesTick() {
        int now = ticks;
        for (Team t : teams) {
            for (Player m : members(t)) {
                if (respawning.contains(m.getUniqueId())) continue;
                if (t.haste > 0) {
                    m.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 50, t.haste - 1, true, false, true));
                }
                // 225 is 15 squared: regeneration applies within 15 blocks of the team spawn.
                if (t.healPool && m.getLocation().distanceSquared(t.spawn) < 225) {
                    m.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 50, 0, true, false, true));
                }
            }
            // No trap fires while the 30-second cooldown from the last one is running or the queue
            // is empty.
            if (t.traps.isEmpty() || now < t.trapCooldownUntil) continue;
            for (Player enemy : alivePlayers()) {
                Team et = teamOf.get(enemy.getUniqueId());
                if (et == null || et == t || respawning.contains(enemy.getUniqueId())) continue;
                if (!enemy.getWorld().equals(t.spawn.getWorld())) continue;
                // 144 is 12 squared: an enemy within 12 blocks of the spawn triggers the trap.
                if (enemy.getLocation().distanceSquared(t.spawn) > 144) continue;

                // Takes the oldest trap, starts the 600-tick cooldown, and applies it to this one
                // enemy. The break below makes sure at most one trap fires per team per second.
                String trap = t.traps.poll();
                t.trapCooldownUntil = now + 600;
                switch (trap) {
                    case "trap" -> {
                        // 160 ticks is 8 seconds of Blindness and Slowness II.
                        enemy.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 160, 0));
                        enemy.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 160, 1));
                    }
                    case "counter" -> {
                        for (Player m : members(t)) {
                            if (m.getLocation().distanceSquared(t.spawn) < 625) {
                                m.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 0));
                                m.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 300, 1));
                            }
                        }
                    }
                    case "alarm" -> {
                        enemy.removePotionEffect(PotionEffectType.INVISIBILITY);
                        enemy.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0));
                    }
                    case "fatigue" -> {
                        enemy.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 200, 0));
                    }
                }
                Fx.title(enemy, L.t("<red><bold>ЛОВУШКА!"), L.t("<white>Ты попал в ловушку команды ") + t.d.color() + t.d.name(), 5, 40, 10);
                for (Player m : members(t)) {
                    Fx.title(m, L.t("<red><bold>ЛОВУШКА СРАБОТАЛА!"), et.d.color() + Fx.esc(enemy.getName()) + L.t(" <white>на твоей базе"), 5, 50, 10);
                    Fx.sound(m, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.5f);
                }
                break;
            }
        }
    }

    // ---- shop clicks / use -----------------------------------------------------------

    @Override
    protected void onEntityClick(Player p, org.bukkit.entity.Entity e) {
        // Only villagers react, and not for players who are eliminated or waiting to respawn. Any
        // villager without the upgrades tag opens the item shop.
        if (!(e instanceof Villager) || !isAliveP(p) || respawning.contains(p.getUniqueId())) return;
        String kind = e.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if ("upgrades".equals(kind)) openUpgrades(p);
        else openShop(p, shopTab.getOrDefault(p.getUniqueId(), "quick"));
    }

    @Override
    protected void onGuiClick(Player p, MiniGame.Gui g, InventoryClickEvent e) {
        // Looks up the raw slot in the GUI's button map. Filler panes and empty slots have no
        // String entry and are ignored.
        Object o = g.data.get(e.getRawSlot());
        if (!(o instanceof String s)) return;
        if (g.kind.equals("bw_shop")) {
            if (s.startsWith("tab:")) {
                Fx.sound(p, Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
                openShop(p, s.substring(4));
            } else purchase(p, s);
        } else if (g.kind.equals("bw_up")) {
            buyUpgrade(p, s);
        }
    }

    /**
     * Takes one item from the hand that was used. Reducing the count to 0 empties the slot.
     */
    private void consumeHand(Player p, org.bukkit.inventory.EquipmentSlot hand) {
        ItemStack it = hand == org.bukkit.inventory.EquipmentSlot.OFF_HAND
                ? p.getInventory().getItemInOffHand() : p.getInventory().getItemInMainHand();
        it.setAmount(it.getAmount() - 1);
    }

    @Override
    protected void onInteract(PlayerInteractEvent e) {
        if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Player p = e.getPlayer();
            ItemStack it = e.getItem();
            String sp = specialOf(it);
            // Items without a special tag fall through to normal use. Only the fireball, golem and
            // tower are handled here; bridge eggs and bedbugs are thrown normally and handled in
            // onLaunch.
            if (sp == null || e.getHand() == null) return;
            switch (sp) {
                case "fireball" -> {
                    // Cancelling stops the fire charge's normal use. The 500 ms cooldown is
                    // wall-clock time and is checked before the item is used up.
                    e.setCancelled(true);
                    long now = System.currentTimeMillis();
                    if (now - fireballCd.getOrDefault(p.getUniqueId(), 0L) < 500) return;
                    fireballCd.put(p.getUniqueId(), now);
                    consumeHand(p, e.getHand());
                    org.bukkit.entity.Fireball fb = p.launchProjectile(org.bukkit.entity.Fireball.class,
                            p.getLocation().getDirection().multiply(1.4));
                    // Yield 2.2 without fire. The blast goes through onExplode, which treats the
                    // fireball separately for end stone.
                    fb.setYield(2.2f);
                    fb.setIsIncendiary(false);
                    spawned.add(fb);
                    Fx.sound(p, Sound.ENTITY_GHAST_SHOOT, 0.8f, 1.2f);
                }
                case "golem" -> {
                    e.setCancelled(true);
                    // Golems and towers need a clicked block, and the item is kept when clicking
                    // air. The golem spawns on the face that was clicked.
                    if (e.getClickedBlock() == null) return;
                    consumeHand(p, e.getHand());
                    Team t = teamOf.get(p.getUniqueId());
                    Location at = e.getClickedBlock().getRelative(e.getBlockFace()).getLocation().add(0.5, 0, 0.5);
                    org.bukkit.entity.IronGolem g = world.spawn(at, org.bukkit.entity.IronGolem.class, x -> {
                        x.setPlayerCreated(true);
                        x.setPersistent(false);
                        x.customName(Fx.mm(t.d.color() + L.t("Защитник ") + t.d.name()));
                        x.setCustomNameVisible(true);
                    });
                    spawned.add(g);
                    mobTeam.put(g, t);
                    // 2400 ticks is 2 minutes. mobsTick removes the golem after that and counts
                    // the time down in its name.
                    mobUntil.put(g, ticks + 2400);
                }
                case "tower" -> {
                    e.setCancelled(true);
                    if (e.getClickedBlock() == null) return;
                    consumeHand(p, e.getHand());
                    buildTower(p, e.getClickedBlock().getRelative(e.getBlockFace()));
                }
            }
        }
    }

    /** A small wool tower with a ladder inside, built on the clicked spot. */
    private void buildTower(Player p, Block base) {
        Team t = teamOf.get(p.getUniqueId());
        BlockFace face = p.getFacing();
        // p.getFacing() gives a horizontal direction here, so exactly one of fx and fz is nonzero.
        int fx = face.getModX(), fz = face.getModZ();

        for (int y = 0; y < 6; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block b = base.getRelative(dx, y, dz);
                    boolean centerCol = dx == 0 && dz == 0;
                    // Ladder sits in the center column, room stays around it.
                    boolean door = y < 2 && dx == -fx && dz == -fz;
                    // Below layer 5 only the eight outer cells are walls, except the doorway.
                    // Layer 5 covers all nine cells, because in a 3x3 square every cell other than
                    // the centre has |dx| or |dz| equal to 1.
                    if (y >= 5 || (!centerCol && !door)) {
                        if (y == 5 && !(Math.abs(dx) == 1 || Math.abs(dz) == 1) && !centerCol) continue;
                        placeAuto(b, t.d.wool(), p);
                    }
                }
            }
            if (y < 5) {
                Block lad = base.getRelative(0, y, 0);
                if (lad.getType().isAir() && canPlace(p, lad)) {
                    arena.remember(lad);
                    org.bukkit.block.data.type.Ladder ld =
                            (org.bukkit.block.data.type.Ladder) Material.LADDER.createBlockData();
                    // The ladder faces back toward the player, so it rests against the wall on the
                    // far side.
                    ld.setFacing(face.getOppositeFace());
                    lad.setBlockData(ld, false);
                    placed.add(lad);
                }
            }
        }
        // Roof with a small lip.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) == 2) {
                placeAuto(base.getRelative(dx, 5, dz), t.d.wool(), p);
                placeAuto(base.getRelative(dx, 6, dz), t.d.wool(), p);
            }
        }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            placeAuto(base.getRelative(dx, 5, dz), t.d.wool(), p);
        }
        Fx.sound(p, Sound.BLOCK_WOOL_PLACE, 1f, 1f);
    }

    /**
     * Fills only air cells that canPlace accepts, calls arena.remember on them first, sets the
     * block without physics, and records it as placed so it can be broken later.
     */
    private void placeAuto(Block b, Material m, Player p) {
        if (!b.getType().isAir() || !canPlace(p, b)) return;
        arena.remember(b);
        b.setType(m, false);
        placed.add(b);
    }

    @Override
    protected void onLaunch(org.bukkit.event.entity.ProjectileLaunchEvent e, Player shooter) {
        // The main hand is checked first and then the offhand, to find the special item that was
        // thrown.
        String sp = specialOf(shooter.getInventory().getItemInMainHand());
        if (sp == null) sp = specialOf(shooter.getInventory().getItemInOffHand());
        if (sp == null) return;
        if (e.getEntity() instanceof org.bukkit.entity.Egg egg && sp.equals("bridge_egg")) {
            Team t = teamOf.get(shooter.getUniqueId());
            if (t != null) {
                bridgeEggs.put(egg, t);
                // Eggs get a 50-tick lifetime in mobUntil, which bridgeTick reads; they are never
                // added to mobTeam.
                mobUntil.put(egg, ticks + 50); // off within 2.5s
            }
        } else if (e.getEntity() instanceof org.bukkit.entity.Snowball sb && sp.equals("bedbug")) {
            // The tag is put on the snowball entity itself, so onProjectileHit can recognise it
            // after the item has left the inventory.
            sb.getPersistentDataContainer().set(key, PersistentDataType.STRING, "bedbug");
        }
    }

    /** Lays a small team-wool pad under bridge eggs while they are in the air. */
    private void bridgeTick() {
        if (bridgeEggs.isEmpty()) return;
        var it = bridgeEggs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<org.bukkit.entity.Egg, Team> en = it.next();
            org.bukkit.entity.Egg egg = en.getKey();
            Integer until = mobUntil.get(egg);
            if (!egg.isValid() || until == null || ticks > until) { it.remove(); mobUntil.remove(egg); continue; }
            Location l = egg.getLocation();
            // Build two blocks below the egg, starting three blocks from where it was thrown.
            Block b0 = l.getBlock().getRelative(0, -2, 0);
            // Nothing is built while the egg is within 3 blocks (squared 9) of where it was
            // thrown. If there is no origin, the distance is 0, so nothing is built.
            if (l.distanceSquared(egg.getOrigin() == null ? l : egg.getOrigin()) < 9) continue;
            Player owner = egg.getShooter() instanceof Player pl ? pl : null;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (Math.abs(dx) + Math.abs(dz) > 1) continue;
                Block b = b0.getRelative(dx, 0, dz);
                // Each cell must be air and accepted by canPlace for the shooter, so the bridge
                // respects the build limits and cannot be built over spawns or generators.
                if (b.getType().isAir() && owner != null && canPlace(owner, b)) {
                    arena.remember(b);
                    b.setType(en.getValue().d.wool(), false);
                    placed.add(b);
                }
            }
            world.playSound(l, Sound.ENTITY_CHICKEN_EGG, 0.4f, 1.5f);
        }
    }

    @Override
    protected void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent e, Player shooter) {
        if (!(e.getEntity() instanceof org.bukkit.entity.Snowball sb)) return;
        if (!"bedbug".equals(sb.getPersistentDataContainer().get(key, PersistentDataType.STRING))) return;
        Team t = teamOf.get(shooter.getUniqueId());
        Location at = sb.getLocation();
        // The silverfish spawns where the snowball landed, fights for the shooter's team, and
        // lasts 300 ticks (15 seconds).
        org.bukkit.entity.Silverfish s = world.spawn(at, org.bukkit.entity.Silverfish.class, x -> {
            x.setPersistent(false);
            x.customName(Fx.mm(t.d.color() + L.t("Чешуйница")));
            x.setCustomNameVisible(true);
        });
        spawned.add(s);
        mobTeam.put(s, t);
        mobUntil.put(s, ticks + 300);
    }

    // ---- mobs AI ------------------------------------------------------------------

    @Override
    protected boolean allowTarget(org.bukkit.entity.Entity mob, Player target) {
        // Team mobs never choose their own team's players; mobs with no team follow the default
        // targeting.
        Team mt = mobTeam.get(mob);
        return mt == null || teamOf.get(target.getUniqueId()) != mt;
    }

    /**
     * Runs each second. It drops expired or dead mobs, updates the golem countdown name, and keeps
     * each mob on a living enemy within 20 blocks.
     */
    private void mobsTick() {
        var it = mobTeam.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<org.bukkit.entity.Entity, Team> en = it.next();
            org.bukkit.entity.Entity m = en.getKey();
            Integer until = mobUntil.get(m);
            if (!m.isValid() || until == null || ticks > until) {
                if (m.isValid()) m.remove();
                it.remove();
                mobUntil.remove(m);
                continue;
            }
            if (m instanceof org.bukkit.entity.IronGolem g) {
                g.customName(Fx.mm(en.getValue().d.color() + L.t("Защитник ") + en.getValue().d.name()
                        + " <gray>" + ((until - ticks) / 20) + L.t(" сек")));
            }
            if (m instanceof org.bukkit.entity.Mob mob) {
                org.bukkit.entity.LivingEntity cur = mob.getTarget();
                // A current target that is a living enemy within 20 blocks (squared 400) is kept,
                // so mobs do not switch targets every second.
                if (cur instanceof Player cp && isAliveP(cp) && teamOf.get(cp.getUniqueId()) != en.getValue()
                        && cp.getLocation().distanceSquared(m.getLocation()) < 400) continue;
                // bd starts at 400, so only enemies closer than 20 blocks count. If none are
                // found, best stays null and the mob's target is cleared.
                Player best = null; double bd = 400;
                for (Player p : alivePlayers()) {
                    if (teamOf.get(p.getUniqueId()) == en.getValue() || respawning.contains(p.getUniqueId())) continue;
                    double d = p.getLocation().distanceSquared(m.getLocation());
                    if (d < bd) { bd = d; best = p; }
                }
                mob.setTarget(best);
            }
        }
    }

    // ---- combat / death ----------------------------------------------------------

    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        Team a = teamOf.get(attacker.getUniqueId()), v = teamOf.get(victim.getUniqueId());
        // Hits between teammates and hits on players waiting to respawn are cancelled before
        // anything is recorded.
        if (a != null && a == v) { e.setCancelled(true); return; }
        if (respawning.contains(victim.getUniqueId())) { e.setCancelled(true); return; }
        lastHit.put(victim.getUniqueId(), attacker.getUniqueId());
        lastHitAt.put(victim.getUniqueId(), ticks);
    }

    @Override
    protected void onLethal(Player victim, Player killer) {
        if (killer == null) {
            UUID k = lastHit.get(victim.getUniqueId());
            Integer at = lastHitAt.get(victim.getUniqueId());
            // With no direct killer, the last hitter is credited if that hit came within 200 ticks
            // (10 seconds) and they are still online.
            if (k != null && at != null && ticks - at < 200) killer = Bukkit.getPlayer(k);
        }
        death(victim, killer);
    }

    private void death(Player victim, Player killer) {
        Team t = teamOf.get(victim.getUniqueId());
        // A death is final when the player has no team or the team bed is gone.
        boolean fin = t == null || !t.bed;

        // A valid killer who is still alive takes every iron, gold, diamond and emerald the victim
        // carried, with a message listing the amounts. The kill counts as a final or a normal kill
        // and gives 1 score.
        if (killer != null && !killer.equals(victim) && isAliveP(killer)) {
            StringBuilder got = new StringBuilder();
            for (Material m : new Material[]{Material.IRON_INGOT, Material.GOLD_INGOT,
                    Material.DIAMOND, Material.EMERALD}) {
                int n = count(victim, m);
                if (n > 0) {
                    killer.getInventory().addItem(new ItemStack(m, n));
                    got.append(got.length() > 0 ? " " : "").append("+").append(costWord(m, n));
                }
            }
            if (got.length() > 0) killer.sendMessage(Fx.mm(got.toString()));
            if (fin) finals.merge(killer.getUniqueId(), 1, Integer::sum);
            else kills.merge(killer.getUniqueId(), 1, Integer::sum);
            addScore(killer, 1);
            Fx.sound(killer, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.4f);
        }

        String who = (t != null ? t.d.color() : "<white>") + Fx.esc(victim.getName());
        String by = killer != null && !killer.equals(victim)
                ? L.t(" <gray>был убит ") + (teamOf.get(killer.getUniqueId()) != null
                ? teamOf.get(killer.getUniqueId()).d.color() : "<white>") + Fx.esc(killer.getName())
                : L.t(" <gray>погиб");
        lastHit.remove(victim.getUniqueId());

        // Death costs one tier of each tool, down to tier 1.
        UUID u = victim.getUniqueId();
        // Each tool tier above 1 drops by one. For example, a tier 4 diamond pickaxe becomes tier
        // 3 gold, while tier 1 stays at tier 1.
        if (pickTier.getOrDefault(u, 0) > 1) pickTier.put(u, pickTier.get(u) - 1);
        if (axeTier.getOrDefault(u, 0) > 1) axeTier.put(u, axeTier.get(u) - 1);

        if (!fin) {
            send(who + by + "<gray>.");
            // The inventory is cleared first and the player becomes a spectator at the spectator
            // spot. spawnAt's kit then restores the kept gear after 100 ticks.
            victim.getInventory().clear();
            victim.setGameMode(GameMode.SPECTATOR);
            victim.teleport(spectatorSpot());
            respawning.add(u);
            // Countdown titles are scheduled at 0, 20, 40, 60 and 80 ticks, showing 5 down to 1.
            for (int s = 5; s >= 1; s--) {
                final int left = s;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (isLive() && victim.isOnline()) {
                        Fx.title(victim, L.t("<red><bold>ТЫ ПОГИБ!"), L.t("<yellow>Возрождение через <red>") + left + L.t(" <yellow>сек"), 0, 25, 0);
                    }
                }, (5 - s) * 20L);
            }
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player is taken out of respawning before the checks, so the set never keeps
                // them even if the round ended or they left.
                respawning.remove(u);
                if (!isLive() || !victim.isOnline() || !isAliveP(victim)) return;
                spawnAt(victim);
                Fx.title(victim, L.t("<green><bold>ВОЗРОЖДЕНИЕ!"), "", 0, 25, 5);
            }, 100L);
            return;
        }

        send(who + by + L.t(". <aqua><bold>ФИНАЛЬНОЕ УБИЙСТВО!"));
        eliminate(victim, L.t("кровать сломана"));
        checkWin();
    }

    /**
     * Counts teams that still have at least one living member. One such team wins with all its
     * online members, including eliminated ones; none left ends the round with no winners.
     */
    private void checkWin() {
        List<Team> left = new ArrayList<>();
        for (Team t : teams) {
            for (UUID id : t.members) if (alive.contains(id)) { left.add(t); break; }
        }
        if (left.size() == 1) {
            Team w = left.get(0);
            send(w.d.color() + "<bold>" + L.t("Победа команды «") + w.d.name() + "»!");
            List<Player> win = new ArrayList<>();
            for (UUID id : w.members) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) win.add(p);
            }
            finish(win);
        } else if (left.isEmpty()) {
            finish(List.of());
        }
    }

    @Override
    protected void onQuit(Player p) {
        // The win check is scheduled for the next tick instead of running inside the quit
        // callback.
        Bukkit.getScheduler().runTask(plugin, this::checkWin);
    }

    @Override
    protected void timeUp() {
        // Most surviving members wins; an intact bed breaks ties.
        Team best = null;
        int bestScore = -1;
        for (Team t : teams) {
            int n = 0;
            for (UUID id : t.members) if (alive.contains(id)) n++;
            // Each living member counts 10 and a standing bed 5. Example: 2 alive with no bed
            // gives 20, which beats 1 alive with a bed at 15. Teams with nobody alive are skipped,
            // and a strict > means an earlier team wins ties.
            int sc = n * 10 + (t.bed ? 5 : 0);
            if (n > 0 && sc > bestScore) { bestScore = sc; best = t; }
        }
        List<Player> win = new ArrayList<>();
        if (best != null) for (UUID id : best.members) { Player p = Bukkit.getPlayer(id); if (p != null) win.add(p); }
        finish(win);
    }

    // ---- scoreboard --------------------------------------------------------------------

    private void makeBoard(Player p) {
        // A new scoreboard per viewer, with a sidebar objective "bw" whose numbers are hidden; the
        // rows are shown through custom names only.
        Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective o = sb.registerNewObjective("bw", Criteria.DUMMY, Fx.mm("<yellow><bold>BED WARS"));
        o.setDisplaySlot(DisplaySlot.SIDEBAR);
        o.numberFormat(io.papermc.paper.scoreboard.numbers.NumberFormat.blank());
        // Team prefixes for the nametag and tab list colouring.
        for (int i = 0; i < teams.size(); i++) {
            Team t = teams.get(i);
            // Scoreboard teams bw0 to bw3 colour nametags and the tab list and block friendly
            // fire. Entries are added only from members online when the board is built.
            org.bukkit.scoreboard.Team st = sb.registerNewTeam("bw" + i);
            st.color(t.d.tc());
            st.prefix(Fx.mm(t.d.color() + "<bold>" + t.d.letter() + "</bold> "));
            st.setAllowFriendlyFire(false);
            for (UUID id : t.members) {
                Player m = Bukkit.getPlayer(id);
                if (m != null) st.addEntry(m.getName());
            }
        }
        boards.put(p.getUniqueId(), sb);
        p.setScoreboard(sb);
        updateBoard(p);
    }

    private void updateBoard(Player p) {
        Scoreboard sb = boards.get(p.getUniqueId());
        if (sb == null) return;
        Objective o = sb.getObjective("bw");
        if (o == null) return;
        // The sidebar has 10 rows plus one row per team, so 4 teams give 14.
        List<String> lines = new ArrayList<>();
        lines.add("<gray>" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yy")) + " <dark_gray>FunPack");
        lines.add("");
        List<GameEvent> ev = events();
        if (eventIdx < ev.size()) {
            // Seconds to the next event: its time minus whole seconds played. After the last
            // event, the row shows the round's remaining time instead.
            int left = Math.max(0, ev.get(eventIdx).at() - ticks / 20);
            lines.add("<white>" + ev.get(eventIdx).title() + L.t(" через <green>") + fmt(left));
        } else {
            lines.add(L.t("<white>Конец игры через <green>") + fmt(timeLeft()));
        }
        lines.add("");
        Team mine = teamOf.get(p.getUniqueId());
        for (Team t : teams) {
            int n = 0;
            for (UUID id : t.members) if (alive.contains(id)) n++;
            // A standing bed shows a check, a team without a bed shows its living count, and a
            // team with nobody left shows a cross.
            String st = t.bed ? "<green>✔" : n > 0 ? "<green>" + n : "<red>✘";
            lines.add(t.d.color() + "<bold>" + t.d.letter() + "</bold> <white>" + t.d.name() + ": " + st
                    + (t == mine ? L.t(" <gray>(ты)") : ""));
        }
        lines.add("");
        UUID u = p.getUniqueId();
        lines.add(L.t("<white>Убийства: <green>") + kills.getOrDefault(u, 0));
        lines.add(L.t("<white>Финальные убийства: <green>") + finals.getOrDefault(u, 0));
        lines.add(L.t("<white>Сломано кроватей: <green>") + beds.getOrDefault(u, 0));
        lines.add("");
        lines.add("<yellow>funpack.calvator");

        // Each row's entry is "§l" plus its index. Rows whose index is past the new line count are
        // reset, so a shorter board leaves no old rows behind.
        for (String entry : new ArrayList<>(sb.getEntries())) {
            if (entry.startsWith("§l") && Integer.parseInt(entry.substring(2)) >= lines.size()) sb.resetScores(entry);
        }
        for (int i = 0; i < lines.size(); i++) {
            Score s = o.getScore("§l" + i);
            // Scores count down from lines.size(), so row 0 has the highest score and appears at
            // the top. For 14 rows, row 0 scores 14 and the last row scores 1.
            s.setScore(lines.size() - i);
            s.customName(Fx.mm(lines.get(i).isEmpty() ? " " : lines.get(i)));
        }
    }

    // ---- cleanup / start ------------------------------------------------------------

    @Override
    protected void cleanupGame() {
        for (org.bukkit.entity.Item i : world.getEntitiesByClass(org.bukkit.entity.Item.class)) {
            // Removes dropped items within the larger of DIST and buildR plus 40 blocks of the
            // centre, measured horizontally.
            if (flatDist(i.getLocation(), center) < Math.max(DIST, buildR) + 40) i.remove();
        }
        // Team mobs still present are removed, then the tracking maps are cleared.
        for (org.bukkit.entity.Entity m : mobTeam.keySet()) if (m.isValid()) m.remove();
        mobTeam.clear();
        mobUntil.clear();
        bridgeEggs.clear();
        respawning.clear();
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        for (UUID id : boards.keySet()) {
            Player p = Bukkit.getPlayer(id);
            // The main scoreboard is restored only for players who still have this game's board,
            // so a board set elsewhere is left alone.
            if (p != null && p.getScoreboard() == boards.get(id)) p.setScoreboard(main);
        }
        boards.clear();
    }

    @Override
    protected void begin() {
        titleAll(L.t("<red><bold>BEDWARS"), L.t("<white>Защищай кровать, ломай чужие!"), 50);
        send(L.t("<gray>Магазин и улучшения — у торговцев на базе."
                + " Алмазы и изумруды — на островах и в центре."));
    }
}
