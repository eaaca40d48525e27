/*
 * Runs a build-and-rate game: setup lays out one square plot per player (or per pair in teams
 * mode) in a grid, each ringed by a decorated hall, and begin opens a vote among five themes. The
 * phase field moves THEME → BUILD → VOTE → END as second() counts phaseLeft down: startBuild fixes
 * the theme, startVoting sends everyone through the owned plots in shuffled order via nextPlot,
 * and results ranks plots by summed ratings. Plot objects hold each plot's bounds, look settings,
 * particle sources and received ratings, and the placement, movement, menu and pro-tool handlers
 * all test bounds through Plot.inside. Per-player sidebars, selections, clipboards and undo states
 * live in UUID-keyed maps, and cleanupGame wipes the halls and restores player state.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/** Каждый - или пара - строит участок по общей теме, потом голосование по шести оценкам. */
public final class BuildBattleGame extends MiniGame {
    public BuildBattleGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "buildbattle"; }
    @Override public String name() { return "Build Battle"; }
    @Override public String description() { return L.t("Строй по теме за 5 минут, потом оценивайте постройки друг друга"); }
    @Override public Material icon() { return Material.BRICKS; }
    @Override public boolean arenaGame() { return true; }
    @Override public int defaultMinutes() { return 0; }
    @Override protected boolean lastStanding() { return false; }
    @Override protected boolean showScoreBar() { return false; }
    /**
     * Both this and allowContainers return true only while phase is BUILD, so the answers change
     * as soon as the phase field changes, with no extra call.
     */
    @Override protected boolean freeBlockUse() { return phase == Phase.BUILD; }

    @Override protected boolean gameBar() { return false; }
    @Override protected boolean allowContainers() { return phase == Phase.BUILD; }

    @Override
    protected List<Mode> modes() {
        // Each Mode carries an id, label, colour tag, icon and description lines; pro() tests the
        // id "pro" and setup tests "teams", so these ids drive behaviour and not only display.
        return List.of(
            new Mode("solo", L.t("Соло"), "<green>", Material.BRICKS,
                List.of(L.t("Каждый строит сам"), L.t("Участок 27×27, 5 минут"), L.t("До 16 игроков")), null),
            new Mode("teams", L.t("Команды"), "<aqua>", Material.CYAN_TERRACOTTA,
                List.of(L.t("Стройте вдвоём на одном участке"), L.t("Участок 27×27, 5 минут")), null),
            new Mode("pro", L.t("Про"), "<gold>", Material.GOLDEN_AXE,
                List.of(L.t("Участок 41×41, 10 минут"), L.t("Инструменты: выделение, заливка, копирование, отмена"), L.t("Имена скрыты при голосовании")), null)
        );
    }

    private boolean pro() { return isMode("pro"); }

    /**
     * Pro mode enlarges every size and timer: plots 41 instead of 27 blocks square and 35 instead
     * of 25 high, 600 instead of 300 build counts and 20 instead of 15 rating counts per plot,
     * each count being one call of second().
     */
    private int plotSize() { return pro() ? 41 : 27; }
    private int plotHeight() { return pro() ? 35 : 25; }
    private int buildSeconds() { return pro() ? 600 : 300; }
    private int voteSeconds() { return pro() ? 20 : 15; }

    /** Участок игрока или команды: границы, настройки и полученные оценки. */
    private static final class Plot {
        /**
         * Owner UUIDs: one in solo and pro, up to two in teams, where an odd player count leaves
         * the last plot with one owner. Teammates share this same Plot object through plotOf.
         */
        final List<UUID> owners = new ArrayList<>();
        /**
         * x0, y0, z0 are the minimum corner of the build volume; y0 is the level players stand on,
         * with the floor block at y0 - 1.
         */
        int x0, y0, z0;
        int size, height;
        /**
         * Player time in ticks applied to owners and to raters; 6000 matches the 12:00 entry of
         * the time menu.
         */
        long time = 6000;
        WeatherType weather = WeatherType.CLEAR;
        /**
         * Tracks whether the current downfall is snow, which comes from switching the plot to a
         * snowy biome rather than from a separate weather type.
         */
        boolean snow;
        /**
         * particleAt and particleType are parallel lists: entry i of one belongs with entry i of
         * the other, so they are always added to and cleared together.
         */
        final List<Location> particleAt = new ArrayList<>();
        final List<Particle> particleType = new ArrayList<>();
        /**
         * Rating per rater UUID, from 0 (lowest) to 5 (highest); a later vote by the same rater
         * overwrites the earlier one.
         */
        final Map<UUID, Integer> votes = new HashMap<>();
        /**
         * Set by results to the summed points from all raters.
         */
        int score;

        boolean inside(Block b) { return inside(b.getX(), b.getY(), b.getZ()); }
        /**
         * Half-open bounds: x from x0 to x0 + size - 1, likewise z, and y from y0 to y0 + height -
         * 1. With x0 = 100 and size 27, x = 126 is inside and x = 127 is not.
         */
        boolean inside(int x, int y, int z) {
            return x >= x0 && x < x0 + size && z >= z0 && z < z0 + size && y >= y0 && y < y0 + height;
        }
        /**
         * Centre of the standing surface; the half-block offset puts it in the middle of the
         * square, e.g. x0 + 13.5 for size 27.
         */
        Location spawn(World w) { return new Location(w, x0 + size / 2.0, y0, z0 + size / 2.0); }
    }

    /**
     * plots keeps creation (grid) order; plotOf maps every owner to their plot and is what all
     * handlers use to find a player's own area.
     */
    private final List<Plot> plots = new ArrayList<>();
    private final Map<UUID, Plot> plotOf = new HashMap<>();
    /**
     * Width of the hall ring on each side of a plot; it also sets grid spacing, the rating-phase
     * movement limits and the cleanup area, so changing it moves all of these together.
     */
    private static final int ROOM = 12;

    /**
     * Returns null for players given no plot at setup; every caller checks for that.
     */
    private Plot plotOf(Player p) { return plotOf.get(p.getUniqueId()); }

    @Override
    protected void setup() {
        // Shuffled with the game's rnd so plot positions and team pairings are random.
        List<Player> ps = new ArrayList<>(alivePlayers());
        Collections.shuffle(ps, rnd);
        int per = isMode("teams") ? 2 : 1;
        // Ceiling division gives the plot count: 5 players in teams mode make (5 + 1) / 2 = 3
        // plots, the last with one owner.
        int n = (ps.size() + per - 1) / per;
        // Columns are the ceiling of the square root, so 5 plots give 3 columns and 2 rows.
        int cols = (int) Math.ceil(Math.sqrt(n));
        int size = plotSize();
        int gap = 4;
        // Distance between neighbouring plot origins: plot, hall on both sides and a 4-block gap,
        // e.g. 27 + 24 + 4 = 55 in solo and 41 + 24 + 4 = 69 in pro.
        int step = size + 2 * ROOM + gap;
        // Grid width without the trailing gap; half of it is subtracted to centre the grid on
        // center. With 3 columns of step 55 it is 161, so ox = center x - 80.
        int total = cols * step - gap;
        int ox = center.getBlockX() - total / 2, oz = center.getBlockZ() - total / 2;
        for (int i = 0; i < n; i++) {
            Plot pl = new Plot();
            pl.size = size;
            pl.height = plotHeight();
            // Row-major placement: with 3 columns, plot 4 sits in column 1, row 1, 55 blocks from
            // the grid origin in both x and z.
            pl.x0 = ox + (i % cols) * step;
            pl.z0 = oz + (i / cols) * step;
            pl.y0 = baseY;
            // The plot floor is built first, then its hall; the first buildRoom call also fixes
            // the room style used by every hall.
            buildPlot(pl);
            buildRoom(pl);
            plots.add(pl);
        }
        for (int i = 0; i < ps.size(); i++) {
            // Consecutive shuffled players share a plot: i / per runs 0, 0, 1, 1, … in teams mode.
            Plot pl = plots.get(i / per);
            pl.owners.add(ps.get(i).getUniqueId());
            plotOf.put(ps.get(i).getUniqueId(), pl);
            ps.get(i).setAllowFlight(true);
            ps.get(i).setFallDistance(0);
            ps.get(i).teleport(faceCenter(pl.spawn(world)));
        }
        // In teams mode each online owner is told the names of every online player on their plot.
        if (per == 2) for (Plot pl : plots) {
            List<String> names = new ArrayList<>();
            for (UUID id : pl.owners) { Player p = Bukkit.getPlayer(id); if (p != null) names.add(p.getName()); }
            for (UUID id : pl.owners) { Player p = Bukkit.getPlayer(id);
                if (p != null) p.sendMessage(Fx.mm(L.t("<aqua>Твоя команда: <white>") + String.join(", ", names))); }
        }
        // Every online player, not only participants, gets a sidebar.
        for (Player p : online()) makeBoard(p);
    }

    private Location viewOf(Plot pl) {
        // Rating viewpoint: centred on the plot's x, 5 blocks above the standing level and 8.5
        // blocks outside its north edge, with yaw 0 facing +z into the plot and pitch 22 tilting
        // the view down.
        return new Location(world, pl.x0 + pl.size / 2.0, pl.y0 + 5, pl.z0 - 8.5, 0, 22);
    }

    /**
     * Block palette for a hall: walk paves the walkway, wall fills bench, tier and outer-wall
     * bodies, terrace caps them, accent draws stripes and ornament, pillar and light form columns,
     * soil goes under plants, and decor lists the props for the walkway.
     */
    private record RoomStyle(String name,
                              Material wall, Material accent, Material walk, Material terrace,
                              Material pillar, Material stairs, Material fence, Material light,
                              Material soil, Material[] decor) {}

    /**
     * Six hall palettes; a decor entry listed twice is twice as likely to be drawn.
     */
    private static final RoomStyle[] ROOMS = {
        new RoomStyle("desert", Material.SMOOTH_SANDSTONE, Material.DARK_OAK_PLANKS, Material.SANDSTONE, Material.CUT_SANDSTONE,
            Material.DARK_OAK_LOG, Material.SANDSTONE_STAIRS, Material.DARK_OAK_FENCE, Material.OCHRE_FROGLIGHT, Material.SAND,
            new Material[]{Material.CACTUS, Material.DEAD_BUSH, Material.BARREL, Material.CACTUS}),
        new RoomStyle("winter", Material.CALCITE, Material.SPRUCE_PLANKS, Material.SNOW_BLOCK, Material.POLISHED_DIORITE,
            Material.SPRUCE_LOG, Material.SPRUCE_STAIRS, Material.SPRUCE_FENCE, Material.SEA_LANTERN, Material.SNOW_BLOCK,
            new Material[]{Material.BLUE_ICE, Material.BARREL, Material.SPRUCE_LEAVES, Material.POWDER_SNOW_CAULDRON}),
        new RoomStyle("nether", Material.POLISHED_BLACKSTONE_BRICKS, Material.CRIMSON_PLANKS, Material.BLACKSTONE, Material.POLISHED_BLACKSTONE,
            Material.CRIMSON_STEM, Material.BLACKSTONE_STAIRS, Material.CRIMSON_FENCE, Material.SHROOMLIGHT, Material.CRIMSON_NYLIUM,
            new Material[]{Material.CRIMSON_FUNGUS, Material.CRIMSON_ROOTS, Material.MAGMA_BLOCK, Material.NETHER_WART_BLOCK}),
        new RoomStyle("jungle", Material.MOSSY_STONE_BRICKS, Material.JUNGLE_PLANKS, Material.MOSS_BLOCK, Material.STONE_BRICKS,
            Material.JUNGLE_LOG, Material.MOSSY_STONE_BRICK_STAIRS, Material.JUNGLE_FENCE, Material.VERDANT_FROGLIGHT, Material.MOSS_BLOCK,
            new Material[]{Material.AZALEA, Material.FLOWERING_AZALEA, Material.FERN, Material.BARREL}),
        new RoomStyle("palace", Material.QUARTZ_BLOCK, Material.BIRCH_PLANKS, Material.SMOOTH_QUARTZ, Material.QUARTZ_BRICKS,
            Material.QUARTZ_PILLAR, Material.QUARTZ_STAIRS, Material.BIRCH_FENCE, Material.PEARLESCENT_FROGLIGHT, Material.GRASS_BLOCK,
            new Material[]{Material.AZALEA, Material.POPPY, Material.CORNFLOWER, Material.OXEYE_DAISY}),
        new RoomStyle("ocean", Material.PRISMARINE_BRICKS, Material.DARK_PRISMARINE, Material.SMOOTH_SANDSTONE, Material.PRISMARINE,
            Material.STRIPPED_WARPED_STEM, Material.PRISMARINE_BRICK_STAIRS, Material.WARPED_FENCE, Material.SEA_LANTERN, Material.SAND,
            new Material[]{Material.SEA_LANTERN, Material.BARREL, Material.DEAD_BRAIN_CORAL_BLOCK, Material.DEAD_TUBE_CORAL_BLOCK}),
    };
    /**
     * Set on the first buildRoom call and reused for every plot, so all halls in one game share
     * one palette.
     */
    private RoomStyle room;

    private void put(int x, int y, int z, Material m) { arena.set(world.getBlockAt(x, y, z), m); }
    private void put(int x, int y, int z, BlockData d) { arena.set(world.getBlockAt(x, y, z), d); }

    /** Узор орнамента на внешней стене, повторяется каждые 10 блоков. */
    private static boolean pattern(int u, int v) {
        // Works in 10×10 tiles, u along the wall and v upward; floorMod keeps negative inputs
        // within 0–9, so u = -1 acts like u = 9.
        int pu = Math.floorMod(u, 10), pv = Math.floorMod(v, 10);
        // Rows 0 and 9 stay plain, leaving a blank band between vertically repeated tiles.
        if (pv == 0 || pv == 9) return false;
        if (pv == 1) return pu <= 6;
        if (pv >= 2 && pv <= 5)
            return pu == 6 || (pv == 5 && pu >= 2 && pu <= 6) || (pu == 2 && pv >= 3 && pv <= 5) || (pv == 3 && pu >= 2 && pu <= 4);
        if (pv == 7) return pu >= 3;
        if (pv == 8) return pu == 3 || pu == 9;
        return false;
    }

    /** Зал вокруг участка: дорожка, ступени, лавки, колонны, стены с узором и стеклянный потолок. */
    private void buildRoom(Plot pl) {
        // null only before the first plot; afterwards the same style is kept.
        if (room == null) room = ROOMS[rnd.nextInt(ROOMS.length)];
        RoomStyle r = room;
        int s = pl.size, y0 = pl.y0;
        // top is 4 above the plot's build height; the outer wall reaches top + 1 and the glass
        // roof sits at top + 2.
        int top = y0 + pl.height + 4;
        int mid = s / 2;
        // Covers a square from ROOM blocks before the plot to ROOM blocks past its far edge, size
        // + 24 blocks per side.
        for (int x = pl.x0 - ROOM; x < pl.x0 + s + ROOM; x++) {
            for (int z = pl.z0 - ROOM; z < pl.z0 + s + ROOM; z++) {
                // dx is how far x lies outside the plot's x range on either side, 0 within it; dz
                // likewise. With x0 = 100 and size 27, x = 98 gives 2 and x = 128 gives 128 - 126
                // = 2.
                int dx = x < pl.x0 ? pl.x0 - x : (x >= pl.x0 + s ? x - (pl.x0 + s - 1) : 0);
                int dz = z < pl.z0 ? pl.z0 - z : (z >= pl.z0 + s ? z - (pl.z0 + s - 1) : 0);
                // Ring index: d = 1 touches the plot and d = 12 is the outermost ring. Each band
                // of d below builds one hall feature; d = 0 is the plot itself and is skipped.
                int d = Math.max(dx, dz);
                if (d == 0) continue;
                // sideX marks the west and east sides, including corner squares where dx is the
                // larger distance; along is then the position along that side, z - z0, otherwise x
                // - x0.
                boolean sideX = dx >= dz;
                int along = sideX ? z - pl.z0 : x - pl.x0;
                // Straight sides only (corners excluded) and the 3 columns centred on the side:
                // for size 27, mid = 13 and along runs 12 to 14.
                boolean stairCol = (dx == 0 || dz == 0) && Math.abs(along - mid) <= 1;
                // Ring 1 is a polished andesite border at floor level, matching the edge laid by
                // buildPlot.
                if (d == 1) {
                    put(x, y0 - 1, z, Material.POLISHED_ANDESITE);
                } else if (d <= 3) {
                    put(x, y0 - 1, z, r.walk());
                    put(x, y0 - 2, z, r.walk());
                    // Props on ring 3 along straight sides at every third position (along mod 3 ==
                    // 1), skipping the stair columns, each with a 4 in 5 chance.
                    if (d == 3 && !stairCol && (dx == 0 || dz == 0) && Math.floorMod(along, 3) == 1 && rnd.nextInt(5) > 0)
                        decor(x, y0, z, r);
                } else if (stairCol && d <= 8) {
                    // ступени наверх посередине каждой стороны
                    BlockFace face = sideX ? (x < pl.x0 ? BlockFace.WEST : BlockFace.EAST)
                                           : (z < pl.z0 ? BlockFace.NORTH : BlockFace.SOUTH);
                    // The step rises one block per ring: d = 4 places the stair at y0 and d = 8 at
                    // y0 + 4, the level of the upper tier's terrace, so the flight joins the
                    // walkway to the tier.
                    int h = y0 + (d - 4);
                    // Terrace blocks fill from y0 - 1 up to just below the stair so every step is
                    // solid underneath.
                    for (int y = y0 - 1; y < h; y++) put(x, y, z, r.terrace());
                    // The cast holds because every stairs material in ROOMS creates Stairs block
                    // data.
                    Stairs st = (Stairs) r.stairs().createBlockData();
                    st.setFacing(face);
                    put(x, h, z, st);
                } else if (d <= 6) {
                    // лавки: настил, спинка из забора, местами бочки
                    for (int y = y0 - 1; y <= y0 + 1; y++) put(x, y, z, y == y0 + 1 ? r.terrace() : r.wall());
                    // The inner bench row gets an accent cap and a fence at y0 + 2, left open at
                    // the stair columns so the stairs stay reachable.
                    if (d == 4) {
                        put(x, y0 + 1, z, r.accent());
                        if (!stairCol) put(x, y0 + 2, z, r.fence());
                    }
                    if (d == 5) {
                        // Barrels every 7 positions on straight sides (along mod 7 == 3), one
                        // high, or two high half the time.
                        if ((dx == 0 || dz == 0) && !stairCol && Math.floorMod(along, 7) == 3) {
                            put(x, y0 + 2, z, Material.BARREL);
                            if (rnd.nextBoolean()) put(x, y0 + 3, z, Material.BARREL);
                        }
                    }
                } else if (d <= 9) {
                    // верхний ярус с полосой и колоннами со светильниками
                    for (int y = y0 - 1; y <= y0 + 4; y++)
                        put(x, y, z, y == y0 + 4 ? r.terrace() : (y == y0 + 2 ? r.accent() : r.wall()));
                    // Tier rings 7 to 9 are solid from y0 - 1 to y0 + 4 with an accent stripe at
                    // y0 + 2 and terrace on top; ring 7 adds a fence railing at y0 + 5 except at
                    // the stairs.
                    if (d == 7 && !stairCol) put(x, y0 + 5, z, r.fence());
                    // Columns on ring 9 every 6 positions along straight sides rise from y0 + 5 to
                    // top; a light block replaces the pillar wherever (y - y0) mod 6 == 2, i.e. at
                    // y0 + 8, y0 + 14 and so on.
                    if (d == 9 && (dx == 0 || dz == 0) && !stairCol && Math.floorMod(along, 6) == 0) {
                        for (int y = y0 + 5; y <= top; y++)
                            put(x, y, z, (y - y0) % 6 == 2 ? r.light() : r.pillar());
                    }
                } else {
                    // внешняя стена с поясом орнамента между рядами акцентного блока
                    for (int y = y0 - 1; y <= top + 1; y++) {
                        // Rings 10 to 12 form the outer wall from y0 - 1 to top + 1; only the
                        // inner face, d = 10, is decorated.
                        Material m = r.wall();
                        if (d == 10) {
                            // v counts rows above y0 + 5. Accent rows sit at y0 + 5, top - 1 and
                            // top; the ornament starts at v = 2 (pattern row 0) and stops below
                            // top - 2, leaving one plain row beside each accent band. West and
                            // east walls shift the pattern 3 along their length.
                            int v = y - (y0 + 5);
                            if (y == y0 + 5 || y == top || y == top - 1) m = r.accent();
                            else if (v > 1 && y < top - 2 && pattern(along + (sideX ? 3 : 0), v - 2)) m = r.accent();
                        }
                        put(x, y, z, m);
                    }
                }
            }
        }
        // потолок: стекло с балками, светильники на пересечениях балок
        for (int x = pl.x0 - ROOM + 1; x < pl.x0 + s + ROOM - 1; x++) {
            for (int z = pl.z0 - ROOM + 1; z < pl.z0 + s + ROOM - 1; z++) {
                // rx and rz are offsets from the hall's outer corner; beams run every 7 blocks
                // both ways plus a border beam on the first and last roof rows, and everything
                // else is glass.
                int rx = x - (pl.x0 - ROOM), rz = z - (pl.z0 - ROOM);
                boolean beam = rx % 7 == 0 || rz % 7 == 0 || x == pl.x0 - ROOM + 1
                        || z == pl.z0 - ROOM + 1 || x == pl.x0 + s + ROOM - 2 || z == pl.z0 + s + ROOM - 2;
                put(x, top + 2, z, beam ? r.accent() : Material.GLASS);
                // A light hangs one block below each beam crossing where both offsets are
                // multiples of 7.
                if (beam && rx % 7 == 0 && rz % 7 == 0) put(x, top + 1, z, r.light());
            }
        }
    }

    private void decor(int x, int y, int z, RoomStyle r) {
        // Draws uniformly from the style's decor array.
        Material m = r.decor()[rnd.nextInt(r.decor().length)];
        switch (m) {
            // Cactus and plants first replace the walkway block under them with the style's soil,
            // so they stand on soil rather than paving.
            case CACTUS -> { put(x, y - 1, z, r.soil()); put(x, y, z, Material.CACTUS); put(x, y + 1, z, Material.CACTUS); }
            case DEAD_BUSH, FERN, POPPY, CORNFLOWER, OXEYE_DAISY, AZALEA, FLOWERING_AZALEA, CRIMSON_FUNGUS, CRIMSON_ROOTS -> {
                put(x, y - 1, z, r.soil()); put(x, y, z, m);
            }
            case SPRUCE_LEAVES -> { // персистентная листва не опадает
                Leaves lv = (Leaves) Material.SPRUCE_LEAVES.createBlockData();
                lv.setPersistent(true);
                put(x, y, z, lv);
                put(x, y + 1, z, lv);
            }
            // Barrels, coral, ice, magma and the cauldron are set as-is on the walkway surface.
            default -> put(x, y, z, m);
        }
    }

    private void buildPlot(Plot pl) {
        // Covers the plot plus a one-block edge: interior floor at y0 - 1 is white terracotta over
        // stone at y0 - 2, and the edge ring is polished andesite.
        for (int x = pl.x0 - 1; x <= pl.x0 + pl.size; x++) for (int z = pl.z0 - 1; z <= pl.z0 + pl.size; z++) {
            boolean edge = x == pl.x0 - 1 || z == pl.z0 - 1 || x == pl.x0 + pl.size || z == pl.z0 + pl.size;
            arena.set(world.getBlockAt(x, pl.y0 - 1, z), edge ? Material.POLISHED_ANDESITE : Material.WHITE_TERRACOTTA);
            if (!edge) arena.set(world.getBlockAt(x, pl.y0 - 2, z), Material.STONE);
        }
    }

    // ---------- фазы ----------

    private enum Phase { THEME, BUILD, VOTE, END }
    /**
     * Current phase; it drives freeBlockUse, allowContainers, the second() switch, the movement
     * limits and which menu and item actions respond.
     */
    private Phase phase = Phase.THEME;
    /**
     * Remaining count for the current phase or, during VOTE, for the plot on show; decremented
     * once per second() call.
     */
    private int phaseLeft;
    private String theme = "";
    /**
     * Up to five candidate themes; themeVotes maps each voter to an index in this list, and a new
     * pick replaces the old one.
     */
    private final List<String> themeOptions = new ArrayList<>();
    private final Map<UUID, Integer> themeVotes = new HashMap<>();
    /**
     * Owned plots in random rating order; voteIdx is the plot on show, -1 before the first
     * nextPlot.
     */
    private final List<Plot> voteOrder = new ArrayList<>();
    private int voteIdx = -1;

    @Override
    protected void begin() {
        // THEME lasts 15 calls of second() before startBuild runs.
        phase = Phase.THEME;
        phaseLeft = 15;
        List<String> pool = new ArrayList<>(pro() ? proThemes() : themes());
        Collections.shuffle(pool, rnd);
        // Takes the first five of the shuffled pool, or the whole pool if it has fewer.
        themeOptions.addAll(pool.subList(0, Math.min(5, pool.size())));
        // The chat button runs its callback when clicked, and re-checks the phase then, so an old
        // message cannot reopen the theme menu once building has begun.
        Component open = Fx.mm(L.t("<green><bold>[Выбрать тему]"))
            .hoverEvent(HoverEvent.showText(Fx.mm(L.t("<gray>Голосование за тему"))))
            .clickEvent(ClickEvent.callback(a -> { if (a instanceof Player p && phase == Phase.THEME) openThemes(p); }));
        for (Player p : alivePlayers()) {
            p.setGameMode(GameMode.ADVENTURE);
            p.setAllowFlight(true);
            p.getInventory().clear();
            // Slot 4 gets a paper tagged "theme" so onInteract can reopen the menu on right click.
            p.getInventory().setItem(4, named(new ItemStack(Material.PAPER), L.t("<yellow><bold>Голосование за тему <gray>(ПКМ)"), "theme"));
            p.sendMessage(Fx.mm(L.t("<gold><bold>Какую тему строим? ")).append(open));
            openThemes(p);
        }
    }

    private void openThemes(Player p) {
        // Options fill slots 11 to 15; g.data maps each slot to its option index for onGuiClick.
        Gui g = gui("bb_theme", 3, L.t("<dark_gray>Какую тему строим?"));
        int[] slots = {11, 12, 13, 14, 15};
        Integer mine = themeVotes.get(p.getUniqueId());
        for (int i = 0; i < themeOptions.size(); i++) {
            int cnt = 0;
            // Totals are recounted from themeVotes on every open, so the menu shows current
            // counts.
            for (int v : themeVotes.values()) if (v == i) cnt++;
            // The stack size shows the vote count, with a minimum of 1 so options without votes
            // still appear; the player's own pick is green and glints.
            ItemStack it = named(new ItemStack(Material.PAPER, Math.max(1, cnt)),
                (mine != null && mine == i ? "<green><bold>" : "<yellow><bold>") + themeOptions.get(i), null);
            ItemMeta m = it.getItemMeta();
            m.lore(List.of(line(L.t("<gray>Голосов: <white>") + cnt), Component.empty(),
                line(mine != null && mine == i ? L.t("<green>✔ Твой выбор") : L.t("<yellow>Нажми, чтобы проголосовать"))));
            if (mine != null && mine == i) m.setEnchantmentGlintOverride(true);
            it.setItemMeta(m);
            g.getInventory().setItem(slots[i], it);
            g.data.put(slots[i], i);
        }
        p.openInventory(g.getInventory());
    }

    private void pickTheme() {
        // больше голосов - больше шанс; но случайность всё равно остаётся
        int[] w = new int[themeOptions.size()];
        // Every option starts at weight 1 and gains 3 per vote. With 5 options, two votes for 0
        // and one for 2, weights are 7, 1, 4, 1, 1, total 14: option 0 wins with chance 7/14 and
        // an unvoted option still has 1/14.
        for (int i = 0; i < w.length; i++) w[i] = 1;
        for (int v : themeVotes.values()) if (v >= 0 && v < w.length) w[v] += 3;
        int total = 0; for (int x : w) total += x;
        int r = rnd.nextInt(total), pick = 0;
        // Subtracts weights from r until it drops below zero, which selects the option whose range
        // holds r: r = 9 passes 7 and 1, then falls within option 2.
        for (int i = 0; i < w.length; i++) { r -= w[i]; if (r < 0) { pick = i; break; } }
        theme = themeOptions.get(pick);
    }

    private void startBuild() {
        // The theme is fixed first so the titles and chat line below can show it.
        pickTheme();
        phase = Phase.BUILD;
        phaseLeft = buildSeconds();
        for (Player p : alivePlayers()) {
            // Closing inventories drops any open theme menu; players then get creative mode, a
            // cleared inventory, the settings star in slot 8 and, in pro mode, the tools in slots
            // 0–5.
            p.closeInventory();
            p.setGameMode(GameMode.CREATIVE);
            p.getInventory().clear();
            p.getInventory().setItem(8, named(new ItemStack(Material.NETHER_STAR), L.t("<green><bold>Настройки <gray>(ПКМ)"), "options"));
            if (pro()) giveProTools(p);
            Plot pl = plotOf(p);
            if (pl != null) p.teleport(faceCenter(pl.spawn(world)));
            // Minutes come from integer division: 300 gives 5 and 600 gives 10.
            Fx.title(p, "<yellow><bold>" + theme, L.t("<white>Тема! У тебя ") + buildSeconds() / 60 + L.t(" мин"), 5, 60, 10);
            Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1, 1);
        }
        send(L.t("<gold><bold>Тема: <yellow>") + theme + L.t(" <gray>• стройте!"));
    }

    private void startVoting() {
        phase = Phase.VOTE;
        // Everyone leaves creative, loses building items and is set flying; their own plot's time
        // and weather are reset, since nextPlot applies the shown plot's settings to all raters.
        for (Player p : alivePlayers()) {
            p.closeInventory();
            p.setGameMode(GameMode.ADVENTURE);
            p.getInventory().clear();
            p.setAllowFlight(true);
            p.setFlying(true);
            p.resetPlayerTime();
            p.resetPlayerWeather();
        }
        voteOrder.clear();
        // Plots without owners are skipped, and the rest are rated in shuffled order.
        for (Plot pl : plots) if (!pl.owners.isEmpty()) voteOrder.add(pl);
        Collections.shuffle(voteOrder, rnd);
        voteIdx = -1;
        send(L.t("<gold><bold>Время вышло! <yellow>Теперь оцениваем постройки."));
        // Moves voteIdx from -1 to 0 and shows the first plot, or goes straight to results when no
        // plot qualifies.
        nextPlot();
    }

    /**
     * The three arrays are parallel, indexed by rating 0 to 5; the same index is stored in
     * Plot.votes and carried in the item tags vote0 to vote5.
     */
    private static final String[] VOTE_NAMES_KEYS = {"Супер-какашка","Какашка","Нормально","Хорошо","Эпично","Легендарно"};
    private static final String[] VOTE_COLORS = {"<dark_red>","<light_purple>","<green>","<dark_green>","<dark_purple>","<gold>"};
    private static final Material[] VOTE_ITEMS = {Material.RED_TERRACOTTA, Material.PINK_TERRACOTTA, Material.LIME_TERRACOTTA,
        Material.GREEN_TERRACOTTA, Material.PURPLE_TERRACOTTA, Material.YELLOW_TERRACOTTA};
    private Player breaking;

    private String voteName(int i) { return L.t(VOTE_NAMES_KEYS[i]); }

    private void nextPlot() {
        // проверка «Легендарно» для только что оценённой постройки
        if (voteIdx >= 0 && voteIdx < voteOrder.size()) legendaryCheck(voteOrder.get(voteIdx));
        voteIdx++;
        // After the last plot, rating ends and results takes over.
        if (voteIdx >= voteOrder.size()) { results(); return; }
        Plot pl = voteOrder.get(voteIdx);
        // Each plot gets a fresh count of voteSeconds().
        phaseLeft = voteSeconds();
        Location view = viewOf(pl);
        String who = ownersNames(pl);
        for (Player p : alivePlayers()) {
            p.teleport(view);
            p.setFlying(true);
            // Raters see the plot with its owners' chosen time and weather; false fixes the time
            // instead of letting it move with the world clock.
            p.setPlayerTime(pl.time, false);
            p.setPlayerWeather(pl.weather);
            p.getInventory().clear();
            // Rating items go into slots 0–5 for everyone, owners included; vote() itself refuses
            // ratings from owners.
            for (int i = 0; i < 6; i++)
                p.getInventory().setItem(i, named(new ItemStack(VOTE_ITEMS[i]), VOTE_COLORS[i] + "<bold>" + voteName(i), "vote" + i));
            if (pl.owners.contains(p.getUniqueId())) {
                Fx.title(p, L.t("<yellow>Это твоя постройка"), L.t("<gray>За неё нельзя голосовать"), 0, 40, 5);
            } else {
                // Pro mode hides builder names in the title.
                Fx.title(p, "<yellow>" + theme, pro() ? L.t("<gray>Оцени постройку!") : L.t("<gray>Строитель: <white>") + who, 0, 40, 5);
            }
        }
        soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1, 1.4f);
    }

    private String ownersNames(Plot pl) {
        List<String> n = new ArrayList<>();
        // Offline owners appear as "?" so the list keeps one entry per owner.
        for (UUID id : pl.owners) { Player p = Bukkit.getPlayer(id); n.add(p != null ? p.getName() : "?"); }
        return String.join(", ", n);
    }

    /** Эффект «Легендарно», если больше четверти оценивающих поставили высшую оценку. */
    private void legendaryCheck(Plot pl) {
        int voters = 0, leg = 0;
        // Raters are the alive non-owners at check time; leg counts ratings of 5 among stored
        // votes.
        for (Player p : alivePlayers()) if (!pl.owners.contains(p.getUniqueId())) voters++;
        for (int v : pl.votes.values()) if (v == 5) leg++;
        // Needs strictly more than a quarter: with 8 raters, 3 top ratings give 12 > 8 and trigger
        // the effect, while 2 give 8 and do not.
        if (voters == 0 || leg * 4 <= voters) return;
        titleAll(L.t("<gold><bold>ЛЕГЕНДАРНО!"), "<white>" + ownersNames(pl), 40);
        soundAll(Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
        // алмазный дождь над постройкой: подобрать нельзя, исчезает через 3 секунды
        for (int i = 0; i < 40; i++) {
            // Forty diamonds fall from 15 blocks above the floor at random points over the plot;
            // the maximum pickup delay stops collection and each item is removed 60 ticks later.
            Location l = new Location(world, pl.x0 + rnd.nextDouble() * pl.size, pl.y0 + 15, pl.z0 + rnd.nextDouble() * pl.size);
            Item it = world.dropItem(l, new ItemStack(Material.DIAMOND));
            it.setPickupDelay(Integer.MAX_VALUE);
            spawned.add(it);
            Bukkit.getScheduler().runTaskLater(plugin, it::remove, 60);
        }
    }

    private void results() {
        phase = Phase.END;
        for (Plot pl : plots) {
            // Every alive non-owner adds rating + 1, or 3 without a vote, so three raters giving
            // 5, 4 and nothing score 6 + 5 + 3 = 14. Votes from players no longer alive are not
            // counted.
            int s = 0;
            for (Player p : alivePlayers()) {
                if (pl.owners.contains(p.getUniqueId())) continue;
                s += pl.votes.getOrDefault(p.getUniqueId(), 2) + 1; // оценка 0..5 в баллы 1..6, без голоса - 3
            }
            pl.score = s;
        }
        List<Plot> ranked = new ArrayList<>(plots);
        // Ownerless plots are dropped; the sort is descending by score and stable, so tied plots
        // keep their creation order.
        ranked.removeIf(pl -> pl.owners.isEmpty());
        ranked.sort((a, b) -> b.score - a.score);

        send(L.t("<gold><bold>━━━━━━ Итоги Build Battle ━━━━━━"));
        send(L.t("<gray>Тема: <yellow>") + theme);
        // Medal prefixes for the top three; fewer plots print fewer lines.
        String[] medals = {"<gold>1.", "<gray>2.", "<#c97a3a>3."};
        for (int i = 0; i < Math.min(3, ranked.size()); i++)
            send(medals[i] + " <white>" + ownersNames(ranked.get(i)) + L.t(" <gray>— <yellow>") + ranked.get(i).score + L.t(" очк."));
        for (Player p : alivePlayers()) {
            Plot mine = plotOf(p);
            // Place is the plot's index in ranked plus one.
            if (mine != null) p.sendMessage(Fx.mm(L.t("<gray>Твоё место: <white>") + (ranked.indexOf(mine) + 1) + L.t(" <gray>• очки: <yellow>") + mine.score));
            p.getInventory().clear();
        }
        // With nothing ranked the game finishes at once with no winners.
        if (ranked.isEmpty()) { finish(List.of()); return; }
        Plot win = ranked.get(0);
        // всех переносим к участку-победителю
        Location view = viewOf(win);
        for (Player p : alivePlayers()) { p.teleport(view); p.setPlayerTime(win.time, false); p.setPlayerWeather(win.weather); }
        List<Player> winners = new ArrayList<>();
        // Online owners of the top plot get one point through addScore and become the winners
        // handed to finish.
        for (UUID id : win.owners) { Player p = Bukkit.getPlayer(id); if (p != null) { winners.add(p); addScore(p, 1); } }
        // finish runs 100 ticks later so players can view the winning build; isLive skips it if
        // the game has already ended.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { if (isLive()) finish(winners); }, 100L);
    }

    @Override
    protected void second() {
        // END has no countdown: results schedules finish itself, and sidebars stop refreshing from
        // here.
        if (phase == Phase.END) return;
        phaseLeft--;
        switch (phase) {
            case THEME -> {
                // Tick sound on each of the last three counts before building starts.
                if (phaseLeft <= 3 && phaseLeft > 0) soundAll(Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1);
                actionAll(L.t("<yellow>Голосование за тему: <white>") + Math.max(0, phaseLeft) + L.t(" сек"));
                // At zero the theme is chosen and building begins in the same call.
                if (phaseLeft <= 0) startBuild();
            }
            case BUILD -> {
                // Warning titles at 60, 30 and 10 remaining, then a tick sound on each of the last
                // five.
                if (phaseLeft == 60 || phaseLeft == 30 || phaseLeft == 10) {
                    titleAll("", L.t("<red>Осталось ") + phaseLeft + L.t(" сек!"), 30);
                    soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1, 0.8f);
                }
                if (phaseLeft <= 5 && phaseLeft > 0) soundAll(Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1.2f);
                if (phaseLeft <= 0) startVoting();
            }
            case VOTE -> {
                // Each rater sees their current rating for the shown plot, if any, next to the
                // remaining count.
                if (voteIdx >= 0 && voteIdx < voteOrder.size()) {
                    Plot pl = voteOrder.get(voteIdx);
                    for (Player p : alivePlayers()) {
                        Integer v = pl.votes.get(p.getUniqueId());
                        Fx.actionBar(p, (v != null ? L.t("<gray>Твоя оценка: ") + VOTE_COLORS[v] + voteName(v) + " <dark_gray>• " : "")
                            + L.t("<yellow>Следующая постройка через <white>") + Math.max(0, phaseLeft) + L.t(" сек"));
                    }
                }
                // At zero nextPlot checks the legendary effect for this plot and moves to the next
                // one.
                if (phaseLeft <= 0) nextPlot();
            }
            default -> {}
        }
        // Sidebars refresh after the phase logic, so they already show a phase that just began.
        for (Player p : online()) updateBoard(p);
    }

    @Override
    protected void tick() {
        // раз в 10 тиков рисуем поставленные источники частиц
        if (ticks % 10 != 0) return;
        // Each stored source of each plot emits 4 particles spread 0.3 blocks around its point.
        for (Plot pl : plots) {
            for (int i = 0; i < pl.particleAt.size(); i++) {
                Particle pt = pl.particleType.get(i);
                Location l = pl.particleAt.get(i);
                // DUST needs DustOptions data, so red dust of size 1.2 is passed; other types get
                // speed 0.01 and no data.
                if (pt == Particle.DUST)
                    world.spawnParticle(pt, l, 4, 0.3, 0.3, 0.3, 0, new Particle.DustOptions(Color.RED, 1.2f));
                else
                    world.spawnParticle(pt, l, 4, 0.3, 0.3, 0.3, 0.01);
            }
        }
    }

    // ---------- ограничения ----------

    @Override
    protected boolean canPlace(Player p, Block b) {
        // Placing needs BUILD, a known player and a block inside that player's own plot, so
        // teammates build on their shared plot and nowhere else.
        if (phase != Phase.BUILD || p == null) return false;
        Plot pl = plotOf(p);
        if (pl == null || !pl.inside(b)) return false;
        // без подрыва участка: никакого TNT и прочего
        Material m = b.getType();
        return m != Material.TNT && m != Material.END_PORTAL_FRAME && m != Material.RESPAWN_ANCHOR;
    }

    @Override
    protected boolean canBreak(Block b) {
        // Breaking is allowed only in BUILD inside a plot whose owners include breaking, or inside
        // any plot while breaking is null; onBreak still cancels breaks outside the breaker's own
        // plot.
        if (phase != Phase.BUILD) return false;
        for (Plot pl : plots) if (pl.inside(b)
            && (breaking == null || pl.owners.contains(breaking.getUniqueId()))) return true;
        return false;
    }

    @Override
    protected void onBreak(BlockBreakEvent e) {
        Plot pl = plotOf(e.getPlayer());
        // Inside the breaker's own plot the break goes ahead with no drops and no experience;
        // anywhere else it is cancelled.
        if (pl != null && pl.inside(e.getBlock())) { e.setDropItems(false); e.setExpToDrop(0); }
        else e.setCancelled(true);
    }

    @Override
    protected boolean allowBucket(Player p, Block b) {
        Plot pl = plotOf(p);
        // Buckets work only in BUILD inside the player's own plot.
        return phase == Phase.BUILD && pl != null && pl.inside(b);
    }

    @Override
    protected boolean allowFlow(Block to) {
        for (Plot pl : plots) if (pl.inside(to)) return true; // вода/лава течёт только внутри участков
        return false;
    }

    @Override
    protected void onExplode(EntityExplodeEvent e) {
        // Clearing the block list and cancelling means explosions never remove blocks.
        e.blockList().clear();
        e.setCancelled(true);
    }

    @Override
    protected void onLaunch(ProjectileLaunchEvent e, Player shooter) {
        // Every launch passed here is cancelled, so no projectiles are used in this game.
        e.setCancelled(true);
    }

    @Override
    protected void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        // In THEME and BUILD players stay within 2 blocks of their plot horizontally and between
        // y0 - 3 and y0 + height + 6; leaving that box sends them back to the plot centre with
        // their view direction kept.
        if (phase == Phase.BUILD || phase == Phase.THEME) {
            // за пределы своего участка не выпускаем
            Plot pl = plotOf(p);
            // Players without a plot are not held anywhere.
            if (pl == null) return;
            Location t = e.getTo();
            if (t.getX() < pl.x0 - 2 || t.getX() > pl.x0 + pl.size + 2 || t.getZ() < pl.z0 - 2 || t.getZ() > pl.z0 + pl.size + 2
                || t.getY() < pl.y0 - 3 || t.getY() > pl.y0 + pl.height + 6) {
                Location back = faceCenter(pl.spawn(world));
                back.setYaw(t.getYaw());
                back.setPitch(t.getPitch());
                e.setTo(back);
                Fx.actionBar(p, L.t("<red>Нельзя покидать свой участок!"));
            }
            return;
        }
        // While rating, movement is kept within ROOM - 3 = 9 blocks around the shown plot and
        // between y0 - 1 and y0 + height + 5; leaving snaps back to the viewpoint with the current
        // look direction.
        if (phase == Phase.VOTE && voteIdx >= 0 && voteIdx < voteOrder.size()) {
            // при оценке держим у текущей постройки
            Plot pl = voteOrder.get(voteIdx);
            Location t = e.getTo();
            if (t.getX() < pl.x0 - ROOM + 3 || t.getX() > pl.x0 + pl.size + ROOM - 3
                || t.getZ() < pl.z0 - ROOM + 3 || t.getZ() > pl.z0 + pl.size + ROOM - 3
                || t.getY() < pl.y0 - 1 || t.getY() > pl.y0 + pl.height + 5) {
                Location v = viewOf(pl);
                v.setYaw(t.getYaw());
                v.setPitch(t.getPitch());
                e.setTo(v);
            }
        }
    }

    // ---------- предметы и интерфейс ----------

    private static Component line(String mm) { return Fx.mm(mm).decoration(TextDecoration.ITALIC, false); }

    /**
     * Sets a non-italic name, hides every item flag and, when id is given, stores it as a string
     * under the plugin's "bb" key, which idOf reads to recognise the item later.
     */
    private ItemStack named(ItemStack it, String name, String id) {
        ItemMeta m = it.getItemMeta();
        m.displayName(line(name));
        if (id != null) m.getPersistentDataContainer().set(new NamespacedKey(plugin, "bb"), PersistentDataType.STRING, id);
        m.addItemFlags(ItemFlag.values());
        it.setItemMeta(m);
        return it;
    }

    private String idOf(ItemStack it) {
        // null items and items without meta have no id.
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "bb"), PersistentDataType.STRING);
    }

    /**
     * Materials refused on use in every phase; spawn eggs are matched separately by the _SPAWN_EGG
     * suffix.
     */
    private static final Material[] BANNED = {Material.TNT, Material.TNT_MINECART, Material.FLINT_AND_STEEL,
        Material.FIRE_CHARGE, Material.END_CRYSTAL, Material.WITHER_SKELETON_SKULL, Material.ENDER_PEARL,
        Material.ENDER_EYE, Material.WIND_CHARGE};

    @Override
    protected void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        // спавн-яйца и предметы из запретного списка блокируем
        ItemStack it = e.getItem();
        if (it != null) {
            String n = it.getType().name();
            // Checked before the tag lookup, so banned items are stopped even without a tag.
            if (n.endsWith("_SPAWN_EGG") || Arrays.asList(BANNED).contains(it.getType())) {
                e.setCancelled(true);
                Fx.actionBar(p, L.t("<red>Этим в Build Battle пользоваться нельзя"));
                return;
            }
        }
        String id = idOf(it);
        boolean right = e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK;
        // Only tagged items go further; untagged items are left to normal handling.
        if (id == null) return;

        // Pro tools run before the right-click filter because the wand also uses left clicks;
        // proTool returns false for clicks it leaves alone, which then fall through.
        if (phase == Phase.BUILD && pro() && proTool(e, p, id)) return;
        if (!right) return;
        // Right clicks with tagged items are cancelled and routed by id and phase to the theme
        // menu, the settings menu, or a rating whose value is the digit after "vote".
        e.setCancelled(true);
        if (id.equals("theme") && phase == Phase.THEME) openThemes(p);
        else if (id.equals("options") && phase == Phase.BUILD) openOptions(p);
        else if (id.startsWith("vote") && phase == Phase.VOTE) vote(p, Integer.parseInt(id.substring(4)));
    }

    /**
     * Overridden with an empty body, so interactions during the countdown do nothing here.
     */
    @Override
    protected void onCountdownInteract(PlayerInteractEvent e) {}

    private void vote(Player p, int v) {
        // Clicks are ignored when no plot is on show.
        if (voteIdx < 0 || voteIdx >= voteOrder.size()) return;
        Plot pl = voteOrder.get(voteIdx);
        if (pl.owners.contains(p.getUniqueId())) {
            Fx.actionBar(p, L.t("<red>За свою постройку голосовать нельзя"));
            return;
        }
        // Stores or replaces this rater's rating; the sound pitch climbs with it, 0.6 for 0 up to
        // 1.85 for 5.
        pl.votes.put(p.getUniqueId(), v);
        Fx.title(p, "", L.t("<gray>Ты поставил: ") + VOTE_COLORS[v] + "<bold>" + voteName(v), 0, 25, 5);
        Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1, 0.6f + v * 0.25f);
    }

    private void openOptions(Player p) {
        // Players without a plot get no settings menu.
        Plot pl = plotOf(p);
        if (pl == null) return;
        Gui g = gui("bb_opt", 3, L.t("<dark_gray>Настройки участка"));
        // Each button's data string is the key the bb_opt branch of onGuiClick switches on.
        put(g, 10, Material.CLOCK, L.t("<yellow><bold>Время суток"), L.t("<gray>Утро, день, вечер, ночь"), "time");
        put(g, 11, Material.WATER_BUCKET, L.t("<aqua><bold>Погода"), L.t("<gray>Ясно, дождь, гроза, снег"), "weather");
        put(g, 12, Material.GRASS_BLOCK, L.t("<green><bold>Биом"), L.t("<gray>Цвет травы, листвы и воды"), "biome");
        put(g, 13, Material.WHITE_TERRACOTTA, L.t("<white><bold>Пол"), L.t("<gray>Сменить пол участка"), "floor");
        put(g, 14, Material.BLAZE_POWDER, L.t("<gold><bold>Частицы"), L.t("<gray>Поставить источник частиц там, где стоишь"), "particles");
        put(g, 15, Material.PLAYER_HEAD, L.t("<light_purple><bold>Головы"), L.t("<gray>Головы игроков и мобов"), "heads");
        put(g, 16, Material.BARRIER, L.t("<red><bold>Убрать частицы"), L.t("<gray>Удалить все источники частиц"), "clearparticles");
        p.openInventory(g.getInventory());
    }

    /**
     * Builds a named item with optional lore and hidden flags, places it in the slot and records
     * data for that slot, which onGuiClick reads back by raw slot number.
     */
    private void put(Gui g, int slot, Material m, String name, String lore, Object data) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(line(name));
        if (lore != null) meta.lore(List.of(line(lore)));
        meta.addItemFlags(ItemFlag.values());
        it.setItemMeta(meta);
        g.getInventory().setItem(slot, it);
        g.data.put(slot, data);
    }

    private void openTime(Player p) {
        Gui g = gui("bb_time", 2, L.t("<dark_gray>Время суток"));
        String[] names = {"6:00", "9:00", "12:00", "15:00", "18:00", "21:00", "0:00", "3:00"};
        // Game time in ticks: tick 0 is 6:00 and each 1000 is one hour, so 18000 is 0:00.
        long[] ticksArr = {0, 3000, 6000, 9000, 12000, 15000, 18000, 21000};
        // The four daytime entries use a sunflower icon, the night ones a clock.
        for (int i = 0; i < names.length; i++)
            put(g, i, i < 4 ? Material.SUNFLOWER : Material.CLOCK, "<yellow>" + names[i], null, ticksArr[i]);
        p.openInventory(g.getInventory());
    }

    private void openWeather(Player p) {
        Gui g = gui("bb_weather", 1, L.t("<dark_gray>Погода"));
        // Rain and storm both become DOWNFALL in onGuiClick; snow is downfall plus a snowy biome.
        put(g, 2, Material.SUNFLOWER, L.t("<yellow>Ясно"), null, "clear");
        put(g, 3, Material.WATER_BUCKET, L.t("<aqua>Дождь"), null, "rain");
        put(g, 5, Material.LIGHTNING_ROD, L.t("<gray>Гроза"), null, "storm");
        put(g, 6, Material.SNOWBALL, L.t("<white>Снег"), null, "snow");
        p.openInventory(g.getInventory());
    }

    /**
     * Rows of icon, label and biome key; setBiome looks the key up in the biome registry.
     */
    private static final Object[][] BIOMES = {
        {Material.GRASS_BLOCK, "Равнины", "plains"}, {Material.RED_SAND, "Бесплодные земли", "badlands"},
        {Material.WATER_BUCKET, "Океан", "ocean"}, {Material.SAND, "Пустыня", "desert"},
        {Material.OAK_SAPLING, "Лес", "forest"}, {Material.JUNGLE_SAPLING, "Джунгли", "jungle"},
        {Material.SNOW_BLOCK, "Снежные равнины", "snowy_plains"}, {Material.LILY_PAD, "Болото", "swamp"},
        {Material.ACACIA_SAPLING, "Саванна", "savanna"}, {Material.CHERRY_SAPLING, "Вишнёвая роща", "cherry_grove"},
        {Material.MUSHROOM_STEM, "Грибные поля", "mushroom_fields"}, {Material.NETHERRACK, "Незер", "nether_wastes"},
    };

    private void openBiomes(Player p) {
        Gui g = gui("bb_biome", 2, L.t("<dark_gray>Биом"));
        for (int i = 0; i < BIOMES.length; i++) put(g, i, (Material) BIOMES[i][0], "<green>" + L.t((String) BIOMES[i][1]), null, BIOMES[i][2]);
        p.openInventory(g.getInventory());
    }

    /**
     * Floor choices; the water and lava buckets become water and lava blocks when applied.
     */
    private static final Material[] FLOORS = {
        Material.WHITE_TERRACOTTA, Material.GRASS_BLOCK, Material.DIRT, Material.SAND, Material.RED_SAND, Material.GRAVEL,
        Material.STONE, Material.COBBLESTONE, Material.STONE_BRICKS, Material.DEEPSLATE_TILES, Material.OAK_PLANKS,
        Material.SPRUCE_PLANKS, Material.DARK_OAK_PLANKS, Material.BIRCH_PLANKS, Material.SNOW_BLOCK, Material.ICE,
        Material.PACKED_ICE, Material.WATER_BUCKET, Material.LAVA_BUCKET, Material.NETHERRACK, Material.END_STONE,
        Material.QUARTZ_BLOCK, Material.MOSS_BLOCK, Material.MUD, Material.WHITE_CONCRETE, Material.BLACK_CONCRETE,
        Material.LIGHT_BLUE_CONCRETE, Material.PINK_CONCRETE, Material.YELLOW_CONCRETE, Material.LIME_CONCRETE,
        Material.BLUE_WOOL, Material.RED_WOOL, Material.SMOOTH_STONE, Material.PRISMARINE, Material.OBSIDIAN, Material.GLASS,
    };

    private void openFloors(Player p) {
        Gui g = gui("bb_floor", 4, L.t("<dark_gray>Пол участка"));
        // 36 entries take slots 0 to 35, each slot's data being the Material itself.
        for (int i = 0; i < FLOORS.length; i++) put(g, i, FLOORS[i], "<white>" + L.t("Пол: ") + nice(FLOORS[i]), null, FLOORS[i]);
        p.openInventory(g.getInventory());
    }

    private static String nice(Material m) {
        // Turns an enum name into a label: DEEPSLATE_TILES becomes "Deepslate tiles".
        String s = m.name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Rows of icon, label and the Particle stored as slot data; DUST gets its colour in tick().
     */
    private static final Object[][] PARTICLES = {
        {Material.RED_DYE, "Сердечки", Particle.HEART}, {Material.BLAZE_POWDER, "Огонь", Particle.FLAME},
        {Material.NOTE_BLOCK, "Ноты", Particle.NOTE}, {Material.SNOWBALL, "Снегопад", Particle.SNOWFLAKE},
        {Material.ENCHANTING_TABLE, "Магия", Particle.ENCHANT}, {Material.CAMPFIRE, "Дым", Particle.CAMPFIRE_COSY_SMOKE},
        {Material.EMERALD, "Искры", Particle.HAPPY_VILLAGER}, {Material.END_ROD, "Звёздочки", Particle.END_ROD},
        {Material.WATER_BUCKET, "Капли", Particle.DRIPPING_WATER}, {Material.CHERRY_LEAVES, "Лепестки", Particle.CHERRY_LEAVES},
        {Material.SOUL_LANTERN, "Души", Particle.SOUL_FIRE_FLAME}, {Material.REDSTONE, "Красная пыль", Particle.DUST},
    };

    private void openParticles(Player p) {
        Gui g = gui("bb_particle", 2, L.t("<dark_gray>Частицы — ставятся там, где стоишь"));
        for (int i = 0; i < PARTICLES.length; i++) put(g, i, (Material) PARTICLES[i][0], "<gold>" + L.t((String) PARTICLES[i][1]), null, PARTICLES[i][2]);
        p.openInventory(g.getInventory());
    }

    private void openHeads(Player p) {
        Gui g = gui("bb_heads", 3, L.t("<dark_gray>Головы"));
        // Six mob heads take slots 0–5, then one head per online player until slot 27 is reached.
        int slot = 0;
        for (Material m : new Material[]{Material.ZOMBIE_HEAD, Material.SKELETON_SKULL, Material.CREEPER_HEAD,
                Material.PIGLIN_HEAD, Material.DRAGON_HEAD, Material.WITHER_SKELETON_SKULL}) {
            put(g, slot++, m, "<white>" + nice(m), null, new ItemStack(m));
        }
        for (Player o : Bukkit.getOnlinePlayers()) {
            if (slot >= 27) break;
            ItemStack h = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta sm = (SkullMeta) h.getItemMeta();
            // The head takes that player's skin; the finished stack is the slot data handed out on
            // click.
            sm.setOwningPlayer(o);
            sm.displayName(line("<white>" + o.getName()));
            h.setItemMeta(sm);
            g.getInventory().setItem(slot, h);
            g.data.put(slot++, h);
        }
        p.openInventory(g.getInventory());
    }

    @Override
    protected void onGuiClick(Player p, Gui g, InventoryClickEvent e) {
        // Data is keyed by raw slot, so clicks on slots without data find null and are ignored.
        Object d = g.data.get(e.getRawSlot());
        if (d == null) return;
        Plot pl = plotOf(p);
        switch (g.kind) {
            case "bb_theme" -> {
                if (phase != Phase.THEME) { p.closeInventory(); return; }
                // A new pick replaces the old one, and every player with the theme menu open has
                // it rebuilt so the counts update for all.
                themeVotes.put(p.getUniqueId(), (Integer) d);
                Fx.sound(p, Sound.UI_BUTTON_CLICK, 1, 1.2f);
                for (Player other : alivePlayers()) {
                    if (other.getOpenInventory().getTopInventory().getHolder() instanceof Gui og && og.kind.equals("bb_theme"))
                        openThemes(other);
                }
            }
            case "bb_opt" -> {
                switch ((String) d) {
                    case "time" -> openTime(p);
                    case "weather" -> openWeather(p);
                    case "biome" -> openBiomes(p);
                    case "floor" -> openFloors(p);
                    case "particles" -> openParticles(p);
                    case "heads" -> openHeads(p);
                    // Clears both parallel lists together.
                    case "clearparticles" -> { if (pl != null) { pl.particleAt.clear(); pl.particleType.clear(); } p.closeInventory(); }
                }
            }
            // The time applies at once to the plot's online owners; raters get it later through
            // nextPlot.
            case "bb_time" -> { if (pl == null) return; pl.time = (Long) d;
                for (UUID id : pl.owners) { Player o = Bukkit.getPlayer(id); if (o != null) o.setPlayerTime(pl.time, false); }
                Fx.sound(p, Sound.UI_BUTTON_CLICK, 1, 1); }
            case "bb_weather" -> {
                if (pl == null) return;
                String w = (String) d;
                // Clear gives CLEAR; rain, storm and snow all give DOWNFALL.
                pl.weather = w.equals("clear") ? WeatherType.CLEAR : WeatherType.DOWNFALL;
                // снег - это осадки в снежном биоме
                if (w.equals("snow") != pl.snow) { pl.snow = w.equals("snow"); setBiome(pl, pl.snow ? "snowy_plains" : "plains"); }
                for (UUID id : pl.owners) { Player o = Bukkit.getPlayer(id); if (o != null) o.setPlayerWeather(pl.weather); }
                Fx.sound(p, Sound.UI_BUTTON_CLICK, 1, 1); }
            case "bb_biome" -> {
                if (pl == null) return;
                // A chosen biome clears the snow flag, so the next snow pick switches the biome
                // again.
                setBiome(pl, (String) d);
                pl.snow = false;
                p.sendMessage(Fx.mm(L.t("<green>Биом участка изменён. <gray>Если цвет не обновился — отойди и вернись.")));
                p.closeInventory();
            }
            case "bb_floor" -> {
                if (pl == null) return;
                Material m = (Material) d;
                // Replaces only the interior floor layer at y0 - 1, leaving the andesite edge.
                BlockData bd = m == Material.WATER_BUCKET ? Material.WATER.createBlockData()
                    : m == Material.LAVA_BUCKET ? Material.LAVA.createBlockData() : m.createBlockData();
                for (int x = pl.x0; x < pl.x0 + pl.size; x++) for (int z = pl.z0; z < pl.z0 + pl.size; z++)
                    arena.set(world.getBlockAt(x, pl.y0 - 1, z), bd);
                Fx.sound(p, Sound.BLOCK_STONE_PLACE, 1, 1);
                p.closeInventory();
            }
            case "bb_particle" -> {
                if (pl == null) return;
                // At most 20 sources per plot; the point is one block above the player's feet and
                // must lie inside the plot.
                if (pl.particleAt.size() >= 20) { p.sendMessage(Fx.mm(L.t("<red>Не больше 20 источников частиц на участке"))); return; }
                Location at = p.getLocation().add(0, 1, 0);
                if (!pl.inside(at.getBlockX(), at.getBlockY(), at.getBlockZ())) { p.sendMessage(Fx.mm(L.t("<red>Встань на своём участке"))); return; }
                pl.particleAt.add(at);
                pl.particleType.add((Particle) d);
                p.sendMessage(Fx.mm(L.t("<gold>Частицы поставлены. <gray>Всего: ") + pl.particleAt.size()));
                p.closeInventory();
            }
            case "bb_heads" -> {
                // Adds a clone of the stored stack, so each click gives another head.
                if (d instanceof ItemStack h) p.getInventory().addItem(h.clone());
            }
        }
    }

    /** Меняет биом участка с запасом по краям и обновляет чанки у клиентов. */
    private void setBiome(Plot pl, String key) {
        // Unknown keys give null and change nothing.
        Biome b = Registry.BIOME.get(NamespacedKey.minecraft(key));
        if (b == null) return;
        // Steps 2 blocks horizontally and 4 vertically over the plot with 2 blocks of margin
        // sideways and 4 below and above; biomes are stored per 4×4×4 cell, so these steps reach
        // every cell in that range.
        for (int x = pl.x0 - 2; x < pl.x0 + pl.size + 2; x += 2)
            for (int z = pl.z0 - 2; z < pl.z0 + pl.size + 2; z += 2)
                for (int y = pl.y0 - 4; y < pl.y0 + pl.height + 4; y += 4)
                    world.setBiome(x, y, z, b);
        // Shifting by 4 gives the chunk index, rounding down for negatives too (-1 >> 4 is -1);
        // each chunk in range is resent so clients redraw the new colours.
        for (int cx = (pl.x0 - 2) >> 4; cx <= (pl.x0 + pl.size + 2) >> 4; cx++)
            for (int cz = (pl.z0 - 2) >> 4; cz <= (pl.z0 + pl.size + 2) >> 4; cz++)
                world.refreshChunk(cx, cz);
    }

    // ---------- PRO: инструменты ----------

    private final Map<UUID, Block[]> sel = new HashMap<>();
    /**
     * Per player: sel holds the two wand corners, clip the copied blocks as x, y, z offsets plus
     * BlockData, and undo the prior states from the latest fill, cut or paste only.
     */
    private final Map<UUID, List<Object[]>> clip = new HashMap<>(); // смещение, BlockData
    private final Map<UUID, Map<Block, BlockData>> undo = new HashMap<>();

    private void giveProTools(Player p) {
        // Tools take slots 0–5; their tags are the ids proTool switches on.
        p.getInventory().setItem(0, named(new ItemStack(Material.WOODEN_AXE), L.t("<gold>Выделение <gray>(ЛКМ — точка 1, ПКМ — точка 2)"), "wand"));
        p.getInventory().setItem(1, named(new ItemStack(Material.BUCKET), L.t("<aqua>Заливка <gray>(блок во второй руке)"), "fill"));
        p.getInventory().setItem(2, named(new ItemStack(Material.SHEARS), L.t("<red>Вырезать"), "cut"));
        p.getInventory().setItem(3, named(new ItemStack(Material.PAPER), L.t("<white>Копировать"), "copy"));
        p.getInventory().setItem(4, named(new ItemStack(Material.MAP), L.t("<green>Вставить <gray>(ПКМ по блоку)"), "paste"));
        p.getInventory().setItem(5, named(new ItemStack(Material.ARROW), L.t("<yellow>Отменить"), "undo"));
    }

    private boolean proTool(PlayerInteractEvent e, Player p, String id) {
        Plot pl = plotOf(p);
        // Off-hand events return false, so each tool click is handled once, through the main hand.
        if (pl == null || e.getHand() != EquipmentSlot.HAND) return false;
        boolean right = e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK;
        boolean left = e.getAction() == Action.LEFT_CLICK_AIR || e.getAction() == Action.LEFT_CLICK_BLOCK;
        Block cb = e.getClickedBlock();

        switch (id) {
            case "wand" -> {
                e.setCancelled(true);
                // Clicks in the air set nothing; a left click stores corner 1, any other action
                // corner 2.
                if (cb == null) return true;
                Block[] s = sel.computeIfAbsent(p.getUniqueId(), k -> new Block[2]);
                s[left ? 0 : 1] = cb;
                Fx.actionBar(p, (left ? L.t("<gold>Точка 1: ") : L.t("<gold>Точка 2: ")) + cb.getX() + ", " + cb.getY() + ", " + cb.getZ());
                return true;
            }
            case "fill", "cut", "copy", "undo" -> {
                if (!right) return false;
                e.setCancelled(true);
                if (id.equals("undo")) {
                    // Undo is one level deep: the record is removed, so a second undo finds
                    // nothing; states are restored without physics updates.
                    Map<Block, BlockData> u = undo.remove(p.getUniqueId());
                    if (u == null) { Fx.actionBar(p, L.t("<gray>Нечего отменять")); return true; }
                    for (var en : u.entrySet()) en.getKey().setBlockData(en.getValue(), false);
                    Fx.actionBar(p, L.t("<yellow>Отменено"));
                    return true;
                }
                // A selection lying wholly outside the plot gives an empty list, not null, so the
                // action runs on zero blocks.
                List<Block> box = selection(p, pl);
                if (box == null) { Fx.actionBar(p, L.t("<red>Сначала выдели область топором")); return true; }
                if (id.equals("copy") || id.equals("cut")) {
                    // смещения запоминаем от меньшего угла выделения
                    Block[] s = sel.get(p.getUniqueId());
                    // Offsets count from the minimum corner of the selection before clipping:
                    // corners (10,64,5) and (12,66,7) store block (11,65,7) as (1,1,2).
                    int mx = Math.min(s[0].getX(), s[1].getX()), my = Math.min(s[0].getY(), s[1].getY()), mz = Math.min(s[0].getZ(), s[1].getZ());
                    List<Object[]> c = new ArrayList<>();
                    // BlockData is cloned so later world edits do not alter the clipboard.
                    for (Block b : box) c.add(new Object[]{b.getX() - mx, b.getY() - my, b.getZ() - mz, b.getBlockData().clone()});
                    clip.put(p.getUniqueId(), c);
                    // Cut copies first, then clears the same blocks to air through change, which
                    // also records the undo.
                    if (id.equals("cut")) change(p, box, Material.AIR.createBlockData());
                    Fx.actionBar(p, L.t("<white>Скопировано блоков: ") + box.size());
                    return true;
                }
                // заливка - то, что во второй руке
                ItemStack off = p.getInventory().getItemInOffHand();
                // Fill uses the off-hand item's block type in its default state.
                if (off.getType().isAir() || !off.getType().isBlock()) { Fx.actionBar(p, L.t("<red>Возьми блок во вторую руку (F)")); return true; }
                change(p, box, off.getType().createBlockData());
                Fx.actionBar(p, L.t("<aqua>Залито блоков: ") + box.size());
                return true;
            }
            case "paste" -> {
                if (!right) return false;
                e.setCancelled(true);
                List<Object[]> c = clip.get(p.getUniqueId());
                if (c == null || cb == null) { Fx.actionBar(p, L.t("<red>Сначала скопируй область и нажми ПКМ по блоку")); return true; }
                Map<Block, BlockData> before = new LinkedHashMap<>();
                // The paste origin is the block above the clicked one and stands for the copy's
                // minimum corner; blocks landing outside the plot are skipped.
                Block origin = cb.getRelative(0, 1, 0);
                for (Object[] x : c) {
                    Block b = origin.getRelative((int) x[0], (int) x[1], (int) x[2]);
                    if (!pl.inside(b)) continue;
                    // putIfAbsent keeps the first original state if two entries ever target the
                    // same block.
                    before.putIfAbsent(b, b.getBlockData().clone());
                    arena.remember(b);
                    b.setBlockData((BlockData) x[3], false);
                }
                // Replaces any earlier undo record, including one from a fill or cut.
                undo.put(p.getUniqueId(), before);
                Fx.actionBar(p, L.t("<green>Вставлено"));
                return true;
            }
        }
        return false;
    }

    /** Блоки выделения, обрезанные границей участка. */
    private List<Block> selection(Player p, Plot pl) {
        Block[] s = sel.get(p.getUniqueId());
        // null until both corners have been set.
        if (s == null || s[0] == null || s[1] == null) return null;
        List<Block> out = new ArrayList<>();
        // Inclusive box between the corners on each axis, keeping only blocks inside this plot.
        for (int x = Math.min(s[0].getX(), s[1].getX()); x <= Math.max(s[0].getX(), s[1].getX()); x++)
        for (int y = Math.min(s[0].getY(), s[1].getY()); y <= Math.max(s[0].getY(), s[1].getY()); y++)
        for (int z = Math.min(s[0].getZ(), s[1].getZ()); z <= Math.max(s[0].getZ(), s[1].getZ()); z++) {
            if (pl.inside(x, y, z)) out.add(world.getBlockAt(x, y, z));
        }
        return out;
    }

    private void change(Player p, List<Block> box, BlockData to) {
        // LinkedHashMap keeps the blocks in box order; each state is saved before its block is
        // overwritten without physics.
        Map<Block, BlockData> before = new LinkedHashMap<>();
        for (Block b : box) {
            before.put(b, b.getBlockData().clone());
            arena.remember(b);
            b.setBlockData(to, false);
        }
        undo.put(p.getUniqueId(), before);
    }

    // ---------- боковая таблица ----------

    private final Map<UUID, Scoreboard> boards = new HashMap<>();

    private void makeBoard(Player p) {
        // Each player gets their own scoreboard with one sidebar objective; numbers are blanked so
        // only the line names show.
        Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective o = sb.registerNewObjective("bb", Criteria.DUMMY, Fx.mm("<yellow><bold>BUILD BATTLE"));
        o.setDisplaySlot(DisplaySlot.SIDEBAR);
        o.numberFormat(NumberFormat.blank());
        boards.put(p.getUniqueId(), sb);
        p.setScoreboard(sb);
        updateBoard(p);
    }

    private void updateBoard(Player p) {
        Scoreboard sb = boards.get(p.getUniqueId());
        if (sb == null) return;
        // Players without a board, or with the objective missing, are skipped.
        Objective o = sb.getObjective("bb");
        if (o == null) return;
        List<String> lines = new ArrayList<>();
        lines.add("<gray>" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yy")) + " <dark_gray>FunPack");
        lines.add("");
        lines.add(L.t("<white>Тема: <yellow>") + (theme.isEmpty() ? "???" : theme));
        lines.add("");
        String ph = switch (phase) {
            case THEME -> L.t("<white>Выбор темы: <green>");
            case BUILD -> L.t("<white>Стройка: <green>");
            case VOTE -> L.t("<white>Оценка: <green>");
            default -> L.t("<white>Итоги");
        };
        // END shows only the label; other phases append the remaining count, never below 0.
        lines.add(phase == Phase.END ? ph : ph + fmt(Math.max(0, phaseLeft)));
        if (phase == Phase.VOTE) lines.add(L.t("<white>Постройка: <green>") + (voteIdx + 1) + "/" + voteOrder.size());
        lines.add("");
        lines.add(L.t("<white>Игроков: <green>") + alive.size());
        String mt = modeTitle();
        lines.add(L.t("<white>Режим: <green>") + (mt.isEmpty() ? L.t("Соло") : mt));
        lines.add("");
        lines.add("<yellow>server.example");
        // Entries are named by line index; when the list shrinks, e.g. the plot counter vanishing
        // after VOTE, entries at the now unused indexes are reset so no stale lines remain.
        for (String entry : new ArrayList<>(sb.getEntries()))
            if (entry.startsWith("§l") && Integer.parseInt(entry.substring(2)) >= lines.size()) sb.resetScores(entry);
        for (int i = 0; i < lines.size(); i++) {
            Score score = o.getScore("§l" + i);
            score.setScore(lines.size() - i);
            score.customName(Fx.mm(lines.get(i).isEmpty() ? " " : lines.get(i)));
        }
    }

    @Override
    protected void onQuit(Player p) {
        // When one or no player remains outside END, finish is queued for the next tick with
        // whoever is still alive, and skipped if the game is no longer live by then.
        if (alive.size() <= 1 && phase != Phase.END)
            Bukkit.getScheduler().runTask(plugin, () -> { if (isLive()) finish(alivePlayers()); });
    }

    @Override
    protected void cleanupGame() {
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        for (UUID id : players) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // The main scoreboard is restored only while the player still shows this game's board,
            // leaving any other board they moved to.
            if (boards.get(id) != null && p.getScoreboard() == boards.get(id)) p.setScoreboard(main);
            p.resetPlayerTime();
            p.resetPlayerWeather();
            p.setFlying(false);
            p.setAllowFlight(false);
        }
        boards.clear();

        // стираем зал с запасом, убираем сущности (кроме игроков) и возвращаем биом
        for (Plot pl : plots) {
            // Clears plot and hall with one block of margin, from y0 - 3 up to just below y0 +
            // height + 9, which takes in the roof at y0 + height + 6; only non-air blocks are
            // touched, with physics off.
            for (int x = pl.x0 - ROOM - 1; x < pl.x0 + pl.size + ROOM + 1; x++)
                for (int z = pl.z0 - ROOM - 1; z < pl.z0 + pl.size + ROOM + 1; z++)
                    for (int y = pl.y0 - 3; y < pl.y0 + pl.height + ROOM - 3; y++) {
                        Block b = world.getBlockAt(x, y, z);
                        if (!b.getType().isAir()) b.setType(Material.AIR, false);
                    }
            // Non-player entities are removed in a box centred on the plot, reaching ROOM + 2
            // blocks past the plot edges sideways and height + 10 blocks up and down.
            for (Entity en : world.getNearbyEntities(pl.spawn(world),
                    pl.size / 2.0 + ROOM + 2, pl.height + 10, pl.size / 2.0 + ROOM + 2)) {
                if (!(en instanceof Player)) en.remove();
            }
            // Biome goes back to plains over the same area the settings menu could change.
            setBiome(pl, "plains");
        }
    }

    /**
     * Theme pool for solo and teams; begin draws five at random.
     */
    private List<String> themes() { return List.of(
        L.t("Замок"), L.t("Пиратский корабль"), L.t("Космос"), L.t("Ракета"), L.t("Динозавр"), L.t("Дракон"), L.t("Подводный мир"),
        L.t("Пицца"), L.t("Бургер"), L.t("Торт"), L.t("Мороженое"), L.t("Кот"), L.t("Собака"), L.t("Панда"), L.t("Пингвин"),
        L.t("Акула"), L.t("Робот"), L.t("Компьютер"), L.t("Телефон"), L.t("Игровая приставка"), L.t("Машина"), L.t("Поезд"),
        L.t("Самолёт"), L.t("Вертолёт"), L.t("Маяк"), L.t("Мельница"), L.t("Ферма"), L.t("Деревня"), L.t("Храм"), L.t("Пирамида"),
        L.t("Вулкан"), L.t("Остров"), L.t("Водопад"), L.t("Дерево"), L.t("Цветок"), L.t("Гриб"), L.t("Кактус"), L.t("Снеговик"),
        L.t("Новый год"), L.t("Хэллоуин"), L.t("Праздник"), L.t("Цирк"), L.t("Парк аттракционов"), L.t("Американские горки"),
        L.t("Карусель"), L.t("Кинотеатр"), L.t("Школа"), L.t("Больница"), L.t("Библиотека"), L.t("Кафе"), L.t("Магазин"),
        L.t("Пожарная станция"), L.t("Полицейский участок"), L.t("Тюрьма"), L.t("Стадион"), L.t("Футбол"), L.t("Баскетбол"),
        L.t("Бассейн"), L.t("Пляж"), L.t("Кемпинг"), L.t("Палатка"), L.t("Шалаш"), L.t("Иглу"), L.t("Музыка"), L.t("Гитара"),
        L.t("Пианино"), L.t("Барабаны"), L.t("Корона"), L.t("Меч"), L.t("Щит"), L.t("Рыцарь"), L.t("Волшебник"), L.t("Ведьма"),
        L.t("Привидение"), L.t("Вампир"), L.t("Зомби"), L.t("Скелет"), L.t("Крипер"), L.t("Эндермен"), L.t("Портал"), L.t("НЛО"),
        L.t("Инопланетянин"), L.t("Планета"), L.t("Солнце"), L.t("Луна"), L.t("Радуга"), L.t("Облако"), L.t("Гроза"),
        L.t("Часы"), L.t("Лампа"), L.t("Кровать"), L.t("Диван"), L.t("Кухня"), L.t("Ванная"), L.t("Сад"), L.t("Фонтан"),
        L.t("Мост"), L.t("Небоскрёб"), L.t("Город"), L.t("Метро"), L.t("Подводная лодка"), L.t("Корабль"), L.t("Лодка"),
        L.t("Маяк на скале"), L.t("Сокровище"), L.t("Сундук с золотом"), L.t("Пещера"), L.t("Шахта"), L.t("Кузница"),
        L.t("Рынок"), L.t("Ярмарка"), L.t("Велосипед"), L.t("Скейтборд"), L.t("Воздушный шар"), L.t("Бабочка"), L.t("Пчела"),
        L.t("Улитка"), L.t("Черепаха"), L.t("Сова"), L.t("Единорог"), L.t("Феникс"), L.t("Русалка"), L.t("Гном"),
        L.t("Сказочный домик"), L.t("Пряничный домик"), L.t("Конфеты"), L.t("Фрукты"), L.t("Овощи"), L.t("Завтрак"),
        L.t("Суши"), L.t("Кофе"), L.t("Книга"), L.t("Карандаш"), L.t("Рюкзак"), L.t("Зонтик"), L.t("Шляпа"), L.t("Обувь"),
        L.t("Подарок"), L.t("Ёлка"), L.t("Медведь"), L.t("Лиса"), L.t("Кролик"), L.t("Лошадь"), L.t("Корова")
    ); }

    /**
     * Theme pool for pro mode, drawn from the same way.
     */
    private List<String> proThemes() { return List.of(
        L.t("Фэнтези"), L.t("Средневековье"), L.t("Современность"), L.t("Будущее"), L.t("Стимпанк"), L.t("Киберпанк"),
        L.t("Постапокалипсис"), L.t("Космическая станция"), L.t("Подводный город"), L.t("Летающий остров"),
        L.t("Древний Египет"), L.t("Древняя Греция"), L.t("Япония"), L.t("Дикий Запад"), L.t("Викинги"),
        L.t("Сказка"), L.t("Ужасы"), L.t("Природа"), L.t("Транспорт"), L.t("Архитектура"), L.t("Механизмы"),
        L.t("Мифические существа"), L.t("Зима"), L.t("Лето"), L.t("Осень"), L.t("Весна")
    ); }
}
