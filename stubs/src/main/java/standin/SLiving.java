// The stand-in server's living entity (not Paper): health, attributes, potion effects, the damage
// pipeline (event, absorption, health, knockback) and death.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SLiving extends SEntity implements LivingEntity {

    protected double health;
    protected double absorption;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<PotionEffectType, Integer> expires = new LinkedHashMap<>();
    protected final PlayerInventory equipment = new PlayerInventory(this);
    protected boolean ai = true, collidable = true, canPickup;
    private Player lastAttacker;
    private int lastAttackTick;

    public SLiving(UUID id, Location l, double maxHealth) {
        super(id, l);
        getAttribute(Attribute.MAX_HEALTH).setBaseValue(maxHealth);
        health = maxHealth;
    }

    @Override
    public void tick() {
        super.tick();
        int now = server().currentTick();
        for (PotionEffectType t : new ArrayList<>(expires.keySet())) {
            int end = expires.get(t);
            if (end >= 0 && end <= now) { effects.remove(t); expires.remove(t); }
        }
        if (health > maxHealth()) health = maxHealth();
    }

    public double maxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double h) {
        if (h < 0 || h > maxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + ", but was " + h);
        health = h;
        if (h <= 0 && !dead) die();
    }

    @Override
    public AttributeInstance getAttribute(Attribute a) {
        // Any attribute is created on first request with its default value, so this never gives
        // null, unlike Paper, which gives null for an attribute the entity type does not have.
        return attributes.computeIfAbsent(a, k -> new AttributeInstance(k, k.defaultValue()));
    }

    @Override public void damage(double amount) { hurt(new EntityDamageEvent(this, DamageCause.CUSTOM, amount)); }

    @Override
    public void damage(double amount, Entity source) {
        if (source == null) { damage(amount); return; }
        hurt(new EntityDamageByEntityEvent(source, this,
                source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, amount));
    }

    /** Whether this entity takes damage of this cause at all (no event is fired otherwise). */
    protected boolean immune(DamageCause cause) {
        return (invulnerable && cause != DamageCause.VOID && cause != DamageCause.KILL) || isDead();
    }

    /**
     * Fires the damage event and applies what is left of it: absorption first, then health, the
     * push away from the attacker (Knockback enchantment included, also for 0 damage) and death.
     */
    public boolean hurt(EntityDamageEvent e) {
        // Unlike Paper, no hurt-invulnerability ticks follow a hit, so several hits in the same
        // tick each apply in full.
        if (immune(e.getCause())) return false;
        server().getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        if (e instanceof EntityDamageByEntityEvent be) {
            Entity d = be.getDamager();
            Object by = d instanceof Projectile pr && pr.getShooter() != null ? pr.getShooter() : d;
            if (by instanceof Player p && by != this) { lastAttacker = p; lastAttackTick = server().currentTick(); }
            int kb = by instanceof LivingEntity le && !(d instanceof Projectile)
                    ? le.getEquipment().getItemInMainHand().getEnchantmentLevel(Enchantment.KNOCKBACK) : 0;
            Vector push = loc.toVector().subtract(d.getLocation().toVector()).setY(0);
            if (push.lengthSquared() > 1e-6) push.normalize();
            velocity = velocity.add(push.multiply(0.4 + 0.5 * kb).setY(0.4));
        }
        double dmg = Math.max(0, e.getFinalDamage());
        double fromAbs = Math.min(absorption, dmg);
        absorption -= fromAbs;
        health = Math.max(0, health - (dmg - fromAbs));
        if (health <= 0) die();
        return true;
    }

    /** The player credited with a death: the last player attacker within 5 seconds. */
    @Override
    public Player getKiller() {
        return lastAttacker != null && server().currentTick() - lastAttackTick <= 100 ? lastAttacker : null;
    }

    /** A totem in either hand revives; otherwise the death event runs and the entity is gone. */
    protected void die() {
        // No EntityResurrectEvent is fired here, unlike Paper, and a totem revives from any cause,
        // void damage included, where vanilla lets void and kill damage bypass it.
        for (ItemStack hand : new ItemStack[]{getEquipment().getItemInMainHand(), getEquipment().getItemInOffHand()}) {
            if (hand != null && hand.getType() == Material.TOTEM_OF_UNDYING) {
                hand.setAmount(hand.getAmount() - 1);
                health = 1;
                effects.clear();
                expires.clear();
                addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
                addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
                addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0));
                return;
            }
        }
        dead = true;
        health = 0;
        eject();
        leaveVehicle();
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent e = deathEvent(drops);
        server().getPluginManager().callEvent(e);
        for (ItemStack it : e.getDrops()) if (it != null && !it.getType().isAir()) loc.getWorld().dropItem(loc, it);
        afterDeath(e);
    }

    protected EntityDeathEvent deathEvent(List<ItemStack> drops) { return new EntityDeathEvent(this, drops, 0); }

    protected void afterDeath(EntityDeathEvent e) {
        valid = false;
        loc.getWorld().removeEntity(this);
    }

    @Override
    public boolean addPotionEffect(PotionEffect e) {
        PotionEffect old = getPotionEffect(e.getType());
        if (old != null && (old.getAmplifier() > e.getAmplifier() || (old.getAmplifier() == e.getAmplifier()
                && (old.isInfinite() || (!e.isInfinite() && old.getDuration() >= e.getDuration()))))) return false;
        // No EntityPotionEffectEvent is fired here, unlike Paper, so listeners for potion changes
        // never see effects added or removed.
        effects.put(e.getType(), e);
        expires.put(e.getType(), e.isInfinite() ? -1 : server().currentTick() + e.getDuration());
        if (e.getType() == PotionEffectType.ABSORPTION) absorption = Math.max(absorption, 4 * (e.getAmplifier() + 1));
        return true;
    }

    @Override
    public boolean addPotionEffects(Collection<PotionEffect> list) {
        boolean all = true;
        for (PotionEffect e : list) all &= addPotionEffect(e);
        return all;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        expires.remove(type);
        if (type == PotionEffectType.ABSORPTION) absorption = 0;
    }

    /** The effects with the ticks each has left. */
    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> out = new ArrayList<>();
        for (PotionEffectType t : effects.keySet()) out.add(getPotionEffect(t));
        return out;
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        PotionEffect e = effects.get(type);
        if (e == null || e.isInfinite()) return e;
        return new PotionEffect(type, Math.max(0, expires.get(type) - server().currentTick()), e.getAmplifier(),
                e.isAmbient(), e.hasParticles(), e.hasIcon());
    }

    @Override public Location getEyeLocation() { return loc.clone().add(0, height * 0.85, 0); }
    @Override public double getAbsorptionAmount() { return absorption; }
    @Override public void setAbsorptionAmount(double amount) { absorption = Math.max(0, amount); }
    @Override public boolean isClimbing() {
        Material m = loc.getBlock().getType();
        return m == Material.LADDER || m == Material.SCAFFOLDING || m.name().endsWith("VINE") || m.name().endsWith("VINES");
    }
    /**
     * Always false here, unlike Paper, where it reports whether the entity is gliding with an
     * elytra.
     */
    @Override public boolean isGliding() { return false; }
    @Override public void setAI(boolean ai) { this.ai = ai; }
    @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    @Override public void setCanPickupItems(boolean pickup) { canPickup = pickup; }
    @Override public PlayerInventory getEquipment() { return equipment; }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        return launchProjectile(type, getEyeLocation().getDirection().multiply(1.5));
    }

    /** Spawns the projectile at the eyes with this shooter; a cancelled launch removes it. */
    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector v) {
        T p = Entities.create(type, getEyeLocation());
        ((SThings.SProjectile) p).setShooter(this);
        p.setVelocity(v);
        Entities.add((SEntity) p);
        ProjectileLaunchEvent e = new ProjectileLaunchEvent(p);
        server().getPluginManager().callEvent(e);
        if (e.isCancelled()) p.remove();
        return p;
    }

    /**
     * Does nothing here; in Paper it plays the hurt animation for the players who can see the
     * entity.
     */
    @Override public void playHurtAnimation(float yaw) {}
}
