// Stand-in for the Paper API: a YAML file read with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        Object o = new Yaml().load(text);
        if (o instanceof Map<?, ?> m) map.putAll((Map<String, Object>) m);
    }

    /** An unreadable or missing file gives an empty configuration, as Bukkit's does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            if (file.exists()) y.loadFromString(java.nio.file.Files.readString(file.toPath()));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return y;
    }
}
