// The stand-in server's non-living entity types (not Paper): projectiles, dropped items, falling
// blocks, TNT, displays, frames and minecarts, one short class each.
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.Location;
import org.bukkit.entity.*;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;

/**
 * Each class keeps what its setters are given in fields; only fireworks, TNT, dropped items and
 * area clouds change on tick, and the notes below mark where these differ from Paper.
 */
public final class SThings {

    private SThings() {}

    /** A projectile keeps its shooter; it flies only when the host makes it hit. */
    public static class SProjectile extends SEntity implements Projectile {
        ProjectileSource shooter;
        public SProjectile(Location l) { super(UUID.randomUUID(), l); height = width = 0.25; }
        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
    }

    public static class SArrow extends SProjectile implements Arrow {
        PickupStatus pickup = PickupStatus.ALLOWED;
        public SArrow(Location l) { super(l); height = width = 0.5; }
        @Override public void setPickupStatus(PickupStatus status) { pickup = status; }
    }

    public static class SSnowball extends SProjectile implements Snowball {
        ItemStack item = new ItemStack(org.bukkit.Material.SNOWBALL);
        public SSnowball(Location l) { super(l); }
        @Override public void setItem(ItemStack item) { this.item = item.clone(); }
    }

    public static class SEgg extends SProjectile implements Egg {
        public SEgg(Location l) { super(l); }
    }

    public static class SEnderPearl extends SProjectile implements EnderPearl {
        public SEnderPearl(Location l) { super(l); }
    }

    public static class SThrownPotion extends SProjectile implements ThrownPotion {
        ItemStack item = new ItemStack(org.bukkit.Material.SPLASH_POTION);
        public SThrownPotion(Location l) { super(l); }
        @Override public void setItem(ItemStack item) { this.item = item.clone(); }
    }

    public static class SLargeFireball extends SProjectile implements LargeFireball {
        boolean incendiary = true;
        float yield = 1;
        Vector direction = new Vector();
        public SLargeFireball(Location l) { super(l); height = width = 1; }
        @Override public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }
        @Override public void setYield(float yield) { this.yield = yield; }
        @Override public void setDirection(Vector direction) { this.direction = direction.clone(); }
    }

    public static class SSmallFireball extends SLargeFireball implements SmallFireball {
        public SSmallFireball(Location l) { super(l); height = width = 0.3125; }
    }

    /**
     * A wither skull here is a LargeFireball, so an instanceof LargeFireball check matches it, and
     * it keeps the 1-block size, unlike Paper, where WitherSkull is only a Fireball and the entity
     * is 0.3125 wide.
     */
    public static class SWitherSkull extends SLargeFireball implements WitherSkull {
        public SWitherSkull(Location l) { super(l); }
    }

    /** A firework is gone after its flight of (power + 1) * 10 ticks. */
    public static class SFirework extends SProjectile implements Firework {
        FireworkMeta meta = (FireworkMeta) new ItemStack(org.bukkit.Material.FIREWORK_ROCKET).getItemMeta();
        int life;
        public SFirework(Location l) { super(l); }
        @Override public FireworkMeta getFireworkMeta() { return (FireworkMeta) meta.clone(); }
        @Override public void setFireworkMeta(FireworkMeta meta) { this.meta = (FireworkMeta) meta.clone(); }
        @Override public void detonate() { remove(); }
        @Override public void tick() {
            super.tick();
            // The flight here is exactly (power + 1) * 10 ticks; in Paper a random number of ticks
            // is added. Detonating only removes the entity, with no burst or damage.
            if (++life > (meta.getPower() + 1) * 10) detonate();
        }
    }

    public static class SFallingBlock extends SEntity implements FallingBlock {
        BlockData data = BlockData.create(org.bukkit.Material.SAND);
        boolean dropItem = true, hurtEntities;
        public SFallingBlock(Location l) { super(UUID.randomUUID(), l); height = width = 0.98; }
        @Override public void setBlockData(BlockData data) { this.data = data.clone(); }
        @Override public BlockData getBlockData() { return data.clone(); }
        @Override public void setDropItem(boolean drop) { dropItem = drop; }
        @Override public void setHurtEntities(boolean hurt) { hurtEntities = hurt; }
    }

    /** TNT explodes with power 4 when its fuse runs out. */
    public static class STNTPrimed extends SEntity implements TNTPrimed {
        int fuse = 80;
        Entity source;
        public STNTPrimed(Location l) { super(UUID.randomUUID(), l); height = width = 0.98; }
        @Override public void setSource(Entity source) { this.source = source; }
        @Override public void setFuseTicks(int ticks) { fuse = ticks; }
        @Override public void tick() {
            super.tick();
            if (--fuse <= 0) {
                remove();
                Explosions.explode(getWorld(), loc, 4, true, this);
            }
        }
    }

    public static class SItem extends SEntity implements Item {
        ItemStack stack = new ItemStack(org.bukkit.Material.STONE);
        int pickupDelay = 10;
        public SItem(Location l) { super(UUID.randomUUID(), l); height = width = 0.25; }
        @Override public ItemStack getItemStack() { return stack; }
        /**
         * The stack is kept as given, so later changes to the caller's stack show here; Paper
         * stores a copy.
         */
        public void setItemStack(ItemStack stack) { this.stack = stack; }
        @Override public void setPickupDelay(int delay) { pickupDelay = delay; }
        public int getPickupDelay() { return pickupDelay; }
        @Override public void tick() { super.tick(); if (pickupDelay > 0 && pickupDelay < 32767) pickupDelay--; }
    }

    public static class SAreaEffectCloud extends SEntity implements AreaEffectCloud {
        final java.util.List<PotionEffect> effects = new java.util.ArrayList<>();
        Color color;
        int duration = 600;
        float radius = 3;
        public SAreaEffectCloud(Location l) { super(UUID.randomUUID(), l); height = 0.5; width = 6; }
        /**
         * The overwrite flag is ignored, and a second effect of the same type is simply added;
         * Paper replaces or keeps the existing effect of that type.
         */
        @Override public void addCustomEffect(PotionEffect effect, boolean overwrite) { effects.add(effect); }
        @Override public void setColor(Color color) { this.color = color; }
        @Override public void setDuration(int duration) { this.duration = duration; }
        @Override public void setRadius(float radius) { this.radius = radius; width = 2 * radius; }
        @Override public void tick() { super.tick(); if (--duration <= 0) remove(); }
    }

    public static class SDisplay extends SEntity implements Display {
        int interpolationDelay, interpolationDuration, teleportDuration;
        Transformation transformation;
        float viewRange = 1;
        Billboard billboard = Billboard.FIXED;
        Brightness brightness;
        public SDisplay(Location l) { super(UUID.randomUUID(), l); height = width = 0; }
        @Override public void setTransformation(Transformation t) { transformation = t; }
        /**
         * Null until set, unlike Paper, which gives the identity transformation for a new display.
         */
        public Transformation getTransformation() { return transformation; }
        @Override public void setViewRange(float range) { viewRange = range; }
        @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
        @Override public void setBrightness(Brightness brightness) { this.brightness = brightness; }
        @Override public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }
        @Override public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
        @Override public void setTeleportDuration(int ticks) { teleportDuration = ticks; }
    }

    public static class STextDisplay extends SDisplay implements TextDisplay {
        Component text = Component.empty();
        Color background;
        int lineWidth = 200;
        boolean shadowed;
        public STextDisplay(Location l) { super(l); }
        @Override public void text(Component text) { this.text = text; }
        public Component text() { return text; }
        @Override public void setBackgroundColor(Color color) { background = color; }
        @Override public void setLineWidth(int width) { lineWidth = width; }
        @Override public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    }

    public static class SItemDisplay extends SDisplay implements ItemDisplay {
        ItemStack item;
        ItemDisplayTransform transform = ItemDisplayTransform.NONE;
        public SItemDisplay(Location l) { super(l); }
        @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
        public ItemStack getItemStack() { return item; }
        @Override public void setItemDisplayTransform(ItemDisplayTransform t) { transform = t; }
    }

    public static class SBlockDisplay extends SDisplay implements BlockDisplay {
        BlockData block = BlockData.create(org.bukkit.Material.AIR);
        public SBlockDisplay(Location l) { super(l); }
        @Override public void setBlock(BlockData block) { this.block = block.clone(); }
        public BlockData getBlock() { return block.clone(); }
    }

    public static class SItemFrame extends SEntity implements ItemFrame {
        BlockFace facing = BlockFace.SOUTH;
        ItemStack item;
        Rotation rotation = Rotation.NONE;
        boolean visible = true, fixed;
        public SItemFrame(Location l) { super(UUID.randomUUID(), l); height = width = 0.75; }
        /**
         * The force flag is ignored, so any face is taken; without force, Paper refuses a face the
         * frame cannot hang on.
         */
        @Override public void setFacingDirection(BlockFace face, boolean force) { facing = face; }
        @Override public void setItem(ItemStack item, boolean playSound) { this.item = item == null ? null : item.clone(); }
        public ItemStack getItem() { return item; }
        @Override public void setRotation(Rotation rotation) { this.rotation = rotation; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public void setFixed(boolean fixed) { this.fixed = fixed; }
    }

    public static class SGlowItemFrame extends SItemFrame implements GlowItemFrame {
        public SGlowItemFrame(Location l) { super(l); }
    }

    public static class SMinecart extends SEntity implements RideableMinecart {
        public SMinecart(Location l) { super(UUID.randomUUID(), l); height = 0.7; width = 0.98; }
    }
}
