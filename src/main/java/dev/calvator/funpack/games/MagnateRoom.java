package dev.calvator.funpack.games;

import dev.calvator.funpack.Fx;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The hall built around the Magnate board: floor, walls with pillars,
 * bookshelves and windows, a lit ceiling, a red carpet ring, table legs,
 * hanging lanterns, corner plants and a title display on each wall.
 */
final class MagnateRoom {
    private MagnateRoom() {}

    /** Room margin around the board, depth below and height above baseY. */
    static final int MARGIN = 14, DOWN = 6, UP = 24;
    /** Min/max x and z offsets of the room from the board origin. */
    static final int MIN = -MARGIN, MAX = 45 + MARGIN;

    /**
     * Tile-entity blocks (containers, signs, ...) are left as they are.
     */
    private static boolean keep(Block b) {
        // Air is never kept. getState(false) avoids taking a snapshot just for this check.
        return !b.getType().isAir()
                && b.getState(false) instanceof TileState;
    }

    /** Sets the block unless {@link #keep} protects it. */
    private static void put(Arena a, Block b, Material m) {
        if (!keep(b)) a.set(b, m);
    }

    /** Sets the block unless {@link #keep} protects it. */
    private static void put(Arena a, Block b, BlockData d) {
        if (!keep(b)) a.set(b, d);
    }

    /**
     * Builds the room around the board whose origin is at ox/oz, with the
     * board surface at baseY. Spawned title displays are passed to track.
     */
    static void build(Arena arena, World w, int ox, int oz, int baseY, String title,
                      Consumer<Entity> track) {
        final int y0 = baseY - DOWN;
        final int yTop = baseY + UP;
        BlockData lanternHang = Bukkit.createBlockData("minecraft:lantern[hanging=true]");
        BlockData logY = Bukkit.createBlockData("minecraft:dark_oak_log[axis=y]");
        BlockData railX = Bukkit.createBlockData("minecraft:stripped_dark_oak_log[axis=x]");
        BlockData railZ = Bukkit.createBlockData("minecraft:stripped_dark_oak_log[axis=z]");

        // floor, walls, interior and ceiling
        for (int x = MIN; x <= MAX; x++)
            for (int z = MIN; z <= MAX; z++) {
                // Only the outermost ring of the room is wall.
                boolean wall = x == MIN || x == MAX || z == MIN || z == MAX;
                // Checkered planks inside, with the two outer rings in deepslate. % on a negative
                // odd sum gives -1, which still picks spruce, so the pattern keeps alternating.
                Material floor = (x > MIN + 1 && x < MAX - 1 && z > MIN + 1 && z < MAX - 1)
                        ? (((x + z) % 2 == 0) ? Material.DARK_OAK_PLANKS : Material.SPRUCE_PLANKS)
                        : Material.POLISHED_DEEPSLATE;
                put(arena, w.getBlockAt(ox + x, y0, oz + z), floor);
                // Distance outside the board square, 0 over the board: x = -4, z = 10 gives 4. The
                // carpet ring covers distances 3..5.
                int ring = Math.max(Math.max(-x, x - 45), Math.max(-z, z - 45));
                for (int y = y0 + 1; y < yTop; y++) {
                    Block b = w.getBlockAt(ox + x, y, oz + z);
                    if (wall) {
                        // along is the coordinate that runs along this wall.
                        int along = (x == MIN || x == MAX) ? z : x;
                        int h = y - y0;
                        // A pillar every 8 blocks counted from the corner. Windows fill slots 3..5
                        // of each bay, at heights 8..15 above the floor.
                        boolean pillar = Math.floorMod(along - MIN, 8) == 0;
                        boolean window = !pillar
                                && h >= 8 && h <= 15
                                && Math.floorMod(along - MIN, 8) >= 3
                                && Math.floorMod(along - MIN, 8) <= 5;
                        if (pillar) put(arena, b, logY);
                        else if (h <= 4) put(arena, b,
                                (Math.floorMod(along, 2) == 0 && h >= 2 && h <= 3) ? Material.BOOKSHELF
                                        : Material.DARK_OAK_PLANKS);
                        else if (h == 5) put(arena, b, (x == MIN || x == MAX) ? railZ : railX);
                        else if (window) put(arena, b, Material.LIGHT_BLUE_STAINED_GLASS);
                        else if (y == yTop - 1) put(arena, b, Material.DARK_OAK_PLANKS);
                        else put(arena, b, Material.WHITE_TERRACOTTA);
                    } else if (y == y0 + 1 && ring >= 3 && ring <= 5) {
                        put(arena, b, Material.RED_CARPET);
                    } else if (!b.getType().isAir()
                            && (x < -1 || x > 46 || z < -1 || z > 46 || y < baseY - 1 || y > baseY)) {
                        // clear the hall, except the board's own two layers
                        put(arena, b, Material.AIR);
                    }
                }
                // A sea lantern every 6 blocks, at x and z = -11, -5, 1 and so on.
                boolean light = Math.floorMod(x - MIN, 6) == 3 && Math.floorMod(z - MIN, 6) == 3;
                put(arena, w.getBlockAt(ox + x, yTop, oz + z),
                        wall ? Material.DARK_OAK_PLANKS : light ? Material.SEA_LANTERN : Material.SMOOTH_QUARTZ);
            }

        // log rim around the board and a plank apron below its edge
        for (int x = -1; x <= 46; x++)
            for (int z = -1; z <= 46; z++) {
                boolean rim = x == -1 || x == 46 || z == -1 || z == 46;
                if (rim) put(arena, w.getBlockAt(ox + x, baseY, oz + z), (x == -1 || x == 46) ? railZ : railX);
                // The apron is the board's outer row (0 and 45) plus the rim ring, one layer below
                // the board.
                boolean apron = x <= 0 || x >= 45 || z <= 0 || z >= 45;
                if (apron) put(arena, w.getBlockAt(ox + x, baseY - 1, oz + z), Material.DARK_OAK_PLANKS);
            }

        // 2x2 dark-oak legs under the board corners
        int[][] legs = {{1, 1}, {43, 1}, {1, 43}, {43, 43}};
        // Legs fill offsets 1-2 and 43-44, just inside the apron, from the floor up to the apron
        // layer.
        for (int[] l : legs)
            for (int dx = 0; dx < 2; dx++)
                for (int dz = 0; dz < 2; dz++)
                    for (int y = y0 + 1; y <= baseY - 1; y++)
                        put(arena, w.getBlockAt(ox + l[0] + dx, y, oz + l[1] + dz), logY);

        // lanterns hanging from the ceiling on chains
        int[][] ch = {{11, 11}, {34, 11}, {11, 34}, {34, 34}};
        for (int[] c : ch) {
            // Chains fill the three blocks below the ceiling, and the lantern hangs one block
            // lower.
            for (int y = yTop - 1; y >= yTop - 3; y--) put(arena, w.getBlockAt(ox + c[0], y, oz + c[1]), Material.IRON_CHAIN);
            put(arena, w.getBlockAt(ox + c[0], yTop - 4, oz + c[1]), lanternHang);
        }

        // fence lanterns and potted azaleas in the room corners
        int[][] corners = {{-11, -11}, {56, -11}, {-11, 56}, {56, 56}};
        for (int[] c : corners) {
            for (int y = y0 + 1; y <= y0 + 3; y++) put(arena, w.getBlockAt(ox + c[0], y, oz + c[1]), Material.DARK_OAK_FENCE);
            put(arena, w.getBlockAt(ox + c[0], y0 + 4, oz + c[1]), Material.LANTERN);
            put(arena, w.getBlockAt(ox + c[0] + 1, y0 + 1, oz + c[1]), Material.POTTED_AZALEA_BUSH);
            put(arena, w.getBlockAt(ox + c[0], y0 + 1, oz + c[1] + 1), Material.POTTED_FLOWERING_AZALEA_BUSH);
        }
        // title displays just inside each of the four walls
        float[] yaws = {0f, (float) Math.PI, (float) (Math.PI / 2), (float) (-Math.PI / 2)};
        // -12.95 and 58.95 sit 0.05 off the inner wall faces at -13 and 59, so the text does not
        // clip into the wall.
        double[][] pos = {
            {22.5, -12.95},
            {22.5, 58.95},
            {-12.95, 22.5},
            {58.95, 22.5}
        };
        for (int k = 0; k < 4; k++) {
            float yaw = yaws[k];
            Location l = new Location(w, ox + pos[k][0], y0 + 17.5, oz + pos[k][1]);
            TextDisplay td = w.spawn(l, TextDisplay.class, d -> {
                d.text(Fx.mm("<gradient:#ffd34d:#ff8a1f><bold>" + title + "</bold></gradient>"));
                d.setBillboard(Display.Billboard.FIXED); // fixed orientation along the wall
                d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                d.setShadowed(true);
                d.setPersistent(false);
                // View range is a scale factor, here 4 times the default.
                d.setViewRange(4f);
                d.setBrightness(new Display.Brightness(15, 15)); // full brightness regardless of room light
                // Scale is 9 on each axis, and the yaw turns the text to face into the room.
                d.setTransformation(new Transformation(
                        new Vector3f(), new Quaternionf().rotateY(yaw),
                        new Vector3f(9f, 9f, 9f), new Quaternionf()));
            });
            // The displays are not persistent, so they are removed only through whoever receives
            // them from track.
            track.accept(td);
        }
    }
}
