// Stand-in for Paper's org.bukkit.util.Transformation (not Paper): a display entity's translation, rotations and scale.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * This stub has no getters, equals or hashCode, so two equal transformations compare unequal here,
 * unlike Bukkit's class, which compares them by value.
 */
public final class Transformation {

    private final Vector3f translation, scale;
    private final Quaternionf left, right;

    public Transformation(Vector3f translation, Quaternionf left, Vector3f scale, Quaternionf right) {
        this.translation = new Vector3f(translation);
        this.left = new Quaternionf(left);
        this.scale = new Vector3f(scale);
        this.right = new Quaternionf(right);
    }

    public Transformation(Vector3f translation, AxisAngle4f left, Vector3f scale, AxisAngle4f right) {
        this(translation, new Quaternionf(left), scale, new Quaternionf(right));
    }

    @Override public String toString() {
        return "Transformation{translation=" + translation + ", left=" + left + ", scale=" + scale + ", right=" + right + "}";
    }
}
