package com.jalvano.overgod;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Turns the server's own events into world events for the Director, and keeps the injected
 * groups in step with deaths, removals and splits of their tagged members.
 */
final class Watcher implements Listener {

    private final OvergodPlugin plugin;

    Watcher(OvergodPlugin plugin) { this.plugin = plugin; }

    // Join and leave go for every player: the opt-out promise keeps exactly these two.
    @EventHandler
    void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // firstJoin runs before the opt-out check, so an opted-out player still goes through it;
        // WatcherTest expects the notice only on the first join.
        plugin.firstJoin(p);
        // Bars already up are shown to a late joiner, unless opted out.
        if (!plugin.isOptedOut(p)) plugin.actions.showBars(p);
        plugin.link.queue(DirectorLink.event("join", p.getName()));
    }

    @EventHandler
    void onQuit(PlayerQuitEvent e) {
        plugin.link.queue(DirectorLink.event("leave", e.getPlayer().getName()));
    }

    @EventHandler
    void onDeath(EntityDeathEvent e) {
        LivingEntity dead = e.getEntity();
        String group = plugin.actions.groupOf(dead);
        if (group == null) return;
        // Null when no player made the kill; the event then carries no player.
        Player killer = dead.getKiller();
        // event() leaves out the null values: no leader name for a follower, no opted-out killer.
        plugin.link.queue(DirectorLink.event("mob_killed",
                killer != null && !plugin.isOptedOut(killer) ? killer.getName() : null,
                "group_id", group, "leader", plugin.actions.leaderOf(dead)));
        // Queued before memberGone, so groupOf and leaderOf above still read the member as in its
        // group.
        plugin.actions.memberGone(dead, true);
    }

    // After a death memberGone finds the member already gone, so this only counts other removals.
    @EventHandler
    void onRemove(EntityRemoveFromWorldEvent e) {
        plugin.actions.memberGone(e.getEntity(), false);
    }

    // Split slimes and converted mobs stay in the group of the one they came from.
    @EventHandler
    void onTransform(EntityTransformEvent e) {
        String group = plugin.actions.groupOf(e.getEntity());
        if (group == null) return;
        // A split can give several children, and each one is adopted into the same group.
        for (Entity child : e.getTransformedEntities()) plugin.actions.adopt(child, group);
    }

    @EventHandler
    void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        // Any chat-mode other than "full" sends no chat, and opted-out players are never sent.
        if (!plugin.chatMode.equals("full") || plugin.isOptedOut(p)) return;
        // Formatting codes are stripped: "hi §cthere" arrives as "hi there".
        String text = Actions.clean(PlainTextComponentSerializer.plainText().serialize(e.message()));
        plugin.link.queue(DirectorLink.event("chat", p.getName(), "text", text));
    }
}
