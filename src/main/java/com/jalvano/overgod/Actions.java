/*
 * Turns a JSON array of director actions into one status object per action, running each effect on
 * the thread that owns the player, region or world it touches. run sends every element through
 * exec to a handler that returns a future of Result, then waits for all of them and emits index,
 * status and reason. Shared state is the groups map of spawned mob groups, the bars map of boss
 * bars, and the title and weather cooldowns. A spawn reserves its Group at once, picks candidate
 * columns on the target's thread, and then tryAnchor tries them region by region; memberGone,
 * endGroup, veto and the despawn timer retire groups and queue group_end events on the plugin
 * link.
 */
package com.jalvano.overgod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Executes the director's bounded action vocabulary. Spawned mobs are tagged
 * in their PersistentDataContainer, and every per-player operation runs on
 * that player's own region thread.
 */
final class Actions {

    /**
     * Status is "ok", "skipped" or "failed". A partial spawn builds an "ok" result that carries a
     * reason. fail cuts reasons to 200 characters, so a 250-character exception text keeps only
     * its first 200.
     */
    record Result(String status, String reason) {
        static final Result OK = new Result("ok", null);
        static Result skip(String why) { return new Result("skipped", why); }
        static Result fail(String why) { return new Result("failed", why.length() > 200 ? why.substring(0, 200) : why); }
    }

    /** One injected group: live members plus a counter for spawns still in flight. */
    static final class Group {
        final String id;
        final int total;
        final List<Entity> members = new CopyOnWriteArrayList<>();
        /**
         * Both liveCount and memberGone read this field from other threads.
         */
        volatile int reserved;                 // spawns still in flight, leader included
        /**
         * Set only after a spawn succeeds. endGroup cancels it so a group ended early does not get
         * a second timed_out end.
         */
        volatile ScheduledTask timer;
        /**
         * reserved starts at the full total, so liveCount charges the whole group against the cap
         * before any entity exists. spawn's completion stage drops it to 0.
         */
        Group(String id, int total) { this.id = id; this.total = total; this.reserved = total; }
    }

    // ---- allowlists --------------------------------------------------
    static final Set<String> MOBS = Set.of(
            "zombie", "husk", "drowned", "skeleton", "stray", "bogged", "spider", "cave_spider",
            "pillager", "vindicator", "evoker", "witch", "ravager", "vex", "wolf", "phantom",
            "slime", "magma_cube", "blaze", "wither_skeleton", "piglin_brute", "zombie_villager",
            "creeper", "silverfish");
    /**
     * Gifts may last up to 300 seconds at amplifier 0 to 2. Names are looked up as keys in the mob
     * effect registry.
     */
    static final Set<String> GIFTS = Set.of("speed", "haste", "strength", "regeneration",
            "resistance", "fire_resistance", "night_vision", "luck", "saturation");
    /**
     * Curses may use amplifier 0 or 1. They are capped at 120 seconds unless CURSE_CAPS sets a
     * lower limit.
     */
    static final Set<String> CURSES = Set.of("glowing", "slowness", "mining_fatigue", "weakness",
            "hunger", "blindness", "darkness", "unluck", "levitation");
    /** Hard per-effect caps (seconds) — some effects only allow short durations. */
    static final Map<String, Integer> CURSE_CAPS = Map.of(
            "levitation", 8, "blindness", 20, "darkness", 20);
    /** Sounds the director may play. */
    static final Set<String> SOUNDS = Set.of(
            "entity.wither.spawn", "entity.ender_dragon.growl", "event.raid.horn",
            "entity.elder_guardian.curse", "block.bell.use", "entity.lightning_bolt.thunder",
            "ui.toast.challenge_complete", "entity.player.levelup", "ambient.cave",
            "block.portal.trigger", "entity.evoker.prepare_summon", "item.totem.use");
    /** Items that can never be given. */
    static final Set<String> FORBIDDEN_ITEMS = Set.of(
            "command_block", "chain_command_block", "repeating_command_block",
            "command_block_minecart", "spawner", "trial_spawner", "vault", "tnt", "tnt_minecart",
            "lava_bucket", "fire_charge", "flint_and_steel", "end_crystal", "barrier",
            "structure_block", "structure_void", "jigsaw", "debug_stick", "knowledge_book",
            "light", "bedrock", "end_portal_frame", "reinforced_deepslate", "player_head");
    /** Mobs whose leader takes metal armour by `gear_tier`. */
    private static final Set<String> ARMORED = Set.of("zombie", "husk", "drowned", "skeleton",
            "stray", "bogged", "wither_skeleton", "piglin_brute", "zombie_villager");

    /**
     * The cooldown is per player: a second title within 20 seconds skips that player.
     */
    private static final long TITLE_COOLDOWN_MS = 20_000;
    /**
     * One server-wide stamp covers every world, so any weather change blocks the next one for five
     * minutes.
     */
    private static final long WEATHER_COOLDOWN_MS = 300_000;
    /**
     * This counts distinct bar ids. Restarting a bar id that is already up is still allowed when
     * two bars exist.
     */
    private static final int MAX_BARS = 2;

    private final OvergodPlugin plugin;
    /**
     * An entry lives from the reservation in spawn until endGroup removes it or a failed spawn
     * drops it.
     */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, BossBar> bars = new ConcurrentHashMap<>();
    /**
     * Holds the time of the last title sent to each player's UUID. title reads it for the
     * cooldown.
     */
    private final Map<UUID, Long> lastTitle = new ConcurrentHashMap<>();
    private volatile long lastWeather;
    /** Pause switch: actions resolve as skipped while set. */
    volatile boolean paused;

    Actions(OvergodPlugin plugin) { this.plugin = plugin; }

    int groupCount() { return groups.size(); }
    /**
     * While a spawn is in flight, both its members and its full reservation are counted. The
     * figure can therefore run high until reserved drops to 0: for example, 2 spawned plus 5
     * reserved reads as 7.
     */
    int liveCount() {
        int n = 0;
        for (Group g : groups.values()) n += g.members.size() + g.reserved;
        return n;
    }

    // ---- dispatch ----------------------------------------------------

    CompletableFuture<JsonArray> run(JsonArray actions) {
        // Futures are kept in input order, so index i in the output matches the i-th action.
        List<CompletableFuture<Result>> results = new ArrayList<>();
        for (JsonElement el : actions) {
            CompletableFuture<Result> f;
            // paused is read again for each element, so setting it mid-batch skips the remaining
            // actions.
            if (paused) {
                f = done(Result.skip("paused by host"));
            } else {
                // Malformed input, such as a non-object element or a missing numeric field, throws
                // here. It becomes a failed result and does not abort the batch.
                try {
                    f = exec(el.getAsJsonObject());
                } catch (RuntimeException e) {
                    f = done(Result.fail(e.toString()));
                }
            }
            // Each future is bounded by 30 seconds, and any exceptional completion becomes a
            // failed Result. A timed-out action may still finish its work later; only its reported
            // status is fixed.
            results.add(f
                    .completeOnTimeout(Result.fail("timed out after 30s"), 30, TimeUnit.SECONDS)
                    .exceptionally(e -> Result.fail(e.toString())));
        }
        // allOf cannot complete exceptionally here because every element has an exceptionally
        // stage, so join inside thenApply returns at once.
        return CompletableFuture.allOf(results.toArray(CompletableFuture[]::new))
                .thenApply(v -> {
                    JsonArray out = new JsonArray();
                    for (int i = 0; i < results.size(); i++) {
                        Result r = results.get(i).join();
                        JsonObject o = new JsonObject();
                        o.addProperty("index", i);
                        o.addProperty("status", r.status());
                        if (r.reason() != null) o.addProperty("reason", r.reason());
                        out.add(o);
                    }
                    return out;
                });
    }

    private CompletableFuture<Result> exec(JsonObject a) {
        // An unknown type resolves as skipped rather than failed, with the type echoed in the
        // reason.
        return switch (OvergodPlugin.str(a, "type")) {
            case "chat" -> say(players(a.get("targets")),
                    chatLine(OvergodPlugin.str(a, "style"), clean(OvergodPlugin.str(a, "text"))));
            // The speaker name and the text are cleaned separately. The name sits in a red prefix
            // ahead of white text.
            case "npc_say" -> say(players(a.get("targets")),
                    Component.text("⚔ " + clean(OvergodPlugin.str(a, "speaker")) + " » ", NamedTextColor.RED)
                            .append(Component.text(clean(OvergodPlugin.str(a, "text")), NamedTextColor.WHITE)));
            case "title" -> title(a);
            case "actionbar" -> {
                // One component is built and shared by every recipient's task.
                Component c = Component.text(clean(OvergodPlugin.str(a, "text")), NamedTextColor.GOLD);
                yield eachPlayer(players(a.get("targets")), p -> p.sendActionBar(c));
            }
            case "bossbar" -> done(bossbar(a));
            case "sound" -> sound(a);
            case "spawn_group" -> spawn(a);
            // A despawn ends the group synchronously on the calling thread. endGroup schedules the
            // entity removals itself.
            case "despawn" -> done(endGroup(OvergodPlugin.str(a, "group_id"), "despawned")
                    ? Result.OK : Result.skip("no such group"));
            case "give" -> give(a);
            case "effect" -> effect(a);
            case "weather" -> done(weather(a));
            default -> done(Result.skip("unknown action " + OvergodPlugin.str(a, "type")));
        };
    }

    /** Strip section-sign formatting codes and control characters. */
    static String clean(String s) {
        return s.replaceAll("§.?", "").replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
    }

    private Component chatLine(String style, String text) {
        // The name comes from the link's gamemaster object when one is present, and "Overgod"
        // otherwise.
        String god = plugin.link.gamemaster != null
                ? clean(OvergodPlugin.str(plugin.link.gamemaster, "name")) : "Overgod";
        // Any style other than the three named ones gets the bold gold prefix, with the message
        // text set back to non-bold.
        return switch (style) {
            case "whisper" -> Component.text(god + " whispers: " + text, NamedTextColor.LIGHT_PURPLE)
                    .decorate(TextDecoration.ITALIC);
            case "rumour" -> Component.text("Rumour » ", NamedTextColor.DARK_AQUA)
                    .append(Component.text(text, NamedTextColor.GRAY).decorate(TextDecoration.ITALIC));
            case "system" -> Component.text("[" + god + "] " + text, NamedTextColor.DARK_GRAY);
            default -> Component.text("◉ " + god + " » ", NamedTextColor.GOLD)
                    .decorate(TextDecoration.BOLD)
                    .append(Component.text(text, NamedTextColor.YELLOW)
                            .decoration(TextDecoration.BOLD, false));
        };
    }

    private CompletableFuture<Result> say(List<Player> to, Component line) {
        return eachPlayer(to, p -> p.sendMessage(line));
    }

    private CompletableFuture<Result> title(JsonObject a) {
        // One timestamp is used for both the cooldown filter and the stamp, so they agree.
        long now = System.currentTimeMillis();
        // A player titled at t=0 and asked again at t=15000 is left out, because 15000 is less
        // than 20000.
        List<Player> to = players(a.get("targets")).stream()
                .filter(p -> now - lastTitle.getOrDefault(p.getUniqueId(), 0L) >= TITLE_COOLDOWN_MS)
                .toList();
        if (to.isEmpty()) return done(Result.skip("title cooldown"));
        // The stamp is written before delivery, so a player who leaves before their task runs is
        // still on cooldown.
        to.forEach(p -> lastTitle.put(p.getUniqueId(), now));
        // Fade in for 0.5 seconds, stay for 3.5 seconds, fade out over 1 second.
        Title t = Title.title(
                Component.text(clean(OvergodPlugin.str(a, "title")), NamedTextColor.GOLD),
                Component.text(clean(OvergodPlugin.str(a, "subtitle")), NamedTextColor.YELLOW),
                Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(3500), Duration.ofMillis(1000)));
        return eachPlayer(to, p -> p.showTitle(t));
    }

    private CompletableFuture<Result> sound(JsonObject a) {
        String key = OvergodPlugin.str(a, "sound");
        // Only allowlisted keys reach Key.key, so arbitrary strings are never parsed as keys.
        if (!SOUNDS.contains(key)) return done(Result.skip("sound not allowed"));
        // The sound plays at volume 1 and pitch 1 in the hostile source, so each player's hostile
        // volume setting applies.
        Sound s = Sound.sound(Key.key(key), Sound.Source.HOSTILE, 1f, 1f);
        return eachPlayer(players(a.get("targets")), p -> p.playSound(s));
    }

    private Result bossbar(JsonObject a) {
        String id = OvergodPlugin.str(a, "id");
        String text = clean(OvergodPlugin.str(a, "text"));
        // Progress is clamped to 0..1 (1.7 becomes 1.0 and -0.2 becomes 0). When absent it
        // defaults to full.
        float progress = a.has("progress") ? Math.max(0f, Math.min(1f, a.get("progress").getAsFloat())) : 1f;
        // null means no color was given, which lets update leave the color alone. An unrecognised
        // name falls back to RED.
        BossBar.Color color = a.has("color")
                ? BossBar.Color.NAMES.valueOr(OvergodPlugin.str(a, "color"), BossBar.Color.RED) : null;
        switch (OvergodPlugin.str(a, "op")) {
            case "start" -> {
                // A new id is refused once two bars exist. Restarting an existing id replaces that
                // bar instead.
                if (!bars.containsKey(id) && bars.size() >= MAX_BARS) return Result.skip("two boss bars are already up");
                BossBar b = BossBar.bossBar(Component.text(text.isEmpty() ? "Overgod" : text), progress,
                        color == null ? BossBar.Color.RED : color, BossBar.Overlay.PROGRESS);
                // put returns the previous bar with the same id, if any, so it can be hidden in
                // the same task that shows the new one.
                BossBar old = bars.put(id, b);
                // Swap bars on each player's own thread; opted-out players only get the old one hidden.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // The opt-out check runs on the calling thread, before the player's task is
                    // queued.
                    boolean show = !plugin.isOptedOut(p);
                    p.getScheduler().run(plugin, t -> {
                        if (old != null) p.hideBossBar(old);
                        if (show) p.showBossBar(b);
                    }, null);
                }
                return Result.OK;
            }
            case "update" -> {
                BossBar b = bars.get(id);
                if (b == null) return Result.skip("no such boss bar");
                // The shared bar is changed in place, and Adventure pushes the change to its
                // viewers, so no per-player task is needed.
                if (!text.isEmpty()) b.name(Component.text(text));
                // progress holds 1f when the field is absent, so it is applied only when the
                // action sends it.
                if (a.has("progress")) b.progress(progress);
                if (color != null) b.color(color);
                return Result.OK;
            }
            case "end" -> { return endBar(id) ? Result.OK : Result.skip("no such boss bar"); }
            default -> { return Result.skip("unknown boss bar op"); }
        }
    }

    /**
     * The bar is removed from the map before the hides are queued, so a second end for the same id
     * returns false.
     */
    private boolean endBar(String id) {
        BossBar b = bars.remove(id);
        if (b == null) return false;
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.getScheduler().run(plugin, t -> p.hideBossBar(b), null);
        }
        return true;
    }

    /** Show/hide every live bar for one player. */
    void showBars(Player p) { bars.values().forEach(p::showBossBar); }
    /**
     * Both showBars and hideBars act directly on the calling thread without scheduling.
     */
    void hideBars(Player p) { bars.values().forEach(p::hideBossBar); }

    private CompletableFuture<Result> give(JsonObject a) {
        // player() returns null both for an absent player and for one who has opted out.
        Player p = player(OvergodPlugin.str(a, "player"));
        if (p == null) return done(Result.skip("player not here"));
        List<ItemStack> items = new ArrayList<>();
        for (JsonElement el : a.getAsJsonArray("items")) {
            JsonObject it = el.getAsJsonObject();
            // An optional namespace prefix is stripped before matching. Matching is lenient
            // ("command block" finds COMMAND_BLOCK), so the forbidden list and the spawn egg suffix
            // check read the matched material's own name.
            String id = OvergodPlugin.str(it, "item").toLowerCase().replaceFirst("^minecraft:", "");
            Material m = Material.matchMaterial(id);
            if (m != null) id = m.name().toLowerCase(Locale.ROOT);
            // Forbidden items, spawn eggs, unmatched names, non-item materials and air are skipped
            // silently. An action where every entry is skipped ends as "no allowed items".
            if (FORBIDDEN_ITEMS.contains(id) || id.endsWith("_spawn_egg") || m == null || !m.isItem() || m.isAir()) continue;
            // The count is clamped to 1..64, so 0 becomes 1 and 100 becomes 64. A missing count
            // throws, and run reports the action as failed.
            items.add(new ItemStack(m, Math.max(1, Math.min(64, it.get("count").getAsInt()))));
        }
        if (items.isEmpty()) return done(Result.skip("no allowed items"));
        return eachPlayer(List.of(p), q -> {
            // addItem returns the stacks that did not fit, and those are dropped at the player's
            // feet.
            for (ItemStack left : q.getInventory().addItem(items.toArray(ItemStack[]::new)).values()) {
                q.getWorld().dropItemNaturally(q.getLocation(), left);
            }
        });
    }

    private CompletableFuture<Result> effect(JsonObject a) {
        Player p = player(OvergodPlugin.str(a, "player"));
        if (p == null) return done(Result.skip("player not here"));
        String name = OvergodPlugin.str(a, "effect");
        boolean curse = CURSES.contains(name);
        if (!curse && !GIFTS.contains(name)) return done(Result.skip("effect not allowed"));
        // Durations below one second are raised to one second.
        int seconds = Math.max(1, a.get("seconds").getAsInt());
        // Levitation is capped at 8 seconds, blindness and darkness at 20, other curses at 120 and
        // gifts at 300. A request over its cap is skipped, not shortened: levitation for 10
        // seconds gives "levitation is capped at 8s".
        int cap = curse ? Math.min(120, CURSE_CAPS.getOrDefault(name, 120)) : 300;
        if (seconds > cap) return done(Result.skip(name + " is capped at " + cap + "s"));
        // Amplifier 0 is level I. An amplifier of 5 becomes 1 for a curse and 2 for a gift.
        int amp = Math.max(0, Math.min(curse ? 1 : 2, a.has("amplifier") ? a.get("amplifier").getAsInt() : 0));
        PotionEffectType type = RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.MOB_EFFECT).get(Key.key(name));
        if (type == null) return done(Result.skip("unknown effect " + name));
        // Durations are given in ticks at 20 per second, so 30 seconds becomes 600 ticks.
        PotionEffect pe = new PotionEffect(type, seconds * 20, amp);
        return eachPlayer(List.of(p), q -> q.addPotionEffect(pe));
    }

    private Result weather(JsonObject a) {
        long now = System.currentTimeMillis();
        // The stamp is taken before the world task runs, so any request, even one with an unknown
        // kind, starts the cooldown.
        if (now - lastWeather < WEATHER_COOLDOWN_MS) return Result.skip("weather changed recently");
        lastWeather = now;
        String kind = OvergodPlugin.str(a, "weather");
        // Seconds are clamped to 30..1800 and then turned into ticks: 10 becomes 600 ticks and
        // 4000 becomes 36000.
        int ticks = Math.max(30, Math.min(1800, a.get("seconds").getAsInt())) * 20;
        Bukkit.getGlobalRegionScheduler().run(plugin, t -> {
            for (World w : Bukkit.getWorlds()) {
                // Only NORMAL-environment worlds change, so nether and end dimensions are left
                // alone.
                if (w.getEnvironment() != World.Environment.NORMAL) continue;
                // Any kind other than "clear" starts a storm, and only "thunder" adds thunder.
                // "rain" or an unknown word gives plain rain.
                if (kind.equals("clear")) {
                    w.setClearWeatherDuration(ticks);
                } else {
                    w.setStorm(true);
                    w.setWeatherDuration(ticks);
                    w.setThundering(kind.equals("thunder"));
                    if (kind.equals("thunder")) w.setThunderDuration(ticks);
                }
            }
        });
        return Result.OK;
    }

    // ---- spawn_group -------------------------------------------------

    private CompletableFuture<Result> spawn(JsonObject a) {
        String id = OvergodPlugin.str(a, "group_id");
        String mob = OvergodPlugin.str(a, "mob");
        // Both the follower mob and the optional leader mob must be allowlisted before anything is
        // reserved.
        if (!MOBS.contains(mob)) return done(Result.skip("mob not allowed: " + mob));
        JsonObject leader = a.has("leader") && a.get("leader").isJsonObject()
                ? a.getAsJsonObject("leader") : null;
        if (leader != null && !MOBS.contains(OvergodPlugin.str(leader, "mob"))) {
            return done(Result.skip("leader mob not allowed"));
        }
        // An existing id, whether live or still spawning, is refused.
        if (groups.containsKey(id)) return done(Result.skip("group already exists"));

        Player target = player(OvergodPlugin.str(a, "near_player"));
        if (target == null) return done(Result.skip("target not here"));

        int extra = leader != null ? 1 : 0;
        // Room is the cap minus live and reserved entities, less one slot for a leader. With a cap
        // of 30, 25 counted entities and a leader, a request for 10 yields 4, and a room of 1 with
        // a leader yields 0 and is skipped.
        int room = plugin.maxEntities - liveCount();
        int count = Math.min(Math.max(1, a.get("count").getAsInt()), Math.min(20, room - extra));
        if (count < 1) return done(Result.skip("entity cap reached (" + plugin.maxEntities + ")"));

        double min = a.get("min_dist").getAsDouble();
        // max is raised to min if it is smaller, which gives a fixed spawn distance.
        double max = Math.max(min, a.get("max_dist").getAsDouble());
        // The despawn time is clamped to 30..3600 seconds.
        int despawnS = Math.max(30, Math.min(3600, a.get("despawn_after_s").getAsInt()));

        // Reserve the group id + count synchronously so a repeat/parallel spawn is rejected.
        Group g = new Group(id, count + extra);
        groups.put(id, g);

        CompletableFuture<Result> f = new CompletableFuture<>();
        // The target's location can only be read on the target's own thread, so candidate picking
        // runs there. The retired callback covers a target who leaves first.
        ScheduledTask task =
                target.getScheduler().run(plugin, t -> {
                    Location base = target.getLocation();
                    ThreadLocalRandom r = ThreadLocalRandom.current();
                    List<Location> candidates = new ArrayList<>();
                    // Sixteen random points are taken on the ring between min and max around the
                    // target, at the target's height.
                    for (int i = 0; i < 16; i++) {
                        double angle = r.nextDouble(2 * Math.PI);
                        double d = min + r.nextDouble() * (max - min);
                        double x = base.getX() + Math.cos(angle) * d;
                        double z = base.getZ() + Math.sin(angle) * d;
                        // Points inside a safe zone are dropped. If all sixteen are dropped,
                        // tryAnchor reports that everywhere nearby is a safe zone.
                        if (!plugin.inSafeZone(base.getWorld(), x, z)) {
                            candidates.add(new Location(base.getWorld(), x, base.getY(), z));
                        }
                    }
                    tryAnchor(g, candidates, 0, mob, count, leader, target, despawnS, f);
                }, () -> f.complete(Result.skip("target left")));
        // A null task means the scheduler refused the task, for example because the target is
        // already retired, so the future is completed here.
        if (task == null) f.complete(Result.skip("target left"));
        return f.thenApply(res -> {
            // Spawning has finished either way; release the reservation.
            g.reserved = 0;
            // remove(id, g) drops only this Group instance, so a newer group that reused the id is
            // kept. A failure that still spawned members keeps the group so its entities stay
            // tracked.
            if (!res.status().equals("ok") && g.members.isEmpty()) groups.remove(id, g);
            return res;
        });
    }

    /** Try candidate columns in order; each attempt runs on that column's region thread. */
    private void tryAnchor(Group g, List<Location> cands, int i, String mob, int count,
                           JsonObject leader, Player target, int despawnS,
                           CompletableFuture<Result> f) {
        // All columns were tried without finding ground. An empty list is reported differently
        // from a list with no usable ground.
        if (i >= cands.size()) {
            f.complete(Result.skip(cands.isEmpty()
                    ? "everywhere nearby is a safe zone" : "no safe ground near " + target.getName()));
            return;
        }
        Location c = cands.get(i);
        // Block reads and spawning need the column's owning region thread, so each attempt, and
        // each retry, is rescheduled on its own region.
        Bukkit.getRegionScheduler().run(plugin, c, t -> {
            // A veto or despawn may end the group before this runs; nothing is spawned for it then.
            if (groups.get(g.id) != g) { f.complete(Result.skip("group ended")); return; }
            try {
                // The search starts at the target's height as recorded when the candidate was
                // picked.
                Location anchor = ground(c.getWorld(), c.getBlockX(), c.getBlockZ(), c.getBlockY());
                if (anchor == null) {
                    // The next attempt is scheduled on the next candidate's region, not run
                    // inline.
                    tryAnchor(g, cands, i + 1, mob, count, leader, target, despawnS, f);
                    return;
                }
                // The leader spawns first, exactly at the anchor. Its slot was included in total
                // through extra.
                if (leader != null) {
                    spawnOne(anchor, OvergodPlugin.str(leader, "mob"), g,
                            clean(OvergodPlugin.str(leader, "name")),
                            leader.get("gear_tier").getAsInt(), target);
                }
                ThreadLocalRandom r = ThreadLocalRandom.current();
                // nextInt(-3, 4) gives offsets of -3..3, so followers land within a 7x7 square
                // around the anchor. They fall back to the anchor itself when their column has no
                // ground.
                for (int k = 0; k < count; k++) {
                    Location spot = ground(c.getWorld(),
                            anchor.getBlockX() + r.nextInt(-3, 4),
                            anchor.getBlockZ() + r.nextInt(-3, 4), anchor.getBlockY());
                    spawnOne(spot != null ? spot : anchor, mob, g, null, 0, target);
                }
                // An empty group fails the spawn, and the completion stage in spawn then removes
                // it.
                if (g.members.isEmpty()) { f.complete(Result.fail("nothing spawned")); return; }
                // The timer ends the group after despawnS seconds: 120 seconds is 2400 ticks on
                // the global scheduler.
                g.timer = Bukkit.getGlobalRegionScheduler().runDelayed(plugin,
                        tt -> endGroup(g.id, "timed_out"), despawnS * 20L);
                // A leader plus 5 requested with 4 spawned reports "ok" with "spawned 4 of 6".
                f.complete(g.members.size() < g.total
                        ? new Result("ok", "spawned " + g.members.size() + " of " + g.total) : Result.OK);
            } catch (RuntimeException e) {
                f.complete(Result.fail(e.toString()));
            }
        });
    }

    /** Walk down to the first spot with two free blocks over a safe solid floor. Region-thread only. */
    static Location ground(World w, int x, int z, int nearY) {
        // Chunk coordinates come from shifting by 4, so x=-1 lies in chunk -1. Unloaded chunks
        // yield null, so the search itself loads no chunk.
        if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
        // The scan runs from 10 above to 16 below the start height. The top stays at least two
        // below the max height, leaving room for the head block, and the bottom stays above the
        // min height, leaving room for the floor block.
        int top = Math.min(nearY + 10, w.getMaxHeight() - 2);
        int bottom = Math.max(nearY - 16, w.getMinHeight() + 1);
        for (int y = top; y >= bottom; y--) {
            Block feet = w.getBlockAt(x, y, z);
            if (roomy(feet) && roomy(feet.getRelative(BlockFace.UP))) {
                Material below = feet.getRelative(BlockFace.DOWN).getType();
                // The floor must be solid, and magma blocks and campfires are refused as damaging
                // floors.
                if (below.isSolid() && below != Material.MAGMA_BLOCK
                        && below != Material.CAMPFIRE && below != Material.SOUL_CAMPFIRE) {
                    // The block centre is returned so the mob stands in the middle of the column.
                    return feet.getLocation().add(0.5, 0, 0.5);
                }
            }
        }
        return null;
    }

    private static boolean roomy(Block b) {
        Material m = b.getType();
        // A spot must be passable and dry, and must not be a hazardous passable block such as
        // fire, powder snow, cobweb, berry bushes or portals.
        return b.isPassable() && !b.isLiquid()
                && m != Material.FIRE && m != Material.SOUL_FIRE && m != Material.POWDER_SNOW
                && m != Material.COBWEB && m != Material.SWEET_BERRY_BUSH
                && m != Material.END_PORTAL && m != Material.NETHER_PORTAL;
    }

    /** Region-thread: spawn a single tagged mob into a group. */
    private void spawnOne(Location loc, String mob, Group g, String leaderName, int tier, Player target) {
        // An unknown key or a type with no entity class spawns nothing. The caller sees this only
        // through the member count.
        EntityType type = RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.ENTITY_TYPE).get(Key.key(mob));
        if (type == null || type.getEntityClass() == null) return;
        try {
            // The consumer runs before the entity joins the world, so the group tag is already set
            // when other code first sees it. Passing false skips the randomised vanilla spawn
            // setup.
            Entity e = loc.getWorld().spawn(loc, type.getEntityClass(), false,
                    ent -> prepare(ent, mob, g.id, leaderName, tier));
            // Only a successful spawn is added to the group and counted toward members.
            g.members.add(e);
            // Aim it at the target player; a failure here must not abort the rest of the spawn.
            if (e instanceof Mob m) {
                try { m.setTarget(target); } catch (RuntimeException ignored) { }
            }
        } catch (RuntimeException e) {
            // A failed spawn is only logged.
            plugin.getLogger().fine("spawn failed: " + e);
        }
    }

    /** Tag and set up the mob before it is added to the world. */
    private void prepare(Entity ent, String mob, String groupId, String leaderName, int tier) {
        PersistentDataContainer pdc = ent.getPersistentDataContainer();
        // This tag is how groupOf and memberGone map an entity back to its group.
        pdc.set(plugin.groupKey, PersistentDataType.STRING, groupId);
        ent.setPersistent(false); // not saved with the chunk
        if (!(ent instanceof Mob m)) return;
        // Keeping the mob through distance-based removal stops it from leaving its group by
        // wandering away from players.
        m.setRemoveWhenFarAway(false);
        m.setCanPickupItems(false);
        if (m instanceof Zombie z) {
            z.setShouldBurnInDay(false);
            AttributeInstance reinf = z.getAttribute(Attribute.SPAWN_REINFORCEMENTS);
            // Setting reinforcements to zero stops a zombie from calling in extra zombies that
            // would not belong to the group.
            if (reinf != null) reinf.setBaseValue(0);
        }
        if (m instanceof AbstractSkeleton s) s.setShouldBurnInDay(false);
        if (m instanceof Phantom ph) ph.setShouldBurnInDay(false);
        if (m instanceof PiglinAbstract pa) pa.setImmuneToZombification(true);
        if (m instanceof Wolf w) w.setAngry(true);
        if (m instanceof Slime sl) sl.setSize(2);

        EntityEquipment eq = m.getEquipment();
        // Followers are passed tier 0, so follower zombies get no sword while a vindicator always
        // gets at least an iron axe.
        Material weapon = switch (mob) {
            case "skeleton", "stray", "bogged" -> Material.BOW;
            case "pillager" -> Material.CROSSBOW;
            case "vindicator" -> tier >= 3 ? Material.DIAMOND_AXE : Material.IRON_AXE;
            case "piglin_brute" -> Material.GOLDEN_AXE;
            case "wither_skeleton" -> Material.STONE_SWORD;
            case "zombie", "husk", "drowned", "zombie_villager" ->
                    tier >= 3 ? Material.DIAMOND_SWORD : tier >= 2 ? Material.IRON_SWORD : null;
            default -> null;
        };
        if (weapon != null) eq.setItemInMainHand(new ItemStack(weapon));

        if (leaderName != null) {
            pdc.set(plugin.leaderKey, PersistentDataType.STRING, leaderName);
            m.customName(Component.text(leaderName, NamedTextColor.RED));
            m.setCustomNameVisible(true);
            m.setGlowing(true);
            AttributeInstance hp = m.getAttribute(Attribute.MAX_HEALTH);
            if (hp != null) {
                // Max health is doubled and capped at 100, so 20 becomes 40 and 60 becomes 100.
                hp.setBaseValue(Math.min(100.0, hp.getBaseValue() * 2.0));
                // Health is set to the new maximum so the leader starts at full strength.
                m.setHealth(hp.getValue());
            }
            if (tier > 0 && ARMORED.contains(mob)) {
                // Tier 1 gives a chainmail helmet and chestplate. Tier 2 gives full iron, and tier
                // 3 or higher gives full diamond.
                String metal = tier >= 3 ? "DIAMOND" : tier == 2 ? "IRON" : "CHAINMAIL";
                eq.setHelmet(new ItemStack(Material.valueOf(metal + "_HELMET")));
                eq.setChestplate(new ItemStack(Material.valueOf(metal + "_CHESTPLATE")));
                if (tier >= 2) {
                    eq.setLeggings(new ItemStack(Material.valueOf(metal + "_LEGGINGS")));
                    eq.setBoots(new ItemStack(Material.valueOf(metal + "_BOOTS")));
                }
            }
        }
        // Spawned gear never drops, whatever slot it is in.
        for (EquipmentSlot slot : List.of(
                EquipmentSlot.HAND, EquipmentSlot.OFF_HAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            // Drop chance 0 applies to every slot, including the ones this method left empty.
            eq.setDropChance(slot, 0f);
        }
    }

    // ---- entity lifecycle queries / bookkeeping ---------------------

    String groupOf(Entity e) {
        // Returns null for an entity that carries no group tag.
        return e.getPersistentDataContainer().get(plugin.groupKey, PersistentDataType.STRING);
    }

    String leaderOf(Entity e) {
        return e.getPersistentDataContainer().get(plugin.leaderKey, PersistentDataType.STRING);
    }

    /** Tag a mob spawned from a group by other means (e.g. reinforcements) and track it. */
    void adopt(Entity child, String groupId) {
        // A child of an unknown or already ended group is left untagged and untracked. The tag and
        // the non-persistent flag match what prepare sets on spawned mobs.
        Group g = groups.get(groupId);
        if (g == null) return;
        child.getPersistentDataContainer().set(plugin.groupKey, PersistentDataType.STRING, groupId);
        child.setPersistent(false);
        g.members.add(child);
    }

    /** Called when a tagged entity is gone. */
    void memberGone(Entity e, boolean died) {
        String id = groupOf(e);
        Group g = id == null ? null : groups.get(id);
        // Only the first removal of a member continues, so repeated calls for the same entity do
        // nothing.
        if (g == null || !g.members.remove(e)) return;
        BossBar b = bars.get(id);
        // A bar whose id equals the group id shows the remaining share, so 3 of 6 left gives 0.5.
        if (b != null) b.progress(Math.max(0f, Math.min(1f, (float) g.members.size() / g.total)));
        // While reserved is non-zero the group stays open, so deaths during an in-flight spawn
        // cannot end it before the spawn finishes.
        if (g.members.isEmpty() && g.reserved == 0) {
            endGroup(id, died ? "defeated" : "gone");
        }
    }

    /** Remove every live member of a group right now and report the end. */
    boolean endGroup(String id, String reason) {
        // Removing the entry first makes concurrent ends run once and makes pending tryAnchor
        // tasks see that the group has ended.
        Group g = groups.remove(id);
        if (g == null) return false;
        if (g.timer != null) g.timer.cancel();
        for (Entity e : g.members) {
            // Each entity is removed on its own scheduler, since it may sit in another region.
            e.getScheduler().run(plugin, t -> e.remove(), null);
        }
        g.members.clear();
        endBar(id);
        // The director is told that the group ended and why.
        plugin.link.queue(DirectorLink.event("group_end", null, "group_id", id, "reason", reason));
        return true;
    }

    /** End every group and boss bar; returns how many groups were ended. */
    int veto() {
        int n = 0;
        // The keys are copied because endGroup removes entries from the map while this loop runs.
        for (String id : List.copyOf(groups.keySet())) {
            if (endGroup(id, "vetoed")) n++;
        }
        // Bars left after the group ends, such as those with ids that match no group, are ended
        // here.
        for (String id : List.copyOf(bars.keySet())) endBar(id);
        return n;
    }

    /** Forget every tracked group and boss bar. */
    void forgetAll() {
        // Unlike veto, this removes no entities and queues no group_end events. Bars are hidden
        // directly on the calling thread.
        groups.clear();
        for (BossBar b : bars.values()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                try { p.hideBossBar(b); } catch (RuntimeException ignored) { }
            }
        }
        bars.clear();
    }

    // ---- helpers -----------------------------------------------------

    private Player player(String name) {
        // The lookup is by exact name, so a partial or differently cased name finds no one.
        Player p = Bukkit.getPlayerExact(name);
        return p != null && !plugin.isOptedOut(p) ? p : null;
    }

    private List<Player> players(JsonElement targets) {
        if (targets == null) return List.of();
        if (targets.isJsonPrimitive()) {
            // A string target means everyone only when it is "@online"; any other string means no
            // one.
            return targets.getAsString().equals("@online") ? plugin.audience() : List.of();
        }
        List<Player> out = new ArrayList<>();
        // Names that are offline or opted out are dropped. A target that is neither a string nor
        // an array throws, and run reports it as failed.
        for (JsonElement n : targets.getAsJsonArray()) {
            Player p = player(n.getAsString());
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Run fn(player) on each player's own region thread; ok if any was reached. */
    private CompletableFuture<Result> eachPlayer(List<Player> to, Consumer<Player> fn) {
        // An empty recipient list is skipped rather than reported as ok.
        if (to.isEmpty()) return done(Result.skip("nobody to show it to"));
        List<CompletableFuture<Boolean>> all = new ArrayList<>();
        for (Player p : to) {
            CompletableFuture<Boolean> f = new CompletableFuture<>();
            var task = p.getScheduler().run(plugin, t -> {
                try { fn.accept(p); f.complete(true); }
                catch (RuntimeException e) {
                    plugin.getLogger().warning("action failed for " + p.getName() + ": " + e);
                    f.complete(false);
                }
            }, () -> f.complete(false));
            if (task == null) f.complete(false);
            all.add(f);
        }
        // One reached player is enough: three targets with two gone still report ok.
        return CompletableFuture.allOf(all.toArray(CompletableFuture[]::new))
                .thenApply(v -> all.stream().anyMatch(CompletableFuture::join)
                        ? Result.OK : Result.skip("players left"));
    }

    /**
     * Wraps an immediate result so synchronous handlers fit the future-based flow in run.
     */
    private static CompletableFuture<Result> done(Result r) {
        return CompletableFuture.completedFuture(r);
    }
}
