package dev.calvator.funpack.games;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class LuckyWarsGame extends SkyWarsGame {

    enum Kind {
        GUARDIAN("guardian", "<blue>", Material.BLUE_STAINED_GLASS),
        WEAPONRY("weaponry", "<red>", Material.RED_STAINED_GLASS),
        WILD    ("wild",     "<gold>", Material.ORANGE_STAINED_GLASS),
        INSANE  ("insane",   "<green>", Material.LIME_STAINED_GLASS),
        CRAZY   ("crazy",    "<yellow>", Material.YELLOW_STAINED_GLASS),
        OPRULE  ("oprule",   "<aqua>", Material.LIGHT_BLUE_STAINED_GLASS);
        final String id, color; final Material glass;
        Kind(String id, String color, Material glass) { this.id = id; this.color = color; this.glass = glass; }
    }

    private NamespacedKey kUses;
    private final Map<Block, Kind> placedLucky = new HashMap<>();
    private final Map<Block, org.bukkit.entity.ItemDisplay> luckyShow = new HashMap<>();
    private final Map<Block, String> specialBlocks = new HashMap<>();

    private final Set<String> rules = new HashSet<>();
    private final Map<UUID, Integer> devil = new HashMap<>();
    private final Map<Entity, UUID> allyOwner = new HashMap<>();
    private final Map<Entity, UUID> mounts = new HashMap<>();
    /**
     * Absolute tick after which the entity expires.
     */
    private final Map<Entity, Integer> lifeUntil = new HashMap<>();
    private final Map<Entity, Integer> musicSheep = new HashMap<>();
    private final Map<org.bukkit.entity.Egg, Material> bridgeEggs = new HashMap<>();
    private final Set<Block> water = new HashSet<>();
    private final Map<Block, Integer> fireTrail = new HashMap<>();
    private final Map<UUID, Location> lastGround = new HashMap<>();
    private final Set<NamespacedKey> hpKeys = new HashSet<>();

    // ================== bridge eggs ==================
    private void bridgeTick() {
        Iterator<Map.Entry<org.bukkit.entity.Egg, Material>> it = bridgeEggs.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Egg e = en.getKey();
            Integer until = lifeUntil.get(e);
            // An egg leaves both maps once it is invalid, has no expiry tick or is past that tick,
            // so bridging stops at the expiry.
            if (!e.isValid() || until == null || ticks > until) {
                it.remove(); lifeUntil.remove(e); continue;
            }
            Location l = e.getLocation();
            // Within 3 blocks of its origin (squared distance 9) an egg places nothing, so the
            // bridge does not start at the thrower's feet.
            if (e.getOrigin() != null && l.distanceSquared(e.getOrigin()) < 9) continue;
            // The bridge is laid two blocks under the egg as a plus of five blocks, because
            // |dx|+|dz| <= 1 keeps the centre and its four side neighbours.
            Block b0 = l.getBlock().getRelative(0, -2, 0);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (Math.abs(dx) + Math.abs(dz) <= 1) setBlock(b0.getRelative(dx, 0, dz), en.getValue());
        }
    }

    // ================== lucky armor & item effects ==================
    private void armorTick() {
        // The hue goes round once every 100 ticks; at ticks = 150 it is 0.5.
        float hue = (ticks % 100) / 100f;
        java.awt.Color rgb = java.awt.Color.getHSBColor(hue, 0.9f, 1f);
        for (Player p : alivePlayers()) {
            PlayerInventory inv = p.getInventory();
            boolean ground = p.isOnGround();
            if (ground) lastGround.put(p.getUniqueId(), p.getLocation());
            for (ItemStack a : inv.getArmorContents()) {
                String id = idOf(a);
                if (id == null) continue;
                switch (id) {
                    case "disco" -> {
                        // Disco pieces must be leather armour, or this cast throws.
                        LeatherArmorMeta lm = (LeatherArmorMeta) a.getItemMeta();
                        lm.setColor(Color.fromRGB(rgb.getRed(), rgb.getGreen(), rgb.getBlue()));
                        a.setItemMeta(lm);
                    }
                    case "speedster" -> p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 1, true, false, true));
                    case "skates" -> p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, true, false, true));
                    case "frog" -> p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 30, 2, true, false, true));
                    case "splat" -> {
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, true, false, true));
                        Block b = p.getLocation().getBlock().getRelative(0, -1, 0);
                        // Chests and placed lucky blocks are never recoloured, and the block is
                        // remembered before its type changes.
                        if (ground && b.getType().isSolid() && b.getType() != Material.CHEST && !placedLucky.containsKey(b)) {
                            Material[] cols = {Material.RED_TERRACOTTA, Material.YELLOW_TERRACOTTA, Material.LIME_TERRACOTTA,
                                    Material.LIGHT_BLUE_TERRACOTTA, Material.MAGENTA_TERRACOTTA};
                            arena.remember(b); b.setType(cols[rnd.nextInt(cols.length)], false);
                        }
                    }
                    case "chilly" -> {
                        Block b = p.getLocation().getBlock().getRelative(0, -1, 0);
                        if (ground && b.getType().isSolid() && b.getType() != Material.CHEST && !placedLucky.containsKey(b)
                                && b.getType() != Material.PACKED_ICE) {
                            arena.remember(b); b.setType(Material.PACKED_ICE, false);
                        }
                    }
                    case "lit" -> {
                        Block f = p.getLocation().getBlock();
                        if (ground && f.getType().isAir() && f.getRelative(0, -1, 0).getType().isSolid()) {
                            // The fire is cleared 60 ticks later by the loop below, and only if
                            // the block is still fire then.
                            arena.remember(f); f.setType(Material.FIRE, false); fireTrail.put(f, ticks + 60);
                        }
                    }
                    // Fire ticks are topped up to 40 whenever they drop under 20, so the player
                    // keeps burning.
                    case "hothead" -> { if (p.getFireTicks() < 20) p.setFireTicks(40); }
                    case "stinged" -> {
                        if (ticks % 40 == 0) {
                            var cl = world.spawn(p.getLocation().subtract(p.getLocation().getDirection().setY(0).normalize().multiply(1.5)),
                                    org.bukkit.entity.AreaEffectCloud.class, c -> {
                                        c.setRadius(1.4f); c.setDuration(60);
                                        c.setColor(Color.fromRGB(0xd040d0));
                                        c.addCustomEffect(new PotionEffect(PotionEffectType.POISON, 60, 0), true);
                                    });
                            spawned.add(cl);
                        }
                    }
                }
            }
            if ("anduril".equals(idOf(inv.getItemInMainHand()))) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, true, false, true));
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 30, 0, true, false, true));
            }
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack s = inv.getItem(i);
                if ("hotpotato".equals(idOf(s))) {
                    // kUses holds the absolute tick of the explosion, and a missing value reads as
                    // 0, which explodes at once.
                    int boom = s.getItemMeta().getPersistentDataContainer().getOrDefault(kUses, PersistentDataType.INTEGER, 0);
                    if (ticks >= boom) {
                        // The slot is cleared before the damage so the potato cannot go off a
                        // second time.
                        inv.setItem(i, null);
                        world.spawnParticle(Particle.EXPLOSION_EMITTER, p.getLocation(), 1);
                        world.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1f);
                        trueDamage(p, 16, null);
                    } else if ((boom - ticks) % 20 < 5) {
                        Fx.actionBar(p, L.t("<red><bold>Горячая картошка: ") + ((boom - ticks) / 20 + 1) + L.t(" сек!"));
                    }
                }
            }
        }
        Iterator<Map.Entry<Block, Integer>> fit = fireTrail.entrySet().iterator();
        while (fit.hasNext()) {
            var en = fit.next();
            if (ticks < en.getValue()) continue;
            if (en.getKey().getType() == Material.FIRE) en.getKey().setType(Material.AIR, false);
            fit.remove();
        }
    }

    // ================== per-second mechanics ==================
    @Override
    protected void second() {
        super.second();
        int t = ticks / 20;
        for (Player p : alivePlayers()) {
            // The 50-tick Speed IV is renewed every second, so it never runs out while the rule is
            // active.
            if (rules.contains("speed")) p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 3, true, false, true));
            if (p.getInventory().contains(Material.COMPASS)) {
                Player x = nearestEnemy(p.getUniqueId(), p.getLocation(), 1000);
                if (x != null) p.setCompassTarget(x.getLocation());
            }
            Integer die = devil.get(p.getUniqueId());
            if (die != null) {
                // Integer seconds left; the warning shows at 30, at 10 and from 5 down to 1.
                int left = (die - ticks) / 20;
                if (left == 30 || left == 10 || (left <= 5 && left > 0))
                    Fx.actionBar(p, L.t("<dark_red>Договор с дьяволом: ") + left + L.t(" сек"));
                if (ticks >= die) {
                    // The contract is removed before the 1000 true damage, so it fires only once.
                    devil.remove(p.getUniqueId());
                    p.sendMessage(Fx.mm(L.t("<dark_red>Дьявол пришёл за своим...")));
                    trueDamage(p, 1000, null);
                }
            }
        }
        if (rules.contains("creepers") && t % 6 == 0)
            for (Player p : alivePlayers()) { var c = mob(Creeper.class, near(p.getLocation(), 6).add(0, 12, 0)); c.setTarget(p); }
        if (rules.contains("tntrain") && t % 4 == 0)
            for (Player p : alivePlayers()) {
                // TNT lands within 5 blocks sideways and 18 blocks above the player, with a
                // 3-second fuse.
                TNTPrimed tnt = world.spawn(p.getLocation().add((rnd.nextDouble() - .5) * 10, 18, (rnd.nextDouble() - .5) * 10), TNTPrimed.class, x -> x.setFuseTicks(60));
                spawned.add(tnt);
            }
        // allies target the nearest enemy of their owner
        for (var en : new ArrayList<>(allyOwner.entrySet())) {
            Entity m = en.getKey();
            if (!m.isValid()) { allyOwner.remove(m); continue; }
            if (m instanceof Mob mob) {
                LivingEntity cur = mob.getTarget();
                // Retarget when the current target is not a player, is the owner, or is no longer
                // alive.
                if (!(cur instanceof Player cp) || cp.getUniqueId().equals(en.getValue()) || !isAliveP(cp))
                    mob.setTarget(nearestEnemy(en.getValue(), m.getLocation(), 20));
            }
        }
        // expiry
        for (var en : new ArrayList<>(lifeUntil.entrySet())) {
            if (ticks > en.getValue()) {
                lifeUntil.remove(en.getKey());
                // Eggs are only dropped from the map here and not removed; bridgeTick drops
                // expired eggs from both of its maps itself.
                if (en.getKey().isValid() && !(en.getKey() instanceof Egg)) en.getKey().remove();
            }
        }
        // music sheep notes
        if (!musicSheep.isEmpty())
            for (Player p : alivePlayers()) {
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), p.getLocation().getDirection(), 20, 0.3, x -> musicSheep.containsKey(x));
                if (r != null && r.getHitEntity() != null) {
                    int n = musicSheep.get(r.getHitEntity());
                    // Each step of n is two semitones: n = 0 gives pitch 0.5, n = 6 gives 1.0, and
                    // n = 12 gives 2.0.
                    float pitch = (float) Math.pow(2, (n * 2 - 12) / 12.0);
                    world.playSound(r.getHitEntity().getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 1f, pitch);
                    world.spawnParticle(Particle.NOTE, r.getHitEntity().getLocation().add(0, 1.4, 0), 1, 0, 0, 0, n / 24.0);
                }
            }
        // launchpads
        for (var en : new ArrayList<>(specialBlocks.entrySet())) {
            if (!"launchpad".equals(en.getValue())) continue;
            Block b = en.getKey();
            for (Player p : alivePlayers()) {
                if (p.getLocation().getBlock().equals(b)) {
                    // A launchpad works once; break stops a second player on the same block from
                    // using it.
                    specialBlocks.remove(b); b.setType(Material.AIR, false);
                    world.spawnParticle(Particle.EXPLOSION_EMITTER, b.getLocation().add(.5, .2, .5), 1);
                    world.playSound(b.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.2f);
                    p.setVelocity(new Vector(0, 2.6, 0)); p.setFallDistance(0);
                    break;
                }
            }
        }
        // empty water
        if (!water.isEmpty() && t % 15 == 0) {
            for (Block b : new ArrayList<>(water)) {
                for (int dx = -3; dx <= 3; dx++)
                    for (int dz = -3; dz <= 3; dz++)
                        for (int y = b.getY() + 1; y >= Math.max(world.getMinHeight(), b.getY() - 80); y--) {
                            Block x = world.getBlockAt(b.getX() + dx, y, b.getZ() + dz);
                            if (x.getType() == Material.WATER) x.setType(Material.AIR, false);
                        }
            }
            // The set is emptied only after every tracked block has been handled.
            water.clear();
        }
        // lucky block idle glow
        if (t % 2 == 0) for (var en : placedLucky.entrySet())
            world.spawnParticle(Particle.WAX_ON, en.getKey().getLocation().add(.5, .6, .5), 2, .3, .3, .3, 0);
    }

    @Override
    protected void begin() {
        super.begin();
        // In duel mode each player also starts with one weaponry and one guardian lucky block.
        if (isMode("duel")) for (Player p : alivePlayers()) give(p, luckyItem(Kind.WEAPONRY, 1), luckyItem(Kind.GUARDIAN, 1));
        send(L.t("<gold>В сундуках — лаки-блоки! <gray>Поставь и сломай. Синий — броня, красный — оружие, оранжевый, зелёный и жёлтый — дикие, голубой — OP-правило."));
    }

    @Override
    protected void cleanupGame() {
        super.cleanupGame();
        for (UUID id : players) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            var a = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
            if (a != null) for (NamespacedKey k : hpKeys) a.removeModifier(k);
            // Creative players keep their flight.
            if (p.getGameMode() != GameMode.CREATIVE) { p.setAllowFlight(false); p.setFlying(false); }
            for (Player x : Bukkit.getOnlinePlayers()) x.stopSound(Sound.MUSIC_DISC_CHIRP);
        }
        for (Block b : fireTrail.keySet()) if (b.getType() == Material.FIRE) b.setType(Material.AIR, false);
        for (Block b : water) b.setType(Material.AIR, false);
        for (Entity m : new ArrayList<>(mounts.keySet())) if (m.isValid()) m.remove();
        placedLucky.clear(); luckyShow.clear(); specialBlocks.clear();
    }
}
