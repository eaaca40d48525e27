package dev.calvator.funpack.games;

import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.net.URI;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Стиль интерфейса FunPack: меню и заголовки рисуются глифами кастомного
 * шрифта {@code funpack:ui}, а предметы — через item-model из пространства {@code funpack}.
 *
 * <p>Ресурс-пак раздаёт {@link MagnatePackHost}; статус загрузки у каждого игрока
 * отслеживается по событиям ресурс-пака.</p>
 */
public final class UiPack implements Listener {

    /** Детерминированный UUID ресурс-пака — по нему опознаются статусы загрузки. */
    static final UUID ID = UUID.nameUUIDFromBytes("funpack-ui-pack".getBytes());

    private static final Set<UUID> loaded   = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> declined = ConcurrentHashMap.newKeySet();
    private static Plugin plugin;

    private UiPack() {}

    /** Запустить раздачу пака, зарегистрировать слушатель и предложить пак игрокам онлайн. */
    public static void init(Plugin pl) {
        // A second init is ignored, even with a different plugin.
        if (plugin != null) return;
        plugin = pl;
        try { MagnatePackHost.start(pl); } catch (Throwable t) {
            pl.getLogger().warning("FunPack pack host: " + t);
        }
        // Слушатель регистрируется всегда: флаг on-join проверяется при каждом заходе.
        Bukkit.getPluginManager().registerEvents(new UiPack(), pl);
        // Players already online when init runs get the offer right away, because they will not
        // fire a join event.
        if (onJoin()) for (Player p : Bukkit.getOnlinePlayers()) offer(p);
    }

    private static boolean onJoin() {
        return plugin != null
                && plugin.getConfig().getBoolean("ui-pack.enabled", true)
                && plugin.getConfig().getBoolean("ui-pack.on-join", true);
    }

    /** Загружен ли у игрока пак (или включён флаг ui-pack.assume-installed). */
    public static boolean has(Player p) {
        if (p == null) return false;
        if (loaded.contains(p.getUniqueId())) return true;
        // With assume-installed on, this is true for every player, loaded or not.
        return plugin != null && plugin.getConfig().getBoolean("ui-pack.assume-installed", false);
    }

    /** Предложить игроку пак, если он ещё не загружен и не отклонён. */
    public static void offer(Player p) {
        if (plugin == null || loaded.contains(p.getUniqueId()) || declined.contains(p.getUniqueId())) return;
        String url;
        // A failed or unstarted host makes uiUrl throw or return nothing, and the offer is then
        // skipped without a message.
        try { url = MagnatePackHost.uiUrl(); } catch (Throwable t) { return; }
        if (url == null || url.isBlank()) return;
        try {
            ResourcePackInfo info = ResourcePackInfo.resourcePackInfo(ID, URI.create(url), MagnatePackHost.uiSha1());
            p.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                    .packs(info)
                    .replace(false)   // уже установленные паки не заменяем
                    .required(plugin.getConfig().getBoolean("ui-pack.required", false))
                    .prompt(Fx.mm(L.t("<light_purple>FunPack</light_purple> <gray>— стиль меню и окон мини-игр <yellow>by Northwind</yellow>. Загрузить?")))
                    .build());
        } catch (RuntimeException ex) {
            // A malformed URL makes URI.create throw IllegalArgumentException, which is logged
            // here.
            plugin.getLogger().warning("FunPack UI pack: " + ex.getMessage());
        }
    }

    @EventHandler
    public void onJoinEvent(PlayerJoinEvent e) {
        if (!onJoin()) return;
        Player p = e.getPlayer();
        // 40 ticks is about two seconds. The player may have left by then, hence the online check.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { if (p.isOnline()) offer(p); }, 40L);
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent e) {
        // Statuses of other packs are ignored. Only the fixed ID links a status to this pack.
        if (!ID.equals(e.getID())) return;
        UUID id = e.getPlayer().getUniqueId();
        switch (e.getStatus()) {
            case SUCCESSFULLY_LOADED -> loaded.add(id);
            // A decline also drops an earlier load, and blocks further offers until the player
            // quits.
            case DECLINED            -> { declined.add(id); loaded.remove(id); }
            case ACCEPTED, DOWNLOADED -> { /* ждём итогового статуса */ }
            // Any other final status (a failed or discarded download, for example) clears loaded
            // but not declined, so a later offer can try again.
            default -> loaded.remove(id);
        }
    }

    /**
     * Both sets are per session, so a player who declined is offered the pack again after
     * rejoining.
     */
    @EventHandler public void onQuit(PlayerQuitEvent e) {
        loaded.remove(e.getPlayer().getUniqueId());
        declined.remove(e.getPlayer().getUniqueId());
    }

    // ---------- глифы шрифта funpack:ui ----------

    /** Иконка-спрайт: глиф 0xE210 + k шрифта funpack:ui. */
    static String icon(int k) {
        return "<font:funpack:ui><white>" + (char) (0xE210 + k) + "</white></font>";
    }

    /** Шапка-картинка окна из 3 глифов подряд; набор глифов зависит от {@code MagnateMoney.rub}. */
    static String banner(Player p) {
        // If rub is true, k = 0 and the glyphs are 0xE220..0xE222. Otherwise they are
        // 0xE223..0xE225.
        int k = MagnateMoney.rub(p) ? 0 : 1;
        char c = (char) (0xE220 + k * 3);
        return "<font:funpack:ui><white>" + c + (char) 0xF803 + (char) (c + 1) + (char) 0xF803 + (char) (c + 2)
                + "</white></font>\n\n\n\n\n"; // отступ, чтобы картинка не налезала на текст ниже
    }

    /** Заголовок меню с фоновым глифом по умолчанию. */
    static Component menuTitle(String mmTitle) { return menuTitle('\uE200', mmTitle); }

    /** Заголовок меню с выбранным фоновым глифом. */
    static Component menuTitle(char bg, String mmTitle) {
        return Fx.mm("<font:funpack:ui><white>" + '\uF801' + bg + '\uF802' + "</white></font>" + mmTitle);
    }

    /** Пустая модель funpack:ui/blank со скрытой подсказкой. */
    static void blank(ItemStack it) {
        ItemMeta m = it.getItemMeta();
        // Stacks without meta, such as air, are left unchanged.
        if (m == null) return;
        m.setItemModel(new org.bukkit.NamespacedKey("funpack", "ui/blank"));
        m.setHideTooltip(true);
        it.setItemMeta(m);
    }

    /** Задать предмету item-model {@code funpack:<path>}, подсказка остаётся. */
    static void model(ItemStack it, String path) {
        ItemMeta m = it.getItemMeta();
        if (m == null) return;
        m.setItemModel(new org.bukkit.NamespacedKey("funpack", path));
        it.setItemMeta(m);
    }
}
