package dev.calvator.funpack;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Translations. Source strings are Russian (kept in code); the active language
 * comes from config `language:`. English works out of the box via the bundled
 * lang/en.yml (written to the plugin's lang folder if missing, user-editable).
 * Another language: drop a lang/<code>.yml file in that folder, then edit as you like.
 */
public final class L {

    /**
     * Keys are Russian source strings and values are their translations. An empty map means the
     * source text is shown.
     */
    private static final Map<String, String> MAP = new HashMap<>();
    private static String lang = "ru";

    private L() {}

    /** Load language files. */
    public static void load(JavaPlugin plugin) {
        // Clearing the map lets a second load replace the previous language completely.
        MAP.clear();
        // The code is lowercased so "EN" matches lang/en.yml.
        lang = plugin.getConfig().getString("language", "ru").toLowerCase();
        // populate the languages we ship once, so they are editable on disk
        for (String bundled : List.of("en")) {
            File f = new File(plugin.getDataFolder(), "lang/" + bundled + ".yml");
            // With replace=false an existing file is kept, so user edits survive. The exists check
            // skips the call entirely.
            if (!f.exists()) plugin.saveResource("lang/" + bundled + ".yml", false);
        }
        // The map stays empty, so t() returns every string unchanged.
        if (lang.equals("ru")) return; // source language, nothing to map
        // 1) bundled translation first
        try (InputStream in = plugin.getResource("lang/" + lang + ".yml")) {
            // getResource gives null when the jar has no file for this code; then only the user
            // file below can fill the map.
            if (in != null) read(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            plugin.getLogger().warning("lang/" + lang + ".yml (jar): " + ex);
        }
        // 2) user copy on top, so their edits win
        File user = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
        // put overwrites keys read from the jar, so a user entry beats the bundled one for the
        // same src.
        if (user.exists()) read(YamlConfiguration.loadConfiguration(user));
        if (MAP.isEmpty()) {
            plugin.getLogger().warning("Language '" + lang + "' not found, using Russian. "
                    + "Put lang/" + lang + ".yml into the plugin folder.");
        } else {
            plugin.getLogger().info("Language: " + lang + " (" + MAP.size() + " strings)");
        }
    }

    private static void read(YamlConfiguration y) {
        // The expected shape is `strings:` as a list of maps with `src` and `tr`; other entries
        // are ignored.
        for (Map<?, ?> m : y.getMapList("strings")) {
            Object src = m.get("src");
            Object tr = m.get("tr");
            // A blank translation is skipped so the source text shows instead of an empty string.
            if (src != null && tr != null && !tr.toString().isEmpty()) {
                MAP.put(src.toString(), tr.toString());
            }
        }
    }

    /** Current language code (e.g. "ru", "en"). */
    public static String lang() {
        return lang;
    }

    /** True when the source (Russian) strings should be used as-is. */
    public static boolean russian() {
        return lang.equals("ru");
    }

    /** Translate one source string; returns it unchanged if no translation. */
    public static String t(String ru) {
        // This shortcut covers both Russian and a language whose files gave no strings.
        if (MAP.isEmpty()) return ru;
        String s = MAP.get(ru);
        return s != null ? s : ru;
    }

    /** Translate every entry of a string list. */
    public static List<String> list(List<String> src) {
        List<String> out = new ArrayList<>(src.size());
        for (String s : src) out.add(t(s));
        return out;
    }
}
