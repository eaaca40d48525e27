// Stand-in for Paper's org.bukkit.World (not Paper): blocks, entities, weather, time, rules and
// border of one world, in memory. Without a plugin generator the world is flat (ground up to y 63);
// with one it starts empty.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.Entities;
import standin.SEntity;
import standin.SPlayer;

/**
 * Keeps all blocks, biomes, rules and entities in maps held by this class instead of implementing
 * Bukkit's World interface, and loads no chunks.
 */
public final class World {

    public static final int GROUND = 63;

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final boolean flat;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Block, Inventory> chests = new HashMap<>();
    private final Map<Long, Biome> biomes = new HashMap<>();
    private final Set<SEntity> entities = new LinkedHashSet<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final WorldBorder border = new WorldBorder(this);
    private Location spawn;
    private long time;
    private boolean storm, thunder;
    private Difficulty difficulty = Difficulty.NORMAL;

    public World(String name, ChunkGenerator generator) {
        this.name = name;
        this.flat = generator == null;
        Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(0));
        spawn = fixed != null ? fixed : new Location(this, 0.5, GROUND + 1, 0.5);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * Fixed for every world here, while Bukkit reports each world's own height limits.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    // ---- blocks ----

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static final BlockData AIR = BlockData.create(Material.AIR);

    /** The stored data, or the generated ground of a flat world. */
    public BlockData dataAt(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        if (d != null) return d;
        if (!flat || y > GROUND || y < getMinHeight()) return AIR;
        return BlockData.create(y == GROUND ? Material.GRASS_BLOCK : y > GROUND - 3 ? Material.DIRT
                : y == getMinHeight() ? Material.BEDROCK : Material.STONE);
    }

    /** Sets a block without physics; a chest's inventory goes with its block. */
    public void setData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        blocks.put(key(x, y, z), data);
        chests.keySet().removeIf(b -> b.getX() == x && b.getY() == y && b.getZ() == z);
    }

    /** The live 27-slot inventory of a chest block, made on first use. */
    public Inventory chestInventory(Block b) {
        return chests.computeIfAbsent(b, k -> new Inventory(null, 27, (net.kyori.adventure.text.Component) null));
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** Highest non-air block of the column; min height - 1 for an empty column. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            if (y > GROUND && !blocks.containsKey(key(x, y, z))) continue;
            // Any non-air block counts, flowers included, while Bukkit's default heightmap skips
            // blocks that do not block motion.
            if (!dataAt(x, y, z).getMaterial().isAir()) return y;
        }
        return getMinHeight() - 1;
    }

    public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    public Biome getBiome(int x, int y, int z) { return biomes.getOrDefault(key(x, y, z), Biome.PLAINS); }
    public void setBiome(int x, int y, int z, Biome biome) { biomes.put(key(x, y, z), biome); }
    public boolean refreshChunk(int x, int z) { return true; }

    /** A small oak: a trunk of logs under leaves; each block is placed only if the predicate agrees. */
    public boolean generateTree(Location l, Random random, TreeType type, Predicate<? super BlockState> place) {
        // Returns true even when the predicate refuses every block, while Bukkit returns false
        // when no tree grows.
        int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
        int h = type == TreeType.BIG_TREE ? 8 : 5;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = h - 2; dy <= h + 1; dy++)
            if (Math.abs(dx) + Math.abs(dz) <= 3 && dataAt(x + dx, y + dy, z + dz).getMaterial().isAir())
                grow(x + dx, y + dy, z + dz, Material.OAK_LEAVES, place);
        for (int dy = 0; dy < h; dy++) grow(x, y + dy, z, Material.OAK_LOG, place);
        return true;
    }

    private void grow(int x, int y, int z, Material m, Predicate<? super BlockState> place) {
        if (place == null || place.test(new BlockState(getBlockAt(x, y, z)))) setData(x, y, z, BlockData.create(m));
    }

    // ---- state ----

    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x + 0.5, y, z + 0.5); return true; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thunder; }
    public void setThundering(boolean thunder) { this.thunder = thunder; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public WorldBorder getWorldBorder() { return border; }
    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule, value); return true; }

    /**
     * An unset rule gives null here, while Bukkit returns the rule's default value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule); }

    // ---- entities ----

    public void addEntity(SEntity e) { entities.add(e); }
    public void removeEntity(SEntity e) { entities.remove(e); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (SEntity e : entities) if (e instanceof SPlayer p && p.isOnline()) out.add(p);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (SEntity e : entities) if (type.isInstance(e)) out.add((T) e);
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (SEntity e : entities) {
            Location p = e.getLocation();
            // Tests only each entity's location point, while Bukkit checks whether entity bounding
            // boxes overlap the area.
            if (Math.abs(p.getX() - l.getX()) <= dx && Math.abs(p.getY() - l.getY()) <= dy
                    && Math.abs(p.getZ() - l.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    /** Spawns an entity of the asked type; the function runs before it is added. */
    public <T extends Entity> T spawn(Location l, Class<T> type, Consumer<? super T> function) {
        T e = Entities.create(type, l);
        if (function != null) function.accept(e);
        Entities.add((SEntity) e);
        return e;
    }

    public <T extends Entity> T spawn(Location l, Class<T> type) { return spawn(l, type, null); }

    public Item dropItem(Location l, ItemStack stack) {
        return spawn(l, Item.class, i -> ((standin.SThings.SItem) i).setItemStack(stack.clone()));
    }

    /**
     * Uses a fixed 0.5 offset on each axis, while Bukkit adds a random offset within the block.
     */
    public Item dropItemNaturally(Location l, ItemStack stack) { return dropItem(l.clone().add(0.5, 0.5, 0.5), stack); }

    public Arrow spawnArrow(Location l, Vector direction, float speed, float spread) {
        Arrow a = spawn(l, Arrow.class);
        // The spread argument is ignored, so the arrow flies exactly along direction; Bukkit
        // randomizes its heading by spread.
        a.setVelocity(direction.clone().normalize().multiply(speed));
        return a;
    }

    /** A visual only: it records nothing and hurts no one. */
    public void strikeLightningEffect(Location l) {}

    /**
     * Every spawnParticle overload does nothing here, while Bukkit sends the particles to nearby
     * players.
     */
    public void spawnParticle(Particle particle, Location l, int count) {}
    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz) {}
    public <T> void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, T data) {}
    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra) {}
    public <T> void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra, T data) {}
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra) {}
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra, T data) {}

    /** Every player of the world within 16 blocks per volume hears the sound. */
    public void playSound(Location l, Sound sound, float volume, float pitch) {
        for (Player p : getPlayers()) if (p.getLocation().distance(l) <= 16 * Math.max(1, volume)) p.playSound(l, sound, volume, pitch);
    }

    public boolean createExplosion(Location l, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(l, power, setFire, breakBlocks, null);
    }

    /** With a source the blocks go through EntityExplodeEvent; entities in range are hurt and pushed. */
    public boolean createExplosion(Location l, float power, boolean setFire, boolean breakBlocks, Entity source) {
        // setFire is not passed on, so no fire is ever lit; Bukkit sets fires when it is true.
        return standin.Explosions.explode(this, l, power, breakBlocks, source);
    }

    /** The nearest entity whose box, grown by raySize, the ray meets within maxDistance. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter) {
        Vector o = start.toVector(), d = direction.clone().normalize();
        RayTraceResult best = null;
        double bestT = maxDistance;
        for (SEntity e : new ArrayList<>(entities)) {
            if (filter != null && !filter.test(e)) continue;
            Location p = e.getLocation();
            double hw = e.getWidth() / 2 + raySize;
            double t = slab(o, d, p.getX() - hw, p.getY() - raySize, p.getZ() - hw,
                    p.getX() + hw, p.getY() + e.getHeight() + raySize, p.getZ() + hw);
            if (t >= 0 && t <= bestT) {
                bestT = t;
                best = new RayTraceResult(o.clone().add(d.clone().multiply(t)), e);
            }
        }
        return best;
    }

    private static double slab(Vector o, Vector d, double x0, double y0, double z0, double x1, double y1, double z1) {
        double[] lo = {x0, y0, z0}, hi = {x1, y1, z1}, or = {o.getX(), o.getY(), o.getZ()}, dr = {d.getX(), d.getY(), d.getZ()};
        double tmin = 0, tmax = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dr[i]) < 1e-9) {
                if (or[i] < lo[i] || or[i] > hi[i]) return -1;
                continue;
            }
            double a = (lo[i] - or[i]) / dr[i], b = (hi[i] - or[i]) / dr[i];
            tmin = Math.max(tmin, Math.min(a, b));
            tmax = Math.min(tmax, Math.max(a, b));
        }
        return tmin <= tmax ? tmin : -1;
    }

    /** The first non-passable block along the ray, in steps of 1/20 block. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector d = direction.clone().normalize().multiply(0.05);
        Vector p = start.toVector();
        Block last = null;
        for (double t = 0; t <= maxDistance; t += 0.05, p.add(d)) {
            Block b = getBlockAt((int) Math.floor(p.getX()), (int) Math.floor(p.getY()), (int) Math.floor(p.getZ()));
            if (b.equals(last)) continue;
            // Passable blocks are skipped here, unlike Bukkit's three-argument rayTraceBlocks,
            // which also hits them; the hit position is the sample point, up to 1/20 block inside
            // the block, not the exact surface.
            if (!b.isPassable()) {
                BlockFace face = BlockFace.UP;
                if (last != null) {
                    for (BlockFace f : BlockFace.values()) if (b.getRelative(f).equals(last)) face = f;
                }
                return new RayTraceResult(p.clone(), b, face);
            }
            last = b;
        }
        return null;
    }

    /** One tick for every entity of the world. */
    public void tick() {
        for (SEntity e : new ArrayList<>(entities)) if (e.isValid()) e.tick();
    }

    @Override public String toString() { return "World{" + name + "}"; }
}
