package dev.calvator.funpack.games;

import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;

/** Панели Магната из ресурс-пака: глифы шрифта {@code funpack:hud}, выровненные глифами-сдвигами. */
final class MagnateHud implements Listener {

    /**
     * Constant order matters: glyph() derives character codes from ordinal(), so reordering or
     * inserting a panel moves every background to a different glyph.
     */
    enum Panel { TURN, BUY, AUCTION, DEBT, WAIT, TRADE }

    /** Стабильный id ресурс-пака. */
    static final UUID PACK_ID = UUID.nameUUIDFromBytes("funpack-magnate-pack".getBytes());
    private static final Key HUD = Key.key("funpack", "hud");
    /** Игроки, у которых пакет загружен, НА ЭТОМ сервере. */
    private static final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    /** Игроки, у которых загружен ЛЮБОЙ ресурс-пак сервера. */
    private static final Set<UUID> anyPack = ConcurrentHashMap.newKeySet();
    /** Отказались от предложенного пака — повторно спрашиваем только при обязательном паке. */
    private static final Set<UUID> declined = ConcurrentHashMap.newKeySet();
    /** В пакете сервера модели уже есть — значит игроку хватит и общего пака, свой качать не нужно. */
    static volatile boolean inServerPack;

    /**
     * Guards init() so a second call neither reloads widths nor registers a second listener.
     */
    private static boolean registered = false;
    private static final int PANEL_ADV = 221;

    /** Регистрирует слушателя пака один раз и загружает ширины символов. */
    static void init(Plugin plugin) {
        if (registered) return;
        registered = true;
        loadWidths(plugin);
        Bukkit.getPluginManager().registerEvents(new MagnateHud(), plugin);
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent e) {
        // Any successfully loaded pack counts toward anyPack, but only PACK_ID counts toward
        // loaded. ACCEPTED and DOWNLOADED are intermediate steps and leave both sets unchanged.
        // Every other non-success status for our pack clears loaded.
        if (e.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) {
            anyPack.add(e.getPlayer().getUniqueId());
            if (e.getID().equals(PACK_ID)) loaded.add(e.getPlayer().getUniqueId());
        } else if (e.getID().equals(PACK_ID)
                && e.getStatus() == PlayerResourcePackStatusEvent.Status.DECLINED) {
            declined.add(e.getPlayer().getUniqueId());
            loaded.remove(e.getPlayer().getUniqueId());
        } else if (e.getID().equals(PACK_ID)
                && e.getStatus() != PlayerResourcePackStatusEvent.Status.ACCEPTED
                && e.getStatus() != PlayerResourcePackStatusEvent.Status.DOWNLOADED) {
            // ошибка загрузки или отмена — пак не считается загруженным
            loaded.remove(e.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // declined is not cleared here, so a refusal outlasts reconnects for as long as the plugin
        // runs.
        loaded.remove(e.getPlayer().getUniqueId());
        anyPack.remove(e.getPlayer().getUniqueId());
    }

    /** Запоминание ручного выбора игрока («Магнат: вкл/выкл»). */
    static final org.bukkit.NamespacedKey MANUAL = new org.bukkit.NamespacedKey("funpack", "magnate_hud");
    /** Считать панели доступными, если игрок ничего не выбрал вручную. */
    static volatile boolean assumeInstalled;

    /** Есть ли у игрока панели: пакет сработал, либо он видит общий пак сервера
     *  с моделями, либо включил вручную; иначе — {@link #assumeInstalled}. */
    static boolean has(Player p) {
        if (p == null) return false;
        // A loaded pack wins over a stored manual "off". The manual byte is read only when neither
        // pack check applies.
        if (loaded.contains(p.getUniqueId())) return true;
        if (inServerPack && anyPack.contains(p.getUniqueId())) return true;
        Byte b = p.getPersistentDataContainer().get(MANUAL, org.bukkit.persistence.PersistentDataType.BYTE);
        // Only the value 1 means on; any other stored byte means off.
        if (b != null) return b == 1;
        return assumeInstalled;
    }

    /** Ручное вкл/выкл панелей для игрока. */
    static boolean toggle(Player p) {
        // Writes the opposite of the current effective state, so the result depends on pack status
        // as well as the stored byte.
        boolean on = !has(p);
        p.getPersistentDataContainer().set(MANUAL, org.bukkit.persistence.PersistentDataType.BYTE,
                (byte) (on ? 1 : 0));
        // Dropping the player from loaded and anyPack lets the stored 0 take effect on the next
        // has() call, also when the server pack has the models.
        if (!on) { loaded.remove(p.getUniqueId()); anyPack.remove(p.getUniqueId()); }
        return on;
    }

    /**
     * Предлагает игроку скачать пак Магната. Гейт «требовать пак» — {@code MagnateSettings.packForce}.
     */
    static void offer(Player p, MagnateSettings cfg) {
        String url;
        // With no host or no URL, no offer is sent at all. Errors from the host are swallowed.
        try { url = MagnatePackHost.url(); } catch (Throwable t) { return; }
        if (url == null || url.isBlank()) return;
        if (loaded.contains(p.getUniqueId())) return; // уже на руках
        // после отказа спрашиваем снова только при обязательном паке
        if (declined.contains(p.getUniqueId()) && !cfg.packForce) return;
        try {
            String sha1 = MagnatePackHost.sha1();
            ResourcePackInfo info = ResourcePackInfo.resourcePackInfo(PACK_ID, URI.create(url), sha1);
            // replace(false) — пак добавляется к уже загруженным, а не заменяет их
            p.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                    .packs(info)
                    .replace(false)
                    .required(cfg.packForce)
                    .prompt(Fx.mm(L.t("<gold>Магнат</gold> <gray>— панели игры <yellow>by BlockForge</yellow>. Загрузить?")))
                    .build());
        } catch (RuntimeException ex) {
            // A failed request is only logged and the caller carries on.
            org.bukkit.Bukkit.getLogger().warning("[FunPack] Magnate pack: " + ex.getMessage());
        }
    }

    /** Забрать наш пак у игрока. Чужие паки не трогаем. */
    static void remove(Player p) {
        // loaded is cleared even if the removal call fails.
        try { p.removeResourcePacks(PACK_ID); } catch (RuntimeException ignored) {}
        loaded.remove(p.getUniqueId());
    }

    /** Фон панели из двух половин; русская и английская версии идут парами подряд. */
    private static String glyph(Panel panel) {
        // Each panel owns four consecutive codes from 57408: the Russian halves, then the English
        // halves. Example: AUCTION (ordinal 2) in English gives idx 5 and characters 57418 and
        // 57419. The one-pixel back shift pulls the second half onto the first.
        int idx = panel.ordinal() * 2 + (L.russian() ? 0 : 1);
        return String.valueOf((char) (57408 + idx * 2)) + space(-1) + (char) (57408 + idx * 2 + 1);
    }

    /** Сдвиг на {@code n} пикселей глифами-пробелами: по глифу на каждый разряд, отдельно для отрицательных. */
    private static String space(int n) {
        StringBuilder b = new StringBuilder();
        // Positive shifts use glyphs 57600..57608 and negative ones 57616..57624, one per power of
        // two from 256 down to 1. Example: -5 gives 57618 (4), then 57616 (1). 0 gives an empty
        // string.
        int sign = n < 0 ? 1 : 0;
        int v = Math.abs(n);
        for (int bit = 8; bit >= 0; bit--) {
            int step = 1 << bit;
            // Only the 256 step can repeat, so shifts above 511 pixels are still exact, just
            // longer.
            for (; v >= step; v -= step) {
                b.append((char) (57600 + sign * 16 + bit));
            }
        }
        return b.toString();
    }

    /** Ширины символов шрифта по коду; 0 — неизвестен. */
    private static final byte[] ADV = new byte[65536];
    /**
     * Read on every playerCard() call, so a new value applies to the next card built.
     */
    static volatile int playersX = -472;

    /** Читает ширины из тройек байт: старший и младший байт кода, ширина. */
    static void loadWidths(Plugin plugin) {
        // A missing resource or a read error leaves the table empty, and width() then uses its
        // fixed fallbacks.
        try (InputStream in = plugin.getResource("magnate/widths.bin")) {
            if (in == null) return;
            byte[] d = in.readAllBytes();
            // A trailing incomplete triple is ignored. A code listed twice keeps its last width.
            for (int k = 0; k + 2 < d.length; k += 3) {
                ADV[(d[k] & 0xff) << 8 | d[k + 1] & 0xff] = d[k + 2];
            }
        } catch (Exception ignored) {}
    }

    /** Ширина строки в пикселях; жирный добавляет пиксель к каждому непробельному символу. */
    static int width(String plain, boolean bold) {
        int w = 0;
        for (char c : plain.toCharArray()) {
            int a = ADV[c];
            // Unknown characters count as 4 for a space and 6 otherwise. Example with an empty
            // table: "Ab" in bold is 6+1+6+1 = 14.
            if (a == 0) a = c == ' ' ? 4 : 6;
            w += a + (bold && c != ' ' ? 1 : 0);
        }
        return w;
    }

    /** Панель с текстом, отцентрованным по фону; курсор возвращается в исходную точку. */
    static Component panel(Panel panel, Component text, String plainText, boolean bold) {
        int w = width(plainText, bold);
        int half = 110;
        // Treats the background as 221 pixels with 110 left of the centre, so the text starts at
        // -w/2. Example with w=41: -110, +221, -131, text 41, -21, which sums to zero.
        String lead = space(-half) + glyph(panel) + space(-(PANEL_ADV - half) - w / 2);
        Component c = Component.text(lead).font(HUD).append(text.font(Key.key("funpack", "low")));
        // Using w - w/2 keeps odd widths exact, so the whole component advances by zero.
        return c.append(Component.text(space(-(w - w / 2))).font(HUD));
    }

    /** Модель кнопки действия, либо {@code null}, если своей модели нет. */
    static NamespacedKey buttonModel(String act) {
        // Only the listed actions have their own model. Any other name, including case variants,
        // gets null.
        switch (act) {
            case "roll":
            case "buy":
            case "auction":
            case "jailpay":
            case "jailcard":
            case "props":
            case "trade":
            case "menu":
            case "rules":
            case "bankrupt":
            case "hint":
                return new NamespacedKey("funpack", "magnate/" + act);
            default:
                return null;
        }
    }

    /** Строка карточки: слева и справа, либо одна по центру ({@code right == null}). */
    record Row(Component left, String leftPlain, Component right, String rightPlain) {
        static Row center(Component c, String plain) {
            return new Row(c, plain, null, null);
        }
    }

    private static String pair(int code) {
        return String.valueOf((char) code) + space(-1) + (char) (code + 1);
    }

    private static Component in(Component c, String font) {
        // null selects the vanilla default font; any other name resolves in the funpack namespace.
        return c.font(font == null ? Key.key("minecraft", "default") : Key.key("funpack", font));
    }

    private static Component line(Row r, String font, int half) {
        return line(r, font, half, false);
    }

    /** Строка с нулевой итоговой шириной: по центру или прижатая к краям на {@code half} от центра. */
    private static Component line(Row r, String font, int half, boolean bold) {
        Component out = Component.empty();
        if (r.right() == null) {
            // Centred rows measure the bold width, while two-sided rows always measure the plain
            // width whatever bold is.
            int w = width(r.leftPlain(), bold);
            // Net advance is zero: -w/2 + w - (w - w/2).
            out = out.append(Component.text(space(-w / 2)).font(HUD)).append(in(r.left(), font))
                    .append(Component.text(space(-(w - w / 2))).font(HUD));
        } else {
            int wl = width(r.leftPlain(), false);
            int wr = width(r.rightPlain(), false);
            // Left text starts at -half and right text ends at +half: -half + wl + (2·half - wl -
            // wr) + wr - half = 0. If wl + wr exceeds 2·half, the middle shift turns negative and
            // the texts overlap.
            out = out.append(Component.text(space(-half)).font(HUD)).append(in(r.left(), font))
                    .append(Component.text(space(-wl + 2 * half - wr)).font(HUD)).append(in(r.right(), font))
                    .append(Component.text(space(-half)).font(HUD));
        }
        return out;
    }

    /** Карточка: фон, заголовок, до пяти строк (каждая своим шрифтом-высотой) и подсказка. */
    static Component card(int variant, Component header, String headerPlain, List<Row> rows, Component hint,
            String hintPlain) {
        // Background is centred like panel(): -110, pair, -111, which treats its advance as 221.
        // The variant picks the codes 57440 + 2·variant.
        Component c = Component.text(space(-110) + pair(57440 + variant * 2) + space(-111)).font(HUD);
        c = c.append(line(Row.center(header, headerPlain), null, 100, true));
        // Rows past the fifth are dropped. Each kept row gets its own font, d1..d5 in order.
        for (int k = 0; k < Math.min(5, rows.size()); k++) {
            c = c.append(line(rows.get(k), "d" + (k + 1), 100));
        }
        if (hint != null) {
            c = c.append(line(Row.center(hint, hintPlain), "d6", 100));
        }
        return c;
    }

    /** Верхняя плашка из четырёх частей фона с текстом по центру. */
    static Component top(Component text, String plain) {
        int w = width(plain, false);
        // Each of the four pieces is pulled back one pixel. The -160/-161 shifts treat the strip
        // as 321 pixels wide.
        String bg = String.valueOf('\ue080') + space(-1) + "\ue081" + space(-1) + "\ue082" + space(-1) + "\ue083";
        return Component.text(space(-160) + bg + space(-161 - w / 2)).font(HUD)
                .append(text.font(Key.key("minecraft", "default")))
                .append(Component.text(space(-(w - w / 2))).font(HUD));
    }

    /** Карточка игрока в списке: фон цвета и состояния, голова, имя и деньги. */
    static Component playerCard(int color, int state, Component head, Component name, String namePlain, Component money,
            String moneyPlain) {
        // There are three states per colour and eight colours. Negative colours clamp to 0 and
        // larger ones wrap. Example: color 10, state 2 gives 57552 + 2·3 + 2 = 57560. state must
        // stay within 0..2 to keep within the colour's codes.
        int code = 57552 + Math.max(0, color) % 8 * 3 + state;
        int x0 = playersX;
        int textX = x0 + 17;
        int wn = width(namePlain, false);
        int wm = width(moneyPlain, false);
        Component c = Component.text(space(x0) + (char) code + space(-117)).font(HUD);
        c = c.append(head);
        // Counts the cursor at x0+4 after the background and the head as 9 pixels, so the name
        // starts at textX = x0+17.
        c = c.append(Component.text(space(textX - (x0 + 4 + 9))).font(HUD));
        c = c.append(name.font(Key.key("minecraft", "default")));
        // Stepping back by wn puts the money, drawn in font b1, at the same x as the name.
        c = c.append(Component.text(space(-wn)).font(HUD));
        c = c.append(money.font(Key.key("funpack", "b1")));
        // The cursor sits at textX + wm after the money, so this returns the whole card to zero
        // advance.
        return c.append(Component.text(space(-(textX + wm))).font(HUD));
    }

    /** Строка таблицы игроков: подложка цвета игрока (подсвеченная у текущего), текст слева и справа. */
    static Component playerRow(int color, boolean current, Component left, String leftPlain, Component right, String rightPlain) {
        // Each colour has a normal and a highlighted pair of two characters each. Example: color
        // 3, current gives 57504 + (6+1)·2 = 57518, then 57519.
        int code = 57504 + (Math.max(0, color) % 8 * 2 + (current ? 1 : 0)) * 2;
        int lw = width(leftPlain, false), rw = width(rightPlain, false);
        int half = 92;
        // -100, pair, -101 treats the pair as 201 pixels and leaves the cursor at -half. Left text
        // starts there, right text ends at +half, and the final -half returns to zero.
        return net.kyori.adventure.text.Component.text(space(-100) + pair(code) + space(-101 - half)).font(HUD)
                .append(left.font(net.kyori.adventure.key.Key.key("minecraft", "default")))
                .append(net.kyori.adventure.text.Component.text(space(-lw + 2 * half - rw)).font(HUD))
                .append(right.font(net.kyori.adventure.key.Key.key("minecraft", "default")))
                .append(net.kyori.adventure.text.Component.text(space(-half)).font(HUD));
    }
}
