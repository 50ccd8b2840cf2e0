/*
 * Runs the plugin's lifecycle, settings, player memory and both chat commands. On enable it
 * creates the two entity keys, reads config.yml, loads players.yml, builds Actions and
 * DirectorLink, registers the Watcher listener and the commands, and only then starts the link.
 * Settings read from config are kept in volatile fields that other classes read, and every opt-out
 * or first-join change rewrites players.yml in full. /pray broadcasts a prayer and queues it on
 * the link. /overgod covers status, opting out and admin controls, including a code exchange over
 * HTTP whose returned token is saved to config before the link restarts.
 */
package com.jalvano.overgod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class OvergodPlugin extends JavaPlugin implements TabExecutor {

    /**
     * Sent in grey after the version line by /overgod about.
     */
    static final String DISCLAIMER =
            "NOT AN OFFICIAL MINECRAFT PRODUCT. NOT APPROVED BY OR ASSOCIATED WITH MOJANG OR MICROSOFT.";

    /** chat-mode: "off" (/pray is refused), "commands" or "full". */
    volatile String chatMode = "commands";
    /**
     * Radius in blocks of the protected circle around each world's spawn; readConfig raises
     * negatives to 0, and 0 turns that circle off in inSafeZone.
     */
    volatile int safeZoneRadius = 48;
    /**
     * Clamped to 0..200 by readConfig and shown in the status line as the mob limit.
     */
    volatile int maxEntities = 40;
    /**
     * Swapped for a whole new immutable list on each config read, so a reader on another thread
     * sees either the old list or the new one, never one half built.
     */
    volatile List<SafeZone> safeZones = List.of();

    /**
     * Both keys are created in onEnable before Actions is constructed and are null until then.
     */
    NamespacedKey groupKey; // Actions entity tag
    NamespacedKey leaderKey;
    DirectorLink link;
    Actions actions;

    /**
     * The name is kept so optedOutNames works while the player is offline; it is saved under
     * opted-out.<uuid> in players.yml.
     */
    private final Map<UUID, String> optedOut = new ConcurrentHashMap<>(); // uuid -> name
    /**
     * Filled from players.yml; firstJoin relies on add returning false for a repeat, so each
     * player gets the notice once.
     */
    private final Set<UUID> seenNotice = ConcurrentHashMap.newKeySet();
    /**
     * Time of each player's last accepted prayer, held only in memory, so cooldowns reset when the
     * plugin restarts.
     */
    private final Map<UUID, Long> lastPrayer = new ConcurrentHashMap<>();
    private static final long PRAY_COOLDOWN_MS = 20_000L;
    private File playersFile;

    @Override
    public void onEnable() {
        groupKey = new NamespacedKey(this, "group");
        leaderKey = new NamespacedKey(this, "leader");
        saveDefaultConfig();
        readConfig();
        loadPlayers();
        actions = new Actions(this);
        link = new DirectorLink(this);

        getServer().getPluginManager().registerEvents(new Watcher(this), this);
        for (String name : List.of("pray", "overgod")) {
            PluginCommand cmd = getCommand(name);
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
        link.start();
    }

    @Override
    public void onDisable() {
        // Null checks let disable run even if enable stopped before these fields were assigned.
        if (link != null) link.stop();
        if (actions != null) actions.forgetAll();
    }

    // === config ===

    void readConfig() {
        // Reloads from disk first, so /overgod reload sees edits made to the file.
        reloadConfig();
        FileConfiguration c = getConfig();
        // Case is folded, so FULL becomes full; any unknown value such as loud falls back to
        // commands.
        String mode = c.getString("chat-mode", "commands").toLowerCase(Locale.ROOT);
        chatMode = List.of("off", "commands", "full").contains(mode) ? mode : "commands";
        safeZoneRadius = Math.max(0, c.getInt("safe-zone-radius", 48));
        // Example: 500 becomes 200 and -3 becomes 0.
        maxEntities = Math.max(0, Math.min(200, c.getInt("max-overgod-entities", 40)));
        List<SafeZone> zones = new ArrayList<>();
        // A missing x, z or radius makes num throw NullPointerException and a non-number throws
        // ClassCastException; both are caught, so only that entry is skipped. A missing world does
        // not throw and becomes the text null.
        for (Map<?, ?> m : c.getMapList("safe-zones")) {
            try {
                zones.add(new SafeZone(String.valueOf(m.get("world")),
                        num(m.get("x")), num(m.get("z")), num(m.get("radius"))));
            } catch (RuntimeException e) {
                getLogger().warning("Ignoring a bad safe-zones entry: " + m);
            }
        }
        safeZones = List.copyOf(zones);
    }

    /**
     * Accepts any Number, so integers and decimals from YAML both work.
     */
    private static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    // === opt-out + first-join memory ===

    private void loadPlayers() {
        playersFile = new File(getDataFolder(), "players.yml");
        // A missing players.yml loads as an empty configuration, so a first start has no opt-outs
        // and no seen notices. A key that is not a UUID throws out of onEnable.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(playersFile);
        var sec = y.getConfigurationSection("opted-out");
        if (sec != null) for (String k : sec.getKeys(false)) optedOut.put(UUID.fromString(k), sec.getString(k, "?"));
        for (String s : y.getStringList("seen-notice")) seenNotice.add(UUID.fromString(s));
    }

    /**
     * Synchronized so two saves cannot write the file at once; each save rebuilds the whole file
     * from both in-memory collections.
     */
    private synchronized void savePlayers() {
        YamlConfiguration y = new YamlConfiguration();
        optedOut.forEach((id, name) -> y.set("opted-out." + id, name));
        y.set("seen-notice", seenNotice.stream().map(UUID::toString).toList());
        try {
            y.save(playersFile);
        } catch (IOException e) {
            getLogger().warning("Could not save players.yml: " + e.getMessage());
        }
    }

    boolean isOptedOut(Player p) {
        return optedOut.containsKey(p.getUniqueId());
    }

    // names only
    List<String> optedOutNames() {
        return List.copyOf(optedOut.values());
    }

    // online players who haven't opted out
    List<Player> audience() {
        // The cast is needed because getOnlinePlayers yields players typed as a wildcard subtype
        // of Player.
        return Bukkit.getOnlinePlayers().stream().filter(p -> !isOptedOut(p)).map(p -> (Player) p).toList();
    }

    void firstJoin(Player p) {
        // Marks the player before sending, so a blank or missing notice still counts as seen and
        // is saved.
        if (!seenNotice.add(p.getUniqueId())) return;
        String notice = getConfig().getString("first-join-notice", "");
        if (!notice.isBlank()) p.sendMessage(MiniMessage.miniMessage().deserialize(notice));
        savePlayers();
    }

    /**
     * Uses squared distances and a strict less-than, so a point exactly on the edge is outside.
     * Example: spawn at 0,0, radius 48, point 30,40 gives 900+1600=2500, which is not below 2304,
     * so it falls through to the configured zones.
     */
    boolean inSafeZone(World w, double x, double z) {
        Location spawn = w.getSpawnLocation();
        if (safeZoneRadius > 0 && sq(x - spawn.getX()) + sq(z - spawn.getZ()) < sq(safeZoneRadius)) return true;
        for (SafeZone s : safeZones)
            if (s.world().equals(w.getName()) && sq(x - s.x()) + sq(z - s.z()) < sq(s.radius())) return true;
        return false;
    }

    private static double sq(double v) {
        return v * v;
    }

    // === announcements ===

    // tell the sender, the console and every player with overgod.admin
    void tellAdmins(Component msg) {
        // With no sender, the message goes to the console and every admin player.
        tellAdmins(msg, null);
    }

    /**
     * Each recipient gets the message once: the sender directly, the console only if it is not the
     * sender, and admin players other than the sender.
     */
    void tellAdmins(Component msg, CommandSender sender) {
        if (sender != null) sender.sendMessage(msg);
        if (sender != Bukkit.getConsoleSender()) Bukkit.getConsoleSender().sendMessage(msg);
        for (Player p : Bukkit.getOnlinePlayers())
            if (p != sender && p.hasPermission("overgod.admin")) p.sendMessage(msg);
    }

    static Component tag(String text, NamedTextColor color) {
        // Only the Overgod prefix is bold; the appended text turns bold off explicitly, since a
        // child would otherwise take on its parent's style.
        return Component.text("Overgod ", NamedTextColor.GOLD)
                .decorate(TextDecoration.BOLD)
                .append(Component.text(text, color).decoration(TextDecoration.BOLD, false));
    }

    // === commands ===

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // One executor serves both commands, so pray is split off first and everything else is
        // /overgod.
        if (command.getName().equalsIgnoreCase("pray")) return pray(sender, args);

        // No arguments shows status; an unknown word falls to the usage line.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        boolean admin = sender.hasPermission("overgod.admin");
        switch (sub) {
            case "status" -> status(sender);
            case "about" -> {
                sender.sendMessage(tag("v" + getPluginMeta().getVersion() + " by Example Maker. maker-site.example", NamedTextColor.WHITE));
                sender.sendMessage(Component.text(DISCLAIMER, NamedTextColor.DARK_GRAY));
            }
            case "optout", "optin" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(Component.text("Only players can opt out.", NamedTextColor.RED));
                    return true;
                }
                boolean out = sub.equals("optout");
                // Asking for the state the player already has sends a notice and changes nothing,
                // so no save and no link event happen.
                if (out == isOptedOut(p)) {
                    sender.sendMessage(tag(out ? "already leaves you alone." : "already knows you're here.", NamedTextColor.GRAY));
                    return true;
                }
                if (out) {
                    optedOut.put(p.getUniqueId(), p.getName());
                    // Boss bars are hidden or shown to match the new choice.
                    actions.hideBars(p);
                } else {
                    optedOut.remove(p.getUniqueId());
                    actions.showBars(p);
                }
                savePlayers();
                // The Director learns of both choices through the same event, with opted_out set
                // true or false.
                link.queue(DirectorLink.event("optout", p.getName(), "opted_out", out));
                sender.sendMessage(out
                        ? tag("will leave you alone. Nothing about you is remembered or sent beyond join and leave. /overgod optin to come back.", NamedTextColor.GRAY)
                        : tag("sees you again.", NamedTextColor.GOLD));
            }
            // The permission is checked here, so adminCommand does not check it again.
            case "pause", "resume", "veto", "cruelty", "link", "reload" -> {
                if (!admin) {
                    sender.sendMessage(Component.text("You need overgod.admin for that.", NamedTextColor.RED));
                    return true;
                }
                adminCommand(sender, sub, args);
            }
            default -> sender.sendMessage(Component.text("/overgod status | optout | optin | about"
                    + (admin ? " | pause | resume | veto | cruelty <gentle|fair|ruthless> | link <code> | reload" : ""), NamedTextColor.GRAY));
        }
        return true;
    }

    // /pray: broadcasts the prayer to everyone and forwards it to the Director
    private boolean pray(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Component.text("Only players can pray.", NamedTextColor.RED));
            return true;
        }
        // Returning false makes the server show the usage text for the command.
        if (args.length == 0) return false;
        if (chatMode.equals("off")) {
            p.sendMessage(tag("isn't listening on this server.", NamedTextColor.GRAY));
            return true;
        }
        if (isOptedOut(p)) {
            p.sendMessage(tag("can't hear you while you're opted out. /overgod optin", NamedTextColor.GRAY));
            return true;
        }
        if (!link.connected()) {
            p.sendMessage(tag("can't hear you right now.", NamedTextColor.GRAY));
            return true;
        }
        // Checks run in a fixed order: player, text, chat mode, opt-out, connection, then
        // cooldown.
        long now = System.currentTimeMillis();
        Long last = lastPrayer.get(p.getUniqueId());
        if (last != null && now - last < PRAY_COOLDOWN_MS) {
            // The wait rounds up. Example: 7,500 ms after the last prayer, 12,500 ms remain,
            // 12,500/1000 is 12, plus 1 gives 13s.
            p.sendMessage(tag("is ignoring you. Wait " + ((PRAY_COOLDOWN_MS - (now - last)) / 1000 + 1) + "s.", NamedTextColor.GRAY));
            return true;
        }
        String text = Actions.clean(String.join(" ", args));
        // Truncation comes after cleaning; if cleaning leaves nothing, the command fails without
        // starting a cooldown.
        if (text.length() > 256) text = text.substring(0, 256);
        if (text.isEmpty()) return false;
        // The timestamp is recorded only after every check passes, so a refused prayer does not
        // start the cooldown.
        lastPrayer.put(p.getUniqueId(), now);
        Component line = Component.text("✦ " + p.getName() + " prays: ", NamedTextColor.YELLOW)
                .append(Component.text(text, NamedTextColor.WHITE).decorate(TextDecoration.ITALIC));
        // The broadcast reaches every online player, including players who opted out.
        for (Player o : Bukkit.getOnlinePlayers()) o.sendMessage(line);
        Bukkit.getConsoleSender().sendMessage(line);
        link.queue(DirectorLink.event("pray", p.getName(), "text", text));
        return true;
    }

    private void status(CommandSender sender) {
        // The field is read once into a local, so the null check and the use see the same object.
        JsonObject gm = link.gamemaster;
        if (link.connected() && gm != null) {
            String act = link.actName();
            sender.sendMessage(tag("is watching. " + str(gm, "name") + " runs this world"
                    + (act.isEmpty() ? "." : ", " + act + "."), NamedTextColor.WHITE));
        } else {
            sender.sendMessage(tag("is not connected. " + link.problem(), NamedTextColor.GRAY));
        }
        sender.sendMessage(Component.text("  Active events: " + actions.groupCount() + " (" + actions.liveCount()
                + " of " + maxEntities + " mobs)" + (actions.paused ? ", paused by host" : ""), NamedTextColor.GRAY));
        if (sender instanceof Player p) {
            sender.sendMessage(Component.text("  You: " + (isOptedOut(p)
                    ? "opted out (/overgod optin to come back)"
                    : "in the story (/overgod optout to leave)"), NamedTextColor.GRAY));
        }
    }

    private void adminCommand(CommandSender sender, String sub, String[] args) {
        String by = sender.getName();
        switch (sub) {
            case "pause", "resume" -> {
                // The local pause flag is set before the host action is sent to the link.
                actions.paused = sub.equals("pause");
                link.host(sub, null, by);
                tellAdmins(tag(actions.paused
                        ? "is paused. Nothing new happens until /overgod resume."
                        : "is back.", NamedTextColor.YELLOW), sender);
            }
            case "veto" -> {
                int n = actions.veto();
                // Singular only when exactly one event ended.
                tellAdmins(tag("vetoed by " + by + ": " + n + " event" + (n == 1 ? "" : "s") + " ended.", NamedTextColor.YELLOW), sender);
            }
            case "cruelty" -> {
                // A missing level becomes an empty string, which fails the check below.
                String level = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
                if (!List.of("gentle", "fair", "ruthless").contains(level)) {
                    sender.sendMessage(Component.text("/overgod cruelty <gentle|fair|ruthless>", NamedTextColor.RED));
                    return;
                }
                if (!link.connected()) {
                    sender.sendMessage(tag("isn't connected, so the Director can't change cruelty.", NamedTextColor.RED));
                    return;
                }
                link.host("set_cruelty", level, by);
                sender.sendMessage(tag("cruelty change sent.", NamedTextColor.GRAY));
            }
            case "reload" -> {
                readConfig();
                // Config is read again before the link restarts.
                link.restart();
                sender.sendMessage(tag("reloaded config.yml and reconnected.", NamedTextColor.GREEN));
            }
            case "link" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("/overgod link <code> (from your dashboard)", NamedTextColor.RED));
                    return;
                }
                linkWith(sender, args[1]);
            }
            default -> {
            }
        }
    }

    private void linkWith(CommandSender sender, String code) {
        String api = getConfig().getString("director-url").replaceFirst("^ws", "http").replaceAll("/+$", "") + "/api/link";
        JsonObject body = new JsonObject();
        // The code is upper-cased, so players can type it in any case.
        body.addProperty("code", code.toUpperCase(Locale.ROOT));
        HttpRequest req;
        // A malformed address or an unsupported scheme makes the builder throw
        // IllegalArgumentException, which is reported instead of sent.
        try {
            req = HttpRequest.newBuilder(URI.create(api))
                    .timeout(Duration.ofSeconds(10))
                    .header("content-type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
        } catch (IllegalArgumentException e) {
            sender.sendMessage(tag("director-url in config.yml isn't a valid address.", NamedTextColor.RED));
            return;
        }
        sender.sendMessage(tag("linking...", NamedTextColor.GRAY));
        // A fresh client is built for each link and pinned to HTTP/1.1. The 15 s overall timeout
        // sits on top of the 10 s request timeout. The result is handled on the global region
        // scheduler, so config writes and messages run on the server's scheduler rather than the
        // HTTP thread.
        HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .orTimeout(15, TimeUnit.SECONDS)
                .whenComplete((res, err) -> Bukkit.getGlobalRegionScheduler().run(this, t -> {
                    // err covers connection failures and timeouts, and only its class name is
                    // logged.
                    if (err != null) {
                        getLogger().warning("Link failed: can't reach " + api + " (" + err.getClass().getSimpleName() + ")");
                        sender.sendMessage(tag("couldn't reach the Director at " + api + ".", NamedTextColor.RED));
                        return;
                    }
                    JsonObject o = DirectorLink.parse(res.body());
                    // Success needs status 200, a JSON body and a token; anything else counts as
                    // refused.
                    if (res.statusCode() == 200 && o != null && o.has("token")) {
                        // The world id and token are saved to disk before the restart, so the new
                        // link reads them.
                        getConfig().set("world-id", str(o, "world_id"));
                        getConfig().set("token", str(o, "token"));
                        saveConfig();
                        link.restart();
                        getLogger().info("Linked to world \"" + str(o, "world_id") + "\".");
                        sender.sendMessage(tag("is linked to world \"" + str(o, "world_id") + "\". Connecting...", NamedTextColor.GREEN));
                    } else {
                        getLogger().warning("Link refused (HTTP " + res.statusCode() + "): "
                                + (o != null ? str(o, "error") : res.body()));
                        sender.sendMessage(tag("didn't accept that code"
                                + (o != null && o.has("error") ? ": " + str(o, "error") : "") + ".", NamedTextColor.RED));
                    }
                }));
    }

    /**
     * Returns an empty string for a missing key or JSON null, so callers can build messages
     * without null checks.
     */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() ? e.getAsString() : "";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Prayer text is free-form, so no suggestions are given.
        if (command.getName().equalsIgnoreCase("pray")) return List.of();
        List<String> opts = new ArrayList<>(List.of("status", "optout", "optin", "about"));
        if (sender.hasPermission("overgod.admin"))
            opts.addAll(List.of("pause", "resume", "veto", "cruelty", "link", "reload"));
        // Matching is by prefix on the lower-cased first word, and admin sub-commands are offered
        // only to holders of overgod.admin.
        if (args.length == 1)
            return opts.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        if (args.length == 2 && args[0].equalsIgnoreCase("cruelty"))
            return List.of("gentle", "fair", "ruthless");
        return List.of();
    }

    /** A protected circle on a world, read from the safe-zones config list. */
    record SafeZone(String world, double x, double z, double radius) {
    }
}
