package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Магнат — настольная игра на 2–8 мест. */
public final class MagnateGame extends MiniGame {

    /** Kinds of board tiles. */
    public enum Kind { STREET, RAIL, UTIL }

    /** One board tile; a negative group means no colour group. */
    public record Tile(String name, Kind kind, int group, long price) {}

    public MagnateGame(FunPack plugin, GameManager gm) { super(plugin, gm); }

    @Override public String id() { return "magnate"; }
    @Override public String name() { return L.t("Магнат"); }
    @Override public String description() { return L.t("Настольная игра: покупай улицы и собирай ренту"); }
    @Override public Material icon() { return Material.GOLD_INGOT; }

    @Override
    protected void setup() {}

    /** One word from a chat button (/fun m word). */
    public void chatAction(Player p, String word) {}

    /** The seat's money as text, "" for someone not seated. */
    public String moneyOf(UUID id) { return ""; }
}
