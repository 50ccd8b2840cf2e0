// Stand-in for the Paper API: loads plugins from plugin.yml, enables and disables them, and
// hands events to their @EventHandler methods.
package org.bukkit.plugin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    public final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Server server;

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }

    public PluginManager(Server server) { this.server = server; }

    /** Reads plugin.yml from the loader (the plugin jar) and makes its main class. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            description = new Yaml().load(in);
        }
        JavaPlugin p = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        p.init(server, description, loader);
        plugins.add(p);
        return p;
    }

    public void enablePlugin(JavaPlugin p) {
        server.print("Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
        p.setEnabled(true);
        try {
            p.onEnable();
        } catch (RuntimeException e) {
            server.print("Error enabling " + p.getName() + ": " + e);
            e.printStackTrace();
            disablePlugin(p);
        }
    }

    public void disablePlugin(JavaPlugin p) {
        if (!p.isEnabled()) return;
        server.print("Disabling " + p.getName());
        try {
            p.onDisable();
        } finally {
            p.setEnabled(false);
            handlers.removeIf(h -> h.plugin == p);
            server.cancelTasks(p);
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                // Handlers run in the order they were registered; there is no EventPriority here,
                // while Paper orders handlers by it.
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    public <T extends Event> T callEvent(T event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                server.print("Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName() + ": "
                        + (e.getCause() != null ? e.getCause() : e));
            }
        }
        return event;
    }
}
