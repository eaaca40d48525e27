// The stand-in server (not Paper): worlds, players, plugins, scheduler and console output, all in
// memory; time passes only through tick(). Host actions live in Host.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps an in-memory server for plugin tests: plugins load from plugin.yml and are enabled and
 * disabled here, and time moves only through tick(); the notes below mark where it differs from
 * Paper.
 */
public final class StandInServer implements Server {

    private final File root;
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, SPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new HashMap<>();
    private final List<MapView> maps = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Logger logger = logger("Server");
    private ScoreboardManager scoreboards;
    private PrintStream out;
    private int tick;
    private String ip = "";

    /**
     * A server rooted at dir (plugins/ lives there), with the flat main world "world" and the
     * stand-in PlaceholderAPI plugin.
     */
    public StandInServer(File dir) {
        this.root = dir;
        Bukkit.setServer(this);
        HandlerList.unregisterAll();
        scoreboards = new ScoreboardManager();
        createWorld("world", null);
        add(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "2.11.6",
                PlaceholderAPIPlugin.class.getName(), Map.of(), Map.of(), List.of()), getClass().getClassLoader());
    }

    /** The stand-in PlaceholderAPI plugin. */
    public PlaceholderAPIPlugin placeholderApi() { return (PlaceholderAPIPlugin) plugins.getPlugin("PlaceholderAPI"); }

    /** Loads a plugin jar (or classes folder) in a class loader of its own. */
    public JavaPlugin load(File jarOrDir) {
        try {
            return load(new PluginClassLoader(jarOrDir, getClass().getClassLoader()));
        } catch (IOException ex) {
            throw new IllegalStateException("Could not load " + jarOrDir + ": " + ex, ex);
        }
    }

    public File root() { return root; }

    /** Where players' and the console's output is printed (null: only kept on the players). */
    public void setOut(PrintStream out) { this.out = out; }

    /** Prints one line of what someone is shown. */
    public void show(String who, String kind, String text) {
        if (out != null) out.println("[" + who + "] " + kind + (kind.isEmpty() ? "" : ": ") + text);
    }

    // ---- plugins ----

    /** Loads a plugin as the server does: plugin.yml from the class loader, main class, data folder. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            Map<String, Object> y = new Yaml().load(in);
            // Only name, version, main, commands, permissions and softdepend are read; depend,
            // loadbefore and api-version are ignored, so only softdepend orders enabling.
            PluginDescriptionFile d = new PluginDescriptionFile(String.valueOf(y.get("name")),
                    String.valueOf(y.get("version")), String.valueOf(y.get("main")),
                    y.get("commands") == null ? Map.of() : (Map<String, Map<String, Object>>) y.get("commands"),
                    y.get("permissions") == null ? Map.of() : (Map<String, Map<String, Object>>) y.get("permissions"),
                    y.get("softdepend") == null ? List.of() : (List<String>) y.get("softdepend"));
            JavaPlugin p = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            return add(p, d, loader);
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not load plugin: " + ex, ex);
        }
    }

    /** Adds a plugin object the stand-in made itself (PlaceholderAPI). */
    public JavaPlugin add(JavaPlugin p, PluginDescriptionFile d, ClassLoader loader) {
        p.init(this, d, new File(root, "plugins/" + d.getName()), loader, logger(d.getName()));
        plugins.plugins().add(p);
        return p;
    }

    /** Enables every loaded plugin, soft dependencies first; a failure is logged, the plugin stays off. */
    public void enablePlugins() {
        List<Plugin> order = new ArrayList<>(plugins.plugins());
        order.sort((a, b) -> softDepends(b, a) ? -1 : softDepends(a, b) ? 1 : 0);
        for (Plugin p : order) {
            JavaPlugin jp = (JavaPlugin) p;
            try {
                jp.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + jp.getName(), t);
                disable(jp);
            }
        }
    }

    private static boolean softDepends(Plugin a, Plugin b) {
        return a instanceof JavaPlugin j && j.getPluginMeta().softDepend().contains(b.getName());
    }

    private void disable(JavaPlugin p) {
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        scheduler.cancelTasks(p);
        HandlerList.unregisterAll(p);
    }

    /** Disables the plugins in reverse order, as the server does at shutdown. */
    public void stop() {
        List<Plugin> list = new ArrayList<>(plugins.plugins());
        Collections.reverse(list);
        for (Plugin p : list) if (p.isEnabled()) disable((JavaPlugin) p);
    }

    @Override public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler scheduler() { return scheduler; }
    public ScoreboardManager scoreboards() { return scoreboards; }
    public Logger logger() { return logger; }
    public ConsoleSender console() { return console; }
    public int currentTick() { return tick; }
    public String ip() { return ip; }

    private Logger logger(String name) {
        Logger l = Logger.getLogger("standin." + name + "." + UUID.randomUUID());
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String msg = "[" + name + "] " + r.getLevel() + " " + r.getMessage();
                if (r.getThrown() != null) msg += " " + r.getThrown();
                if (out != null) out.println(msg);
                else if (r.getLevel().intValue() >= Level.WARNING.intValue()) System.err.println(msg);
                if (r.getThrown() != null && r.getLevel().intValue() >= Level.SEVERE.intValue()) r.getThrown().printStackTrace();
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    // ---- time ----

    /** Runs n server ticks: the scheduler, then the world (falling blocks, fuses, ...). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick++;
            scheduler.tick();
            for (World w : new ArrayList<>(worlds.values())) w.tick();
        }
    }

    // ---- commands and permissions ----

    /** Runs a command line as the sender; unknown commands and errors are told to the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = command(parts[0]);
        if (cmd == null || cmd.executor() == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + parts[0]));
            return false;
        }
        try {
            return cmd.executor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    /** The completions the command's tab completer offers for a partial line. */
    public List<String> complete(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = command(parts[0]);
        if (cmd == null || cmd.completer() == null) return List.of();
        List<String> r = cmd.completer().onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return r == null ? List.of() : r;
    }

    private PluginCommand command(String label) {
        for (Plugin p : plugins.plugins()) {
            if (!p.isEnabled()) continue;
            PluginCommand c = ((JavaPlugin) p).getCommand(label);
            if (c != null) return c;
        }
        return null;
    }

    /** plugin.yml rules: ops have everything; others the declared defaults and their children. */
    public boolean permission(boolean op, String perm) {
        // Ops pass every check here, including permissions whose default is false or "not op"; in
        // Bukkit those defaults keep such permissions from ops.
        if (op) return true;
        for (Plugin p : plugins.plugins()) {
            for (Map.Entry<String, Map<String, Object>> e : ((JavaPlugin) p).getPluginMeta().permissions().entrySet()) {
                Object def = e.getValue() == null ? null : e.getValue().get("default");
                boolean granted = def != null && (def.toString().equals("true") || def.toString().equals("not op"));
                if (!granted) continue;
                if (e.getKey().equals(perm)) return true;
                Object children = e.getValue().get("children");
                // A child counts only when it is true under a granted parent; Bukkit also resolves
                // deeper children and false children.
                if (children instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get(perm))) return true;
            }
        }
        return false;
    }

    // ---- players ----

    public Collection<SPlayer> onlinePlayers() { return Collections.unmodifiableCollection(online.values()); }
    public SPlayer player(UUID id) { return online.get(id); }

    public SPlayer playerExact(String name) {
        for (SPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer offlinePlayer(UUID id) {
        SPlayer p = online.get(id);
        if (p != null) return p;
        String name = known.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public Player getPlayer() { return null; }
        };
    }

    /** The same name always gets the same UUID, so a player who rejoins is the same player. */
    public static UUID uuidOf(String name) {
        // getBytes() uses the platform charset, whereas Bukkit's offline UUID uses UTF-8, so names
        // with non-ASCII letters can get other UUIDs on platforms that do not default to UTF-8.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    void addOnline(SPlayer p) { online.put(p.getUniqueId(), p); known.put(p.getUniqueId(), p.getName()); }
    void removeOnline(SPlayer p) { online.remove(p.getUniqueId()); }

    public void broadcast(Component message) {
        for (SPlayer p : new ArrayList<>(online.values())) p.sendMessage(message);
        console.sendMessage(message);
    }

    // ---- worlds and maps ----

    public World world(String name) { return worlds.get(name); }

    public World world(UUID id) {
        for (World w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }

    public List<World> worlds() { return new ArrayList<>(worlds.values()); }

    /** Loads the named world or makes it: flat ground without a plugin generator, empty with one. */
    public World createWorld(String name, ChunkGenerator generator) {
        return worlds.computeIfAbsent(name, n -> new World(n, generator));
    }

    public MapView createMap(World world) {
        MapView v = new MapView(maps.size(), world);
        maps.add(v);
        return v;
    }

    public MapView map(int id) { return id >= 0 && id < maps.size() ? maps.get(id) : null; }
}
