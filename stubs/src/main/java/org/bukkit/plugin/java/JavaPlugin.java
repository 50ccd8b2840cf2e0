// Stand-in for the Paper API: a plugin's main class, with its data folder, config.yml, commands
// and logger, set up from plugin.yml by the PluginManager.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private ClassLoader loader;
    private String name;
    private String version;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    @SuppressWarnings("unchecked")
    public final void init(Server server, Map<String, Object> description, ClassLoader loader) {
        this.server = server;
        this.loader = loader;
        name = (String) description.get("name");
        version = String.valueOf(description.get("version"));
        dataFolder = new File(server.pluginsFolder, name);
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only each command's usage is read; its aliases, description and permission from
        // plugin.yml are dropped, though Paper applies them.
        cmds.forEach((c, spec) -> commands.put(c, new PluginCommand(c, spec == null ? null : (String) spec.get("usage"))));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (isLoggable(r)) server.print("[" + name + "] " + r.getLevel() + ": " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() { return name; }
    public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
    public final PluginMeta getPluginMeta() { return () -> version; }
    public final PluginCommand getCommand(String command) { return commands.get(command); }
    public final boolean isEnabled() { return enabled; }
    /**
     * Only flips the flag, while Bukkit's setEnabled also runs onEnable or onDisable on a change;
     * here PluginManager calls those itself.
     */
    public final void setEnabled(boolean b) { enabled = b; }

    /** Copies the jar's config.yml to the data folder unless one is already there. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Rereads config.yml, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            if (in != null) {
                YamlConfiguration d = new YamlConfiguration();
                d.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                c.setDefaults(d);
            }
        } catch (IOException e) {
            logger.warning("Could not read the jar's config.yml: " + e);
        }
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }
}
