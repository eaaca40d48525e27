// Stand-in for Paper's org.bukkit.entity.Entity (not Paper): anything placed in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean teleport(Location location);
    void remove();
    boolean isValid();
    boolean isDead();
    Component customName();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);
    void setGlowing(boolean glowing);
    void setInvulnerable(boolean invulnerable);
    void setSilent(boolean silent);
    void setGravity(boolean gravity);
    void setPersistent(boolean persistent);
    void setVisibleByDefault(boolean visible);
    boolean addPassenger(Entity passenger);
    List<Entity> getPassengers();
    boolean eject();
    Entity getVehicle();
    boolean leaveVehicle();
    boolean isInsideVehicle();
    Location getOrigin();
    int getFireTicks();
    void setFireTicks(int ticks);
    void setFreezeTicks(int ticks);
    float getFallDistance();
    void setFallDistance(float distance);
    boolean isOnGround();
    BlockFace getFacing();
    double getHeight();
    double getWidth();
    List<Entity> getNearbyEntities(double x, double y, double z);
}
