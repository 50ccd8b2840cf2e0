/*
 * Exercises Watcher's handlers through real server events. Group members are killed and the test
 * checks the mob_killed events, the fall of a boss bar that shares the group's id, and the group's
 * end. It also covers slimes splitting into the group, and the join, leave and chat events
 * together with the first-join notice.
 */
package com.jalvano.overgod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.junit.jupiter.api.Test;

class WatcherTest extends PluginTest {

    void kill(Entity e, Player by) throws Exception {
        // sync needs a value-returning lambda, so the kill returns null.
        server.sync(() -> {
            ((LivingEntity) e).kill(by);
            return null;
        });
    }

    @Test
    void deathsAreReportedLowerTheBarAndEndTheGroup() throws Exception {
        aliceAt(300, 300);
        Player bob = server.join("bob");
        run(bob, "/overgod optout");
        // Two followers plus the leader make three members.
        beat(SPAWN.replace("\"count\":3", "\"count\":2"));
        beat("[{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"g\",\"text\":\"Band\"}]");
        Entity leader = tagged().stream().filter(e -> plugin.actions.leaderOf(e) != null).findFirst().orElseThrow();
        List<Entity> followers = tagged().stream().filter(e -> e != leader).toList();

        kill(followers.get(0), alice);
        JsonObject killed = awaitEvent("mob_killed");
        assertEquals("g", OvergodPlugin.str(killed, "group_id"));
        assertEquals("alice", OvergodPlugin.str(killed, "player"));
        assertFalse(killed.has("leader"));
        // Two of three members left gives a progress of 2/3, printed as the float 0.6666667.
        await(() -> saw(alice, "bossbar progress: Band 0.6666667"), "the lower bar");

        kill(leader, bob);
        await(() -> events("mob_killed").size() == 2, "the leader's death");
        assertEquals("Gor", OvergodPlugin.str(events("mob_killed").get(1), "leader"));
        assertFalse(events("mob_killed").get(1).has("player"), "an opted-out killer is not named");
        // The leader's death alone does not end the group while a follower still lives.
        assertTrue(events("group_end").isEmpty());
        // A kill with no player still counts toward defeating the group.
        kill(followers.get(1), null);
        assertEquals("defeated", OvergodPlugin.str(awaitEvent("group_end"), "reason"));
        await(() -> alice.bossBars.isEmpty(), "the bar to end");
    }

    @Test
    void splitSlimesJoinTheGroupAndTheTimerEndsIt() throws Exception {
        aliceAt(300, 300);
        beat("[{\"type\":\"spawn_group\",\"group_id\":\"s\",\"mob\":\"slime\",\"count\":2,\"near_player\":\"alice\","
                + "\"min_dist\":6,\"max_dist\":12,\"despawn_after_s\":1}]");
        // The killed slime splits, and the test expects three tagged slimes afterwards: the other
        // parent plus two adopted children.
        kill(tagged().get(0), alice);
        assertEquals(3, tagged().size());
        // liveCount matches the tagged count, so adopted children are counted as members.
        assertEquals(3, plugin.actions.liveCount());
        assertTrue(tagged().stream().allMatch(e -> ((Slime) e).getSize() <= 2));
        // despawn_after_s of 1 makes the timer end the group within a second.
        assertEquals("timed_out", OvergodPlugin.str(awaitEvent("group_end"), "reason"));
        await(() -> tagged().isEmpty(), "the timed-out group to go");
    }

    @Test
    void joinLeaveChatAndTheFirstJoinNotice() throws Exception {
        config("chat-mode", "full");
        link();
        Player alice = server.join("alice");
        Player bob = server.join("bob");
        run(bob, "/overgod optout");
        // Bob is opted out, so his chat sends no event even in full mode.
        server.chat(bob, "secret");
        server.chat(alice, "hi §cthere");
        server.quit("bob");
        server.quit("alice");
        Player again = server.join("alice");
        // Alice joins twice and bob once, so three joins; the leaves arrive in the order bob, then
        // alice.
        await(() -> events("join").size() == 3 && events("leave").size() == 2, "join and leave events");
        assertEquals(List.of("bob", "alice"), events("leave").stream().map(e -> OvergodPlugin.str(e, "player")).toList());
        await(() -> !events("chat").isEmpty(), "the chat event");
        assertEquals(1, events("chat").size());
        assertEquals("hi there", OvergodPlugin.str(events("chat").get(0), "text"));
        // again is a new Player object for alice; its seen list lacks the notice because the first
        // join already used it.
        assertFalse(saw(again, "/overgod optout"), "the notice is shown once");

        // config() restarts the server, so the link has to be made again.
        config("chat-mode", "commands");
        link();
        Player carol = server.join("carol");
        server.chat(carol, "hello");
        run(carol, "/pray after the chat");
        awaitEvent("pray"); // events are sent in order, so a chat event would have come first
        assertEquals(1, events("chat").size(), "no chat in chat-mode commands");
    }
}
