/*
 * Builds a white concrete disc with a red rim at baseY, spreads players on it, and gives each a
 * Knockback II stick for knockback-only PvP. Every third tick, players are checked for falling
 * below baseY - 3. Every 12 seconds, second() removes the outer ring of the disc, shrinks edge by
 * one and repaints the new outer ring red, until edge reaches 3.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public final class SumoGame extends MiniGame {

    /**
     * Current ring radius. It is shared by setup and the shrinking step in second(), and it
     * decreases by one per shrink.
     */
    private int edge = 14;

    public SumoGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override public String id() { return "sumo"; }
    @Override public String name() { return L.t("Сумо"); }
    @Override public String description() { return L.t("Столкни всех с платформы палкой-толкалкой"); }
    @Override public Material icon() { return Material.STICK; }
    @Override public int defaultMinutes() { return 3; }
    @Override public boolean arenaGame() { return true; }
    @Override protected Pvp pvp() { return Pvp.KNOCKBACK; }

    @Override
    protected void setup() {
        // With edge = 14, any cell with dx² + dz² ≥ 169 is rim and is painted red.
        disc(baseY, edge, (dx, dz) ->
                dx * dx + dz * dz >= (edge - 1) * (edge - 1) ? Material.RED_CONCRETE : Material.WHITE_CONCRETE);
        spreadOnDisc(baseY, edge * 0.6);
        for (Player p : alivePlayers()) {
            p.getInventory().setItem(0, item(Material.STICK, L.t("<gold><bold>Палка-толкалка"), Enchantment.KNOCKBACK, 2));
        }
    }

    @Override
    protected void tick() {
        if (ticks % 3 == 0) fallCheck(baseY - 3, L.t("вытолкнули с ринга"));
    }

    @Override
    protected void second() {
        // Каждые ~12 сек кольцо сжимается
        if (ticks / 20 % 12 != 0 || edge <= 3) return;
        // This clears the band inside radius edge but outside radius edge - 1, which is the
        // current outermost ring.
        for (int dx = -edge; dx <= edge; dx++)
            for (int dz = -edge; dz <= edge; dz++)
                if (inDisc(dx, dz, edge) && !inDisc(dx, dz, edge - 1))
                    blockAt(dx, baseY, dz).setType(Material.AIR, false);
        // After the decrement, the second pass paints the new outermost band red, so the rim stays
        // visible. The last shrink takes edge from 4 to 3.
        edge--;
        for (int dx = -edge; dx <= edge; dx++)
            for (int dz = -edge; dz <= edge; dz++)
                if (inDisc(dx, dz, edge) && !inDisc(dx, dz, edge - 1))
                    blockAt(dx, baseY, dz).setType(Material.RED_CONCRETE, false);
        titleAll("", L.t("<red>Ринг сжимается!"), 25);
        soundAll(Sound.BLOCK_ANVIL_LAND, 0.6f, 0.8f);
    }

}
