// The stand-in server's entity (not Paper): position, motion, passengers and flags of any entity.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class SEntity implements Entity {

    private static int seq;
    /** A short number for the console (#n). */
    public final int num = ++seq;
    protected final UUID id;
    protected Location loc;
    protected Vector velocity = new Vector();
    protected final Location origin;
    protected boolean valid = true, dead;
    protected Component customName;
    protected boolean nameVisible, glowing, invulnerable, silent, gravity = true, persistent = true, visibleByDefault = true;
    protected final List<Entity> passengers = new ArrayList<>();
    protected SEntity vehicle;
    protected int fireTicks, freezeTicks;
    protected float fallDistance;
    protected double height = 1, width = 1;
    private final PersistentDataContainer pdc = new PersistentDataContainer();

    public SEntity(UUID id, Location l) {
        this.id = id;
        this.loc = l.clone();
        this.origin = l.clone();
    }

    /** One server tick; subclasses add fuses, effects and the like. */
    public void tick() {
        if (fireTicks > 0) fireTicks--;
        if (freezeTicks > 0) freezeTicks--;
    }

    public StandInServer server() { return Bukkit.getServer(); }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() {
        return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName) : getClass().getSimpleName().substring(1);
    }
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public Location getLocation() { return loc.clone(); }
    @Override public World getWorld() { return loc.getWorld(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }

    /** Moves the entity (also between worlds); a rider stays where it is. */
    @Override
    public boolean teleport(Location to) {
        if (vehicle != null || !valid) return false;
        place(to);
        return true;
    }

    /** Puts the entity at a location without events, moving it between worlds' entity lists. */
    public void place(Location to) {
        if (to.getWorld() != loc.getWorld()) {
            loc.getWorld().removeEntity(this);
            to.getWorld().addEntity(this);
        }
        loc = to.clone();
        for (Entity p : passengers) ((SEntity) p).loc = to.clone();
    }

    @Override
    public void remove() {
        valid = false;
        eject();
        leaveVehicle();
        loc.getWorld().removeEntity(this);
    }

    @Override public boolean isValid() { return valid && !dead; }
    @Override public boolean isDead() { return dead || !valid; }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isGlowing() { return glowing; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean hasGravity() { return gravity; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    public boolean isVisibleByDefault() { return visibleByDefault; }

    @Override
    public boolean addPassenger(Entity passenger) {
        SEntity p = (SEntity) passenger;
        if (p == this || passengers.contains(p)) return false;
        p.leaveVehicle();
        passengers.add(p);
        p.vehicle = this;
        p.loc = loc.clone();
        return true;
    }

    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity p : new ArrayList<>(passengers)) p.leaveVehicle();
        return true;
    }

    @Override public Entity getVehicle() { return vehicle; }

    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public Location getOrigin() { return origin.clone(); }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    public int getFreezeTicks() { return freezeTicks; }
    @Override public void setFreezeTicks(int ticks) { freezeTicks = ticks; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }

    /** Standing on a solid block: the feet are within 0.05 above its top. */
    @Override
    public boolean isOnGround() {
        double y = loc.getY();
        int below = (int) Math.floor(y - 0.05);
        return y - (below + 1) < 0.05 && y >= below + 1
                && loc.getWorld().getBlockAt(loc.getBlockX(), below, loc.getBlockZ()).getType().isSolid();
    }

    @Override
    public BlockFace getFacing() {
        int q = Math.floorMod(Math.round(loc.getYaw() / 90f), 4);
        return new BlockFace[]{BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[q];
    }

    @Override public double getHeight() { return height; }
    @Override public double getWidth() { return width; }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(loc.getWorld().getNearbyEntities(loc, x, y, z));
        out.remove(this);
        return out;
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public String toString() { return getName() + "@" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ(); }
}
