// Stand-in for Paper's org.bukkit.entity.Display (not Paper): an entity that only shows something.
package org.bukkit.entity;

public interface Display extends Entity {

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    record Brightness(int blockLight, int skyLight) {}

    void setInterpolationDelay(int ticks);
    void setInterpolationDuration(int ticks);
    void setTeleportDuration(int ticks);
    void setTransformation(org.bukkit.util.Transformation transformation);
    void setViewRange(float range);
    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);
}
