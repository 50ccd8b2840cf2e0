// Stand-in for the Paper API: the static door to the one running server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server, where Bukkit refuses to set a second one and throws.
     */
    public static void setServer(Server s) { server = s; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    /**
     * A fixed string here, where Bukkit asks the running server.
     */
    public static String getMinecraftVersion() { return "1.21.4"; }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.global; }
    public static RegionScheduler getRegionScheduler() { return server.region; }
    public static AsyncScheduler getAsyncScheduler() { return server.async; }
}
