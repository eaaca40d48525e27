/*
 * Runs a trail-laying arena game. Setup builds a floor disc with a glass wall, spreads players and
 * gives each alive player a carpet colour and an empty queue of recent blocks. Each tick follows
 * the block at each player's feet: standing still counts toward elimination. Moving paints the
 * block just left and records its owner in the shared trail map. Stepping onto any recorded block
 * eliminates the player, unless it is one of their own last three blocks.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Трон: за каждым игроком по арене тянется цветной хвост из ковров.
 * Кто врезался в любой хвост, стоял на месте или вылетел с арены — выбывает.
 */
public final class TronGame extends MiniGame {

    /**
     * Radius of the floor and wall; players spawn within R - 9 = 21 blocks of the centre, away
     * from the wall.
     */
    private static final int R = 30;
    /**
     * Colours are handed out by position in the alive list, i % 12, so the 13th player (i = 12)
     * gets red again, like the first.
     */
    private static final Material[] TRAILS = {
            Material.RED_CARPET, Material.BLUE_CARPET, Material.LIME_CARPET, Material.YELLOW_CARPET,
            Material.MAGENTA_CARPET, Material.CYAN_CARPET, Material.ORANGE_CARPET, Material.WHITE_CARPET,
            Material.PURPLE_CARPET, Material.PINK_CARPET, Material.LIGHT_BLUE_CARPET, Material.GREEN_CARPET};

    private final Map<UUID, Material> color = new HashMap<>();
    private final Map<UUID, Deque<Block>> recent = new HashMap<>();
    /**
     * Every painted block mapped to the player who laid it; a block already in here is never
     * repainted.
     */
    private final Map<Block, UUID> trail = new HashMap<>();
    /**
     * Foot-level block each player stood in at their last accepted tick.
     */
    private final Map<UUID, Block> last = new HashMap<>();
    /**
     * Number of consecutive ticks a player has stayed in the same block.
     */
    private final Map<UUID, Integer> idle = new HashMap<>();

    public TronGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "tron"; }
    @Override public String name() { return L.t("Трон"); }
    @Override public String description() { return L.t("За тобой тянется хвост. Врежешься в любой хвост — выбыл"); }
    @Override public Material icon() { return Material.CYAN_CARPET; }
    @Override public int defaultMinutes() { return 4; }
    @Override public boolean arenaGame() { return true; }

    @Override
    protected void setup() {
        // The floor sits at baseY and the wall covers baseY + 1 to baseY + 3, so players walk at
        // foot level baseY + 1, which tick requires.
        disc(baseY, R, Material.BLACK_CONCRETE);
        wall(baseY + 1, baseY + 3, R, Material.CYAN_STAINED_GLASS);
        spreadOnDisc(baseY, R - 9);

        List<Player> alive = alivePlayers();
        for (int i = 0; i < alive.size(); i++) {
            Player p = alive.get(i);
            Material c = TRAILS[i % TRAILS.length];
            color.put(p.getUniqueId(), c);
            recent.put(p.getUniqueId(), new ArrayDeque<>());
            p.getInventory().setItem(4, item(c, L.t("<white>Твой цвет")));
        }
    }

    @Override
    protected void begin() {
        for (Player p : alivePlayers()) {
            // 20 * 600 = 12000 ticks, ten minutes at 20 ticks per second, longer than the
            // four-minute default. Amplifier 1 is Speed II, with particles and icon hidden.
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 600, 1, false, false, false));
        }
    }

    @Override
    protected void tick() {
        for (Player p : alivePlayers()) {
            UUID id = p.getUniqueId();
            Block cur = p.getLocation().getBlock();
            if (cur.getY() != baseY + 1) continue; // только на арене

            Block prev = last.get(id);
            // The player is still in the same block, so the idle counter grows. The warning shows
            // only at exactly 60, and elimination follows at 110.
            if (cur.equals(prev)) {
                int n = idle.merge(id, 1, Integer::sum);
                if (n == 60) Fx.actionBar(p, L.t("<red>Не стой на месте!"));
                if (n >= 110) eliminate(p, L.t("стоял на месте"));
                continue;
            }
            // Any move resets the idle count.
            idle.put(id, 0);

            UUID owner = trail.get(cur);
            Deque<Block> mine = recent.get(id);
            // A player not set up (mine == null) collides with any trail, including their own.
            if (owner != null && (mine == null || !mine.contains(cur))) {
                Player opponent = Bukkit.getPlayer(owner);
                // If the trail's owner is offline, a generic word for opponent replaces their
                // name.
                eliminate(p, owner.equals(id)
                        ? L.t("врезался в свой хвост")
                        : L.t("врезался в хвост ") + (opponent != null ? Fx.esc(opponent.getName()) : L.t("соперника")));
                continue;
            }

            // Рисуем след на месте предыдущей позиции игрока (уровень ног).
            if (prev != null && !trail.containsKey(prev) && prev.getType().isAir()) {
                // Painting needs the left block to be air and unclaimed; a missing colour falls
                // back to white.
                arena.set(prev, color.getOrDefault(id, Material.WHITE_CARPET));
                trail.put(prev, id);
                if (mine != null) {
                    // Keeping only three entries means that after painting A, B, C and D the queue
                    // holds B, C and D, so stepping back onto A eliminates.
                    mine.addLast(prev);
                    while (mine.size() > 3) mine.removeFirst(); // последние блоки своего хвоста не считаются столкновением
                }
            }
            // Last is updated only after a move without collision; ticks spent off the floor level
            // leave it unchanged.
            last.put(id, cur);
        }

        // Every fourth tick, the fall check eliminates players below baseY - 3.
        if (ticks % 4 == 0) fallCheck(baseY - 3, L.t("вылетел с арены"));
    }
}
