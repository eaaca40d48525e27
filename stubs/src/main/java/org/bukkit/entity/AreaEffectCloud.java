// Stand-in for Paper's org.bukkit.entity.AreaEffectCloud (not Paper).
package org.bukkit.entity;

public interface AreaEffectCloud extends org.bukkit.entity.Entity {
    void addCustomEffect(org.bukkit.potion.PotionEffect effect, boolean overwrite);
    void setColor(org.bukkit.Color color);
    void setDuration(int duration);
    void setRadius(float radius);
}
