package dev.calvator.funpack.games;

import java.util.function.BiPredicate;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;

/**
 * Builds themed arenas for the mini-games: floor, ground underneath, a border (outline +
 * barrier walls), and some themed decoration.
 *
 * <p>All block writes go through {@link MiniGame#blockAt} and {@code game.arena.set}, and
 * everything is relative to {@link MiniGame#blockAt} (dx,0,dz), so it tracks wherever the
 * arena was allocated.
 */
final class ArenaThemes {

    enum Theme { PARK, RUINS, TRACK, STAGE, WILD }

    private final MiniGame game;
    private final int baseY;
    private final int radius;

    private ArenaThemes(MiniGame game, int radius) {
        this.game = game;
        this.radius = radius;
        // The floor layer sits one block below the game centre, so props start at baseY + 1, level
        // with the centre block, and the support layer is at baseY - 1.
        this.baseY = game.center.getBlockY() - 1;
    }

    /** Build {@code theme} centred on the game's allocated arena, with the given playable radius. */
    static void build(MiniGame game, Theme theme, int radius) {
        ArenaThemes t = new ArenaThemes(game, radius);
        switch (theme) {
            case PARK -> t.park();
            case RUINS -> t.ruins();
            case TRACK -> t.track();
            case STAGE -> t.stage();
            // WILD and any theme without its own case build nothing at all: no floor, support
            // layer or border.
            default -> {
                // WILD builds nothing here.
            }
        }
    }

    // ---- block helpers (all relative to the arena origin) -------------------------------------

    private Block at(int dx, int yy, int dz) {
        return game.blockAt(dx, yy, dz);
    }

    private void put(int dx, int yy, int dz, Material m) {
        game.arena.set(at(dx, yy, dz), m);
    }

    private void put(int dx, int yy, int dz, BlockData d) {
        game.arena.set(at(dx, yy, dz), d);
    }

    private static boolean in(int dx, int dz, int rad) {
        return MiniGame.inDisc(dx, dz, rad);
    }

    /** Deterministic 0..999 hash of a position — stable "random" without storing state. */
    private static int hash(int dx, int dz, int salt) {
        // The int multiplications may overflow and wrap. That is harmless here because only the
        // low digits are used.
        int h = dx * 73856093 ^ dz * 19349663 ^ salt * 83492791;
        // floorMod rather than % keeps negative h inside 0..999, so callers can compare against
        // thresholds without checking the sign.
        return Math.floorMod(h, 1000);
    }

    private static double dist(int dx, int dz) {
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- border: outline + barrier walls ------------------------------------------------------

    /** Ring of outline blocks right outside the playable radius, topped with barrier walls so you
     *  can't walk off the arena. */
    private void fence(Material outline, int wallH) {
        int outer = radius + 1;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                // Only cells in the outer disc but outside the playable disc get the border, which
                // gives a one-block ring.
                if (in(dx, dz, radius)) continue;
                if (!in(dx, dz, outer)) continue;
                put(dx, baseY, dz, outline);
                // For example, wallH = 2 puts outline blocks at baseY..baseY+2 and barriers at
                // baseY+3..baseY+8.
                for (int k = 1; k <= wallH; k++) put(dx, baseY + k, dz, outline);
                for (int k = wallH + 1; k <= wallH + 6; k++) put(dx, baseY + k, dz, Material.BARRIER);
            }
        }
    }

    /** Fill the layer below the floor with a structural block so the arena isn't floating. */
    private void under(Material m) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (in(dx, dz, radius)) put(dx, baseY - 1, dz, m);
            }
        }
    }

    private void stairs(int dx, int yy, int dz, Material stair, BlockFace facing) {
        BlockData d = stair.createBlockData();
        // A material without stair data is still placed, just with its default orientation.
        if (d instanceof Stairs st) st.setFacing(facing);
        put(dx, yy, dz, d);
    }

    // ---- themed props -------------------------------------------------------------------------

    /** A small leafy tree: log trunk with a roughly spherical leaf canopy. */
    private void tree(int dx, int dz, Material log, Material leaves, int trunkH) {
        for (int k = 1; k <= trunkH; k++) put(dx, baseY + k, dz, log);
        for (int ox = -2; ox <= 2; ox++) {
            for (int oz = -2; oz <= 2; oz++) {
                for (int k = trunkH - 1; k <= trunkH + 1; k++) {
                    // Each canopy layer narrows by one. The bottom layer covers the full 5x5
                    // square, the middle layer drops the corners, and the top layer is a radius-2
                    // diamond.
                    int adist = Math.abs(ox) + Math.abs(oz) + (k - (trunkH - 1));
                    // Leaves skip the trunk column below the top layer so they don't overwrite the
                    // logs at trunkH-1 and trunkH.
                    if (adist <= 4 && !(ox == 0 && oz == 0 && k < trunkH + 1)) {
                        put(dx + ox, baseY + k, dz + oz, leaves);
                    }
                }
            }
        }
    }

    private void lamp(int dx, int dz) {
        put(dx, baseY + 1, dz, Material.DARK_OAK_FENCE);
        put(dx, baseY + 2, dz, Material.DARK_OAK_FENCE);
        put(dx, baseY + 3, dz, Material.LANTERN);
    }

    // ---- themes -------------------------------------------------------------------------------

    /** City Park: stone plaza, mossy grass, dirt paths along the axes and diagonals, trees +
     *  flowers, benches, and a quartz centrepiece. */
    private void park() {
        // For example, radius 30 gives 12 and radius 10 gives 5. Lamps and benches are placed
        // relative to this value.
        int plaza = Math.min(12, radius / 2);
        // ground
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!in(dx, dz, radius)) continue;
                double d = dist(dx, dz);
                Material m;
                if (d <= plaza) {
                    m = (Math.floorMod(dx, 4) == 0 || Math.floorMod(dz, 4) == 0)
                            ? Material.STONE_BRICKS : Material.SMOOTH_STONE;
                } else if (Math.abs(dx) <= 1 || Math.abs(dz) <= 1
                        || Math.abs(Math.abs(dx) - Math.abs(dz)) <= 1) {
                    // This branch covers the 3-wide strips along both axes and both diagonals,
                    // where the diagonal test is ||dx|-|dz|| <= 1.
                    m = Material.DIRT_PATH;
                } else {
                    // About 6% of the grass cells become moss.
                    m = hash(dx, dz, 1) < 60 ? Material.MOSS_BLOCK : Material.GRASS_BLOCK;
                }
                put(dx, baseY, dz, m);
            }
        }
        under(Material.DIRT);
        fence(Material.STRIPPED_OAK_LOG, 2);

        // centrepiece
        put(0, baseY + 1, 0, Material.CHISELED_QUARTZ_BLOCK);
        put(0, baseY + 2, 0, Material.QUARTZ_PILLAR);
        put(0, baseY + 3, 0, Material.SEA_LANTERN);
        // lamps around the plaza edge
        for (int k = 0; k < 8; k++) {
            // The pi/8 offset puts each lamp halfway between two of the eight paths, which run at
            // multiples of pi/4.
            double a = 2 * Math.PI * k / 8 + Math.PI / 8;
            lamp((int) Math.round(Math.cos(a) * (plaza - 1)), (int) Math.round(Math.sin(a) * (plaza - 1)));
        }
        // trees + flowers scattered, keeping the plaza + paths clear
        for (int dx = -radius + 2; dx <= radius - 2; dx++) {
            for (int dz = -radius + 2; dz <= radius - 2; dz++) {
                // The radius - 2 limit keeps trunks far enough in that a canopy, which reaches 2
                // blocks out, stays inside the border.
                if (!in(dx, dz, radius - 2)) continue;
                double d = dist(dx, dz);
                if (d <= plaza + 2) continue;
                // This margin is wider than the paths' own, so props land no closer than one block
                // from any path.
                if (Math.abs(dx) <= 2 || Math.abs(dz) <= 2 || Math.abs(Math.abs(dx) - Math.abs(dz)) <= 2) continue;
                int h = hash(dx, dz, 7);
                // A tree-hash cell that fails the mod-3 test falls through to the bush branch
                // below. h < 4 picks birch, and h % 2 picks a trunk of 4 or 5.
                if (h < 9 && Math.floorMod(dx + dz, 3) == 0) {
                    tree(dx, dz, h < 4 ? Material.BIRCH_LOG : Material.OAK_LOG,
                            h < 4 ? Material.BIRCH_LEAVES : Material.OAK_LEAVES, 4 + (h % 2));
                } else if (h < 30) {
                    put(dx, baseY + 1, dz, Material.AZALEA_LEAVES); // bush
                } else if (h < 70) {
                    put(dx, baseY + 1, dz, h % 2 == 0 ? Material.POPPY : Material.DANDELION);
                } else if (h < 74) {
                    put(dx, baseY + 1, dz, Material.MOSSY_COBBLESTONE); // a little rock
                }
            }
        }
        // benches (stair seats) beside the paths on all four sides of the plaza
        for (int k = 0; k < 4; k++) {
            // Benches go at plaza+4, +8, +12 and +16 and stop before reaching the border zone.
            int s = plaza + 4 + k * 4;
            if (s >= radius - 2) break;
            // x = 3 leaves a one-block gap beside the 3-wide path.
            stairs(3, baseY + 1, s, Material.SPRUCE_STAIRS, BlockFace.WEST);
            stairs(-3, baseY + 1, -s, Material.SPRUCE_STAIRS, BlockFace.EAST);
            stairs(s, baseY + 1, -3, Material.SPRUCE_STAIRS, BlockFace.SOUTH);
            stairs(-s, baseY + 1, 3, Material.SPRUCE_STAIRS, BlockFace.NORTH);
        }
    }

    /** Ancient Ruins: cracked/mossy stone floor with gravel scatter, broken walls, pillars and
     *  rubble cover, with the centre, a middle ring and the edge kept open. */
    private void ruins() {
        // mixed stone floor
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!in(dx, dz, radius)) continue;
                int h = hash(dx, dz, 3);
                // The mix is 45% stone bricks, 20% cracked, 15% cobblestone, 10% mossy and 10%
                // gravel.
                Material m = h < 450 ? Material.STONE_BRICKS
                        : h < 650 ? Material.CRACKED_STONE_BRICKS
                        : h < 800 ? Material.COBBLESTONE
                        : h < 900 ? Material.MOSSY_STONE_BRICKS : Material.GRAVEL;
                put(dx, baseY, dz, m);
            }
        }
        under(Material.STONE);
        fence(Material.STONE_BRICKS, 3);

        // open ground kept free of cover: the centre, a middle ring and the outer edge
        BiPredicate<Integer, Integer> free = (x, z) -> {
            double d = dist(x, z);
            // The open zones are the centre (d <= 6), a ring from 10.5 to 15.5, and the last two
            // blocks before the border.
            return d <= 6 || (d >= 10.5 && d <= 15.5) || d >= radius - 2;
        };

        // broken walls: straight runs of stone brick, lower at both ends
        for (int k = 0; k < radius * 2; k++) {
            // k stands in for dx, and a separate salt for each field keeps the values independent.
            // The result lies in -radius..radius-1.
            int cx = Math.floorMod(hash(k, 1, 11), 2 * radius) - radius;
            int cz = Math.floorMod(hash(k, 2, 12), 2 * radius) - radius;
            boolean alongX = hash(k, 3, 13) % 2 == 0;
            // len is 3..7 and hgt is 1..4. The hash is never negative, so % stays non-negative.
            int len = 3 + hash(k, 4, 14) % 5;
            int hgt = 1 + hash(k, 5, 15) % 4;
            for (int i = 0; i < len; i++) {
                int dx = cx + (alongX ? i : 0);
                int dz = cz + (alongX ? 0 : i);
                // Skipping single blocks instead of whole runs leaves gaps where a wall crosses an
                // open zone.
                if (!in(dx, dz, radius - 2) || free.test(dx, dz)) continue;
                // For example, hgt 3 gives 2,3,3,2. With hgt 1 the ends stay at 1.
                int top = Math.max(1, hgt - ((i == 0 || i == len - 1) ? 1 : 0));
                for (int yy = 1; yy <= top; yy++) {
                    put(dx, baseY + yy, dz, yy == top && hash(dx, dz, yy) < 400
                            ? Material.CRACKED_STONE_BRICKS : Material.STONE_BRICKS);
                }
            }
        }

        // scattered cover: pillars, barrels, crates, rubble
        for (int dx = -radius + 2; dx <= radius - 2; dx++) {
            for (int dz = -radius + 2; dz <= radius - 2; dz++) {
                if (!in(dx, dz, radius - 2) || free.test(dx, dz)) continue;
                int h = hash(dx, dz, 21);
                if (h < 6) {
                    for (int yy = 1; yy <= 5; yy++) put(dx, baseY + yy, dz, yy == 5 ? Material.CHISELED_STONE_BRICKS : Material.POLISHED_ANDESITE);
                } else if (h < 16) {
                    put(dx, baseY + 1, dz, Material.BARREL);
                } else if (h < 22) {
                    put(dx, baseY + 1, dz, Material.SPRUCE_PLANKS); // crate-ish
                    put(dx, baseY + 2, dz, Material.SPRUCE_SLAB);
                } else if (h < 30) {
                    put(dx, baseY + 1, dz, Material.MOSSY_COBBLESTONE); // rubble
                }
            }
        }
        // a ring of campfires around the centre
        for (int k = 0; k < 6; k++) {
            // At radius 8 the campfires sit between the open centre and the middle ring. They are
            // placed last, so they overwrite any cover there.
            double a = 2 * Math.PI * k / 6;
            put((int) Math.round(Math.cos(a) * 8), baseY + 1, (int) Math.round(Math.sin(a) * 8), Material.CAMPFIRE);
        }
    }

    /** Running track: a straight sandstone course with a start line, a gold finish strip and
     *  gate, red kerbs topped with barrier walls, and lamps along both sides. */
    private void track() {
        // The track is at least 10 wide on each side whatever the radius, and it ignores the disc
        // entirely.
        int half = Math.max(10, radius);   // half-width
        int len = 52;                      // finish end
        // The course runs from dz -4 to 52. The end walls go at -5 and 53.
        for (int dz = -4; dz <= len; dz++) {
            for (int dx = -half - 1; dx <= half + 1; dx++) {
                // The columns at +/-(half+1) are the kerb.
                boolean edge = Math.abs(dx) == half + 1;
                Material m;
                if (dz >= -1 && dz <= 0) {
                    m = Material.WHITE_CONCRETE;   // start line
                } else if (dz >= 44 && dz <= 46) {
                    m = Material.GOLD_BLOCK;       // finish strip
                } else {
                    m = Math.floorMod(dz, 10) < 5 ? Material.SMOOTH_SANDSTONE : Material.SANDSTONE;
                }
                put(dx, baseY, dz, edge ? Material.RED_CONCRETE : m);
                put(dx, baseY - 1, dz, Material.SANDSTONE);
                // barrier walls on the side edges so you can't roam off the track
                if (edge) { put(dx, baseY + 1, dz, Material.RED_CONCRETE); for (int k = 2; k <= 6; k++) put(dx, baseY + k, dz, Material.BARRIER); }
            }
        }
        // barrier walls at both ends close off the track
        for (int dx = -half - 1; dx <= half + 1; dx++) {
            for (int k = 1; k <= 6; k++) { put(dx, baseY + k, -5, Material.BARRIER); put(dx, baseY + k, len + 1, Material.BARRIER); }
            put(dx, baseY, -5, Material.RED_CONCRETE);
            put(dx, baseY, len + 1, Material.RED_CONCRETE);
        }
        // finish gate
        for (int dx = -2; dx <= 2; dx++) {
            // The gate stands on the last course row, directly in front of the end wall at len +
            // 1.
            for (int k = 1; k <= 7; k++) put(dx, baseY + k, len, k <= 4 ? Material.ORANGE_TERRACOTTA : Material.YELLOW_TERRACOTTA);
        }
        put(-1, baseY + 6, len - 1, Material.BLACK_CONCRETE);
        put(1, baseY + 6, len - 1, Material.BLACK_CONCRETE);
        put(0, baseY + 5, len - 1, Material.RED_CONCRETE);

        // roadside lamps along both sides
        for (int dz = 10; dz < 44; dz += 10) {
            put(-half, baseY + 1, dz, Material.OAK_FENCE);
            put(-half, baseY + 2, dz, Material.LANTERN);
            put(half, baseY + 1, dz, Material.OAK_FENCE);
            put(half, baseY + 2, dz, Material.LANTERN);
        }
    }

    /** The Stage: a coloured circular stage with a gold centre, purple/magenta rays, a white
     *  lip, a quartz border, and end rods around the edge. */
    private void stage() {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!in(dx, dz, radius)) continue;
                double d = dist(dx, dz);
                Material m;
                if (d <= 3) m = Material.GOLD_BLOCK;                 // centre medallion
                else if (d <= 4) m = Material.YELLOW_CONCRETE;       // gold ring
                else {
                    // Rounding the angle to sixteenths of a turn and taking its parity alternates
                    // colour every 22.5 degrees, giving 16 rays. floorMod handles the negative
                    // angles atan2 returns.
                    int a = Math.floorMod((int) Math.round(Math.atan2(dz, dx) * 8 / Math.PI), 2);
                    m = (a == 0) ? Material.PURPLE_CONCRETE : Material.MAGENTA_CONCRETE; // stage rays
                }
                // This overrides every other rule, so the outer ring is always white.
                if (d >= radius - 1) m = Material.WHITE_CONCRETE;    // bright stage lip
                put(dx, baseY, dz, m);
            }
        }
        under(Material.QUARTZ_BLOCK);
        fence(Material.QUARTZ_PILLAR, 1);

        // end rods at 8 points around the edge
        for (int k = 0; k < 8; k++) {
            double a = 2 * Math.PI * k / 8;
            // At radius - 2 the rods stand just inside the white lip.
            int px = (int) Math.round(Math.cos(a) * (radius - 2));
            int pz = (int) Math.round(Math.sin(a) * (radius - 2));
            put(px, baseY + 1, pz, Material.END_ROD);
        }
    }
}
