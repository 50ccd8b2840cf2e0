// Stand-in for a Paper server's console: loads the plugin jar the way Paper does, enables it and
// takes typed lines (see the README). End of input or `stop` disables it and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), System.out);
        Bukkit.setServer(server);
        PluginManager pm = server.getPluginManager();
        ClassLoader jar = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        server.sync(() -> {
            pm.enablePlugin(pm.loadPlugin(jar));
            return null;
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                if (!line.isBlank()) handle(server, line.stripLeading());
            } catch (Exception e) {
                server.print("error: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void handle(Server server, String line) throws Exception {
        String[] w = line.split(" +");
        Player p = w.length > 1 ? server.getPlayerExact(w[1]) : null;
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line);
        } else if (line.matches("^[^ :]+: .*")) {
            Player who = server.getPlayerExact(line.substring(0, line.indexOf(':')));
            String said = line.substring(line.indexOf(':') + 1).trim();
            if (who == null) server.print("no such player");
            else if (said.startsWith("/")) server.dispatchCommand(who, said);
            else server.chat(who, said);
        } else if (w[0].equals("join") && w.length == 2) {
            server.join(w[1]);
        } else if (w[0].equals("quit") && p != null) {
            server.quit(w[1]);
        } else if (w[0].equals("op") && p != null) {
            // Only sets the flag, which this stub's Player treats as holding every permission;
            // Paper's op also writes the player to ops.json.
            p.op = true;
            server.print(w[1] + " is now an operator");
        } else if (w[0].equals("tp") && p != null && w.length == 4) {
            World world = p.getWorld();
            int x = Integer.parseInt(w[2]);
            int z = Integer.parseInt(w[3]);
            // The height is always 64 and the player stands at the block's centre, so "tp <name> 3
            // -2" gives 3.5, 64, -1.5, whereas Paper's /tp takes the height it is given.
            p.location = new Location(world, x + 0.5, 64, z + 0.5);
            server.print(w[1] + " is at " + p.location);
        } else if (w[0].equals("tab") && w.length > 2) {
            CommandSender who = w[1].equals("console") ? server.getConsoleSender() : p;
            server.print("tab: " + server.tabComplete(who, line.substring(line.indexOf('/'))));
        } else if (w[0].equals("list")) {
            for (World world : server.getWorlds()) for (Entity e : world.entities) server.print(e.describe());
        } else if (w[0].equals("kill") && w.length > 1 && server.getEntity(Integer.parseInt(w[1])) instanceof LivingEntity e) {
            Player by = w.length > 2 ? server.getPlayerExact(w[2]) : null;
            server.sync(() -> {
                e.kill(by);
                return null;
            });
        } else {
            server.print("lines: /command | join, quit, op <name> | <name>: /command or chat | tp <name> <x> <z>"
                    + " | tab <name|console> /command | list | kill <id> [player] | stop");
        }
    }
}
