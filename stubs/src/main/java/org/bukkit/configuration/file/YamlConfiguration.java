// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration (not Paper): a root section read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() { super(null, ""); }

    /**
     * A null defaults section is accepted here, unlike Paper, which rejects it with an
     * IllegalArgumentException.
     */
    public void setDefaults(ConfigurationSection d) { defaults = d; }

    /** UTF-8; a missing file gives an empty configuration, an unreadable one is logged and empty. */
    public static YamlConfiguration loadConfiguration(File f) {
        if (!f.exists()) return new YamlConfiguration();
        try (Reader r = Files.newBufferedReader(f.toPath())) {
            return loadConfiguration(r);
        } catch (IOException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + f + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader r) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            Object d = new Yaml().load(r);
            if (d instanceof Map<?, ?> m) y.load(m);
            else if (d != null) throw new IllegalArgumentException("top level is not a map");
            return y;
        } catch (RuntimeException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load configuration: " + e);
            return new YamlConfiguration();
        }
    }

    public void save(File f) throws IOException {
        Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Comments and header lines are not written in this stub, unlike Paper's
        // YamlConfiguration, which keeps them when saving.
        Files.writeString(f.toPath(), new Yaml(o).dump(out(this)));
    }
}
