// Stand-in for Paper's org.bukkit.entity.LivingEntity (not Paper): health, effects, attributes.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    void damage(double amount);
    void damage(double amount, Entity source);
    Player getKiller();
    boolean addPotionEffect(PotionEffect effect);
    boolean addPotionEffects(Collection<PotionEffect> effects);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Location getEyeLocation();
    double getAbsorptionAmount();
    void setAbsorptionAmount(double amount);
    boolean isClimbing();
    boolean isGliding();
    void setAI(boolean ai);
    void setCollidable(boolean collidable);
    void setCanPickupItems(boolean pickup);
    /**
     * This stub types getEquipment as PlayerInventory, unlike Paper, which returns
     * EntityEquipment.
     */
    PlayerInventory getEquipment();
    <T extends Projectile> T launchProjectile(Class<? extends T> type);
    <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity);
    void playHurtAnimation(float yaw);
}
