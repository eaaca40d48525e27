// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (not Paper): values by dotted path, with installed defaults.
package org.bukkit.configuration;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * ConfigurationSection is an interface in Paper, implemented there by MemorySection; here it is a
 * class whose defaults are a plain field that only the root consults.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Only used on the root: getters without an explicit default fall back to it. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root == null ? this : root;
        this.path = path;
    }

    private String full(String k) { return path.isEmpty() ? k : path + "." + k; }

    private Object get(String p, Object def) {
        ConfigurationSection s = this;
        for (int i; (i = p.indexOf('.')) >= 0; p = p.substring(i + 1))
            if (s.map.get(p.substring(0, i)) instanceof ConfigurationSection c) s = c; else return def;
        Object v = s.map.get(p);
        return v == null ? def : v;
    }

    private Object dflt(String p) { return root.defaults == null ? null : root.defaults.get(full(p), null); }

    private Object val(String p) { return get(p, dflt(p)); }

    /** The own value if it has type c, else the default's if that has. */
    private <T> T typed(String p, Class<T> c) {
        Object v = get(p, null);
        if (!c.isInstance(v)) v = dflt(p);
        return c.isInstance(v) ? c.cast(v) : null;
    }

    public void set(String p, Object v) {
        ConfigurationSection s = this;
        for (int i; (i = p.indexOf('.')) >= 0; p = p.substring(i + 1)) {
            String k = p.substring(0, i);
            if (s.map.get(k) instanceof ConfigurationSection c) { s = c; continue; }
            if (v == null) return;
            ConfigurationSection c = new ConfigurationSection(root, s.full(k));
            s.map.put(k, c);
            s = c;
        }
        if (v == null) s.map.remove(p); else s.map.put(p, v);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof ConfigurationSection c) for (String s : c.getKeys(true)) out.add(k + "." + s);
        });
        return out;
    }

    /**
     * When only the installed defaults hold a section at p, this returns the defaults' own section
     * object, whereas Bukkit creates an empty section at that path in this configuration and
     * returns that.
     */
    public ConfigurationSection getConfigurationSection(String p) { return typed(p, ConfigurationSection.class); }
    public boolean isInt(String p) { return val(p) instanceof Integer; }
    public boolean isString(String p) { return val(p) instanceof String; }

    public String getString(String p) { Object v = val(p); return v == null ? null : v.toString(); }
    public String getString(String p, String def) { Object v = get(p, def); return v == null ? null : v.toString(); }

    public int getInt(String p) { Number n = typed(p, Number.class); return n == null ? 0 : n.intValue(); }
    public int getInt(String p, int def) { return get(p, null) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p, long def) { return get(p, null) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p) { Number n = typed(p, Number.class); return n == null ? 0 : n.doubleValue(); }
    public double getDouble(String p, double def) { return get(p, null) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p) { return Boolean.TRUE.equals(typed(p, Boolean.class)); }
    public boolean getBoolean(String p, boolean def) { return get(p, null) instanceof Boolean b ? b : def; }
    public Location getLocation(String p) { return typed(p, Location.class); }

    public List<?> getList(String p, List<?> def) { return get(p, null) instanceof List<?> l ? l : def; }

    private List<?> list(String p) { List<?> l = typed(p, List.class); return l == null ? List.of() : l; }

    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        for (Object o : list(p))
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        for (Object o : list(p)) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) try { out.add(Integer.valueOf(s)); } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(p)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** Fills this section from parsed YAML: maps become sections, {@code ==} maps become objects. */
    protected void load(Map<?, ?> m) { fill((Map<?, ?>) in(m)); }

    private void fill(Map<?, ?> m) {
        m.forEach((k, v) -> {
            if (v instanceof Map<?, ?> c) {
                ConfigurationSection s = new ConfigurationSection(root, full(k.toString()));
                map.put(k.toString(), s);
                s.fill(c);
            } else if (v != null) map.put(k.toString(), v);
        });
    }

    private static Object in(Object o) {
        if (o instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object e : l) r.add(in(e));
            return r;
        }
        if (!(o instanceof Map<?, ?> m)) return o;
        Map<String, Object> r = new LinkedHashMap<>();
        m.forEach((k, v) -> r.put(String.valueOf(k), in(v)));
        Object c = r.remove("==");
        if (c == null) return r;
        try {
            // Only a public static deserialize(Map) on the class named by "==" is tried, and any
            // failure yields null with a warning; Bukkit's serialization also resolves registered
            // aliases and accepts valueOf or a Map constructor.
            return Class.forName(c.toString()).getMethod("deserialize", Map.class).invoke(null, r);
        } catch (Exception e) {
            Logger.getLogger("YamlConfiguration").warning("Could not deserialize " + c + ": "
                    + (e instanceof InvocationTargetException t ? t.getCause() : e));
            return null;
        }
    }

    /** Plain maps and lists for the YAML writer. */
    protected static Object out(Object o) {
        if (o instanceof ConfigurationSection s) o = s.map;
        else if (o instanceof ConfigurationSerializable c) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", c.getClass().getName());
            m.putAll(c.serialize());
            o = m;
        }
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            m.forEach((k, v) -> r.put(String.valueOf(k), out(v)));
            return r;
        }
        if (o instanceof Collection<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object e : l) r.add(out(e));
            return r;
        }
        return o;
    }
}
