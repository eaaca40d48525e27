// Stand-in for Paper's org.bukkit.Location (not Paper): a world position with yaw and pitch.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.util.Vector;

/**
 * Holds its world as a plain reference, while Bukkit keeps a weak one and getWorld throws once
 * that world is unloaded.
 */
public class Location implements Cloneable, ConfigurationSerializable {

    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }

    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }

    /** Unit vector of where yaw and pitch look. */
    public Vector getDirection() {
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw), h = Math.cos(p);
        return new Vector(-h * Math.sin(w), -Math.sin(p), h * Math.cos(w));
    }

    /** Turns yaw and pitch to look along the vector. */
    public Location setDirection(Vector v) {
        double vx = v.getX(), vz = v.getZ(), h = Math.sqrt(vx * vx + vz * vz);
        if (h == 0) {
            pitch = v.getY() > 0 ? -90 : 90;
            return this;
        }
        yaw = (float) ((Math.toDegrees(Math.atan2(-vx, vz)) + 360) % 360);
        pitch = (float) Math.toDegrees(Math.atan(-v.getY() / h));
        return this;
    }

    public double distanceSquared(Location o) {
        if (o == null || o.world == null || world == null || !o.world.equals(world))
            throw new IllegalArgumentException("Cannot measure distance between locations in different worlds");
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    public Vector toVector() { return new Vector(x, y, z); }

    @Override public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof Location l && Objects.equals(world, l.world) && Double.compare(x, l.x) == 0
                && Double.compare(y, l.y) == 0 && Double.compare(z, l.z) == 0
                && Float.compare(yaw, l.yaw) == 0 && Float.compare(pitch, l.pitch) == 0;
    }

    @Override public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }

    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (world != null) m.put("world", world.getName());
        m.put("x", x);
        m.put("y", y);
        m.put("z", z);
        m.put("yaw", yaw);
        m.put("pitch", pitch);
        return m;
    }

    /** Reads {@link #serialize()} output; a world that is not loaded is an error. */
    public static Location deserialize(Map<String, Object> m) {
        World w = null;
        if (m.get("world") != null) {
            w = Bukkit.getWorld(m.get("world").toString());
            if (w == null) throw new IllegalArgumentException("unknown world");
        }
        return new Location(w, num(m, "x"), num(m, "y"), num(m, "z"), (float) num(m, "yaw"), (float) num(m, "pitch"));
    }

    private static double num(Map<String, Object> m, String k) {
        // A numeric string gives 0 here, while Bukkit's deserialize parses it; a missing key gives
        // 0 in both.
        return m.get(k) instanceof Number n ? n.doubleValue() : 0;
    }
}
