// Stand-in for the Paper API: the server itself, with an overworld and a nether, its players and
// plugins, and one main tick thread (a tick is 50 ms) on which global, region and entity tasks
// run. Everything it shows is printed and kept in `printed`.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Server {
    public final File pluginsFolder;
    public final List<String> printed = new CopyOnWriteArrayList<>();
    final GlobalRegionScheduler global = new GlobalRegionScheduler(this);
    final RegionScheduler region = new RegionScheduler(this);
    final AsyncScheduler async = new AsyncScheduler(this);
    private final PrintStream out;
    private final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER));
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final Set<ScheduledTask> tasks = ConcurrentHashMap.newKeySet();
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
        mainThread = new Thread(r, "Server thread");
        mainThread.setDaemon(true);
        return mainThread;
    });
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Component message) { print("[console] " + Entity.plain(message)); }
    };

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    public void print(String line) {
        printed.add(line);
        out.println(line);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return worlds; }
    /**
     * A snapshot copy here, where Bukkit returns a read-only view that follows joins and quits.
     */
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    /**
     * Case-sensitive here, where Bukkit's getPlayerExact ignores case, so "Steve" does not find a
     * player named "steve".
     */
    public Player getPlayerExact(String name) { return players.get(name); }

    public Entity getEntity(int id) {
        for (World w : worlds) for (Entity e : w.entities) if (e.getEntityId() == id) return e;
        return null;
    }

    /** Runs on the main thread and waits for the result. */
    public <T> T sync(Callable<T> c) throws Exception {
        if (Thread.currentThread() == mainThread) return c.call();
        try {
            return main.submit(c).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Delays and periods are wall-clock milliseconds on an executor, not counted server ticks.
     */
    public ScheduledTask schedule(JavaPlugin plugin, Consumer<ScheduledTask> body, boolean async, long delayMs, long periodMs) {
        ScheduledTask t = new ScheduledTask(plugin);
        tasks.add(t);
        Runnable r = () -> {
            try {
                body.accept(t);
            } catch (RuntimeException e) {
                print("Task of " + plugin.getName() + " failed: " + e);
            } finally {
                if (periodMs <= 0) tasks.remove(t);
            }
        };
        ScheduledExecutorService ex = async ? asyncPool : main;
        t.future = periodMs > 0 ? ex.scheduleAtFixedRate(r, delayMs, periodMs, TimeUnit.MILLISECONDS)
                : ex.schedule(r, delayMs, TimeUnit.MILLISECONDS);
        return t;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> {
            if (t.getOwningPlugin() != plugin) return false;
            t.cancel();
            return true;
        });
    }

    public Player join(String name) throws Exception {
        return sync(() -> {
            Player p = new Player(name);
            p.location = worlds.get(0).getSpawnLocation();
            worlds.get(0).entities.add(p);
            players.put(name, p);
            print(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(p));
            return p;
        });
    }

    public void quit(String name) throws Exception {
        sync(() -> {
            Player p = players.get(name);
            if (p == null) return null;
            pluginManager.callEvent(new PlayerQuitEvent(p));
            players.remove(name);
            p.remove();
            print(name + " left the game");
            return null;
        });
    }

    /** A player chats: the chat event is fired on the calling thread, then the line goes to all. */
    public void chat(Player p, String text) throws Exception {
        // The event cannot be cancelled here and its message is never read back, so the typed text
        // always goes to everyone; Paper drops a cancelled chat and sends the event's rendered
        // message.
        pluginManager.callEvent(new AsyncChatEvent(p, Component.text(text)));
        sync(() -> {
            Component line = Component.text("<" + p.getName() + "> " + text);
            players.values().forEach(o -> o.sendMessage(line));
            console.sendMessage(line);
            return null;
        });
    }

    /** Runs "/name args..." as the sender on the main thread. */
    public boolean dispatchCommand(CommandSender sender, String line) throws Exception {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand cmd = command(words[0]);
        if (cmd == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        return sync(() -> cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    public List<String> tabComplete(CommandSender sender, String line) throws Exception {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = command(words[0]);
        return cmd == null ? List.of() : sync(() -> cmd.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /**
     * Only the exact name of an enabled plugin's command matches, and the earliest plugin wins;
     * unlike Bukkit's command map, there are no aliases and no plugin:name prefixes.
     */
    private PluginCommand command(String label) {
        for (JavaPlugin p : pluginManager.plugins) if (p.isEnabled() && p.getCommand(label) != null) return p.getCommand(label);
        return null;
    }

    /** Disables every plugin and ends the server's threads. */
    public void stop() throws Exception {
        if (main.isShutdown()) return;
        sync(() -> {
            pluginManager.plugins.forEach(pluginManager::disablePlugin);
            return null;
        });
        main.shutdownNow();
        asyncPool.shutdownNow();
    }
}
