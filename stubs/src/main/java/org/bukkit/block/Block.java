// Stand-in for the Paper API: one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return world.typeAt(x, y, z); }
    /**
     * Passable here just means the Material is not flagged solid, where Bukkit tests whether the
     * block's collision shape is empty.
     */
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public Block getRelative(BlockFace face) { return new Block(world, x, y + face.dy, z); }
    public Location getLocation() { return new Location(world, x, y, z); }
}
