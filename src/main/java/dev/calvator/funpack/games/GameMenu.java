/*
 * Builds a 54-slot chest menu listing the mini-games from the game manager's catalog, with a
 * control button in the bottom row. Each of the first 45 slots gets one game, and its id is
 * appended to a list in the same order, so idAt turns a clicked slot back into a game id. The menu
 * can be drawn in a resource-pack style, with custom item models and a model-based title, or in
 * plain vanilla items. The 45-slot cap and the bottom row depend on each other.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/** Меню мини-игр + кнопка принудительной остановки. */
public final class GameMenu implements InventoryHolder {

    /**
     * Middle of the bottom row (slots 45..53, so 45 + 4); it is drawn over the filler row and
     * holds either the stop barrier or the info star.
     */
    static final int STOP_SLOT = 49;

    /** Id игр, для которых есть модели иконок ui/game/<id>. */
    private static final Set<String> ICONS = Set.of(
            "skywars", "luckywars", "buildbattle", "bedwars", "spleef", "tntrun", "colorfloor",
            "sumo", "koth", "anvil", "tron",
            "lava", "potato", "tag", "infection", "hide", "manhunt",
            "redlight", "chairs", "snowball", "onearrow", "mobrush", "chicken",
            "treasure", "blockhunt",
            "fetch", "quiz", "math", "reaction", "magnate"
    );

    /**
     * Lowercases the id first, so "Potato" and "potato" both match the set.
     */
    static boolean hasIcon(String id) { return ICONS.contains(id.toLowerCase()); }

    private final Inventory inv;
    /**
     * Index in this list equals the inventory slot, because a game's id is added right after its
     * item is placed at slot++.
     */
    private final List<String> ids = new ArrayList<>();

    public GameMenu(GameManager gm) { this(gm, null); }

    /**
     * The style is fixed once per menu from the viewer; the one-argument constructor passes a null
     * viewer here.
     */
    public GameMenu(GameManager gm, Player viewer) {
        boolean styled = UiPack.has(viewer);
        inv = Bukkit.createInventory(this, 54,
                styled ? UiPack.menuTitle(L.t("<#c8a0ff><bold>FunPack</bold> <#6a6680>• <#f0e6ff>Мини-игры"))
                       : Fx.mm(L.t("<dark_purple><bold>FunPack</bold> <dark_gray>• <black>Мини-игры")));

        int slot = 0;
        for (MiniGame g : gm.catalog()) {
            // Only slots 0..44 hold games; any catalog entries past the 45th are not shown, and
            // ids never grows past 45.
            if (slot >= 45) break;
            List<String> lore = new ArrayList<>();
            lore.add("<gray>" + g.description());
            lore.add("");
            lore.add(L.t("<dark_gray>Игроков: <white>от ") + g.minPlayers());
            // A game with zero or negative default minutes is shown as lasting until someone wins,
            // not as a length in minutes.
            lore.add(L.t("<dark_gray>Время: <white>") + (g.defaultMinutes() > 0 ? g.defaultMinutes() + L.t(" мин") : L.t("до победы")));
            // Only games that are not arena games and have no theme are played where the player
            // stands; all others are described as using a separate world.
            lore.add(!g.arenaGame() && g.themeOf() == null
                    ? L.t("<dark_gray>Арена: <green>вокруг тебя")
                    : L.t("<dark_gray>Арена: <aqua>в отдельном мире, потом вернёт назад"));
            lore.add("");
            boolean on = gm.isEnabled(g.id());
            lore.add(on ? L.t("<yellow>▶ ЛКМ — начать") : L.t("<red>✖ Игра выключена"));
            lore.add(on ? L.t("<dark_gray>ПКМ — выключить") : L.t("<dark_gray>ПКМ — включить"));
            // A disabled game shows gray dye with a struck-through name instead of its own icon.
            ItemStack it = icon(on ? g.icon() : Material.GRAY_DYE,
                    (on ? "<gold><bold>" : "<gray><st>") + g.name(), lore);
            // кастомная модель иконки; для выключенной игры — вариант _off
            if (styled && ICONS.contains(g.id().toLowerCase()))
                model(it, "ui/game/" + g.id().toLowerCase() + (on ? "" : "_off"));
            inv.setItem(slot++, it);
            ids.add(g.id());
        }

        // заполнитель нижнего ряда
        ItemStack glass = icon(styled ? Material.PAPER : Material.PURPLE_STAINED_GLASS_PANE, " ", List.of());
        if (styled) {       // бумага с пустой моделью и без подсказки
            ItemMeta meta = glass.getItemMeta();
            meta.setItemModel(new NamespacedKey("funpack", "ui/blank"));
            meta.setHideTooltip(true);
            glass.setItemMeta(meta);
        }
        // Fills the whole bottom row, including slot 49, which is overwritten just below.
        for (int i = 45; i < 54; i++) inv.setItem(i, glass);

        if (gm.isRunning()) {
            ItemStack it = icon(Material.BARRIER, L.t("<red><bold>Остановить игру"),
                    List.of(L.t("<gray>Сейчас идёт: <white>") + (gm.current() != null
                            ? gm.current().name() : L.t("голосование за карту"))));
            if (styled) model(it, "ui/game/_stop");
            inv.setItem(STOP_SLOT, it);
        } else {
            ItemStack it = icon(Material.NETHER_STAR,
                    "<light_purple><bold>FunPack • " + gm.catalog().size() + L.t(" игр"),
                    List.of(L.t("<gray>Игроки — все в твоём мире"), L.t("<gray>Инвентари вернутся после игры")));
            if (styled) model(it, "ui/game/_info");
            inv.setItem(STOP_SLOT, it);
        }
    }

    /**
     * Turns off italics on the name and on each lore line, which item names and lore otherwise get
     * by default, and hides every item flag; if the item has no meta, it is returned bare.
     */
    private static ItemStack icon(Material m, String name, List<String> lore) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.displayName(Fx.mm(name).decoration(TextDecoration.ITALIC, false));
            List<Component> l = new ArrayList<>();
            for (String s : lore) l.add(Fx.mm(s).decoration(TextDecoration.ITALIC, false));
            meta.lore(l);
            meta.addItemFlags(ItemFlag.values());
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Points the item at the "funpack" namespace model at the given path, such as
     * ui/game/potato_off for a disabled game.
     */
    private static void model(ItemStack it, String path) {
        ItemMeta m = it.getItemMeta();
        if (m == null) return;
        m.setItemModel(new NamespacedKey("funpack", path));
        it.setItemMeta(m);
    }

    /**
     * Returns null for any slot outside the game area, including the bottom row and STOP_SLOT,
     * since ids holds at most 45 entries.
     */
    String idAt(int slot) { return slot >= 0 && slot < ids.size() ? ids.get(slot) : null; }

    @Override public @NotNull Inventory getInventory() { return inv; }
}
