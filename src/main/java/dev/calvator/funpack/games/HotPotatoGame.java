/*
 * Runs a hot-potato game: one player holds a burning TNT "potato" and passes it by hitting another
 * player, and whoever holds it when the fuse runs out is eliminated. Unless a custom map is set,
 * setup builds a round farm arena and spreads players on a ring around it. After that, tick drives
 * everything: it deals the potato to a random living player once the pause ends, counts the fuse
 * down with faster beeps, and at zero removes the holder and starts a new pause. The fields
 * holder, fuse, lastPass and pauseUntil are shared by tick, onPlayerHit and onQuit; a null holder
 * means the game is between rounds.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * «Горячая картошка» на ферме: держащий взрывчатку передаёт её ударом.
 *
 *  - передавать можно не чаще раза в 0,5 с;
 *  - фитиль 12..25 с, к концу пищит всё чаще;
 *  - у кого взорвалась — выбывает;
 *  - после взрыва 2,5 с паузы, потом картошка у новой случайной жертвы.
 */
public final class HotPotatoGame extends MiniGame {

    /**
     * The player carrying the potato, or null during a pause or before the first deal.
     */
    private Player holder;
    /**
     * Ticks left until the holder explodes; set only when the potato is dealt, so passing it on
     * keeps the same countdown.
     */
    private int fuse;
    /**
     * Tick of the last pass, used for the half-second hit cooldown.
     */
    private int lastPass;
    /**
     * First tick at which a new potato may be dealt while no one holds one.
     */
    private int pauseUntil;

    public HotPotatoGame(FunPack plugin, GameManager gm) { super(plugin, gm); }

    @Override public String id() { return "potato"; }
    @Override public String name() { return L.t("Горячая картошка"); }
    @Override public String description() { return L.t("Передай взрывчатку ударом, пока она не рванула"); }
    @Override public Material icon() { return Material.BAKED_POTATO; }
    @Override public int defaultMinutes() { return 0; }
    @Override protected Pvp pvp() { return Pvp.KNOCKBACK; }
    @Override public boolean arenaGame() { return true; }
    @Override protected boolean customMaps() { return true; }

    @Override
    protected void setup() {
        // A custom map replaces both the built farm and the ring spawn.
        if (customMap != null) return;
        buildFarm();
        spreadOnDisc(baseY, RING);      // по кольцу
    }

    /**
     * R is the farm radius; RING is the radius of the path ring that players are spread on.
     */
    private static final int R = 46, RING = 36;

    private void put(int dx, int y, int dz, Material m) { arena.set(blockAt(dx, y, dz), m); }

    /**
     * True in a band about 4.4 blocks wide centred on radius 36, from about 33.8 to 38.2.
     */
    private boolean onRing(int dx, int dz) { double d = Math.sqrt(dx * dx + dz * dz); return d >= RING - 2.2 && d <= RING + 2.2; }
    /**
     * Two three-block-wide paths along the axes, meeting in the centre.
     */
    private boolean onCross(int dx, int dz) { return Math.abs(dx) <= 1 || Math.abs(dz) <= 1; }

    private void buildFarm() {
        int y = baseY;
        disc(y, R, (dx, dz) -> {
            if (onCross(dx, dz) || onRing(dx, dz)) return Material.DIRT_PATH;
            // редкие пятна грубой земли
            if ((dx * 7 + dz * 13) % 11 == 0) return Material.COARSE_DIRT;
            return Material.GRASS_BLOCK;
        });
        // A dirt layer under the whole disc.
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++) {
                if (!inDisc(dx, dz, R)) continue;
                put(dx, y - 1, dz, Material.DIRT);
            }

        // ограда по периметру, выше — невидимая стена
        wall(y + 1, y + 2, R,       Material.STRIPPED_SPRUCE_LOG);
        wall(y + 3, y + 3, R,       Material.SPRUCE_FENCE);
        wall(y + 4, y + 6, R,       Material.BARRIER);

        // помост 7×7 в центре с бортиком из плит
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                put(dx, y + 1, dz, Material.SPRUCE_PLANKS);
                put(dx, y + 2, dz, Math.abs(dx) == 3 || Math.abs(dz) == 3 ? Material.SPRUCE_SLAB : Material.SPRUCE_PLANKS);
            }
        // ступени к помосту с каждой стороны
        for (int k = -1; k <= 1; k++) {
            // Stairs sit one block outside the platform edge at distance 4, three on each side.
            put(k, y + 1, 4, Material.SPRUCE_STAIRS);
            put(k, y + 1, -4, Material.SPRUCE_STAIRS);
            put(4, y + 1, k, Material.SPRUCE_STAIRS);
            put(-4, y + 1, k, Material.SPRUCE_STAIRS);
        }
        // Must run after the stairs are placed, because face only turns blocks that are already
        // stairs and skips anything else without a sound.
        stairsFacing(y + 1);
        // котёл в центре помоста
        put(0, y + 3, 0, Material.CAULDRON);
        // Corner fence posts on the slab rim, each topped with a lantern.
        for (int[] c : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) {
            put(c[0], y + 3, c[1], Material.SPRUCE_FENCE);
            put(c[0], y + 4, c[1], Material.LANTERN);
        }

        // сараи и декор вне креста, кольца и сараев
        int[][] barns = {{-11, -11}, {11, -11}, {-11, 11}, {11, 11}, {-11, -25}, {11, -25}, {-11, 25}, {11, 25},
                {-25, -11}, {25, -11}, {-25, 11}, {25, 11}};
        for (int[] b : barns) barn(b[0], b[1], y);
        for (int dx = -44; dx <= 44; dx++)
            for (int dz = -44; dz <= 44; dz++) {
                if (!inDisc(dx, dz, 44)) continue;
                // Decor is kept off the paths, the ring and a one-block margin round each 9×9
                // barn, since nearBarn uses distance 5 and the barn reaches 4.
                if (onCross(dx, dz) || onRing(dx, dz) || nearBarn(dx, dz, barns)) continue;
                if (Math.max(Math.abs(dx), Math.abs(dz)) <= 5) continue;   // свободный центр
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > RING + 2.2) {                                         // за кольцом — сено, бочки, тыквы
                    // A fixed hash of the position picks the decor, so the same layout is built
                    // every time; of the 23 remainders, 0 gives hay, 7 a barrel, 13 a pumpkin, and
                    // 3 and 19 tall grass.
                    int h = Math.floorMod(dx * 31 + dz * 17, 23);
                    // The second hay block is added only where dx + dz is even, so some stacks are
                    // one high and some two.
                    if (h == 0) { put(dx, y + 1, dz, Material.HAY_BLOCK); if (Math.floorMod(dx + dz, 2) == 0) put(dx, y + 2, dz, Material.HAY_BLOCK); }
                    else if (h == 7) put(dx, y + 1, dz, Material.BARREL);
                    else if (h == 13) put(dx, y + 1, dz, Material.CARVED_PUMPKIN);
                    else if (h == 3 || h == 19) put(dx, y + 1, dz, Material.SHORT_GRASS);
                } else if (Math.floorMod(dz, 3) == 0 && !onCross(dx, dz)) {
                    // Inside the ring, every third row along z becomes podzol, with grass on every
                    // fourth block of those rows.
                    put(dx, y, dz, Material.PODZOL);                       // грядки внутри кольца
                    if (Math.floorMod(dx, 4) == 0) put(dx, y + 1, dz, Material.SHORT_GRASS);
                }
            }

        // деревья
        for (int[] t : new int[][]{{5, 18}, {-18, 5}, {-5, -18}, {18, -5}, {20, 20}, {-20, 20}, {20, -20}, {-20, -20},
                {5, 30}, {-30, 5}, {-5, -30}, {30, -5}}) {
            tree(t[0], t[1], y);
        }
    }

    private void stairsFacing(int y) {
        // ступени поднимаются к центру помоста
        for (int k = -1; k <= 1; k++) {
            face(k, y, 4, BlockFace.NORTH);
            face(k, y, -4, BlockFace.SOUTH);
            face(4, y, k, BlockFace.WEST);
            face(-4, y, k, BlockFace.EAST);
        }
    }
    private void face(int dx, int y, int dz, BlockFace f) {
        Block b = blockAt(dx, y, dz);
        if (b.getBlockData() instanceof Stairs st) { st.setFacing(f); b.setBlockData(st, false); }
    }
    /**
     * Chebyshev distance of at most 5 from any barn centre.
     */
    private boolean nearBarn(int dx, int dz, int[][] barns) { for (int[] b : barns) if (Math.abs(dx - b[0]) <= 5 && Math.abs(dz - b[1]) <= 5) return true; return false; }

    /** Сарай 9×9: красные стены с проёмами посередине сторон, внутри сено и бочка. */
    private void barn(int cx, int cz, int y) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            boolean edge = Math.abs(dx) == 4 || Math.abs(dz) == 4;
            put(cx + dx, y, cz + dz, Material.SPRUCE_PLANKS);
            if (edge) {
                // проём высотой 2 посередине каждой стены
                boolean door = Math.abs(dx) <= 1 || Math.abs(dz) <= 1;
                boolean corner = Math.abs(dx) == 4 && Math.abs(dz) == 4;
                for (int h = 1; h <= 3; h++) {
                    // Doorway cells keep only the top layer, so, for example, (4, 0) gets just a
                    // terracotta lintel at h = 3.
                    if (door && h <= 2) continue;
                    put(cx + dx, y + h, cz + dz, corner ? Material.STRIPPED_OAK_LOG
                            : (h == 3 ? Material.RED_TERRACOTTA : Material.RED_CONCRETE));
                }
            }
        }
        put(cx, y + 1, cz, Material.HAY_BLOCK); put(cx + 1, y + 1, cz, Material.HAY_BLOCK); put(cx, y + 2, cz, Material.HAY_BLOCK);
        put(cx - 2, y + 1, cz + 2, Material.BARREL);
    }

    private void tree(int dx, int dz, int y) {
        for (int h = 1; h <= 5; h++) put(dx, y + h, dz, Material.OAK_LOG);
        // Leaves form a diamond that narrows by one per layer: at h = 4 the whole 5×5 (Manhattan
        // distance of at most 4), at h = 5 without the four corners, and at h = 6 a radius-2
        // diamond. The trunk column is skipped below h = 6, so the top leaf caps the log.
        for (int ox = -2; ox <= 2; ox++) for (int oz = -2; oz <= 2; oz++) for (int h = 4; h <= 6; h++)
            if (Math.abs(ox) + Math.abs(oz) + (h - 4) <= 4 && !(ox == 0 && oz == 0 && h < 6))
                put(dx + ox, y + h, dz + oz, Material.OAK_LEAVES);
    }

    /**
     * The first potato is dealt at tick 20.
     */
    @Override protected void begin() { pauseUntil = 20; }

    /**
     * Marks the new holder: TNT fills all nine hotbar slots and the head, and the holder glows and
     * gets Speed II for 600 seconds with no particles or icon; the holder's existing inventory is
     * cleared first.
     */
    private void give(Player p) {
        holder = p;
        p.getInventory().clear();
        ItemStack tnt = item(Material.TNT, L.t("<red><bold>ГОРЯЧАЯ КАРТОШКА"));
        for (int i = 0; i < 9; i++) p.getInventory().setItem(i, tnt);
        p.getInventory().setHelmet(new ItemStack(Material.TNT));
        p.setGlowing(true);
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600 * 20, 1, false, false, false));
        Fx.title(p, L.t("<red><bold>У ТЕБЯ КАРТОШКА!"), L.t("<white>Ударь кого-нибудь, чтобы передать"), 0, 30, 5);
        Fx.sound(p, Sound.ENTITY_TNT_PRIMED, 1f, 1f);
    }

    /**
     * Undoes give by clearing the whole inventory, helmet included, and removing the glow and
     * speed.
     */
    private void take(Player p) {
        p.getInventory().clear();
        p.setGlowing(false);
        p.removePotionEffect(PotionEffectType.SPEED);
    }

    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        // Only the holder's hits pass the potato; all other hits change nothing here.
        if (holder == null || !holder.equals(attacker)) return;
        // For example, after a pass at tick 100, a hit at tick 105 is ignored and one at tick 110
        // passes the potato.
        if (ticks - lastPass < 10) return;            // анти-клик: передавать раз в 0,5 с
        take(attacker);
        give(victim);
        lastPass = ticks;
        send("<gold>" + Fx.esc(attacker.getName()) + " <gray>→ <red>" + Fx.esc(victim.getName()));
    }

    @Override
    protected void tick() {
        keepInsideEvery();
        if (holder == null) {
            if (ticks >= pauseUntil) {
                Player p = randomAlive();
                // With no living player to pick, the deal is tried again on the next tick.
                if (p == null) return;
                // 12 to 25 whole seconds, that is, 240 to 500 ticks.
                fuse = (12 + rnd.nextInt(14)) * 20;
                give(p);
                send(L.t("<red>Картошка у <white>") + Fx.esc(p.getName()) + L.t("<red>! Взорвётся через… никто не знает"));
            }
            return;
        }
        // A holder who leaves or is no longer alive just drops the potato, with a one-second pause
        // and no explosion.
        if (!holder.isOnline()) { holder = null; pauseUntil = ticks + 20; return; }
        if (!isAliveP(holder)) { holder = null; pauseUntil = ticks + 20; return; }
        fuse--;
        // Beeps every second above 100 ticks, every half second from 100 down to 41, and every 4
        // ticks from 40; the pitch rises to 1.8 at 100 and below. Starting from 240, beeps fall at
        // 220, 200, …, 120, then 100, 90, …, 50, then 40, 36, …, 0.
        int beat = fuse > 100 ? 20 : (fuse > 40 ? 10 : 4);
        if (fuse % beat == 0) {
            world.playSound(holder.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.5f, fuse > 100 ? 1f : 1.8f);
            world.spawnParticle(Particle.SMOKE, holder.getLocation().add(0, 2.3, 0), 4, 0.1, 0.1, 0.1, 0.01);
        }
        if (fuse <= 0) {
            // The holder is cleared before take and eliminate run, so the eliminated player is no
            // longer the holder while that happens.
            Player boom = holder; holder = null;
            world.spawnParticle(Particle.EXPLOSION_EMITTER, boom.getLocation(), 1);
            world.playSound(boom.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 2f, 1f);
            take(boom);
            pauseUntil = ticks + 50;                  // 2,5 с паузы перед новой картошкой
            eliminate(boom, L.t("картошка взорвалась в руках"));
        }
    }

    /**
     * Pulls players back inside radius 45 once a second.
     */
    private void keepInsideEvery() { if (ticks % 20 == 0) keepInside(R - 1.0); }

    @Override protected String barText() {
        return "<gold><bold>" + name() + L.t("</bold> <gray>• у кого: <red>") + (holder != null ? Fx.esc(holder.getName()) : "—")
                + L.t(" <gray>• живых: <white>") + alive.size();
    }

    /**
     * Mirrors the offline check in tick, so a holder who quits frees the potato at once.
     */
    @Override protected void onQuit(Player p) { if (p.equals(holder)) { holder = null; pauseUntil = ticks + 20; } }
}
