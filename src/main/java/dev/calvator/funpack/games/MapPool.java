/*
 * Finds arena maps stored as WorldEdit .schem files, either as external files under the plugin
 * data folder or bundled in the jar and listed in an index. It reports each map's name and size
 * from the header alone, picks one at random by size class, and loads the full block grid into a
 * palette plus a flat index array. It then places that grid into a world through Bukkit, or erases
 * it again. The usual call order is list or random, then load, then paste and later clear with the
 * same center and baseY. An optional .yml file beside each map overrides name, size and credit and
 * adds spawn, cover blocks and markers; header info is cached in INFO, and the NBT reader keeps a
 * per-thread skip flag.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.L;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Пул готовых карт арен — WorldEdit-схемы (.schem). Свой установщик: сам читает NBT, сам держит карту в двух массивах (данные + палитра), сам ставит блоки через Bukkit-API. */
@SuppressWarnings("unchecked")
final class MapPool {

    /** Карта в памяти. data[x + z*w + y*w*l] — индекс в палитре. */
    static final class GameMap {
        /**
         * w is the X width, h the Y height and l the Z length from the header; for a 3×2×4 map,
         * block (1,1,2) sits at data index 1 + 2*3 + 1*12 = 19.
         */
        String name; final int w, h, l;
        /**
         * Indexed by the schematic's palette numbers; an entry stays null when its block state
         * could not be built, and both paste and hideBlocks skip null entries.
         */
        final BlockData[] palette;
        final int[] data;
        /** Точка спавна относительно угла карты (int[3]); null — авто. */
        int[] spawn;
        /** Блоки для «дорисовки» укрытий; null — считать автоматически. */
        List<Material> hideBlocks;
        /**
         * Set only from the yml "credit" string; otherwise null.
         */
        String credit;
        /** Именованные маркеры из yml: имя → список коробок {x1, y1, z1, x2, y2, z2}. */
        final Map<String, List<int[]>> markers = new HashMap<>();

        /**
         * Stores the given arrays as they are, without copying.
         */
        GameMap(String n, int w, int h, int l, BlockData[] p, int[] d) {
            name = n; this.w = w; this.h = h; this.l = l; palette = p; data = d;
        }
        /** Радиус круга, нужного под карту. */
        int radius() { return (int) Math.ceil(Math.max(w, l) / 2.0) + 2; }
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MapPool() {}

    // ── поиск карт ────────────────────────────────────────────────────────

    /** Внешние файлы: <папка плагина>/maps/<gameId>/*.schem. */
    static List<File> files(Plugin pl, String gameId) {
        File dir = new File(pl.getDataFolder(), "maps/" + gameId);
        // A missing folder is created so maps can be dropped in later; this call then reports no
        // maps.
        if (!dir.isDirectory()) { dir.mkdirs(); return List.of(); }
        List<File> out = new ArrayList<>();
        // The suffix match ignores case; listFiles returns null on an I/O error, which yields an
        // empty list.
        File[] fs = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".schem"));
        if (fs != null) for (File f : fs) out.add(f);
        return out;
    }

    /** Карты, вшитые в jar, по индексу resources/maps/index.txt. */
    static List<String> bundled(Plugin pl, String gameId) {
        List<String> out = new ArrayList<>();
        // Setting maps.bundled to false (default true) hides all jar maps.
        if (!pl.getConfig().getBoolean("maps.bundled", true)) return out;
        try (InputStream in = pl.getResource("maps/index.txt")) {
            if (in == null) return out;
            // Each index line reads "gameId/name", with the name given without .schem; with gameId
            // "duel", the line "duel/arena1" yields "arena1".
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                line = line.trim();
                if (line.startsWith(gameId + "/")) out.add(line.substring(gameId.length() + 1));
            }
        } catch (IOException ignored) {}
        return out;
    }

    /** Размер по площади — малая/средняя/большая. */
    static String sizeOf(int w, int l) {
        // The area is a long to avoid int overflow; 100×120 = 12000 ≤ 12100 gives small, and
        // 150×150 = 22500 ≤ 44100 gives medium.
        long a = (long) w * l;
        return a <= 110 * 110 ? "small" : a <= 210 * 210 ? "medium" : "large";
    }

    /**
     * Returns the localized label; null or an unknown size gives an empty string.
     */
    static String sizeName(String s) {
        return switch (s == null ? "" : s) {
            case "small" -> L.t("маленькая");
            case "medium" -> L.t("средняя");
            case "large" -> L.t("большая");
            default -> "";
        };
    }

    // ── кэш информации о картах ──

    record Entry(String key, String name, int w, int l, String size, int builtIn, String credit) {}

    /** key → {name, w, l, size, credit}. Для внешних файлов в ключ добавлено "@" + mtime. */
    private static final Map<String, Object[]> INFO = new ConcurrentHashMap<>();

    /** Все доступные карты: внешние файлы, вшитые в jar, и встроенная боевка с маркером builtIn (индекс). Размеры берём из заголовка — без чтения блоков. */
    static List<Entry> list(Plugin pl, String gameId, List<String> builtIn, String builtInSize) {
        // Entries come in a fixed order: external files first, then jar maps, then built-in
        // layouts.
        List<Entry> out = new ArrayList<>();
        for (File f : files(pl, gameId)) {
            try {
                // The "file:" prefix plus the absolute path is later parsed back by load.
                String key = "file:" + f.getAbsolutePath();
                // The modification time is part of the cache key, so an edited file is read again;
                // entries for older timestamps stay in INFO.
                Object[] info = INFO.get(key + "@" + f.lastModified());
                if (info == null) {
                    int[] dim;
                    // peek reads only the dimensions and skips the block arrays.
                    try (InputStream in = new FileInputStream(f)) { dim = peek(in); }
                    // The sidecar yml has the same base name, and the .schem suffix is matched in
                    // any case.
                    File yml = new File(f.getParentFile(), f.getName().replaceAll("(?i)\\.schem$", ".yml"));
                    YamlConfiguration y = yml.exists() ? YamlConfiguration.loadConfiguration(yml) : new YamlConfiguration();
                    info = info(f.getName(), dim, y);
                    INFO.put(key + "@" + f.lastModified(), info);
                }
                out.add(entry(key, info));
            } catch (Exception ex) {
                // A broken file is logged and left out, and the loop goes on with the other maps.
                pl.getLogger().warning(L.t("Карта ") + f.getName() + L.t(" не загрузилась: ") + ex.getMessage());
            }
        }
        for (String name : bundled(pl, gameId)) {
            // The key form "jar:gameId/name" is what load strips again to find the resource.
            String key = "jar:" + gameId + "/" + name;
            // Jar maps are cached without a timestamp, so their info is read once per class
            // lifetime.
            Object[] info = INFO.get(key);
            if (info == null) {
                try (InputStream in = pl.getResource("maps/" + gameId + "/" + name + ".schem")) {
                    // A name in the index with no matching .schem resource is skipped silently.
                    if (in == null) continue;
                    int[] dim = peek(in);
                    YamlConfiguration y = new YamlConfiguration();
                    try (InputStream yi = pl.getResource("maps/" + gameId + "/" + name + ".yml")) {
                        if (yi != null) y = YamlConfiguration.loadConfiguration(new InputStreamReader(yi, StandardCharsets.UTF_8));
                    }
                    info = info(name, dim, y);
                    INFO.put(key, info);
                } catch (Exception ex) {
                    pl.getLogger().warning(L.t("Карта ") + name + L.t(" не загрузилась: ") + ex.getMessage());
                    continue;
                }
            }
            out.add(entry(key, info));
        }
        // встроенная боевка — отдельным маркером (индекс в builtIn)
        if (out.isEmpty() || pl.getConfig().getBoolean("maps.mix-with-built-in", true))
            for (int i = 0; i < builtIn.size(); i++) out.add(new Entry("builtin:" + i, builtIn.get(i), 0, 0, builtInSize, i, null));
        return out;
    }

    /**
     * Builds the cached array {name, width, length, size, credit}: the name is the yml name or the
     * file name without .schem, and the size is the yml size in lower case or sizeOf(width,
     * length).
     */
    private static Object[] info(String file, int[] dim, YamlConfiguration y) {
        String name = y.isString("name") ? y.getString("name")
                : file.replaceAll("(?i)\\.schem$", "");
        String size = y.isString("size") ? y.getString("size").toLowerCase() : sizeOf(dim[0], dim[2]);
        return new Object[]{name, dim[0], dim[2], size, y.getString("credit")};
    }

    private static Entry entry(String key, Object[] i) {
        // builtIn -1 marks the entry as a map loaded from a file or the jar.
        return new Entry(key, (String) i[0], (int) i[1], (int) i[2], (String) i[3], -1, (String) i[4]);
    }

    /** Случайная карта нужного размера; если такой нет — из всех. null — список пуст. */
    static Entry random(Plugin pl, String gameId, List<String> builtIn, String builtInSize, String size, Random rnd) {
        // Each call rebuilds the full list, so it touches the disk for uncached files.
        List<Entry> all = list(pl, gameId, builtIn, builtInSize), fit = new ArrayList<>();
        // A null size accepts every entry.
        for (Entry e : all) if (size == null || size.equals(e.size())) fit.add(e);
        // When no entry matches the size, the pick falls back to all entries.
        if (fit.isEmpty()) fit = all;
        // Returns null only when there are no maps and no built-in layouts.
        return fit.isEmpty() ? null : fit.get(rnd.nextInt(fit.size()));
    }

    /** Загрузить выбранную карту (для встроенной — null, её строит сам игровой код). */
    static GameMap load(Plugin pl, String gameId, Entry e) {
        // Built-in layouts have builtIn ≥ 0 and are not loaded here.
        if (e == null || e.builtIn() >= 0) return null;
        try {
            if (e.key().startsWith("file:")) {
                // Removes the five-character "file:" prefix to get the path back.
                File f = new File(e.key().substring(5));
                try (InputStream in = new FileInputStream(f)) {
                    GameMap m = load(in, f.getName());
                    File yml = new File(f.getParentFile(), f.getName().replaceAll("(?i)\\.schem$", ".yml"));
                    // Sidecar values are applied after the blocks are parsed and override the
                    // file-derived name.
                    if (yml.exists()) meta(m, YamlConfiguration.loadConfiguration(yml));
                    return m;
                }
            }
            // Any key that is not "file:" is treated as a jar key: for "jar:duel/arena1" with
            // gameId "duel", 4 + 4 + 1 = 9 characters are dropped, leaving "arena1".
            String name = e.key().substring(4 + gameId.length() + 1);
            try (InputStream in = pl.getResource("maps/" + gameId + "/" + name + ".schem")) {
                if (in == null) return null;
                GameMap m = load(in, name + ".schem");
                try (InputStream y = pl.getResource("maps/" + gameId + "/" + name + ".yml")) {
                    if (y != null) meta(m, YamlConfiguration.loadConfiguration(new InputStreamReader(y, StandardCharsets.UTF_8)));
                }
                return m;
            }
        } catch (Exception ex) {
            // The warning names the game id, not the map.
            pl.getLogger().warning(L.t("Карта ") + gameId + L.t(" не загрузилась: ") + ex.getMessage());
            return null;
        }
    }

    /** Только размеры (Width/Height/Length) из заголовка, без чтения массивов блоков. */
    @SuppressWarnings("unchecked")
    static int[] peek(InputStream src) throws IOException {
        Map<String, Object> root;
        // .schem files are gzip-compressed NBT.
        try (InputStream in = new GZIPInputStream(src)) {
            // Passing true makes the reader skip byte, int and long arrays, so the block data is
            // never held in memory.
            root = Nbt.readRoot(new DataInputStream(new BufferedInputStream(in)), true);
        }
        // Version 3 wraps everything in a "Schematic" compound.
        Map<String, Object> s = root.containsKey("Schematic") ? (Map<String, Object>) root.get("Schematic") : root;
        // A missing dimension becomes 0 through num.
        return new int[]{num(s.get("Width")), num(s.get("Height")), num(s.get("Length"))};
    }

    private static void meta(GameMap m, YamlConfiguration y) {
        if (y.isString("name")) m.name = y.getString("name");
        if (y.isString("credit")) m.credit = y.getString("credit");
        // spawn counts only with exactly three integers, taken relative to the map corner.
        List<Integer> sp = y.getIntegerList("spawn");
        if (sp.size() == 3) m.spawn = new int[]{sp.get(0), sp.get(1), sp.get(2)};
        List<Material> hb = new ArrayList<>();
        for (String s : y.getStringList("blocks")) {
            // Unknown names and non-block materials are dropped; hideBlocks is set only when at
            // least one name is valid.
            Material mm = Material.matchMaterial(s);
            if (mm != null && mm.isBlock()) hb.add(mm);
        }
        if (!hb.isEmpty()) m.hideBlocks = hb;
        ConfigurationSection mk = y.getConfigurationSection("markers");
        if (mk != null) {
            for (String key : mk.getKeys(false)) {
                List<int[]> boxes = new ArrayList<>();
                // Each marker key maps to a list of coordinate lists; entries that are not lists
                // or have fewer than three items are ignored.
                for (Object o : mk.getList(key, List.of())) {
                    // точка [x, y, z] становится коробкой из одной точки
                    if (o instanceof List<?> l && l.size() >= 3) {
                        int[] box = new int[6];
                        // With six or more numbers the first six form the box; with three to five
                        // the indices repeat 0,1,2, so [4,1,7] becomes {4,1,7,4,1,7}.
                        for (int i = 0; i < 6; i++) box[i] = ((Number) l.get(l.size() >= 6 ? i : i % 3)).intValue();
                        boxes.add(box);
                    }
                }
                // A marker key that is repeated replaces the earlier boxes.
                m.markers.put(key, boxes);
            }
        }
    }

    // ── расстановка в мир ────────────────────────────────────────────────

    /** Угол карты — там, где она строится, по center и baseY. */
    static Location corner(GameMap m, Location center, int baseY) {
        // Integer halving puts an 11-wide map's corner 5 blocks west of center.x, the same corner
        // that paste and clear use.
        return new Location(center.getWorld(), center.getBlockX() - m.w / 2, baseY, center.getBlockZ() - m.l / 2);
    }

    /** Ставит карту. Возвращает точку спавна — из yml (spawn), иначе над центром. */
    static Location paste(GameMap m, Location center, int baseY) {
        World w = center.getWorld();
        int x0 = center.getBlockX() - m.w / 2, z0 = center.getBlockZ() - m.l / 2;
        for (int y = 0; y < m.h; y++) {
            int yy = baseY + y;
            // Layers outside the world's height range are skipped.
            if (yy < w.getMinHeight() || yy >= w.getMaxHeight()) continue;
            for (int z = 0; z < m.l; z++)
                for (int x = 0; x < m.w; x++) {
                    BlockData d = m.palette[m.data[x + z * m.w + y * m.w * m.l]];
                    // Air and unparsed cells are not written, so blocks already in the world stay
                    // under those cells.
                    if (d == null || d.getMaterial().isAir()) continue;
                    // Passing false disables physics updates while placing.
                    w.getBlockAt(x0 + x, yy, z0 + z).setBlockData(d, false);
                }
        }
        // Adding 0.5 to X and Z centers the spawn in its block; Y stays on the block boundary.
        if (m.spawn != null) return new Location(w, x0 + m.spawn[0] + 0.5, baseY + m.spawn[1], z0 + m.spawn[2] + 0.5);
        int top = w.getHighestBlockYAt(center.getBlockX(), center.getBlockZ());
        // Without a spawn, the point is one above the highest block at the center, but never below
        // baseY, and keeps the exact center X and Z.
        return new Location(w, center.getX(), Math.max(baseY, top + 1), center.getZ());
    }

    /** Стереть карту (воздух, без физики — быстро). */
    static void clear(GameMap m, Location center, int baseY) {
        World w = center.getWorld();
        // One air block state is reused for every cell.
        BlockData air = Material.AIR.createBlockData();
        int x0 = center.getBlockX() - m.w / 2, z0 = center.getBlockZ() - m.l / 2;
        for (int y = 0; y < m.h; y++) {
            int yy = baseY + y;
            if (yy < w.getMinHeight() || yy >= w.getMaxHeight()) continue;
            for (int z = 0; z < m.l; z++)
                for (int x = 0; x < m.w; x++) {
                    Block b = w.getBlockAt(x0 + x, yy, z0 + z);
                    // Only non-air blocks are written, without physics, inside the same box that
                    // paste filled.
                    if (!b.getType().isAir()) b.setBlockData(air, false);
                }
        }
    }

    /** Блоки для единой «дорисовки» укрытий: указанные в yml, иначе самые частые сплошные непрозрачные блоки карты. */
    static List<Material> hideBlocks(GameMap m) {
        // The yml list is returned as the same object, not a copy.
        if (m.hideBlocks != null) return m.hideBlocks;
        Map<Material, Integer> cnt = new HashMap<>();
        for (int v : m.data) {
            BlockData d = m.palette[v];
            if (d == null) continue;
            Material t = d.getMaterial();
            // Only solid, occluding, non-air materials are counted.
            if (t.isAir() || !t.isOccluding() || !t.isSolid()) continue;
            cnt.merge(t, 1, Integer::sum);
        }
        List<Map.Entry<Material, Integer>> list = new ArrayList<>(cnt.entrySet());
        // Sorts by count from most to least frequent.
        list.sort((a, b) -> b.getValue() - a.getValue());
        List<Material> out = new ArrayList<>();
        // пропускаем 2 самых частых — берём следующие значимые
        for (int i = 2; i < list.size() && out.size() < 10; i++)
            if (list.get(i).getValue() >= 4) out.add(list.get(i).getKey());
        // When nothing past the top two reaches 4 uses, falls back to the six most frequent,
        // including the top two; the result is empty if no block was counted.
        if (out.isEmpty()) for (int i = 0; i < Math.min(6, list.size()); i++) out.add(list.get(i).getKey());
        return out;
    }

    // ── разбор .schem (NBT + varint) ─────────────────────────────────────

    static GameMap load(InputStream src, String fileName) throws IOException {
        Map<String, Object> root;
        try (InputStream in = new GZIPInputStream(src)) {
            // Reads the whole tree, including the large block array.
            root = Nbt.readRoot(new DataInputStream(new BufferedInputStream(in)));
        }
        // v3 заворачивает корень в {Schematic: ...}; v1/v2 отдают корень напрямую
        Map<String, Object> s = root.containsKey("Schematic") ? (Map<String, Object>) root.get("Schematic") : root;
        int w = num(s.get("Width")), h = num(s.get("Height")), l = num(s.get("Length"));
        Map<String, Object> pal;
        byte[] raw;
        // Version 3 keeps Palette and Data inside a nested "Blocks" compound; versions 1 and 2
        // have Palette and BlockData at the top level.
        if (s.get("Blocks") instanceof Map<?, ?> blocks) {
            // v3
            Map<String, Object> b = (Map<String, Object>) blocks;
            pal = (Map<String, Object>) b.get("Palette");
            raw = (byte[]) b.get("Data");
        } else {
            pal = (Map<String, Object>) s.get("Palette");
            raw = (byte[]) s.get("BlockData");
        }
        if (pal == null || raw == null) throw new IOException(L.t("это не карта WorldEdit (.schem)"));

        int max = 0;
        for (Object v : pal.values()) max = Math.max(max, num(v));
        // The array size is the largest palette index plus one, so unused indices stay null.
        BlockData[] palette = new BlockData[max + 1];
        for (Map.Entry<String, Object> e : pal.entrySet()) {
            BlockData d;
            try { d = Bukkit.createBlockData(e.getKey()); }
            // неизвестные свойства — пробуем без них, иначе null (блок не ставится)
            catch (IllegalArgumentException ex) {
                // Drops everything from the first "[", so
                // "minecraft:oak_stairs[facing=north,foo=bar]" is retried as
                // "minecraft:oak_stairs".
                String base = e.getKey().replaceAll("\\[.*", "");
                try { d = Bukkit.createBlockData(base); } catch (IllegalArgumentException ex2) { d = null; }
            }
            palette[num(e.getValue())] = d;
        }

        long total = (long) w * h * l;
        // Allows at most 16 million cells, so the int cast below cannot overflow.
        if (total > 16_000_000) throw new IOException(L.t("карта слишком большая (") + w + "×" + h + "×" + l + ")");
        int[] data = new int[(int) total];
        int i = 0, pos = 0;
        // Decodes varints: each byte gives 7 low bits, and the high bit means another byte
        // follows; bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
        while (i < raw.length && pos < data.length) {
            int value = 0, shift = 0, b;
            do {
                b = raw[i++] & 0xFF;
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && i < raw.length);
            // Indices past the palette become 0, and cells after the end of the data also stay 0,
            // both meaning palette entry 0.
            data[pos++] = value < palette.length ? value : 0;
        }
        String name = fileName.replaceAll("(?i)\\.schem$", "");
        return new GameMap(name, w, h, l, palette, data);
    }

    /**
     * Null or a non-number gives 0.
     */
    private static int num(Object o) { return o instanceof Number n ? n.intValue() : 0; }

    // ── минимальный NBT ──────────────────────────────────────────────────

    static final class Nbt {
        /** @param skip пропускать содержимое массивов (byte/int/long) — вместо них в результате null. */
        static Map<String, Object> readRoot(DataInputStream in, boolean skip) throws IOException {
            int type = in.readByte();
            // Tag id 10 is a compound, the only root type accepted.
            if (type != 10) throw new IOException("NBT: root is not a compound");
            in.readUTF(); // имя корня
            // The previous flag is saved and restored in finally, so the setting lasts only for
            // this read even if it throws.
            boolean old = SKIP.get(); SKIP.set(skip);
            try { return compound(in); } finally { SKIP.set(old); }
        }

        static Map<String, Object> readRoot(DataInputStream in) throws IOException { return readRoot(in, false); }

        /**
         * Kept per thread, so reads on different threads do not see each other's skip setting.
         */
        private static final ThreadLocal<Boolean> SKIP = ThreadLocal.withInitial(() -> false);

        /**
         * Reads named tags until a tag id of 0 (end) closes the compound.
         */
        private static Map<String, Object> compound(DataInputStream in) throws IOException {
            Map<String, Object> m = new HashMap<>();
            while (true) {
                int t = in.readByte();
                if (t == 0) return m;
                // readUTF takes a 2-byte length and modified UTF-8, the encoding NBT uses for
                // names.
                String name = in.readUTF();
                m.put(name, read(in, t));
            }
        }

        private static Object read(DataInputStream in, int t) throws IOException {
            switch (t) {
                case 1 -> { return in.readByte(); }
                case 2 -> { return in.readShort(); }
                case 3 -> { return in.readInt(); }
                case 4 -> { return in.readLong(); }
                case 5 -> { return in.readFloat(); }
                case 6 -> { return in.readDouble(); }
                // Byte array: a 4-byte length, then the bytes; when skipping, they are passed over
                // and null is stored.
                case 7 -> { int n = in.readInt(); if (SKIP.get()) { in.skipNBytes(n); return null; } byte[] b = new byte[n]; in.readFully(b); return b; }
                case 8 -> { return in.readUTF(); }
                // List: an element type, a count, then unnamed payloads; a negative count gives an
                // empty list.
                case 9 -> { int et = in.readByte(); int n = in.readInt(); List<Object> list = new ArrayList<>(Math.max(0, n)); for (int k = 0; k < n; k++) list.add(read(in, et)); return list; }
                case 10 -> { return compound(in); }
                // Int array: skipping passes 4 bytes per element.
                case 11 -> { int n = in.readInt(); if (SKIP.get()) { in.skipNBytes(4L * n); return null; } int[] a = new int[n]; for (int k = 0; k < n; k++) a[k] = in.readInt(); return a; }
                // Long array: skipping passes 8 bytes per element.
                case 12 -> { int n = in.readInt(); if (SKIP.get()) { in.skipNBytes(8L * n); return null; } long[] a = new long[n]; for (int k = 0; k < n; k++) a[k] = in.readLong(); return a; }
                // An unknown tag id ends the parse, because its payload length cannot be known.
                default -> throw new IOException("NBT: unknown tag " + t);
            }
        }
    }
}
