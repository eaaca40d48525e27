/*
 * Holds the per-round state that rule hooks act on: string-keyed scratch memory, tick and second
 * counters, and records of the changes a rule makes to players and the world. The tracked helpers
 * for effects, attributes, equipment, entities, scheduled tasks, time, weather, difficulty and
 * flight record the prior value or the created object before changing anything. cleanup cancels
 * tasks, removes tracked entities, runs cleanupPlayer for each online participant, then restores
 * time, weather and difficulty. cleanupPlayer can also run alone for one player. The query, maths,
 * spectacle and messaging helpers read the arena and border without recording anything.
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class RoyaleCtx {

    private final FunPack plugin;
    private final RoyaleArena arena;
    private final NamespacedKey itemKey;

    /**
     * Shared source of randomness for randomAlive, randomOther, randomSpot, near and dirTo.
     */
    public final Random rnd = new Random();
    /**
     * Backing store for mem and count; values are untyped, so each key must always be read back as
     * the type it was first stored with.
     */
    public final Map<String, Object> data = new HashMap<>();

    /**
     * Neither counter is advanced within this class; ready compares stored deadlines against
     * ticks5.
     */
    public int seconds;
    /** Counter in 5-tick pulses, used by {@link #ready} cooldowns. */
    public int ticks5;

    public double borderScale = 1.0;
    public int borderBonus = 0;

    /**
     * Only effect types added through effect land here, so cleanup strips those and leaves pulse
     * effects to expire on their own.
     */
    private final Map<UUID, Set<PotionEffectType>> effects = new HashMap<>();
    /**
     * Holds the base value seen before the first override of each attribute, which is the value
     * cleanup restores.
     */
    private final Map<UUID, Map<Attribute, Double>> attrs = new HashMap<>();
    /**
     * Original item per slot, with null standing for a slot that was empty.
     */
    private final Map<UUID, Map<EquipmentSlot, ItemStack>> equipped = new HashMap<>();
    /**
     * Insertion-ordered set of spawned or adopted entities; entities() prunes invalid ones on
     * read.
     */
    private final Set<Entity> entities = new LinkedHashSet<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Set<UUID> flyers = new HashSet<>();
    /**
     * Boxed so that null means the world value was never changed; only the first change saves the
     * value.
     */
    private Long savedTime;
    private Boolean savedStorm;
    private Boolean savedThunder;
    private Difficulty savedDifficulty;

    RoyaleCtx(FunPack plugin, RoyaleArena arena, NamespacedKey itemKey) {
        this.plugin = plugin;
        this.arena = arena;
        this.itemKey = itemKey;
    }

    // ---- per-rule scratch memory ----

    @SuppressWarnings("unchecked")
    public <T> T mem(String key, Supplier<T> init) {
        // computeIfAbsent calls init only when the key is missing, so mem("k", HashMap::new)
        // returns the same map on every later call; the unchecked cast means a key reused with
        // another type fails at the caller's use site.
        return (T) data.computeIfAbsent(key, k -> init.get());
    }

    public int count(String key, Player p, int add) {
        Map<UUID, Integer> m = mem(key, HashMap::new);
        // Adds to the player's tally and returns the new total; the first call stores add as it
        // is, so three count("k", p, 1) calls return 1, 2, 3.
        return m.merge(p.getUniqueId(), add, Integer::sum);
    }

    /** Returns true (and arms the cooldown) when the per-player gate elapsed. Ticks are 5-tick pulses. */
    public boolean ready(String key, Player p, int ticks5Cooldown) {
        // The "cd_" prefix keeps cooldown maps apart from a count or mem entry under the same key.
        Map<UUID, Integer> m = mem("cd_" + key, HashMap::new);
        Integer next = m.get(p.getUniqueId());
        // A player is blocked only while the stored deadline is strictly ahead; with ticks5 = 10
        // and cooldown 4 the deadline is 14, so the call at 13 returns false and the call at 14
        // returns true.
        if (next != null && next > ticks5) {
            return false;
        }
        // The cooldown is armed only on success, so refused calls never push the deadline back.
        m.put(p.getUniqueId(), ticks5 + ticks5Cooldown);
        return true;
    }

    // ---- arena helpers ----

    public World world() {
        return arena.world();
    }

    public Location center() {
        return arena.center();
    }

    public List<Player> alive() {
        return arena.alivePlayers();
    }

    public boolean isAlive(Player p) {
        return arena.isAliveP(p);
    }

    public double radius() {
        // borderSize is the full width, so it is halved to get the distance from center to edge.
        return arena.borderSize() / 2.0;
    }

    public Player randomAlive() {
        List<Player> a = alive();
        return a.isEmpty() ? null : a.get(rnd.nextInt(a.size()));
    }

    public Player randomOther(Player not) {
        List<Player> a = alive();
        // Returns null when the excluded player is the only one alive.
        a.remove(not);
        return a.isEmpty() ? null : a.get(rnd.nextInt(a.size()));
    }

    public Player nearestEnemy(Player p) {
        Player best = null;
        double bd = Double.MAX_VALUE;
        for (Player o : alive()) {
            // Players in other worlds are skipped because Bukkit's distance methods throw for
            // locations in different worlds.
            if (o.equals(p) || !o.getWorld().equals(p.getWorld())) {
                continue;
            }
            // Squared distance keeps the same ordering without a square root.
            double d = o.getLocation().distanceSquared(p.getLocation());
            if (d < bd) {
                bd = d;
                best = o;
            }
        }
        return best;
    }

    public double dist(Player a, Player b) {
        // Double.MAX_VALUE for different worlds makes any range check treat the pair as far apart
        // instead of throwing.
        return a.getWorld().equals(b.getWorld()) ? a.getLocation().distance(b.getLocation()) : Double.MAX_VALUE;
    }

    // ---- rewarded potion effects ----

    /** Infinite effect, tracked so it can be stripped on cleanup. */
    public void effect(Player p, PotionEffectType t, int amp) {
        // Infinite duration, not ambient, no particles, icon shown.
        p.addPotionEffect(new PotionEffect(t, PotionEffect.INFINITE_DURATION, amp, false, false, true));
        // Recorded so cleanup can remove it; reapplying the same type keeps one entry in the set.
        effects.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>()).add(t);
    }

    public void effectAll(PotionEffectType t, int amp) {
        for (Player p : alive()) {
            effect(p, t, amp);
        }
    }

    /** Short, non-tracked effect meant to be re-applied periodically. */
    public void pulse(Player p, PotionEffectType t, int amp, int ticks) {
        // Not recorded, so cleanup leaves it to expire after the given ticks.
        p.addPotionEffect(new PotionEffect(t, ticks, amp, false, false, true));
    }

    public void pulseAll(PotionEffectType t, int amp, int ticks) {
        for (Player p : alive()) {
            pulse(p, t, amp, ticks);
        }
    }

    /** Removes a tracked effect mid-round. */
    public void unEffect(Player p, PotionEffectType t) {
        // Also drops the type from tracking so cleanup does not remove it again.
        p.removePotionEffect(t);
        Set<PotionEffectType> s = effects.get(p.getUniqueId());
        if (s != null) {
            s.remove(t);
        }
    }

    // ---- attribute modifiers ----

    public void attr(Player p, Attribute a, double value) {
        AttributeInstance inst = p.getAttribute(a);
        if (inst == null) {
            return;
        }
        // putIfAbsent keeps the pre-round base: with a base of 20, attr(…, 10) then attr(…, 6)
        // still restores 20.
        attrs.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).putIfAbsent(a, inst.getBaseValue());
        inst.setBaseValue(value);
        // Lowering max health clamps current health, floored at 1.0 so the clamp itself cannot
        // kill; at health 15, a value of 6 sets health to 6.
        if (a == Attribute.MAX_HEALTH && p.getHealth() > value) {
            p.setHealth(Math.max(1.0, value));
        }
    }

    public void attrAll(Attribute a, double value) {
        for (Player p : alive()) {
            attr(p, a, value);
        }
    }

    /** The base value {@link #attr} saved before overriding, or the current base value if none was saved. */
    public double attrBase(Player p, Attribute a) {
        Map<Attribute, Double> m = attrs.get(p.getUniqueId());
        if (m != null && m.containsKey(a)) {
            return m.get(a);
        }
        AttributeInstance inst = p.getAttribute(a);
        // Falls back to 0 when the player has no such attribute.
        return inst != null ? inst.getBaseValue() : 0;
    }

    // ---- items ----

    /** Marks an item as round-owned so it is purged on cleanup. */
    public ItemStack tag(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Only the key's presence matters; isTagged ignores the stored byte.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.BYTE, (byte) 1);
            it.setItemMeta(meta);
        }
        return it;
    }

    public boolean isTagged(ItemStack it) {
        // hasItemMeta is checked first so plain items are not given meta just to be inspected.
        if (it == null || !it.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = it.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(itemKey, PersistentDataType.BYTE);
    }

    public static ItemStack item(Material m, int amount, String name) {
        ItemStack it = new ItemStack(m, amount);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            if (name != null) {
                // Custom display names render italic by default, so italic is switched off.
                meta.displayName(Fx.mm(name).decoration(TextDecoration.ITALIC, false));
            }
            // Tools/weapons/armour never wear out mid-round.
            if (m.getMaxDurability() > 0) {
                meta.setUnbreakable(true);
            }
            it.setItemMeta(meta);
        }
        return it;
    }

    public static ItemStack ench(ItemStack it, Enchantment e, int lvl) {
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Passing true ignores the level restriction, allowing levels above the vanilla
            // maximum.
            meta.addEnchant(e, lvl, true);
            it.setItemMeta(meta);
        }
        return it;
    }

    public static ItemStack potion(Material kind, PotionType type, int amount, String name) {
        ItemStack it = item(kind, amount, name);
        // The potion type is set only when the material's meta is PotionMeta; otherwise the plain
        // named item is returned.
        if (it.getItemMeta() instanceof PotionMeta pm) {
            pm.setBasePotionType(type);
            it.setItemMeta(pm);
        }
        return it;
    }

    public void give(Player p, ItemStack it) {
        // Tagging first lets cleanupPlayer remove the item afterwards.
        p.getInventory().addItem(tag(it));
    }

    public void giveAll(Supplier<ItemStack> s) {
        for (Player p : alive()) {
            // The supplier runs once per player so each player gets a separate stack.
            give(p, s.get());
        }
    }

    /** Seats an item in a slot and stores the original for restoration. */
    public void equip(Player p, EquipmentSlot slot, ItemStack it) {
        PlayerInventory inv = p.getInventory();
        Map<EquipmentSlot, ItemStack> m = equipped.computeIfAbsent(p.getUniqueId(),
                k -> new EnumMap<>(EquipmentSlot.class));
        // Only the first equip of a slot saves the original, so repeated equips still restore the
        // pre-round item.
        if (!m.containsKey(slot)) {
            ItemStack old = inv.getItem(slot);
            m.put(slot, old.getType().isAir() ? null : old.clone());
        }
        inv.setItem(slot, tag(it));
    }

    public void emptyHands(Player p) {
        // An air stack carries no item meta, so tag leaves it unchanged and the slot ends up empty
        // while its original is still saved.
        equip(p, EquipmentSlot.HAND, new ItemStack(Material.AIR));
    }

    // ---- entities ----

    public <T extends Entity> T spawn(Location l, Class<T> c, Consumer<T> cfg) {
        // The consumer runs before the entity enters the world, then the entity is tracked for
        // removal on cleanup.
        T e = l.getWorld().spawn(l, c, cfg::accept);
        entities.add(e);
        return e;
    }

    public <T extends Entity> T spawn(Location l, Class<T> c) {
        return spawn(l, c, e -> {});
    }

    /**
     * Adopts entities created elsewhere so cleanup removes them too.
     */
    public void track(Entity e) {
        entities.add(e);
    }

    public boolean owns(Entity e) {
        return entities.contains(e);
    }

    /**
     * Once forgotten, an entity survives cleanup.
     */
    public void forget(Entity e) {
        entities.remove(e);
    }

    public Set<Entity> entities() {
        // Returns the internal set after pruning dead or removed entities, so edits to it change
        // what cleanup removes.
        entities.removeIf(e -> !e.isValid());
        return entities;
    }

    public void later(int ticks, Runnable r) {
        // Kept so cleanup can cancel tasks that have not run yet.
        tasks.add(Bukkit.getScheduler().runTaskLater(plugin, r, ticks));
    }

    // ---- world ----

    public void time(long t) {
        if (savedTime == null) {
            savedTime = world().getTime();
        }
        world().setTime(t);
    }

    public void storm(boolean storm, boolean thunder) {
        if (savedStorm == null) {
            // Storm and thunder are saved together, so savedThunder is set whenever savedStorm is.
            savedStorm = world().hasStorm();
            savedThunder = world().isThundering();
        }
        world().setStorm(storm);
        world().setThundering(thunder);
    }

    /** Lifts a peaceful arena into normal difficulty so mobs can spawn, restored on cleanup. */
    public void allowMonsters() {
        // Only a peaceful world is changed; on any other difficulty nothing is saved or altered.
        if (world().getDifficulty() == Difficulty.PEACEFUL) {
            if (savedDifficulty == null) {
                savedDifficulty = Difficulty.PEACEFUL;
            }
            world().setDifficulty(Difficulty.NORMAL);
        }
    }

    // ---- flight ----

    public void fly(Player p) {
        flyers.add(p.getUniqueId());
        // Recorded so cleanupPlayer later revokes flight.
        p.setAllowFlight(true);
    }

    // ---- maths & terrain ----

    /** The location one block above the highest block at a column. */
    public Location surface(double x, double z) {
        World w = world();
        // Math.floor is needed for negative coordinates: a cast truncates -0.5 to 0, while the
        // block column is -1.
        int y = w.getHighestBlockYAt((int) Math.floor(x), (int) Math.floor(z));
        return new Location(w, x, y + 1, z);
    }

    /** A random surface spot within 85% of the border radius. */
    public Location randomSpot() {
        // The radius never drops below 4, so even a tiny border still spreads spots out.
        double r = Math.max(4, radius() * 0.85);
        double a = rnd.nextDouble() * Math.PI * 2;
        // The square root spreads spots evenly over the area instead of clustering them at the
        // center; with r = 100 a roll of 0.25 gives d = 50.
        double d = Math.sqrt(rnd.nextDouble()) * r;
        return surface(center().getX() + Math.cos(a) * d, center().getZ() + Math.sin(a) * d);
    }

    /** A random surface spot between minR and maxR away from the player. */
    public Location near(Player p, double minR, double maxR) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // Distance is linear between the bounds; with minR 5, maxR 15 and a roll of 0.5, d = 10.
        double d = minR + rnd.nextDouble() * (maxR - minR);
        Location l = p.getLocation();
        return surface(l.getX() + Math.cos(a) * d, l.getZ() + Math.sin(a) * d);
    }

    /** Teleports keeping the player's view direction and resetting fall distance. */
    public void tp(Player p, Location l) {
        // The passed location is changed in place to carry the player's yaw and pitch.
        l.setYaw(p.getLocation().getYaw());
        l.setPitch(p.getLocation().getPitch());
        p.teleport(l);
        // Resetting fall distance stops a teleport from a height from dealing landing damage.
        p.setFallDistance(0);
    }

    public double maxHp(Player p) {
        AttributeInstance a = p.getAttribute(Attribute.MAX_HEALTH);
        // getValue includes modifiers; 20 is used when the attribute is absent.
        return a != null ? a.getValue() : 20;
    }

    /** Heals, but never past max health and never below half a heart. */
    public void heal(Player p, double hp) {
        if (p.isDead()) {
            return;
        }
        // With max 20 and health 18, heal(p, 5) sets 20; heal(p, -30) sets 0.5, so a negative heal
        // never kills.
        p.setHealth(Math.max(0.5, Math.min(maxHp(p), p.getHealth() + hp)));
    }

    public void hurt(Player p, double dmg) {
        if (!p.isDead()) {
            p.damage(dmg);
        }
    }

    public void push(Entity e, Vector v) {
        // Adds to the current velocity rather than replacing it.
        e.setVelocity(e.getVelocity().add(v));
    }

    /** Horizontal velocity pointing from a location toward another. */
    public Vector dirTo(Location from, Location to, double strength) {
        Vector v = to.toVector().subtract(from.toVector());
        v.setY(0);
        // A near-zero vector cannot be normalized to a direction, so a random horizontal one is
        // used instead.
        if (v.lengthSquared() < 1.0E-4) {
            v = new Vector(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5);
        }
        return v.normalize().multiply(strength);
    }

    // ---- spectacle ----

    /** Explosion without fire or block damage. */
    public void explode(Location l, float power) {
        // The two false arguments disable fire and block breaking.
        l.getWorld().createExplosion(l, power, false, false);
    }

    /** A cosmetic strike that damages alive players within 2.5 blocks of the spot. */
    public void lightning(Location l, double dmg) {
        l.getWorld().strikeLightningEffect(l);
        for (Player p : alive()) {
            // The world check comes first because distance throws across worlds.
            if (p.getWorld().equals(l.getWorld()) && p.getLocation().distance(l) < 2.5) {
                hurt(p, dmg);
            }
        }
    }

    public void particles(Location l, Particle pt, int count, double spread) {
        // The final argument is particle speed.
        l.getWorld().spawnParticle(pt, l, count, spread, spread, spread, 0.02);
    }

    /** A ring of particles traced along the ground. */
    public void ring(Location c, double r, Particle pt) {
        // Forty-eight points spaced 7.5 degrees apart.
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI * 2 / 48;
            // Each point sits 0.3 above the surface at its column, so the ring follows the
            // terrain.
            Location l = surface(c.getX() + Math.cos(a) * r, c.getZ() + Math.sin(a) * r).add(0, 0.3, 0);
            l.getWorld().spawnParticle(pt, l, 1, 0, 0, 0, 0);
        }
    }

    // ---- communication ----

    public void bar(Player p, String s) {
        Fx.actionBar(p, s);
    }

    public void barAll(String s) {
        // Action bars go only to alive players, while titleAll, say and soundAll reach every
        // online participant.
        for (Player p : alive()) {
            Fx.actionBar(p, s);
        }
    }

    public void title(Player p, String t, String s) {
        Fx.title(p, t, s, 3, 30, 8);
    }

    public void titleAll(String t, String s) {
        for (Player p : arena.onlineParticipants()) {
            Fx.title(p, t, s, 3, 30, 8);
        }
    }

    public void say(String s) {
        for (Player p : arena.onlineParticipants()) {
            p.sendMessage(Fx.mm(Fx.prefix() + s));
        }
    }

    public void sound(Player p, Sound s, float pitch) {
        p.playSound(p.getLocation(), s, 1f, pitch);
    }

    public void soundAll(Sound s, float pitch) {
        for (Player p : arena.onlineParticipants()) {
            sound(p, s, pitch);
        }
    }

    public static String name(Player p) {
        return Fx.esc(p.getName());
    }

    // ---- teardown ----

    void cleanupPlayer(Player p) {
        UUID id = p.getUniqueId();

        // Removed up front so a repeated call finds nothing to restore twice.
        Map<EquipmentSlot, ItemStack> eq = equipped.remove(id);
        PlayerInventory inv = p.getInventory();
        ItemStack[] contents = inv.getContents();
        // Tagged items are cleared before originals are put back, so restored untagged clones are
        // kept.
        for (int i = 0; i < contents.length; i++) {
            if (isTagged(contents[i])) {
                inv.setItem(i, null);
            }
        }
        if (eq != null) {
            for (Map.Entry<EquipmentSlot, ItemStack> e : eq.entrySet()) {
                ItemStack back = e.getValue();
                if (back == null) {
                    continue;
                }
                ItemStack now = inv.getItem(e.getKey());
                // An empty slot takes the original back directly; otherwise it goes into the
                // inventory and anything that does not fit is dropped at the player's feet.
                if (now.getType().isAir()) {
                    inv.setItem(e.getKey(), back);
                } else {
                    inv.addItem(back).values().forEach(left -> p.getWorld().dropItem(p.getLocation(), left));
                }
            }
        }

        // Only tracked effects are removed; pulse effects run out on their own.
        Set<PotionEffectType> ef = effects.remove(id);
        if (ef != null) {
            for (PotionEffectType t : ef) {
                p.removePotionEffect(t);
            }
        }

        Map<Attribute, Double> at = attrs.remove(id);
        if (at != null) {
            for (Map.Entry<Attribute, Double> e : at.entrySet()) {
                AttributeInstance inst = p.getAttribute(e.getKey());
                if (inst != null) {
                    inst.setBaseValue(e.getValue());
                }
            }
            // After max health is restored, current health is clamped to it.
            if (p.getHealth() > maxHp(p)) {
                p.setHealth(maxHp(p));
            }
        }

        // flyers.remove runs first so the entry is dropped in every case; creative and spectator
        // players keep their flight.
        if (flyers.remove(id) && p.getGameMode() != GameMode.CREATIVE && p.getGameMode() != GameMode.SPECTATOR) {
            p.setFlying(false);
            p.setAllowFlight(false);
            p.setFallDistance(0);
        }
        // Freeze ticks are reset for every player, tracked or not.
        p.setFreezeTicks(0);
    }

    void cleanup() {
        // Tasks are cancelled first so none can fire during teardown.
        for (BukkitTask t : tasks) {
            t.cancel();
        }
        tasks.clear();

        for (Entity e : entities) {
            if (e.isValid()) {
                e.remove();
            }
        }
        entities.clear();

        // Only online participants are restored; the clears below drop the records of anyone else
        // without restoring them.
        for (Player p : arena.onlineParticipants()) {
            cleanupPlayer(p);
        }
        effects.clear();
        attrs.clear();
        equipped.clear();
        flyers.clear();

        World w = world();
        // Each world value is restored only if a helper changed it during the round.
        if (savedTime != null) {
            w.setTime(savedTime);
        }
        if (savedStorm != null) {
            w.setStorm(savedStorm);
            w.setThundering(savedThunder);
        }
        if (savedDifficulty != null) {
            w.setDifficulty(savedDifficulty);
        }
    }
}
