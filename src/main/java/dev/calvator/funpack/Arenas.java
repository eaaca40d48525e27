/*
 * Keeps named spawn points for mini-game arenas in memory and mirrors them to arenas.yml in the
 * plugin data folder. Names are lowercased on every read and write, so lookups ignore case. Each
 * set, and each remove that deletes something, rewrites the whole file. Points store a world name
 * and become a Location only on request, giving null while that world is not loaded.
 */
package dev.calvator.funpack;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Точки арен мини-игр. */
public final class Arenas {

    /**
     * Stores the world by name rather than as a World object, so a point stays valid across world
     * unloads and reloads.
     */
    public record Spot(String world, double x, double y, double z, float yaw, float pitch) {
        public Location toLocation() {
            World w = Bukkit.getWorld(world);
            return w == null ? null : new Location(w, x, y, z, yaw, pitch);
        }
    }

    private final FunPack plugin;
    private final File file;
    /**
     * TreeMap keeps names sorted, so both the saved file and all() list arenas alphabetically.
     */
    private final Map<String, Spot> map = new TreeMap<>();

    public Arenas(FunPack plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
        load();
    }

    private void load() {
        map.clear();
        // A missing file leaves the map empty.
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection s = y.getConfigurationSection("arenas");
        if (s == null) return;
        for (String k : s.getKeys(false)) {
            ConfigurationSection c = s.getConfigurationSection(k);
            // Entries that are not sections or lack a string world are skipped; missing
            // coordinates read as 0.
            if (c == null || !c.isString("world")) continue;
            // Keys are lowercased on load too, so a hand-edited "Spleef" is found as "spleef".
            map.put(k.toLowerCase(), new Spot(c.getString("world"),
                    c.getDouble("x"), c.getDouble("y"), c.getDouble("z"),
                    (float) c.getDouble("yaw"), (float) c.getDouble("pitch")));
        }
    }

    private void save() {
        // Builds a fresh configuration from the map, so names removed from the map also disappear
        // from the file.
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<String, Spot> e : map.entrySet()) {
            String b = "arenas." + e.getKey() + ".";
            Spot sp = e.getValue();
            y.set(b + "world", sp.world());
            y.set(b + "x", sp.x());
            y.set(b + "y", sp.y());
            y.set(b + "z", sp.z());
            y.set(b + "yaw", (double) sp.yaw());
            y.set(b + "pitch", (double) sp.pitch());
        }
        try {
            y.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("arenas.yml: " + ex);
        }
    }

    public void set(String name, Location l) {
        // Replaces any existing point of the same name; the location must have a world.
        map.put(name.toLowerCase(), new Spot(l.getWorld().getName(), l.getX(), l.getY(),
                l.getZ(), l.getYaw(), l.getPitch()));
        save();
    }

    public boolean remove(String name) {
        boolean r = map.remove(name.toLowerCase()) != null;
        // The file is written only when a point was actually removed.
        if (r) save();
        return r;
    }

    public Location get(String name) {
        Spot s = map.get(name.toLowerCase());
        return s == null ? null : s.toLocation();
    }

    /** Лобби мини-игры: своя точка, иначе общий 'default'. */
    public Location forGame(String id) {
        Location l = get(id);
        // E.g. forGame("spleef") with no spleef point falls back to "default"; the result is null
        // if neither resolves.
        return l != null ? l : get("default");
    }

    public Map<String, Spot> all() {
        // Returns the live map, not a copy, so changes made through it skip saving.
        return map;
    }
}
