/*
 * Keeps integer counters per player in memory, keyed by UUID and then by a dotted path such as
 * "wins.anvil", and loads them from stats.yml when constructed. The add, max and addGameWin
 * methods record the player's current name, change a counter and set a dirty flag. A timer writes
 * the file once a minute, and only when the flag is set. A second timer rebuilds a top-10 list for
 * every Key into an immutable snapshot that cachedTop reads. The constructor registers both timers
 * with the Bukkit scheduler, so it needs a running server.
 */
package dev.calvator.funpack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Статистика игроков: YAML-файл, ключи — строки вида "wins.anvil". */
public final class Stats {

    private final FunPack plugin;
    private final File file;

    /** Ядровые ключи — для них есть рейтинг-топ. Остальное — свободные строки. */
    public enum Key {
        GAMES_PLAYED("games-played"),
        GAMES_WON("games-won"),
        ROYALE_PLAYED("royale-played"),
        ROYALE_WON("royale-won"),
        ROYALE_KILLS("royale-kills"),
        PARTY_PLAYED("party-played"),
        PARTY_WON("party-won"),
        // магнат
        MAGNATE_PLAYED("magnate-played"),
        MAGNATE_WON("magnate-won"),
        MAGNATE_BEST("magnate-best"),
        MAGNATE_RENT("magnate-rent");

        public final String path;
        Key(String path) { this.path = path; }

        /** Принимает и технический ключ ("magnate-won"), и имя enum'а (ROYALE_WON), и сокращения для команды. */
        public static Key parse(String s) {
            // Exact matches on path or enum name are tried first, ignoring case, and only then the
            // short aliases: "royale-kills" and "Kills" both give ROYALE_KILLS. Unknown text
            // returns null, and a null argument throws at toLowerCase.
            for (Key k : values()) if (k.path.equalsIgnoreCase(s) || k.name().equalsIgnoreCase(s)) return k;
            return switch (s.toLowerCase()) {
                case "wins", "games" -> GAMES_WON;
                case "royale" -> ROYALE_WON;
                case "kills" -> ROYALE_KILLS;
                case "party" -> PARTY_WON;
                case "magnate", "tycoon" -> MAGNATE_WON;
                case "capital", "magnate-capital" -> MAGNATE_BEST;
                case "rent" -> MAGNATE_RENT;
                default -> null;
            };
        }
    }

    public record Entry(UUID id, String name, int value) {}

    /**
     * Both the outer and the inner maps are concurrent, so merges in add and max need no extra
     * locking. The inner keys are the same dotted paths that save writes into the YAML tree.
     */
    private final Map<UUID, Map<String, Integer>> data = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /** Топы обновляются периодической задачей — табло читает снимок, а не перебирает всех игроков. */
    private volatile Map<Key, List<Entry>> topCache = Map.of();
    /**
     * Cleared only after a successful write, so a failed save is tried again on the next minute.
     */
    private boolean dirty;

    public Stats(FunPack plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "stats.yml");
        load();
        // дирты сейвим раз в минуту, а не на каждом очке
        Bukkit.getScheduler().runTaskTimer(plugin, () -> { if (dirty) save(); }, 20L * 60, 20L * 60);
        // The first rebuild runs after 20 ticks, then every 100 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::refreshTops, 20L, 100L);
    }

    private void load() {
        // A missing file or a missing "players" section leaves both maps empty.
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = y.getConfigurationSection("players");
        if (root == null) return;
        for (String k : root.getKeys(false)) {
            ConfigurationSection c = root.getConfigurationSection(k);
            if (c == null) continue;
            UUID id;
            // Section keys that are not valid UUIDs are skipped.
            try { id = UUID.fromString(k); } catch (IllegalArgumentException ex) { continue; }
            names.put(id, c.getString("name", "?"));
            Map<String, Integer> m = new ConcurrentHashMap<>();
            // getKeys(true) walks nested sections, so "wins: anvil: 3" becomes the path
            // "wins.anvil" with value 3. The "name" string and any value that is not an int fail
            // isInt and are dropped.
            for (String key : c.getKeys(true)) if (c.isInt(key)) m.put(key, c.getInt(key));
            data.put(id, m);
        }
    }

    /**
     * Builds a fresh YAML tree from memory and overwrites the file. Each dotted counter path nests
     * under "players.<uuid>".
     */
    public synchronized void save() {
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<UUID, Map<String, Integer>> e : data.entrySet()) {
            String base = "players." + e.getKey();
            y.set(base + ".name", names.getOrDefault(e.getKey(), "?"));
            for (Map.Entry<String, Integer> v : e.getValue().entrySet()) y.set(base + "." + v.getKey(), v.getValue());
        }
        try {
            y.save(file);
            dirty = false;
        } catch (IOException ex) {
            plugin.getLogger().warning("stats.yml: " + ex);
        }
    }

    public void add(Player p, Key k, int d) { add(p, k.path, d); }

    /** Победа в мини-игре: общий счётчик + счётчик конкретной игры ("wins.anvil" и т.п.). */
    public void addGameWin(Player p, String gameId) {
        // Two counters are raised: GAMES_WON, and "wins." + gameId, so "anvil" gives "wins.anvil".
        // Such per-game paths are not Keys and get no top list.
        add(p, Key.GAMES_WON, 1);
        add(p, "wins." + gameId, 1);
    }

    /** Записывает лучшее значение (например, капитал): счётчик растёт только если побили рекорд. */
    public void max(Player p, Key k, int v) {
        names.put(p.getUniqueId(), p.getName());
        data.computeIfAbsent(p.getUniqueId(), x -> new ConcurrentHashMap<>())
                .merge(k.path, v, Math::max);
        dirty = true;
    }

    private void add(Player p, String path, int d) {
        names.put(p.getUniqueId(), p.getName());
        // merge stores d when the path is absent and otherwise adds it, so a negative d lowers the
        // counter.
        data.computeIfAbsent(p.getUniqueId(), x -> new ConcurrentHashMap<>()).merge(path, d, Integer::sum);
        dirty = true;
    }

    public int get(UUID id, Key k) { return get(id, k.path); }

    public int get(UUID id, String path) {
        Map<String, Integer> m = data.get(id);
        // An unknown player or an unset path reads as 0.
        return m == null ? 0 : m.getOrDefault(path, 0);
    }

    public String name(UUID id) {
        String n = names.get(id);
        if (n != null) return n;
        // Falls back to the server's offline-player name, and to "?" when that is null too.
        OfflinePlayer op = Bukkit.getOfflinePlayer(id);
        return op.getName() != null ? op.getName() : "?";
    }

    /** Играл ли вообще (есть в статистике). */
    public boolean known(UUID id) { return data.containsKey(id); }

    /** Ищет игрока по нику среди всех, кого знает статистика. */
    public UUID findByName(String name) {
        // A case-insensitive linear scan that returns the first match in map iteration order.
        for (Map.Entry<UUID, String> e : names.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    /** Пересчитывает топы из дерева данных — раз в 5 сек. */
    private void refreshTops() {
        Map<Key, List<Entry>> m = new EnumMap<>(Key.class);
        // List.copyOf makes each list in the snapshot immutable.
        for (Key k : Key.values()) m.put(k, List.copyOf(top(k, 10)));
        topCache = m;
    }

    /** Топы — из кэша. */
    public List<Entry> cachedTop(Key k) { return topCache.getOrDefault(k, List.of()); }

    public List<Entry> top(Key k, int limit) {
        List<Entry> list = new ArrayList<>();
        for (UUID id : data.keySet()) {
            int v = get(id, k);
            // Only positive values are ranked, so players with zero or negative counters never
            // appear.
            if (v > 0) list.add(new Entry(id, name(id), v));
        }
        // Sorted by value descending, with ties broken by name in natural String order: A=5, B=7,
        // C=5 gives B, A, C.
        list.sort(Comparator.comparingInt(Entry::value).reversed().thenComparing(Entry::name));
        // Returns a copy of the first limit entries when the list is longer, and otherwise the
        // full list.
        return list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

}
