// Stand-in for the remote Director, which cannot be had here: one world, link codes, the plugin's
// WebSocket protocol (hello/welcome, events, beats and results, host and host_ack), on one port
// bound to localhost. Typed lines (see the README) send beats and messages; tests use it in-process.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Director {
    /** Every message received from a server, in order. */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    public final String worldId;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> authed = ConcurrentHashMap.newKeySet();
    private final AtomicInteger beats = new AtomicInteger();
    private final JsonObject settings = new JsonObject();
    private final Javalin app;
    private volatile String token;
    private volatile WsContext live;

    public Director(int port) {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        worldId = "world-" + random(6).toLowerCase();
        settings.addProperty("paused", false);
        settings.addProperty("cruelty", "fair");
        app = Javalin.create(c -> {
            c.showJavalinBanner = false;
            c.jetty.modifyWebSocketServletFactory(f -> f.setIdleTimeout(Duration.ofHours(1)));
        });
        app.post("/api/link", this::link);
        app.ws("/", ws -> {
            ws.onMessage(ctx -> message(ctx, ctx.message()));
            ws.onClose(ctx -> authed.remove(ctx.sessionId()));
        });
        app.start("127.0.0.1", port);
    }

    public int port() { return app.port(); }

    /** A fresh one-time link code for this world. */
    public String code() {
        String c = random(6);
        codes.add(c);
        return c;
    }

    private static String random(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
        return b.toString();
    }

    private synchronized void link(Context ctx) {
        JsonObject out = new JsonObject();
        JsonElement code = parse(ctx.body()).get("code");
        if (code != null && codes.remove(code.getAsString())) {
            token = random(24);
            out.addProperty("world_id", worldId);
            out.addProperty("token", token);
            System.out.println("linked " + worldId);
            close(4001, "relinked");
        } else {
            ctx.status(404);
            out.addProperty("error", "unknown or used link code");
        }
        ctx.contentType("application/json").result(out.toString());
    }

    private synchronized void message(WsContext ctx, String text) {
        System.out.println("<- " + text);
        JsonObject m = parse(text);
        received.add(m);
        if (!authed.contains(ctx.sessionId())) {
            if (str(m, "type").equals("hello") && str(m, "protocol").equals("1") && str(m, "world_id").equals(worldId)
                    && token != null && str(m, "token").equals(token)) {
                close(4000, "another server connected");
                authed.add(ctx.sessionId());
                live = ctx;
                JsonObject welcome = parse("{\"type\":\"welcome\",\"gamemaster\":{\"id\":\"gm-1\",\"name\":\"Morwen\"},"
                        + "\"season\":{\"number\":1,\"act\":{\"index\":0,\"name\":\"The Quiet\"}}}");
                welcome.add("settings", settings);
                ctx.send(welcome.toString());
            } else {
                ctx.closeSession(1008, "auth");
            }
            return;
        }
        if (!str(m, "type").equals("host")) return;
        String op = str(m, "op");
        String value = str(m, "value");
        String result = "ok";
        switch (op) {
            case "pause", "resume" -> settings.addProperty("paused", op.equals("pause"));
            case "set_cruelty" -> {
                if (List.of("gentle", "fair", "ruthless").contains(value)) settings.addProperty("cruelty", value);
                else result = "unknown cruelty " + value;
            }
            default -> result = "unknown op " + op;
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("type", "host_ack");
        ack.addProperty("op", op);
        ack.addProperty("result", result);
        ack.add("settings", settings);
        ctx.send(ack.toString());
    }

    /** Sends the actions as a beat to the live connection; returns its beat_id. */
    public String beat(JsonArray actions) {
        JsonObject b = new JsonObject();
        b.addProperty("type", "beat");
        b.addProperty("beat_id", "beat-" + beats.incrementAndGet());
        b.add("actions", actions);
        send(b);
        return b.get("beat_id").getAsString();
    }

    public synchronized void send(JsonObject message) {
        if (live == null) System.out.println("no live connection");
        else live.send(message.toString());
    }

    /** Closes the live connection with that code. */
    public synchronized void close(int code, String reason) {
        WsContext w = live;
        live = null;
        if (w != null) w.closeSession(code, reason);
    }

    public void stop() { app.stop(); }

    private static JsonObject parse(String text) {
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    public static void main(String[] args) throws Exception {
        Director d = new Director(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Director stand-in on 127.0.0.1:" + d.port() + ", world " + d.worldId + ", link code " + d.code());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            try {
                if (line.equals("code")) System.out.println("link code " + d.code());
                else if (line.startsWith("[")) System.out.println("sent " + d.beat(JsonParser.parseString(line).getAsJsonArray()));
                else if (line.startsWith("{")) d.send(parse(line));
                else if (line.startsWith("close ")) {
                    String[] w = line.split(" ", 3);
                    d.close(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
                } else if (!line.isEmpty()) System.out.println("lines: code | [beat actions] | {message} | close <code> [reason]");
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        d.stop();
    }
}
