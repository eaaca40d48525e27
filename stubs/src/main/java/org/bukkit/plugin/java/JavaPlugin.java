// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (not Paper): a plugin's data folder,
// config, jar resources, logger and commands, set up by the stand-in server's loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the stand-in server's loader before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
        for (String name : description.commands().keySet()) commands.put(name.toLowerCase(), new PluginCommand(name, this));
    }

    public void onEnable() {}
    public void onDisable() {}

    /** Enables or disables through onEnable/onDisable; a throw from onEnable leaves it disabled. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    public Server getServer() { return server; }
    public PluginDescriptionFile getPluginMeta() { return description; }
    public Map<String, PluginCommand> commands() { return commands; }

    /**
     * This stub looks up only the lowercased bare name, while Bukkit also tries the
     * plugin-name-prefixed form and gives null for a command that another plugin owns.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override
    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException ex) {
            logger.severe("Could not save config.yml: " + ex);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public InputStream getResource(String path) {
        return loader.getResourceAsStream(path.replace('\\', '/'));
    }

    /** Copies a jar resource into the data folder; an existing file stays unless replace. */
    @Override
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        try (in) {
            // This stub keeps an existing file without any message, whereas Bukkit logs a warning
            // that the file already exists.
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.severe("Could not save " + out.getName() + ": " + ex);
        }
    }
}
