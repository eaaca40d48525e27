// Stand-in for Paper's org.bukkit.WorldBorder (not Paper): centre and width of a world's border.
package org.bukkit;

public final class WorldBorder {

    private final World world;
    private double x, z, size = 5.9999968E7;

    WorldBorder(World world) { this.world = world; }

    public Location getCenter() { return new Location(world, x, 0, z); }
    public void setCenter(Location l) { x = l.getX(); z = l.getZ(); }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
}
