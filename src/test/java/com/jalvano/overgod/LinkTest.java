/*
 * Checks the protocol between the plugin and the Director: the hello sent on connect, the replies
 * to ping, state and error messages, and what each close code does to the link. Codes 1011 and
 * 4000 lead to retries. Code 4001 stops the link until the world is linked again. A rejected token
 * waits 300 seconds before retrying.
 */
package com.jalvano.overgod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Director;

class LinkTest extends PluginTest {

    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    @Test
    void helloThenWelcomeAndTheDirectorsMessagesApply() throws Exception {
        // Bob opts out before the link exists, so the hello lists him both as online and as opted
        // out.
        Player bob = server.join("bob");
        run(bob, "/overgod optout");
        link();
        JsonObject hello = received("hello").get(0);
        assertEquals(1, hello.get("protocol").getAsInt());
        assertEquals(plugin.getConfig().getString("token"), OvergodPlugin.str(hello, "token"));
        assertEquals("[\"bob\"]", hello.get("online").toString());
        assertEquals("[\"bob\"]", hello.get("opted_out").toString());

        director.send(json("{\"type\":\"ping\",\"ts\":77}"));
        await(() -> received("pong").stream().anyMatch(p -> p.get("ts").getAsInt() == 77), "the pong");
        director.send(json("{\"type\":\"state\",\"season\":{\"number\":2,\"act\":{\"index\":3,\"name\":\"Ash\"}}}"));
        // The act index is zero-based: index 3 is shown as Act IV.
        await(() -> plugin.link.actName().equals("Season 2, Act IV: Ash"), "the new act");
        director.send(json("{\"type\":\"error\",\"message\":\"slow down\"}"));
        await(() -> plugin.link.problem().equals("Director: slow down."), "the error");
    }

    @Test
    void dropsAreRetriedAndCloseCodesAreExplained() throws Exception {
        link();
        director.close(1011, "restarting");
        // After a 1011 close the problem names the code and reason, and the link reconnects with
        // no command.
        await(() -> plugin.link.problem().equals("Lost the Director (1011 restarting)."), "the drop");
        await(() -> plugin.link.connected(), "the retry");

        director.close(4000, "another server connected");
        await(() -> server.printed.stream().anyMatch(l -> l.endsWith("Another server connected with this world's token. Retrying in 60s.")),
                "the 4000 wait");

        // The 4000 wait is not sat out; a reload reconnects at once.
        console("/overgod reload");
        await(() -> plugin.link.connected(), "the link after a reload");
        director.close(4001, "relinked");
        await(() -> plugin.link.problem().startsWith("This world was linked"), "the 4001 stop");
        console("/overgod status");
        assertTrue(consoleSaw("is not connected. This world was linked to a different server. Run /overgod link <code> to take it back."));

        // config() restarts with a token the Director does not know, so the hello is refused.
        config("token", "stale");
        await(() -> server.printed.stream().anyMatch(l -> l.endsWith("The Director rejected world-id/token. Retrying in 300s.")), "the refusal");
        assertFalse(plugin.link.connected());
        assertEquals(List.of(), received("welcome"));

        // A reload that can't connect while that retry waits still retries on its own.
        int port = director.port();
        director.stop();
        console("/overgod reload");
        await(() -> plugin.link.problem().startsWith("Can't reach the Director"), "the failed reload");
        // director is static, so the replacement is the one that stopDirector shuts down.
        director = new Director(port);
        await(() -> !director.received.isEmpty(), "the retry after the reload");
    }
}
