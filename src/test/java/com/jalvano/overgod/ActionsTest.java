package com.jalvano.overgod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.Test;

class ActionsTest extends PluginTest {

    @Test
    void messageActionsReachPlayersAndReportResults() throws Exception {
        aliceAt(0, 0);
        Player bob = server.join("bob");
        run(bob, "/overgod optout");
        JsonArray r = beat("[{\"type\":\"chat\",\"targets\":\"@online\",\"text\":\"Hi §athere\\u0007\"},"
                + "{\"type\":\"npc_say\",\"targets\":[\"alice\",\"bob\"],\"speaker\":\"Grim\",\"text\":\"Run\"},"
                + "{\"type\":\"title\",\"targets\":[\"alice\"],\"title\":\"Dawn\",\"subtitle\":\"falls\"},"
                + "{\"type\":\"actionbar\",\"targets\":\"@online\",\"text\":\"Hush\"},"
                + "{\"type\":\"sound\",\"targets\":[\"alice\"],\"sound\":\"block.bell.use\"},"
                + "{\"type\":\"sound\",\"targets\":[\"alice\"],\"sound\":\"entity.ghast.scream\"},"
                + "{\"type\":\"chat\",\"targets\":[\"bob\"],\"text\":\"x\"},"
                + "{\"type\":\"give\",\"player\":\"alice\"},"
                + "{\"type\":\"title\",\"targets\":[\"alice\"],\"title\":\"Again\"}]");
        assertEquals(List.of("ok", "ok", "ok", "ok", "ok", "skipped sound not allowed", "skipped nobody to show it to"),
                List.of(status(r, 0), status(r, 1), status(r, 2), status(r, 3), status(r, 4), status(r, 5), status(r, 6)));
        assertTrue(status(r, 7).startsWith("failed java.lang.NullPointerException"));
        assertEquals("skipped title cooldown", status(r, 8));
        for (String s : List.of("chat: ◉ Morwen » Hi there", "chat: ⚔ Grim » Run", "title: Dawn / falls",
                "actionbar: Hush", "sound: minecraft:block.bell.use"))
            assertTrue(alice.seen.contains(s), s);
        assertFalse(saw(bob, "Hi there") || saw(bob, "Run"), "opted-out players get nothing");
    }

    @Test
    void bossBarsAreCappedAndShownToLateJoiners() throws Exception {
        aliceAt(0, 0);
        JsonArray r = beat("[{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"a\",\"text\":\"Siege\",\"progress\":0.5,\"color\":\"blue\"},"
                + "{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"b\"},{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"c\"},"
                + "{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"b\",\"text\":\"Again\"}]");
        assertEquals(List.of("ok", "ok", "skipped two boss bars are already up", "ok"),
                List.of(status(r, 0), status(r, 1), status(r, 2), status(r, 3)));
        await(() -> alice.bossBars.size() == 2, "two bars");
        assertEquals("ok", status(beat("[{\"type\":\"bossbar\",\"op\":\"update\",\"id\":\"a\",\"progress\":3}]"), 0));
        assertTrue(alice.seen.contains("bossbar shown: Siege 0.5 BLUE") && alice.seen.contains("bossbar progress: Siege 1.0"));
        Player bob = server.join("bob");
        assertEquals(2, bob.bossBars.size());
        assertEquals("ok", status(beat("[{\"type\":\"bossbar\",\"op\":\"end\",\"id\":\"a\"}]"), 0));
        await(() -> alice.bossBars.size() == 1 && bob.bossBars.size() == 1, "the end of a bar");
    }

    @Test
    void giveFillsTheInventoryAndDropsTheRest() throws Exception {
        aliceAt(0, 0);
        StringBuilder items = new StringBuilder("{\"item\":\"minecraft:bread\",\"count\":5},{\"item\":\"diamond\",\"count\":500},"
                + "{\"item\":\"TNT\",\"count\":1},{\"item\":\"zombie_spawn_egg\",\"count\":1},{\"item\":\"nothing\",\"count\":1}");
        for (int i = 0; i < 36; i++) items.append(",{\"item\":\"torch\",\"count\":64}");
        assertEquals("ok", status(beat("[{\"type\":\"give\",\"player\":\"alice\",\"items\":[" + items + "]}]"), 0));
        List<String> inv = Arrays.stream(alice.getInventory().slots).filter(Objects::nonNull).map(String::valueOf).toList();
        assertEquals(List.of("bread x5", "diamond x64"), inv.subList(0, 2));
        assertEquals(36, inv.size());
        await(() -> alice.getWorld().entities.stream().filter(e -> e instanceof Item).count() == 2, "two dropped stacks");
        assertEquals("skipped no allowed items", status(beat("[{\"type\":\"give\",\"player\":\"alice\",\"items\":"
                + "[{\"item\":\"tnt\",\"count\":1},{\"item\":\"creeper_spawn_egg\",\"count\":1},{\"item\":\"command block\",\"count\":1}]}]"), 0));
    }

    @Test
    void effectsKeepTheirCaps() throws Exception {
        aliceAt(0, 0);
        JsonArray r = beat("[{\"type\":\"effect\",\"player\":\"alice\",\"effect\":\"speed\",\"seconds\":300,\"amplifier\":9},"
                + "{\"type\":\"effect\",\"player\":\"alice\",\"effect\":\"slowness\",\"seconds\":120,\"amplifier\":9},"
                + "{\"type\":\"effect\",\"player\":\"alice\",\"effect\":\"levitation\",\"seconds\":9},"
                + "{\"type\":\"effect\",\"player\":\"alice\",\"effect\":\"weakness\",\"seconds\":121},"
                + "{\"type\":\"effect\",\"player\":\"alice\",\"effect\":\"poison\",\"seconds\":5}]");
        assertEquals(List.of("ok", "ok", "skipped levitation is capped at 8s", "skipped weakness is capped at 120s",
                "skipped effect not allowed"), List.of(status(r, 0), status(r, 1), status(r, 2), status(r, 3), status(r, 4)));
        assertEquals(List.of("slowness 120s amplifier 1", "speed 300s amplifier 2"),
                alice.effects.values().stream().map(PotionEffect::toString).sorted().toList());
    }

    @Test
    void weatherChangesTheOverworldOnceInFiveMinutes() throws Exception {
        aliceAt(0, 0);
        String rain = "[{\"type\":\"weather\",\"weather\":\"thunder\",\"seconds\":60}]";
        assertEquals("ok", status(beat(rain), 0));
        List<World> worlds = server.getWorlds();
        await(() -> worlds.get(0).isThundering() && worlds.get(0).hasStorm(), "the storm");
        assertFalse(worlds.get(1).hasStorm());
        assertEquals("skipped weather changed recently", status(beat(rain), 0));
    }

    @Test
    void groupsSpawnTaggedAndArmouredAndDespawn() throws Exception {
        aliceAt(300, 300);
        assertEquals("ok", status(beat(SPAWN), 0));
        assertEquals(4, tagged().size());
        Mob leader = (Mob) tagged().stream().filter(e -> "Gor".equals(plugin.actions.leaderOf(e))).findFirst().orElseThrow();
        assertEquals(EntityType.HUSK, leader.getType());
        assertEquals("Gor", leader.getName());
        assertEquals(40, leader.getHealth());
        assertEquals(0, leader.getAttribute(Attribute.SPAWN_REINFORCEMENTS).getBaseValue());
        assertEquals(Material.IRON_BOOTS, leader.getEquipment().items.get(EquipmentSlot.FEET).getType());
        assertEquals(0f, leader.getEquipment().dropChances.get(EquipmentSlot.HEAD));
        for (Entity e : tagged()) {
            Location l = e.getLocation();
            assertEquals(64, l.getY());
            assertTrue(Math.hypot(l.getX() - 300, l.getZ() - 300) < 17, "near alice");
            assertEquals(alice, ((Mob) e).getTarget());
        }
        console("/overgod status");
        assertTrue(consoleSaw("Active events: 1 (4 of 40 mobs)"));
        assertEquals("skipped group already exists", status(beat(SPAWN), 0));
        assertEquals("ok", status(beat("[{\"type\":\"despawn\",\"group_id\":\"g\"}]"), 0));
        await(() -> tagged().isEmpty(), "the despawn");
        assertEquals("despawned", OvergodPlugin.str(awaitEvent("group_end"), "reason"));
    }

    @Test
    void vetoEndsEveryGroupAndBar() throws Exception {
        aliceAt(300, 300);
        beat(SPAWN);
        beat("[{\"type\":\"bossbar\",\"op\":\"start\",\"id\":\"omen\",\"text\":\"Omen\"}]");
        await(() -> alice.bossBars.size() == 1, "the bar");
        console("/overgod veto");
        assertTrue(consoleSaw("vetoed by CONSOLE: 1 event ended."));
        await(() -> tagged().isEmpty() && alice.bossBars.isEmpty(), "the veto");
        assertEquals("vetoed", OvergodPlugin.str(awaitEvent("group_end"), "reason"));
    }

    @Test
    void entityCapAndSafeZones() throws Exception {
        config("max-overgod-entities", 3, "safe-zones", "[{world: world, x: 500, z: 0, radius: 40}]");
        aliceAt(0, 0);
        assertEquals("skipped everywhere nearby is a safe zone", status(beat(SPAWN), 0));
        alice.location = new Location(alice.getWorld(), 500, 64, 0);
        assertEquals("skipped everywhere nearby is a safe zone", status(beat(SPAWN), 0));
        alice.location = new Location(alice.getWorld(), 300, 64, 300);
        assertEquals("ok", status(beat(SPAWN), 0));
        assertEquals(3, tagged().size());
        assertEquals("skipped entity cap reached (3)", status(beat(SPAWN.replace("\"g\"", "\"h\"")), 0));
    }

    @Test
    void pausedBeatsAreSkipped() throws Exception {
        aliceAt(0, 0);
        director.send(JsonParser.parseString("{\"type\":\"settings\",\"settings\":{\"paused\":true}}").getAsJsonObject());
        await(() -> plugin.actions.paused, "the pause");
        assertEquals("skipped paused by host", status(beat("[{\"type\":\"actionbar\",\"targets\":\"@online\",\"text\":\"x\"}]"), 0));
        assertFalse(saw(alice, "x"));
    }
}
