/*
 * Runs a survival loop on a painted floor. Setup paints a 15x15 grid of 3x3 tiles from COLORS and
 * builds a three-high glass ring just outside it. tick cycles DANCE, CALL and DROP, timing each
 * with phaseTicks. DANCE plays notes, call picks a colour present on the floor, and drop turns
 * every floor block of any other colour to air. After 60 ticks in DROP, the floor is repainted and
 * a new round begins. fallCheck runs every fourth tick in all phases.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Colour Floor. A mosaic of 3x3 coloured tiles covers the floor. Players dance
 * while a colour is called; at the end of the countdown every block NOT of that
 * colour vanishes - if you were on it, you fall. Survive rounds.
 */
public final class ColorFloorGame extends MiniGame {

    /**
     * A colour: the concrete placed, the name shown when it is called, and the markup tag put in
     * front of that name.
     */
    private record Col(Material block, String name, String tag) {}

    private static final Col[] COLORS = {
            new Col(Material.RED_CONCRETE, L.t("КРАСНЫЙ"), "<red>"),
            new Col(Material.ORANGE_CONCRETE, L.t("ОРАНЖЕВЫЙ"), "<gold>"),
            new Col(Material.YELLOW_CONCRETE, L.t("ЖЁЛТЫЙ"), "<yellow>"),
            new Col(Material.LIME_CONCRETE, L.t("ЗЕЛЁНЫЙ"), "<green>"),
            new Col(Material.LIGHT_BLUE_CONCRETE, L.t("ГОЛУБОЙ"), "<aqua>"),
            new Col(Material.BLUE_CONCRETE, L.t("СИНИЙ"), "<blue>"),
            new Col(Material.PURPLE_CONCRETE, L.t("ФИОЛЕТОВЫЙ"), "<dark_purple>"),
            new Col(Material.PINK_CONCRETE, L.t("РОЗОВЫЙ"), "<light_purple>"),
    };

    /**
     * HALF = 7 gives tile indices -7..7, a 15x15 grid; with TILE = 3 the floor spans -22 to 22 on
     * both x and z.
     */
    private static final int HALF = 7;       // tiles from centre; 3x3 blocks each
    private static final int TILE = 3;

    private enum Phase { DANCE, CALL, DROP }

    private Phase phase = Phase.DANCE;
    /**
     * phaseTicks counts ticks since the current phase began; phaseLen is that phase's length,
     * which DROP ignores in favour of a fixed 60.
     */
    private int phaseTicks, phaseLen;
    private int round;
    /**
     * Set by call() before the phase becomes CALL, so the CALL and DROP code can read it.
     */
    private Col target;
    /**
     * Every block laid by the latest paint(): 15*15*9 = 2025 blocks, which call scans and drop
     * clears.
     */
    private final List<Block> floor = new ArrayList<Block>();

    public ColorFloorGame(FunPack plugin, GameManager gm) { super(plugin, gm); }

    @Override public String id() { return "colorfloor"; }
    @Override public String name() { return L.t("Цветной пол"); }
    @Override public String description() { return L.t("Встань на названный цвет, пока пол не исчез"); }
    @Override public Material icon() { return Material.LIME_CONCRETE; }
    @Override public int defaultMinutes() { return 0; }
    @Override public boolean arenaGame() { return true; }

    @Override
    protected void setup() {
        paint();
        // square glass wall, three blocks high, just outside the floor
        int r = 22;
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                // Within -23..23, only cells where |dx| or |dz| equals 23 pass, giving a one-block
                // ring right beyond the floor edge at 22.
                if (Math.abs(dx) > r || Math.abs(dz) > r) {
                    for (int y = baseY + 1; y <= baseY + 3; y++) {
                        arena.set(blockAt(dx, y, dz), Material.WHITE_STAINED_GLASS);
                    }
                }
            }
        }
        spreadOnDisc(baseY, 14.0);
    }

    /** (re)paints the floor in a fresh random mosaic, returns colours used */
    private Set<Material> paint() {
        // Cleared first so that floor holds only the blocks of the new layout.
        floor.clear();
        Set<Material> used = new HashSet<Material>();
        for (int tx = -HALF; tx <= HALF; tx++) {
            for (int tz = -HALF; tz <= HALF; tz++) {
                // Each tile draws its colour independently, so colours can repeat and some of the
                // eight may be absent.
                Col c = COLORS[rnd.nextInt(COLORS.length)];
                used.add(c.block());
                for (int x = 0; x < TILE; x++) for (int z = 0; z < TILE; z++) {
                    // The -1 centres each tile on 3*tx: tile tx covers 3*tx-1 to 3*tx+1, so tx =
                    // -7 covers -22..-20.
                    Block b = blockAt(tx * TILE + x - 1, baseY, tz * TILE + z - 1);
                    arena.set(b, c.block());
                    floor.add(b);
                }
            }
        }
        return used;
    }

    @Override
    protected void begin() {
        startDance();
    }

    private void startDance() {
        phase = Phase.DANCE;
        phaseTicks = 0;
        // nextInt(60) yields 0-59, so a dance lasts 60 to 119 ticks.
        phaseLen = 60 + rnd.nextInt(60); // 3-6s
        round++;
        actionAll(L.t("<light_purple>♪ Раунд ") + round + L.t(" — танцуем!"));
    }

    @Override
    protected void tick() {
        phaseTicks++;
        // Uses the inherited ticks counter rather than phaseTicks, so the check keeps its
        // four-tick rhythm across phase changes.
        if (ticks % 4 == 0) fallCheck(baseY - 4, L.t("упал с пола"));
        switch (phase) {
            case DANCE -> {
                if (phaseTicks % 4 == 0)
                    soundAll(Sound.BLOCK_NOTE_BLOCK_HARP, 0.8f, 0.6f + rnd.nextFloat() * 1.2f);
                if (phaseTicks >= phaseLen) call();
            }
            case CALL -> {
                // left counts down to 0; with phaseLen 84 the readout fires at left 80, 70 ... 0,
                // showing 4.0, 3.5 ... 0.0.
                int left = phaseLen - phaseTicks;
                if (left % 10 == 0) {
                    actionAll(target.tag() + "<bold>■ " + target.name() + " ■ <white>"
                            + String.format("%.1f", left / 20.0));
                    soundAll(Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.5f);
                }
                if (phaseTicks >= phaseLen) drop();
            }
            case DROP -> {
                // phaseTicks was reset in drop(), so players get 60 ticks on the remaining tiles
                // before the repaint.
                if (phaseTicks >= 60) { // 3s to regroup, then new floor + new round
                    paint();
                    // Clears the colour items that call() placed in the hotbar.
                    for (Player p : alivePlayers()) p.getInventory().clear();
                    startDance();
                }
            }
            default -> {}
        }
    }

    private void call() {
        // pick among colours actually present on the floor
        List<Material> present = new ArrayList<Material>();
        // Types are read back from the world blocks. Each distinct type is listed once, so a
        // colour's chance does not depend on how many tiles it covers.
        for (Block b : floor) if (!present.contains(b.getType())) present.add(b.getType());
        Material pick = present.get(rnd.nextInt(present.size()));
        // COLORS holds each material once, so at most one entry matches.
        for (Col c : COLORS) if (c.block() == pick) target = c;
        phase = Phase.CALL;
        phaseTicks = 0;
        // Round 1 gives 84 ticks and round 10 gives 30; from round 10 on, the max holds it at 30.
        phaseLen = Math.max(30, 90 - round * 6); // gets faster
        titleAll(target.tag() + "<bold>" + target.name(), L.t("<white>Встань на этот цвет!"), 20);
        soundAll(Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
        // Fills hotbar slots 0-8 with the called colour as a reminder.
        for (Player p : alivePlayers())
            for (int i = 0; i < 9; i++)
                p.getInventory().setItem(i, item(target.block(), target.tag() + "<bold>" + target.name()));
    }

    private void drop() {
        phase = Phase.DROP;
        phaseTicks = 0;
        // Only blocks in floor are touched; the false argument sets air without applying physics
        // updates.
        for (Block b : floor) if (b.getType() != target.block()) b.setType(Material.AIR, false);
        soundAll(Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.4f);
    }
}
