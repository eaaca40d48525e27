package dev.calvator.funpack.games;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/**
 * Board art shown on maps in item frames laid flat over the board. The art
 * ships pre-rendered per language as gzipped cell files
 * (magnate/board_<lang>[_k].bin).
 */
final class MagnateMaps {

    /** One map cell: its position on the board grid and its 128x128 pixels. */
    private record Cell(int lx, int lz, byte[] px) {}

    /**
     * Draws the RU or EN art, picked by the viewer's locale, once per viewer's canvas.
     */
    private static final class Art extends MapRenderer {
        /**
         * Both arrays are read as 128x128 bytes at index y * 128 + x, so each must hold at least
         * 16384 bytes.
         */
        private final byte[] ru, en;
        private final Set<MapCanvas> drawn = Collections.newSetFromMap(new WeakHashMap<>());

        Art(byte[] ru, byte[] en) {
            // true makes the renderer contextual: render gets each viewer with a canvas of their
            // own, so RU and EN viewers can see different pixels.
            super(true);
            this.ru = ru;
            this.en = en;
        }

        @Override
        public void render(MapView v, MapCanvas c, Player p) {
            // Each viewer's canvas is painted only once, and a null viewer is never painted. The
            // per-player canvas keeps its pixels after that, so later ticks return early; a player
            // who joins again gets a new, blank canvas, which is painted again. The locale is read
            // only at the first draw, so a later language change does not repaint.
            if (p == null || !drawn.add(c)) return;
            byte[] px = MagnateMoney.rub(p) ? ru : en;
            for (int y = 0; y < 128; y++)
                for (int x = 0; x < 128; x++)
                    c.setPixel(x, y, px[y * 128 + x]);
        }
    }

    /**
     * Draws one fixed art, the same for every viewer.
     */
    private static final class Fixed extends MapRenderer {
        private final byte[] px;
        private boolean done;

        Fixed(byte[] px) {
            // false means one canvas shared by all viewers, so the first render paints it for
            // everybody.
            super(false);
            this.px = px;
        }

        @Override
        public void render(MapView v, MapCanvas c, Player p) {
            if (done) return; // static canvas: once is enough
            done = true;
            for (int y = 0; y < 128; y++)
                for (int x = 0; x < 128; x++)
                    c.setPixel(x, y, px[y * 128 + x]);
        }
    }

    private MagnateMaps() {}

    /**
     * Reads board_<lang>[_k].bin, falling back to board_<lang>.bin and then
     * board_ru.bin. Format: gzip, an int count, then per cell the lx and lz
     * bytes followed by 128x128 pixel bytes.
     */
    private static List<Cell> load(Plugin plugin, boolean kilo, String lang)
            throws IOException {
        // Lookup order is board_<lang>_k.bin (only when kilo), then board_<lang>.bin, then
        // board_ru.bin, so missing EN art quietly becomes RU art.
        InputStream raw = plugin.getResource("magnate/board_" + lang
                + (kilo ? "_k" : "") + ".bin");
        if (raw == null)
            raw = plugin.getResource("magnate/board_" + lang + ".bin");
        if (raw == null)
            raw = plugin.getResource("magnate/board_ru.bin");
        if (raw == null) throw new IOException("magnate board art missing");
        List<Cell> out = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
            // n comes from the file. Each cell takes 2 + 16384 bytes, and a short stream ends in
            // an EOFException, which makes place return false.
            int n = in.readInt();
            for (int k = 0; k < n; k++) {
                int lx = in.readUnsignedByte(), lz = in.readUnsignedByte();
                byte[] px = new byte[128 * 128];
                in.readFully(px);
                out.add(new Cell(lx, lz, px));
            }
        }
        return out;
    }

    /**
     * Places one glow item frame holding a map per board cell. Custom art
     * keyed by (lx << 8 | lz) replaces the shipped pixels. A null onlyRu
     * draws per viewer language, otherwise the fixed RU or EN art.
     * Returns false when the board art can't be loaded.
     */
    static boolean place(Plugin plugin, World w, boolean kilo,
                         Map<Long, byte[]> customRu, Map<Long, byte[]> customEn,
                         BiFunction<Integer, Integer, Location> at,
                         Consumer<Entity> track,
                         Boolean onlyRu /* null = per-player, else fixed RU/EN */) {
        List<Cell> cells, cellsEn;
        try {
            cells = load(plugin, kilo, "ru");
            cellsEn = load(plugin, kilo, "en");
        } catch (IOException ex) {
            plugin.getLogger().warning("Magnate board art: " + ex.getMessage());
            return false;
        }
        // map ids are stored in magnate-maps.yml and reused across builds
        File f = new File(plugin.getDataFolder(), "magnate-maps.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        List<Integer> ids = new ArrayList<>(cfg.getIntegerList("ids"));
        boolean change = false;
        for (int k = 0; k < cells.size(); k++) {
            Cell c = cells.get(k);
            // Saved ids pair with cells by index, so they line up only while the cell order in the
            // file stays the same. A saved id whose map no longer exists gets a new map in the
            // same slot.
            MapView v = (k < ids.size()) ? Bukkit.getMap(ids.get(k)) : null;
            if (v == null) {
                v = Bukkit.createMap(w);
                // The id is replaced in place so the later cells keep their saved ids.
                if (k < ids.size()) ids.set(k, v.getId());
                else ids.add(v.getId());
                change = true;
            }
            // a reused map drops its old renderers before getting the new art
            for (MapRenderer r : new ArrayList<>(v.getRenderers()))
                v.removeRenderer(r);
            v.setTrackingPosition(false);
            v.setUnlimitedTracking(false);
            // lx goes in bits 8-15 and lz in bits 0-7, for example lx 3 and lz 5 give 3 << 8 | 5 =
            // 773. Custom art maps must use the same packing.
            long key = ((long) c.lx() << 8) | c.lz();
            byte[] ru = customRu.getOrDefault(key, c.px());
            // The EN cell pairs with the RU cell by index. When the EN list is shorter, the RU
            // pixels are used.
            byte[] en = customEn.getOrDefault(key, k < cellsEn.size()
                    ? cellsEn.get(k).px() : c.px());
            v.addRenderer(onlyRu == null ? new Art(ru, en)
                    : new Fixed(onlyRu ? ru : en));
            ItemStack map = new ItemStack(Material.FILLED_MAP);
            MapMeta mm = (MapMeta) map.getItemMeta();
            mm.setMapView(v);
            map.setItemMeta(mm);
            Location loc = at.apply(c.lx(), c.lz());
            try {
                // The consumer runs before the frame is added to the world, so it is never seen
                // unconfigured.
                GlowItemFrame fr = w.spawn(loc, GlowItemFrame.class, e -> {
                    // UP lays the frame flat on the board, and true forces that facing even
                    // without a supporting block.
                    e.setFacingDirection(BlockFace.UP, true);
                    e.setItem(map, false);
                    e.setRotation(Rotation.NONE);
                    e.setVisible(false);
                    e.setFixed(true);
                    e.setInvulnerable(true);
                    e.setSilent(true);
                    // Non-persistent frames are not saved with the chunk, so they come back only
                    // through place.
                    e.setPersistent(false);
                });
                // Only frames that spawned are tracked. A failed spawn is logged and the remaining
                // cells still get placed.
                track.accept(fr);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Magnate map frame " + c.lx() + "," + c.lz()
                        + ": " + ex.getMessage());
            }
        }
        // The file is rewritten only when at least one new map was created.
        if (change) {
            cfg.set("ids", ids);
            try { cfg.save(f); } catch (IOException ex) {
                plugin.getLogger().warning("magnate-maps.yml: " + ex.getMessage());
            }
        }
        // true even when some frames failed to spawn.
        return true;
    }
}
