// Stand-in for the Paper API: a world of solid flat ground (grass at y 63) and the entities in it.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class World {
    public enum Environment { NORMAL, NETHER }

    /** Chunks this far from an online player count as loaded. */
    static final int VIEW_CHUNKS = 8;

    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final String name;
    private final Environment environment;
    private boolean storm;
    private boolean thundering;

    World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    /**
     * Both environments share these limits here, where a vanilla nether spans y 0 to 256.
     */
    public int getMaxHeight() { return 320; }
    public int getMinHeight() { return -64; }

    /**
     * Loaded here means within VIEW_CHUNKS chunks of a player entity in this world; e.g. a player
     * at block x 130 (chunk 8) makes chunks 0 to 16 in x count. Bukkit instead reports the chunks
     * actually held in memory.
     */
    public boolean isChunkLoaded(int cx, int cz) {
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (e instanceof Player && Math.abs((l.getBlockX() >> 4) - cx) <= VIEW_CHUNKS
                    && Math.abs((l.getBlockZ() >> 4) - cz) <= VIEW_CHUNKS) return true;
        }
        return false;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material typeAt(int x, int y, int z) {
        return y > 63 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK
                : y > getMinHeight() ? Material.STONE : Material.BEDROCK;
    }

    /** Makes an entity of that type at loc without adding it to the world. */
    public Entity make(EntityType type, Location loc) {
        try {
            Entity e = type.getEntityClass().getDeclaredConstructor().newInstance();
            e.type = type;
            e.location = loc.clone();
            return e;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void add(Entity e) {
        entities.add(e);
        Bukkit.getServer().print("spawned " + e.describe());
    }

    /**
     * randomizeData is ignored here.
     */
    public <T extends Entity> T spawn(Location loc, Class<T> type, boolean randomizeData, Consumer<? super T> function) {
        T e = type.cast(make(EntityType.of(type), loc));
        if (function != null) function.accept(e);
        add(e);
        return e;
    }

    public Item dropItemNaturally(Location loc, ItemStack stack) {
        Item item = (Item) make(EntityType.ITEM, loc);
        item.stack = stack;
        add(item);
        return item;
    }

    public void setStorm(boolean b) { storm = b; weather(); }
    public void setThundering(boolean b) { thundering = b; weather(); }
    // Weather never runs out here, so durations change nothing to show.
    public void setWeatherDuration(int ticks) { }
    public void setThunderDuration(int ticks) { }

    public void setClearWeatherDuration(int ticks) {
        storm = false;
        thundering = false;
        weather();
    }

    public boolean hasStorm() { return storm; }
    public boolean isThundering() { return thundering; }

    private void weather() {
        Bukkit.getServer().print("weather in " + name + ": " + (thundering ? "thunder" : storm ? "rain" : "clear"));
    }
}
