// Stand-in for Paper's org.bukkit.util.Vector (not Paper): a mutable 3D vector.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * This stub has no equals or hashCode, so vectors compare by identity, whereas Bukkit's Vector
 * compares components within a small epsilon.
 */
public class Vector implements Cloneable {

    private double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(double f) {
        x *= f;
        y *= f;
        z *= f;
        return this;
    }

    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { return multiply(1 / length()); }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }

    /** Angle to the other vector in radians. */
    public double angle(Vector v) {
        return Math.acos(Math.max(-1, Math.min(1, dot(v) / (length() * v.length()))));
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public String toString() { return x + "," + y + "," + z; }
}
