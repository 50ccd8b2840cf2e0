// Stand-in for the Paper API: an online player, who keeps (and has printed) all it is sent.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends LivingEntity implements CommandSender, BossBar.Listener {
    /** Everything this player was sent, in order, as plain text. */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    public final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    public final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    public volatile boolean op;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);

    public Player(String name) {
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        type = EntityType.PLAYER;
    }

    @Override
    public String getName() { return name; }

    /**
     * Every permission is granted exactly when op is set, while Paper checks the player's
     * permission attachments and each permission's default.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }

    public PlayerInventory getInventory() { return inventory; }

    public void receive(String what) {
        seen.add(what);
        Bukkit.getServer().print("[" + name + "] " + what);
    }

    @Override
    public void sendMessage(Component message) { receive("chat: " + plain(message)); }

    @Override
    public void sendActionBar(Component message) { receive("actionbar: " + plain(message)); }

    @Override
    public void showTitle(Title title) { receive("title: " + plain(title.title()) + " / " + plain(title.subtitle())); }

    @Override
    public void playSound(Sound sound) { receive("sound: " + sound.name().asString()); }

    @Override
    public void showBossBar(BossBar bar) {
        if (!bossBars.add(bar)) return;
        bar.addListener(this);
        receive("bossbar shown: " + plain(bar.name()) + " " + bar.progress() + " " + bar.color());
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (!bossBars.remove(bar)) return;
        bar.removeListener(this);
        receive("bossbar hidden: " + plain(bar.name()));
    }

    @Override
    public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
        receive("bossbar name: " + plain(newName));
    }

    @Override
    public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
        receive("bossbar progress: " + plain(bar.name()) + " " + newProgress);
    }

    @Override
    public void bossBarColorChanged(BossBar bar, BossBar.Color oldColor, BossBar.Color newColor) {
        receive("bossbar color: " + plain(bar.name()) + " " + newColor);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        receive("effect: " + effect);
        return true;
    }

    @Override
    public String describe() {
        return super.describe() + " effects " + effects.values() + " items " + inventory + " bars "
                + bossBars.stream().map(b -> plain(b.name())).toList();
    }
}
