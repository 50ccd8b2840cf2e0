/*
 * Drives the /overgod and /pray commands through the server's dispatcher and checks what players
 * and the console are shown, which messages reach the Director, and what config.yml and
 * players.yml hold afterwards. Each test begins with the plugin enabled and pointed at the
 * Director but not linked, so link() is what connects it. Tests that restart call server.stop()
 * and then start(), and both reuse the same temporary directory. Saved config, tokens and opt-outs
 * therefore carry over to the new plugin instance.
 */
package com.jalvano.overgod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginTest {

    @Test
    void enableWritesConfigAndLinksAndDisableClosesAndHidesBars() throws Exception {
        // The file is read before any link: it already holds the default max-overgod-entities line
        // that the enabled plugin wrote into plugins/Overgod.
        Path cfg = dir.resolve("plugins/Overgod/config.yml");
        assertTrue(Files.readString(cfg).contains("max-overgod-entities: 40"));
        link();
        server.stop();
        start(); // a restart reconnects with the saved world-id and token
        await(() -> plugin.link.connected(), "the link after a restart");
        Player alice = server.join("alice");
        // A first join sends the notice that names /overgod optout; WatcherTest checks that a
        // second join does not.
        assertTrue(saw(alice, "/overgod optout"), "the Watcher showed the first-join notice");
        beat("[{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"b\",\"text\":\"Siege\"}]");
        await(() -> !alice.bossBars.isEmpty(), "the bar");
        // The asserts run straight after stop() without await, so disabling the plugin has to
        // close the link and take the bar off online players.
        server.stop();
        assertFalse(plugin.link.connected());
        assertTrue(alice.bossBars.isEmpty());
    }

    @Test
    void linkSavesTheTokenAndAWrongCodeIsRefused() throws Exception {
        // nope42 is not a code the Director issued, and its refusal arrives asynchronously, so it
        // is awaited rather than checked at once.
        console("/overgod link nope42");
        await(() -> consoleSaw("didn't accept that code: unknown or used link code."), "the refusal");
        link();
        String saved = Files.readString(dir.resolve("plugins/Overgod/config.yml"));
        // (?s) lets .* cross the file's line breaks, so the token line can sit anywhere; \w{24}
        // expects a token of exactly 24 word characters.
        assertTrue(saved.contains("world-id: " + director.worldId) && saved.matches("(?s).*token: \\w{24}.*"));
        // received() only sees messages since this test's mark, so get(0) is the hello sent by
        // this link.
        assertEquals(director.worldId, OvergodPlugin.str(received("hello").get(0), "world_id"));
    }

    @Test
    void statusAboutAndTabCompletion() throws Exception {
        Player alice = server.join("alice");
        // A bare /overgod prints the status; before a link it explains that the world is not
        // linked.
        console("/overgod");
        assertTrue(consoleSaw("is not connected. Not linked yet:"));
        link();
        run(alice, "/overgod status");
        assertTrue(saw(alice, "is watching. Morwen runs this world, Season 1, Act I: The Quiet."));
        assertTrue(saw(alice, "Active events: 0 (0 of 40 mobs)") && saw(alice, "You: in the story"));
        run(alice, "/overgod about");
        assertTrue(saw(alice, "Overgod v1.0.0") && saw(alice, OvergodPlugin.DISCLAIMER));

        // Completion depends on the sender. Alice is not an op and gets only the four player
        // subcommands. The console's prefix c matches cruelty, an admin subcommand, and its
        // argument lists the three levels in order.
        assertEquals(List.of("status", "optout", "optin", "about"), server.tabComplete(alice, "/overgod "));
        assertEquals(List.of("cruelty"), server.tabComplete(server.getConsoleSender(), "/overgod c"));
        assertEquals(List.of("gentle", "fair", "ruthless"), server.tabComplete(alice, "/overgod cruelty "));
    }

    @Test
    void optOutIsKeptAcrossRestartsAndToldToTheDirector() throws Exception {
        link();
        Player alice = server.join("alice");
        run(alice, "/overgod optout");
        // The second optout takes the already-opted-out branch rather than sending a second event.
        run(alice, "/overgod optout");
        assertTrue(saw(alice, "already leaves you alone."));
        // The console has no UUID to store, so opting out is refused for it.
        console("/overgod optout");
        assertTrue(consoleSaw("Only players can opt out."));
        assertTrue(awaitEvent("optout").get("opted_out").getAsBoolean());
        // players.yml stores the UUID mapped to the name, and that entry is what isOptedOut reads
        // back after the restart below.
        assertTrue(Files.readString(dir.resolve("plugins/Overgod/players.yml")).contains(alice.getUniqueId() + ": alice"));

        server.stop();
        start();
        Player again = server.join("alice");
        assertTrue(plugin.isOptedOut(again));
        run(again, "/overgod optin");
        assertTrue(saw(again, "sees you again."));
        assertFalse(plugin.isOptedOut(again));
    }

    @Test
    void optInShowsBarsAgain() throws Exception {
        link();
        Player alice = server.join("alice");
        beat("[{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"b\",\"text\":\"Siege\"}]");
        await(() -> alice.bossBars.size() == 1, "the bar");
        // The checks after optout and optin run without await: the bars are hidden and shown again
        // at once, from the set of bars still up.
        run(alice, "/overgod optout");
        assertTrue(alice.bossBars.isEmpty());
        run(alice, "/overgod optin");
        assertEquals(1, alice.bossBars.size());
    }

    @Test
    void prayIsBroadcastAndSent() throws Exception {
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        // Before a link the prayer is answered locally and nothing reaches the Director.
        run(alice, "/pray hello");
        assertTrue(saw(alice, "can't hear you right now."));
        link();
        // The § colour code is cleaned out of both the broadcast and the text in the pray event.
        run(alice, "/pray hear §cme");
        assertTrue(saw(bob, "✦ alice prays: hear me") && consoleSaw("✦ alice prays: hear me"));
        assertEquals("hear me", OvergodPlugin.str(awaitEvent("pray"), "text"));
        // /pray with no words shows the usage line.
        run(bob, "/pray");
        assertTrue(saw(bob, "/pray <message>"));
    }

    @Test
    void prayRules() throws Exception {
        link();
        Player alice = server.join("alice");
        // A 300-character prayer is cut to 256 characters before it is sent.
        run(alice, "/pray " + "a".repeat(300));
        assertEquals(256, OvergodPlugin.str(awaitEvent("pray"), "text").length());
        // A second prayer from the same player inside the cooldown is refused, and the reply
        // reports the wait.
        run(alice, "/pray again");
        assertTrue(saw(alice, "is ignoring you. Wait 20s."));

        Player bob = server.join("bob");
        // The §l code cleans to an empty prayer, which counts as no message.
        run(bob, "/pray §l");
        assertTrue(saw(bob, "/pray <message>"), "a prayer that cleans to nothing shows the usage");
        run(bob, "/pray now");
        assertTrue(saw(bob, "bob prays: now"), "an empty prayer does not start the cooldown");
        Player carol = server.join("carol");
        run(carol, "/overgod optout");
        run(carol, "/pray hi");
        assertTrue(saw(carol, "can't hear you while you're opted out."));

        // The quotes make YAML read off as a string rather than a boolean; config() then restarts,
        // so dave joins a fresh server.
        config("chat-mode", "\"off\"");
        Player dave = server.join("dave");
        run(dave, "/pray hi");
        assertTrue(saw(dave, "isn't listening on this server."));
    }

    @Test
    void pauseAndResumeGoToTheHostAndAreAcknowledged() throws Exception {
        link();
        // op() marks the player as an op, so admin gets the pause acknowledgement and alice, not
        // an op, does not.
        Player admin = op("admin");
        Player alice = server.join("alice");
        run(alice, "/overgod pause");
        assertTrue(saw(alice, "You need overgod.admin for that."));
        console("/overgod pause");
        await(() -> saw(admin, "the Director paused this world."), "the ack");
        assertFalse(saw(alice, "paused this world"));
        // While the host pause is on, every beat action is skipped with this reason and nothing
        // reaches players.
        assertEquals("skipped paused by host", status(beat("[{\"type\":\"chat\",\"targets\":\"@online\",\"text\":\"x\"}]"), 0));
        assertFalse(saw(alice, "x"));
        run(admin, "/overgod resume");
        await(() -> saw(admin, "the Director resumed this world."), "the ack");
        assertEquals("ok", status(beat("[{\"type\":\"chat\",\"targets\":\"@online\",\"text\":\"x\"}]"), 0));
        // Both host requests reach the Director in the order they were run.
        assertEquals(List.of("pause", "resume"), received("host").stream().map(h -> OvergodPlugin.str(h, "op")).toList());
    }

    @Test
    void crueltyIsSentWhenConnected() throws Exception {
        // Without a link the command is refused locally instead of being queued.
        console("/overgod cruelty fair");
        assertTrue(consoleSaw("isn't connected, so the Director can't change cruelty."));
        link();
        // An unknown level shows the usage; the next line shows that the level is matched without
        // regard to case.
        console("/overgod cruelty cruel");
        assertTrue(consoleSaw("/overgod cruelty <gentle|fair|ruthless>"));
        console("/overgod cruelty RUTHLESS");
        await(() -> consoleSaw("cruelty is now ruthless."), "the ack");
    }

    @Test
    void reloadRereadsConfigAndRestartsTheLink() throws Exception {
        link();
        Path cfg = dir.resolve("plugins/Overgod/config.yml");
        // The plain replace needs the default lines exactly as written; if either is missing the
        // file stays unchanged and the asserts below fail.
        Files.writeString(cfg, Files.readString(cfg).replace("chat-mode: commands", "chat-mode: full")
                .replace("max-overgod-entities: 40", "max-overgod-entities: 7"));
        // The hello count is taken first, so exactly one more hello proves the reload opened a new
        // connection.
        int hellos = received("hello").size();
        console("/overgod reload");
        assertTrue(consoleSaw("reloaded config.yml and reconnected."));
        assertEquals("full", plugin.chatMode);
        assertEquals(7, plugin.maxEntities);
        await(() -> received("hello").size() == hellos + 1 && plugin.link.connected(), "the new link");
    }

    @Test
    void configClampsAndBadSafeZones() throws Exception {
        // 500 clamps to 200, -3 clamps to 0 and the unknown chat mode falls back to commands. The
        // zone with a non-numeric x is dropped with a warning. The zone with no world is kept,
        // with the world read as the string null.
        config("max-overgod-entities", 500, "safe-zone-radius", -3, "chat-mode", "loud",
                "safe-zones", "[{world: world, x: 1, z: 2, radius: 3}, {world: world, x: oops}, {x: 4, z: 5, radius: 6}]");
        assertEquals(200, plugin.maxEntities);
        assertEquals(0, plugin.safeZoneRadius);
        assertEquals("commands", plugin.chatMode);
        assertEquals(List.of(new OvergodPlugin.SafeZone("world", 1, 2, 3), new OvergodPlugin.SafeZone("null", 4, 5, 6)),
                plugin.safeZones);
        assertTrue(server.printed.stream().anyMatch(l -> l.contains("Ignoring a bad safe-zones entry")));
        // A negative cap clamps up to 0.
        config("max-overgod-entities", -5);
        assertEquals(0, plugin.maxEntities);
    }
}
