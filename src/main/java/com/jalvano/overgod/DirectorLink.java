package com.jalvano.overgod;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The WebSocket link to the Director, built on Java's own HttpClient.
 *
 * Handshake: {@code hello} → {@code welcome} (names the gamemaster and the
 * current season). Then the loop: the plugin streams {@code events}; the Director
 * sends a {@code beat} whose actions we {@link Actions run} and report back
 * as {@code results}. {@code host} commands go out and come back as
 * {@code host_ack}; {@code settings} and {@code state} keep pause and season current.
 *
 * Beats are never queued for later: they are handled as they arrive.
 *
 * Reconnect backs off (2s doubling to a minute). Three close codes are treated
 * differently: {@code 4001} (this world now belongs to another server) stops
 * everything until the world is re-linked; {@code 4000} (another server connected
 * with this token) waits at least a minute; and {@code 1008} (refused, e.g. a bad
 * world-id/token) waits at least five minutes.
 */
final class DirectorLink {

    private static final int PROTOCOL = 1;
    private static final int MAX_QUEUED = 500;

    private static final Gson GSON = new Gson();

    private final OvergodPlugin plugin;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    // One daemon thread does all sending, so sends never overlap.
    private final ExecutorService out = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "overgod-send");
        t.setDaemon(true);
        return t;
    });
    /** Events awaiting flush — listener callbacks enqueue, the 1s timer sends. */
    private final ConcurrentLinkedDeque<JsonObject> events = new ConcurrentLinkedDeque<>();

    private final AtomicBoolean retryScheduled = new AtomicBoolean();
    private volatile WebSocket ws;
    private volatile boolean welcomed;
    /** Deliberate shutdown (no link set, or a permanent refusal): no retries, no beats. */
    private volatile boolean stopped = true;
    /** Why we're not connected, for /overgod status and the console. */
    private volatile String problem = "starting up";
    private volatile int failures;

    // Set by welcome (season also by state); null until the first welcome.
    volatile JsonObject gamemaster;
    volatile JsonObject season;

    /** Bumped on every stop so a superseded connection's callbacks no-op. */
    private volatile int generation;

    DirectorLink(OvergodPlugin plugin) {
        this.plugin = plugin;
        // Flush queued events once a second.
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> flush(), 1, 1, TimeUnit.SECONDS);
    }

    // --- Event vocabulary: one builder, so the schema lives in one place. ---

    static JsonObject event(String kind, String player, Object... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("ts", System.currentTimeMillis());
        if (player != null) o.addProperty("player", player);
        // kv is read as key/value pairs, and a trailing key without a value is ignored. Keys must
        // be Strings or the cast throws. Pairs with a null value are left out of the event.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) continue;
            if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v instanceof JsonElement e) o.add(k, e);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            // Text that parses to a non-object, or fails to parse at all, yields null, and
            // handle() then ignores it.
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The link counts as live only after welcome, not merely once the socket is open. Until then
     * events are held and not flushed.
     */
    boolean connected() { return welcomed && ws != null; }

    /** Why we're not connected right now; empty once live. */
    String problem() { return problem; }

    /** "Season 3, Act IV: <name>" when the season has an act, else "". */
    String actName() {
        JsonObject s = season;
        if (s == null || !s.has("act") || !s.get("act").isJsonObject()) return "";
        JsonObject act = s.getAsJsonObject("act");
        String[] roman = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII"};
        int i = act.has("index") ? act.get("index").getAsInt() : 0;
        // A season without a number is shown as Season 1.
        return "Season " + (s.has("number") ? s.get("number").getAsInt() : 1)
                + ", Act " + roman[Math.max(0, Math.min(7, i))] + ": "
                + OvergodPlugin.str(act, "name");
    }

    void start() {
        stopped = false;
        failures = 0;
        connect();
    }

    /** Closes cleanly, for server shutdown and before a manual restart. */
    void stop() {
        stopped = true;
        // Bumping the generation before clearing ws makes the old connection's onClose, which
        // arrives after sendClose, find itself stale. That close is therefore not treated as a
        // drop to retry.
        generation++;
        // A pending retry belongs to the old generation and will do nothing, so a drop of the
        // next connection may schedule its own.
        retryScheduled.set(false);
        WebSocket w = ws;
        ws = null;
        welcomed = false;
        // The close is not waited for. orTimeout only bounds how long the returned stage stays
        // pending.
        if (w != null) w.sendClose(WebSocket.NORMAL_CLOSURE, "plugin stopping")
                .orTimeout(2, TimeUnit.SECONDS);
    }

    void restart() {
        stop();
        start();
    }

    private void connect() {
        if (stopped) return;
        FileConfiguration c = plugin.getConfig();
        String url = c.getString("director-url");
        String worldId = c.getString("world-id", "");
        // Without both a world-id and a token there is nothing to authenticate with. No retry is
        // scheduled, so start() or restart() has to be called again after linking.
        if (worldId.isBlank() || c.getString("token", "").isBlank()) {
            problem = "Not linked yet: create a world on the dashboard, then /overgod link <code>.";
            plugin.getLogger().info(problem);
            return;
        }
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            problem = "director-url in config.yml isn't a valid address.";
            plugin.getLogger().warning(problem);
            return;
        }

        // The listener is tied to the generation current at connect time. Any later stop() makes
        // all of its callbacks no-ops, which includes those of a socket that opens late.
        Conn listener = new Conn(generation);
        http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(uri, listener)
                .whenComplete((w, err) -> {
                    // Only the failure to open is handled here. Once a socket exists, its onClose
                    // and onError callbacks drive the reconnect.
                    if (err != null && listener.current())
                        dropped("can't reach the Director at " + url, 0);
                });
    }

    private void dropped(String why, long minDelaySeconds) {
        ws = null;
        welcomed = false;
        // The reason is what /overgod status and the console show.
        problem = why.isEmpty() ? problem
                : Character.toUpperCase(why.charAt(0)) + why.substring(1) + ".";
        if (stopped) return;
        // Only one retry may be pending at a time. A failed connect can report through both
        // onError and onClose, and without this guard each report would schedule its own reconnect
        // and double the backoff count.
        if (!retryScheduled.compareAndSet(false, true)) return;
        failures++;
        // Backoff delay in seconds is 2^failures, capped at exponent 6 (64) and then at 60, and
        // never below minDelaySeconds. The first failure gives 2s, the third 8s, the sixth and
        // later 60s; a 1008 close raises it to 300s.
        long delay = Math.max(minDelaySeconds, Math.min(60, 1L << Math.min(failures, 6)));
        // The warning is logged on the first failure, on every tenth, and on any forced long wait,
        // so a long outage doesn't flood the console.
        if (failures == 1 || failures % 10 == 0 || minDelaySeconds > 0)
            plugin.getLogger().warning(problem + " Retrying in " + delay + "s.");
        // The generation is captured now so a retry that fires after stop() or restart() sees a
        // newer generation and does nothing, instead of opening a second socket.
        int gen = generation;
        Bukkit.getAsyncScheduler().runDelayed(plugin, t -> {
            // A stale retry leaves the flag alone: stop() cleared it, and it may be a newer one's.
            if (gen != generation) return;
            retryScheduled.set(false);
            connect();
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Sends one JSON message. Fire-and-forget — safe from any thread. Results and
     * host operations share this single path, so nothing can interleave into a
     * WebSocket message.
     */
    void send(JsonObject msg) {
        String text = GSON.toJson(msg);
        out.execute(() -> {
            WebSocket w = ws;
            if (w == null) return;
            try {
                // sendText rejects overlapping sends; this executor serialises,
                // but bound the wait so a wedged socket can't stall the queue.
                w.sendText(text, true).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                // The read loop's onError/onClose owns reconnect; just give up on
                // this socket so it gets there.
                w.abort();
            }
        });
    }

    /** Queue a world event for the next flush. Called from listener callbacks. */
    void queue(JsonObject event) {
        events.add(event);
        while (events.size() > MAX_QUEUED) events.pollFirst();
    }

    private void flush() {
        // While not welcomed, nothing is sent. Events stay queued, bounded by queue(), until the
        // link is live again.
        if (!connected() || events.isEmpty()) return;
        JsonArray batch = new JsonArray();
        JsonObject e;
        while (batch.size() < MAX_QUEUED && (e = events.pollFirst()) != null) batch.add(e);
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "events");
        msg.add("events", batch);
        send(msg);
    }

    /** Sends a host command; the Director answers with a host_ack. */
    void host(String op, String value, String by) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "host");
        msg.addProperty("op", op);
        if (value != null) msg.addProperty("value", value);
        msg.addProperty("by", by);
        send(msg);
    }

    private final class Conn implements WebSocket.Listener {
        private final int gen;
        /**
         * Text frames can arrive in pieces. They are collected here until the frame marked last,
         * then handled as one message.
         */
        private final StringBuilder partial = new StringBuilder();

        Conn(int gen) { this.gen = gen; }

        boolean current() { return gen == generation && !stopped; }

        @Override
        public void onOpen(WebSocket webSocket) {
            // A socket that finishes opening after stop() or a newer connect is discarded without
            // saying hello.
            if (!current()) {
                webSocket.abort();
                return;
            }
            opened(webSocket);
            // The listener asks for one message at a time. Each callback requests the next one, so
            // messages are handled strictly in order.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                String text = partial.toString();
                partial.setLength(0);
                if (current()) {
                    try {
                        handle(text);
                    } catch (RuntimeException e) {
                        // One bad message must not kill the link.
                        plugin.getLogger().warning("Bad message from the Director: " + e);
                    }
                }
            }
            // The next message is requested even when this one was stale or failed, so the read
            // loop never stalls.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
            if (current()) closed(code, reason);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            if (current()) dropped("connection error: " + error.getClass().getSimpleName(), 0);
        }
    }

    private void opened(WebSocket webSocket) {
        // ws is set before hello is sent, because send() drops any message while ws is null.
        ws = webSocket;
        FileConfiguration c = plugin.getConfig();
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        hello.addProperty("protocol", PROTOCOL);
        hello.addProperty("world_id", c.getString("world-id", ""));
        hello.addProperty("token", c.getString("token", ""));
        JsonObject adapter = new JsonObject();
        adapter.addProperty("name", "overgod-paper");
        adapter.addProperty("version", plugin.getPluginMeta().getVersion());
        adapter.addProperty("mc_version", Bukkit.getMinecraftVersion());
        hello.add("adapter", adapter);
        JsonArray online = new JsonArray();
        for (Player p : Bukkit.getOnlinePlayers()) online.add(p.getName());
        hello.add("online", online);
        JsonArray optedOut = new JsonArray();
        // The opted-out list in hello is capped at 500 names.
        plugin.optedOutNames().stream().limit(500).forEach(optedOut::add);
        hello.add("opted_out", optedOut);
        send(hello);
    }

    private void closed(int code, String reason) {
        switch (code) {
            case 1008 -> {
                // Refused (e.g. wrong world-id/token): retrying soon won't help.
                dropped(reason.equals("auth") ? "the Director rejected world-id/token"
                        : "the Director refused the connection (" + reason + ")", 300);
            }
            case 4001 -> {
                // This world now belongs to another server: stop until it's re-linked.
                stopped = true;
                ws = null;
                welcomed = false;
                problem = "This world was linked to a different server. Run /overgod link <code> to take it back.";
                plugin.getLogger().warning(problem);
            }
            case 4000 -> dropped("another server connected with this world's token", 60);
            default -> dropped("lost the Director (" + code + (reason.isEmpty() ? "" : " " + reason) + ")", 0);
        }
    }

    private void handle(String text) {
        JsonObject m = parse(text);
        if (m == null) return;
        switch (OvergodPlugin.str(m, "type")) {
            case "welcome" -> {
                welcomed = true;
                failures = 0;
                problem = "";
                gamemaster = m.getAsJsonObject("gamemaster");
                season = m.getAsJsonObject("season");
                applySettings(m.getAsJsonObject("settings"));
                plugin.getLogger().info("Connected to the Director: "
                        + OvergodPlugin.str(gamemaster, "name") + " (" + OvergodPlugin.str(gamemaster, "id") + "), "
                        + actName());
            }
            case "beat" -> {
                String beatId = OvergodPlugin.str(m, "beat_id");
                // The results are sent whenever the actions complete. If the socket has been
                // replaced by then, they go to the current ws, or are dropped if there is none.
                plugin.actions.run(m.getAsJsonArray("actions")).thenAccept(results -> {
                    JsonObject r = new JsonObject();
                    r.addProperty("type", "results");
                    r.addProperty("beat_id", beatId);
                    r.add("results", results);
                    send(r);
                });
            }
            case "ping" -> {
                JsonObject pong = new JsonObject();
                pong.addProperty("type", "pong");
                // The Director's own ts is echoed back unchanged.
                pong.add("ts", m.get("ts"));
                send(pong);
            }
            case "settings" -> applySettings(m.getAsJsonObject("settings"));
            case "state" -> {
                if (m.has("season")) season = m.getAsJsonObject("season");
            }
            case "host_ack" -> {
                // The settings carried by the ack are applied before admins are told, so the pause
                // state already matches the message.
                applySettings(m.getAsJsonObject("settings"));
                // Report the ack's result to admins, on the global region thread.
                String result = OvergodPlugin.str(m, "result");
                String op = OvergodPlugin.str(m, "op");
                JsonObject s = m.getAsJsonObject("settings");
                // Any result other than "ok" is shown verbatim. An op that is neither set_cruelty
                // nor pause is reported as a resume.
                String said = !result.equals("ok") ? result
                        : op.equals("set_cruelty") ? "cruelty is now " + OvergodPlugin.str(s, "cruelty") + "."
                        : op.equals("pause") ? "the Director paused this world."
                        : "the Director resumed this world.";
                Bukkit.getGlobalRegionScheduler().run(plugin,
                        t -> plugin.tellAdmins(OvergodPlugin.tag(said, result.equals("ok")
                                ? NamedTextColor.YELLOW : NamedTextColor.RED)));
            }
            case "error" -> {
                problem = "Director: " + OvergodPlugin.str(m, "message") + ".";
                plugin.getLogger().warning(problem);
            }
            default -> { /* unknown type: ignore */ }
        }
    }

    private void applySettings(JsonObject s) {
        // Settings without "paused" leave the current pause state as it is.
        if (s == null || !s.has("paused")) return;
        plugin.actions.paused = s.get("paused").getAsBoolean();
    }
}
