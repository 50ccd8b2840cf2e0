/*
 * Shared base for the plugin tests. One Director is started per test class on a free port and
 * shared through a static field. Each test gets a new temporary directory, server and plugin
 * instance. mark holds how many messages the Director had before the test began, so received,
 * events, awaitEvent and beat see only this test's traffic. Settings are changed by editing
 * config.yml and restarting, and anything asynchronous is waited for by polling in await.
 */
package com.jalvano.overgod;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Director;

/**
 * Runs the plugin as the server loads it (the real plugin.yml and config.yml) on the Paper
 * stand-in, with config.yml pointed at an in-process Director stand-in.
 */
abstract class PluginTest {

    static Director director;
    @TempDir Path dir;
    Server server;
    OvergodPlugin plugin;
    /**
     * Index into director.received where this test's messages begin.
     */
    private int mark;

    @BeforeAll
    static void startDirector() { director = new Director(0); }

    @AfterAll
    static void stopDirector() { director.stop(); }

    @BeforeEach
    void setUp() throws Exception {
        // mark is taken before start(), so a hello sent during enable still counts for this test.
        mark = director.received.size();
        start();
        // config() rewrites director-url to this Director's port and restarts, so every test runs
        // on the second plugin started in its directory.
        config("director-url", "ws://127.0.0.1:" + director.port() + "/");
    }

    @AfterEach
    void tearDown() throws Exception { server.stop(); }

    void start() throws Exception {
        server = new Server(dir.resolve("plugins").toFile(), System.out);
        // Each start swaps in the new server, so static Bukkit calls reach the current one.
        Bukkit.setServer(server);
        PluginManager pm = server.getPluginManager();
        // Loading and enabling go through server.sync, which hands back the enabled plugin.
        plugin = server.sync(() -> {
            var p = pm.loadPlugin(PluginTest.class.getClassLoader());
            pm.enablePlugin(p);
            return (OvergodPlugin) p;
        });
    }

    /** Edits top-level keys of config.yml as an admin would, then restarts the server. */
    void config(Object... keyValues) throws Exception {
        Path f = dir.resolve("plugins/Overgod/config.yml");
        String text = Files.readString(f);
        // Arguments come in key and value pairs. Each replaces the whole line that starts with
        // key:, so only top-level keys match and an absent key changes nothing. Values are written
        // as given, so a string that needs quotes must carry them.
        for (int i = 0; i < keyValues.length; i += 2)
            text = text.replaceAll("(?m)^" + keyValues[i] + ":.*$", keyValues[i] + ": " + keyValues[i + 1]);
        Files.writeString(f, text);
        // The plugin reads config.yml when it is enabled, so the edit takes effect only through
        // this restart.
        server.stop();
        start();
    }

    void link() throws Exception {
        console("/overgod link " + director.code());
        // link() returns only once the plugin reports a connection, so callers can send beats
        // right after.
        await(() -> plugin.link.connected(), "the link");
    }

    void console(String line) throws Exception { server.dispatchCommand(server.getConsoleSender(), line); }

    void run(Player p, String line) throws Exception { server.dispatchCommand(p, line); }

    Player op(String name) throws Exception {
        Player p = server.join(name);
        p.op = true;
        return p;
    }

    boolean consoleSaw(String text) {
        // Only lines prefixed [console] count, which keeps player messages and log lines out.
        return server.printed.stream().anyMatch(l -> l.startsWith("[console]") && l.contains(text));
    }

    static boolean saw(Player p, String text) { return p.seen.stream().anyMatch(s -> s.contains(text)); }

    /** Messages the Director received during this test. */
    List<JsonObject> received(String type) {
        // The snapshot keeps mark and size consistent while messages keep arriving.
        List<JsonObject> all = List.copyOf(director.received);
        return all.subList(mark, all.size()).stream().filter(m -> OvergodPlugin.str(m, "type").equals(type)).toList();
    }

    List<JsonObject> events(String kind) {
        // Events arrive in batches inside events messages; they are flattened in arrival order and
        // filtered by kind.
        return received("events").stream().flatMap(m -> m.getAsJsonArray("events").asList().stream())
                .map(e -> e.getAsJsonObject()).filter(e -> OvergodPlugin.str(e, "kind").equals(kind)).toList();
    }

    JsonObject awaitEvent(String kind) throws InterruptedException {
        await(() -> !events(kind).isEmpty(), kind + " event");
        return events(kind).get(0);
    }

    /** Sends a beat and returns its results, as the Director gets them. */
    JsonArray beat(String actions) throws InterruptedException {
        // director.beat returns the beat id, and the matching results message is found by beat_id.
        String id = director.beat(JsonParser.parseString(actions).getAsJsonArray());
        await(() -> received("results").stream().anyMatch(r -> OvergodPlugin.str(r, "beat_id").equals(id)), "results");
        return received("results").stream().filter(r -> OvergodPlugin.str(r, "beat_id").equals(id))
                .findFirst().orElseThrow().getAsJsonArray("results");
    }

    static String status(JsonArray results, int i) {
        JsonObject r = results.get(i).getAsJsonObject();
        // Joins status and reason, so skipped with the reason title cooldown reads as skipped
        // title cooldown.
        return OvergodPlugin.str(r, "status") + (r.has("reason") ? " " + OvergodPlugin.str(r, "reason") : "");
    }

    /**
     * Three zombies plus a husk leader named Gor, so a successful spawn tags four mobs.
     */
    static final String SPAWN = "[{\"type\":\"spawn_group\",\"group_id\":\"g\",\"mob\":\"zombie\",\"count\":3,"
            + "\"near_player\":\"alice\",\"min_dist\":6,\"max_dist\":12,\"despawn_after_s\":600,"
            + "\"leader\":{\"mob\":\"husk\",\"name\":\"Gor\",\"gear_tier\":2}}]";

    Player alice;

    /**
     * Links first, then joins alice and puts her at height 64 on the given x and z.
     */
    Player aliceAt(double x, double z) throws Exception {
        link();
        alice = server.join("alice");
        alice.location = new Location(alice.getWorld(), x, 64, z);
        return alice;
    }

    List<Entity> tagged() {
        // Tagged means groupOf returns a group id, counted over alice's world only.
        return alice.getWorld().entities.stream().filter(e -> plugin.actions.groupOf(e) != null).toList();
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 20 ms and fails the test after 40 seconds, naming what it waited for.
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
