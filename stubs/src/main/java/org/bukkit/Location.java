// Stand-in for the Paper API: a point in a world.
package org.bukkit;

public final class Location implements Cloneable {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() { return new Location(world, x, y, z); }

    /**
     * Shorter than Bukkit's Location{...} text: the world name and coordinates to one decimal,
     * e.g. "world 0.5 64.0 0.5".
     */
    @Override
    public String toString() { return String.format("%s %.1f %.1f %.1f", world.getName(), x, y, z); }
}
