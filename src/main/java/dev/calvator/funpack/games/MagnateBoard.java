/*
 * Loads the board's tile settings and group colours, using the jar's bundled file as defaults with
 * the server's file layered over them. `name` and `groupMini` hand back configured values only
 * where they differ from those defaults, and `changed` lists the tiles that differ. `render` draws
 * just those tiles into 128×128 map-byte images, matching each pixel to the nearest opaque map
 * palette colour. Results are kept in a static cache by key, and palette tables are built once per
 * class.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.L;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.map.MapPalette;
import org.bukkit.plugin.Plugin;

/** Конфиг поля (magnate-board.yml): что как называется и во сколько стоит. */
final class MagnateBoard {

    /**
     * `rent` holds exactly six entries when read from config, falls back to the base tile's array,
     * and is null when neither exists.
     */
    record TileCfg(String name, int price, int[] rent, int branch, String emblem, String color, String font) {}

    /**
     * Starts as a copy of `defaults`, with each tile the server file lists then replaced.
     */
    final Map<Integer, TileCfg> tiles = new HashMap<>();   // активные (с учётом правок)
    final Map<Integer, TileCfg> defaults = new HashMap<>();// базовые (из jar)
    /**
     * Eight group colours as 0xRRGGBB, indexed by group number.
     */
    final int[] groupRgb = new int[8];
    final int[] groupDefault = new int[8]; // базовые цвета групп
    private final Plugin plugin;
    // Готовые картинки клеток по ключу кэша: координаты карты → 128×128 байт.
    private static final Map<String, Map<Long, byte[]>> CACHE = new HashMap<>();
    /**
     * Created lazily on the first tile that `render` actually draws.
     */
    private MagnateTileArt art;
    /**
     * Parallel to `paletteRgb`: the same index gives a map colour byte and its RGB. Both are
     * static, so every board shares them once built.
     */
    private static byte[] palette;
    private static int[] paletteRgb;

    private MagnateBoard(Plugin plugin) { this.plugin = plugin; }

    static MagnateBoard load(Plugin plugin) {
        MagnateBoard b = new MagnateBoard(plugin);
        // Конфиг версии ниже 2 один раз убирается в magnate-board.old.yml (или удаляется),
        // вместо него выкладывается новый.
        File f = new File(plugin.getDataFolder(), "magnate-board.yml");
        // The version defaults to 1, so a file with no version key counts as old. If a backup
        // already exists or the rename fails, the old file is deleted instead.
        if (f.exists() && YamlConfiguration.loadConfiguration(f).getInt("version", 1) < 2) {
            File bak = new File(plugin.getDataFolder(), "magnate-board.old.yml");
            if (!bak.exists() && f.renameTo(bak)) {
                plugin.getLogger().info(L.t("magnate-board.yml обновлён под новую экономику, старый — magnate-board.old.yml"));
            } else {
                f.delete();
            }
        }
        // After the step above, a missing file means a fresh copy of the bundled one is written.
        if (!f.exists()) plugin.saveResource("magnate-board.yml", false);

        // Дефолты — свежие значения из jar, файл сервера накладывается поверх.
        YamlConfiguration def = new YamlConfiguration();
        // A missing resource or a read error leaves `def` empty, and all defaults then come from
        // the hard-coded literals in `read`.
        try (InputStream in = plugin.getResource("magnate-board.yml")) {
            if (in != null) def = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        YamlConfiguration user = YamlConfiguration.loadConfiguration(f);

        // Defaults must be read first because the next call uses them as its fallbacks.
        read(def, b.defaults, b.groupDefault, null, null);
        read(user, b.tiles, b.groupRgb, b.defaults, b.groupDefault);
        return b;
    }

    private static void read(YamlConfiguration y, Map<Integer, TileCfg> out, int[] groups,
                             Map<Integer, TileCfg> fb, int[] gfb) {
        for (int g = 0; g < 8; g++) {
            String hex = y.getString("groups." + g, null);
            // A missing or unparsable colour falls back to the default group colour, or to
            // 0x888888 when reading the defaults themselves.
            groups[g] = parseRgb(hex, gfb != null ? gfb[g] : 0x888888);
        }
        ConfigurationSection ts = y.getConfigurationSection("tiles");
        // Copying the fallbacks first keeps every tile the server file omits, even when it has no
        // `tiles` section at all.
        if (fb != null) out.putAll(fb); // сначала базовые значения
        if (ts == null) return;
        for (String k : ts.getKeys(false)) {
            int i;
            // Non-numeric keys are skipped silently.
            try { i = Integer.parseInt(k); } catch (NumberFormatException e) { continue; }
            ConfigurationSection c = ts.getConfigurationSection(k);
            if (c == null) continue;
            TileCfg base = fb != null ? fb.get(i) : null;
            List<Integer> r = c.getIntegerList("rent");
            int[] rent = r.size() == 6 ? r.stream().mapToInt(Integer::intValue).toArray()
                    : base != null ? base.rent() : null;
            // Price and branch are clamped to at least 1, so a configured price of 0 becomes 1.
            out.put(i, new TileCfg(c.getString("name", base != null ? base.name() : "?"),
                    Math.max(1, c.getInt("price", base != null ? base.price() : 100)), rent,
                    Math.max(1, c.getInt("branch", base != null ? base.branch() : 100)),
                    c.getString("emblem", base != null ? base.emblem() : "diamond"),
                    c.getString("color", base != null ? base.color() : "#202020"),
                    c.getString("font", base != null ? base.font() : "sans")));
        }
    }

    static int parseRgb(String hex, int fallback) {
        if (hex == null) return fallback;
        // Strips '#' and keeps the low 24 bits, so "#FF8800" gives 0xFF8800. Text that does not
        // parse as an int, such as "zz", gives the fallback.
        try { return Integer.parseInt(hex.trim().replace("#", ""), 16) & 0xFFFFFF; }
        catch (NumberFormatException e) { return fallback; }
    }

    // Имя из конфига берётся, только если оно отличается от базового.
    String name(int i, String translatedDefault) {
        TileCfg c = tiles.get(i), d = defaults.get(i);
        // Returns the configured name only when both entries exist and the names differ; otherwise
        // the caller's text is used.
        if (c != null && d != null && !c.name().equals(d.name())) return c.name();
        return translatedDefault;
    }

    // Изменённый цвет группы — как MiniMessage-тег.
    String groupMini(int g, String fallback) {
        // An unchanged colour returns the caller's fallback. A changed one such as 0xFF8800
        // becomes "<#ff8800>", zero-padded to six lowercase hex digits.
        if (groupRgb[g] == groupDefault[g]) return fallback;
        return String.format("<#%06x>", groupRgb[g]);
    }

    // ---- клетки поля, отличающиеся от базовых значений ----

    List<Integer> changed(int[] groupOf) {
        List<Integer> out = new ArrayList<>();
        for (var e : tiles.entrySet()) {
            int i = e.getKey();
            TileCfg c = e.getValue(), d = defaults.get(i);
            // Only indices 0–39 that also have a default are considered.
            if (d == null || i < 0 || i >= 40) continue;
            // A negative group means no group. A changed group colour marks every tile in that
            // group, while rent and branch are not compared at all.
            boolean groupChanged = groupOf[i] >= 0 && groupRgb[groupOf[i]] != groupDefault[groupOf[i]];
            if (groupChanged || !c.name().equals(d.name()) || c.price() != d.price()
                    || !Objects.equals(c.emblem(), d.emblem())
                    || !Objects.equals(c.color(), d.color())
                    || !Objects.equals(c.font(), d.font()))
                out.add(i);
        }
        return out;
    }

    // ---- отрисовка клеток в текстуры карт ----

    private BufferedImage emblem(String id) {
        try {
            // Removes "..", "/" and "\" from the id, so "../x" becomes "x".
            String clean = id.replace("..", "").replace("/", "").replace("\\", "");
            // A cleaned id containing a dot is used as the file name unchanged; otherwise ".png"
            // is added. A file in the data folder wins over the jar resource, which is always
            // looked up with ".png".
            File f = new File(plugin.getDataFolder(), "magnate/emblems/" + (clean.contains(".") ? clean : clean + ".png"));
            if (f.exists()) return ImageIO.read(f);
            try (InputStream in = plugin.getResource("magnate/emblems/" + clean + ".png")) {
                if (in != null) return ImageIO.read(in);
            }
        } catch (Exception e) {
            // Any failure is logged and yields null, so the tile is drawn without an emblem.
            plugin.getLogger().warning("Magnate emblem " + id + ": " + e.getMessage());
        }
        return null;
    }

    // Непрозрачные цвета палитры карт, начиная с индекса 4.
    private static void initPalette() {
        if (palette != null) return;
        List<Integer> ids = new ArrayList<>(), rgb = new ArrayList<>();
        // Scans from index 4 and stops at the first index that throws, keeping only fully opaque
        // colours.
        for (int i = 4; i < 256; i++) {
            try {
                Color c = MapPalette.getColor((byte) i);
                if (c.getAlpha() >= 255) { ids.add(i); rgb.add(c.getRGB() & 0xFFFFFF); }
            } catch (Throwable t) { break; } // индекс за пределами палитры
        }
        palette = new byte[ids.size()]; paletteRgb = new int[ids.size()];
        for (int k = 0; k < ids.size(); k++) { palette[k] = (byte) ids.get(k).intValue(); paletteRgb[k] = rgb.get(k); }
    }

    private static byte nearest(int rgb, Map<Integer, Byte> cache) {
        // `cache` lives for one `render` call and maps an RGB value to its chosen byte, so
        // repeated colours skip the search.
        Byte b = cache.get(rgb);
        if (b != null) return b;
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
        double bd = Double.MAX_VALUE; int bi = 0;
        for (int k = 0; k < paletteRgb.length; k++) {
            int p = paletteRgb[k];
            int dr = r - (p >> 16 & 255), dg = g - (p >> 8 & 255), db = bl - (p & 255);
            // A weighted squared distance with green counted most. The strict `<` keeps the
            // earlier palette entry on a tie.
            double d = dr * dr * 0.9 + dg * dg * 1.77 + db * db * 0.33; // веса под восприятие глазом
            if (d < bd) { bd = d; bi = k; }
        }
        cache.put(rgb, palette[bi]);
        return palette[bi];
    }

    /** Рисует изменённые клетки в байты карт (128×128 на карту); результат кэшируется по cacheKey. */
    Map<Long, byte[]> render(List<MagnateGame.Tile> tiles, int[][] rects, boolean kilo, boolean rub, String cacheKey) {
        Map<Long, byte[]> hit = CACHE.get(cacheKey);
        // A hit returns the stored map whatever the other arguments are, so the key must reflect
        // everything that changes the output.
        if (hit != null) return hit;
        initPalette();
        Map<Long, byte[]> out = new HashMap<>();
        Map<Integer, Byte> cache = new HashMap<>();
        int[] groupOf = new int[40];
        // Requires at least 40 entries in `tiles`, one per board square.
        for (int i = 0; i < 40; i++) groupOf[i] = tiles.get(i).group();
        for (int i : changed(groupOf)) {
            // tileCfg(i) reads the config map, not the tiles parameter.
            MagnateGame.Tile t = tiles.get(i); TileCfg c = tileCfg(i);
            if (c == null || t == null) continue;
            // Kilo mode prints e.g. 1500 as "1,500K" using US grouping.
            String price = kilo ? String.format(Locale.US, "%,dK", t.price())
                    : MagnateMoney.fmt(t.price(), rub, false);
            String sub = t.kind() == MagnateGame.Kind.RAIL ? L.t("ЖЕЛЕЗНАЯ ДОРОГА")
                    : t.kind() == MagnateGame.Kind.UTIL ? L.t("СТАНЦИЯ") : null;
            // The name comes from the game tile, while price and visuals come from config.
            TileCfg shown = new TileCfg(t.name(), c.price(), c.rent(), c.branch(), c.emblem(), c.color(), c.font());
            if (art == null) art = new MagnateTileArt(plugin::getResource);
            // Streets are 0, rails 1, and any other kind 2.
            int kind = t.kind() == MagnateGame.Kind.STREET ? 0 : t.kind() == MagnateGame.Kind.RAIL ? 1 : 2;
            // A negative group borrows group 0's colour for drawing.
            BufferedImage im = art.draw(kind, groupRgb[Math.max(0, t.group())], shown.name(), shown.font(), shown.color(),
                    emblem(shown.emblem()), price, sub);

            // Поворот картинки по направлению стороны поля (r[4], r[5]).
            int[] r = rects[i];
            // The direction in r[4], r[5] picks the quarter turns: (0, negative) gives 0, (0, zero
            // or positive) gives 2, positive r[4] gives 1, and negative r[4] gives 3.
            int turns = r[4] == 0 ? (r[5] < 0 ? 0 : 2) : (r[4] > 0 ? 1 : 3);
            im = MagnateTileArt.rotate(im, turns);
            // r[0]..r[3] are the inclusive map-cell bounds. Each cell takes its own 128×128 slice
            // of the rotated image.
            for (int lx = r[0]; lx <= r[2]; lx++) for (int lz = r[1]; lz <= r[3]; lz++) {
                byte[] px = new byte[128 * 128];
                // For example, the cell at lx = r[0] + 1 reads image columns 128 to 255.
                int ox = (lx - r[0]) * 128, oz = (lz - r[1]) * 128;
                for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
                    int sx = ox + x, sy = oz + y;
                    // Фон вне картинки — почти белый.
                    int argb = sx < im.getWidth() && sy < im.getHeight()
                            ? im.getRGB(sx, sy) & 0xFFFFFF : 0xF6F4EC;
                    // Alpha is dropped, and pixels outside the image use the off-white fill.
                    px[y * 128 + x] = nearest(argb, cache);
                }
                // The key is lx shifted 8 bits left and OR'd with lz, so lx = 3, lz = 5 gives
                // 0x305 = 773.
                out.put(((long) lx << 8) | lz, px);
            }
        }
        // Stored even when nothing changed, so an empty result is cached too.
        CACHE.put(cacheKey, out);
        return out;
    }

    private TileCfg tileCfg(int i) { return tiles.get(i); }
}
