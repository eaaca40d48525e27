package dev.calvator.funpack.games;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class LuckyWarsGame extends SkyWarsGame {

    private NamespacedKey kId;
    private NamespacedKey kUses;

    private final Map<Block, Kind> placedLucky = new HashMap<>();
    private final Map<Block, String> specialBlocks = new HashMap<>();

    /** Действующие правила раунда. */
    private final Set<String> rules = new HashSet<>();

    private final Set<UUID> fist = new HashSet<>();
    private final Set<UUID> ninja = new HashSet<>();
    private final Set<UUID> bounty = new HashSet<>();
    private final Map<Entity, UUID> allyOwner = new HashMap<>(); // союзный моб → владелец
    private final Map<Entity, UUID> mounts = new HashMap<>();    // ездовой моб → всадник
    private final Map<Entity, Integer> lifeUntil = new HashMap<>();
    private final Set<Entity> ghosts = new HashSet<>();
    private final Map<Entity, UUID> shots = new HashMap<>();
    private final Map<Egg, Material> bridgeEggs = new HashMap<>();
    private final Set<Block> water = new HashSet<>();
    private final Map<UUID, Location> lastGround = new HashMap<>();


    @Override
    protected void onGuiClick(Player p, MiniGame.Gui g, InventoryClickEvent e) {
        if (g.kind.equals("lw_incredible")) {
            if (g.data.get(e.getRawSlot()) instanceof ItemStack it
                    && g.data.get(-1) instanceof Block b) {
                // Removing the entry before handing out the item means only the first click claims
                // the block; any later click, or a second open menu for the same block, just
                // closes.
                if (!"incredible".equals(specialBlocks.remove(b))) { p.closeInventory(); return; }
                b.setType(Material.AIR, false);
                give(p, it.clone());
                p.closeInventory();
                Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.4f);
            }
            return;
        }
        super.onGuiClick(p, g, e);
    }

    @Override
    protected void onLaunch(ProjectileLaunchEvent e, Player shooter) {
        Projectile pr = e.getEntity();
        // правило throw: брошенные снаряды летят в 1.7 раза быстрее
        if (rules.contains("throw")) Bukkit.getScheduler().runTask(plugin, () -> {
            if (pr.isValid()) pr.setVelocity(pr.getVelocity().multiply(1.7));
        });
        ItemStack hand = shooter.getInventory().getItemInMainHand();
        // Main hand takes priority over off hand; with no tagged item only the throw rule applies.
        String id = idOf(hand);
        if (id == null) id = idOf(shooter.getInventory().getItemInOffHand());
        if (id == null) return;
        switch (id) {
            case "rush" -> { // бросивший летит верхом на эндер-жемчуге
                if (pr instanceof EnderPearl ep) Bukkit.getScheduler().runTask(plugin, () -> {
                    if (ep.isValid()) ep.addPassenger(shooter);
                });
            }
            case "bridgeegg" -> { // яйцо-мост
                if (pr instanceof Egg egg) {
                    bridgeEggs.put(egg, WOOLS[rnd.nextInt(WOOLS.length)]);
                    lifeUntil.put(egg, ticks + 50);
                }
            }
            case "paint", "balloon" -> pr.getPersistentDataContainer().set(kId, PersistentDataType.STRING, id);
            // These two tags stick only to arrows, while paint and balloon tag any projectile.
            case "expbow", "invisibow" -> { if (pr instanceof AbstractArrow) pr.getPersistentDataContainer()
                    .set(kId, PersistentDataType.STRING, id); }
        }
    }

    @Override
    protected void onProjectileHit(ProjectileHitEvent e, Player shooter) {
        Projectile pr = e.getEntity();
        String t = pr.getPersistentDataContainer()
                .get(kId == null ? new NamespacedKey(plugin, "lw_id") : kId, PersistentDataType.STRING);
        if (t == null) return;
        Location at = pr.getLocation();
        Player hitP = e.getHitEntity() instanceof Player hp && isAliveP(hp) ? hp : null;

        switch (t) {
            case "pellet" -> { if (hitP != null && !hitP.equals(shooter)) trueDamage(hitP, 2.5, shooter); }
            case "toy" -> { // подбрасывает всех рядом
                // The range is 4 blocks (squared 16), and the shooter is affected too.
                for (Player x : alivePlayers()) if (x.getLocation().distanceSquared(at) < 16)
                    x.setVelocity(x.getVelocity().setY(1.4));
                world.spawnParticle(Particle.CLOUD, at, 30, 1, 0.5, 1, 0.05);
                pr.remove();
            }
            case "paint" -> { // краска
                if (hitP != null) hitP.setVelocity(pr.getVelocity().normalize().multiply(0.6).setY(0.3));
                Block hb = e.getHitBlock();
                if (hb != null) {
                    Material[] cols = {Material.RED_TERRACOTTA, Material.YELLOW_TERRACOTTA,
                            Material.LIME_TERRACOTTA, Material.LIGHT_BLUE_TERRACOTTA,
                            Material.MAGENTA_TERRACOTTA, Material.ORANGE_TERRACOTTA};
                    Material c = cols[rnd.nextInt(cols.length)];
                    // This repaints up to a 3x3x3 cube, 27 blocks, around the hit block. Air,
                    // non-solid blocks, chests and placed lucky blocks are left alone.
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 1; dy++) {
                        Block b = hb.getRelative(dx, dy, dz);
                        if (!b.getType().isAir() && b.getType().isSolid() && b.getType() != Material.CHEST
                                && !placedLucky.containsKey(b)) {
                            // The block is remembered before it is overwritten.
                            arena.remember(b); b.setType(c, false);
                        }
                    }
                }
            }
            case "balloon" -> { // водяной шар
                // On a block hit, the water goes into the neighbour on the struck face; on an
                // entity hit it goes into the projectile's own block. Only air is filled.
                Block b = e.getHitBlock() != null && e.getHitBlockFace() != null
                        ? e.getHitBlock().getRelative(e.getHitBlockFace()) : at.getBlock();
                if (b.getType().isAir()) { arena.remember(b); b.setType(Material.WATER, false); water.add(b); }
            }
            case "expbow" -> { blast(at, 1.5f, 1.2, shooter); pr.remove(); }
            case "invisibow" -> { if (hitP != null) hitP.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 100, 0)); }
            case "fountain" -> { // иногда появляется цыплёнок, который через 50 тиков взрывается
                // There is a 1 in 4 chance per hit; the chicken may die before its 50-tick fuse,
                // hence the isValid check.
                if (rnd.nextInt(4) == 0) {
                    Chicken ch = mob(Chicken.class, at);
                    ch.setBaby();
                    later(50L, () -> {
                        if (ch.isValid()) {
                            Location l = ch.getLocation();
                            ch.remove();
                            blast(l, 1.2f, 0.6, null);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onFish(PlayerFishEvent e) {
        Player p = e.getPlayer();
        ItemStack rod = p.getInventory().getItemInMainHand();
        if (!"grapple".equals(idOf(rod))) return;
        if (e.getState() != PlayerFishEvent.State.IN_GROUND && e.getState() != PlayerFishEvent.State.REEL_IN
                && e.getState() != PlayerFishEvent.State.FAILED_ATTEMPT) return;
        Location hook = e.getHook().getLocation();
        // Outside IN_GROUND, the hook must sit within 0.3 blocks above a solid block to count as a
        // grab.
        if (!hook.clone().add(0, -0.3, 0).getBlock().getType().isSolid()
                && e.getState() != PlayerFishEvent.State.IN_GROUND) return;
        // подтягиваем к точке крюка
        Vector v = hook.toVector().subtract(p.getLocation().toVector());
        double dist = v.length();
        // A hook closer than one block does nothing and costs no charge.
        if (dist < 1) return;
        // Pull speed is 0.6 plus 0.09 per block, capped at 2.2. For example, 10 blocks gives 1.5,
        // and the cap is reached at about 17.8 blocks. Lift is 0.3 plus 0.05 per block of height
        // difference, capped at 0.8 but with no lower bound, so a hook 10 blocks below gives -0.2.
        p.setVelocity(v.normalize().multiply(Math.min(2.2, 0.6 + dist * 0.09)).setY(Math.min(0.8, 0.3 + v.getY() * 0.05)));
        // ресурс: 6 использований
        ItemMeta m = rod.getItemMeta();
        // A rod without the counter counts as 6 charges, so the first pull leaves 5 and the sixth
        // pull removes the rod.
        int uses = m.getPersistentDataContainer().getOrDefault(kUses, PersistentDataType.INTEGER, 6) - 1;
        if (uses <= 0) { rod.setAmount(0); Fx.sound(p, Sound.ENTITY_ITEM_BREAK, 1f, 1f); }
        else { m.getPersistentDataContainer().set(kUses, PersistentDataType.INTEGER, uses); rod.setItemMeta(m); }
    }

    @Override
    protected void onToggleFlight(PlayerToggleFlightEvent e) {
        if (!rules.contains("doublejump")) return;
        Player p = e.getPlayer();
        // Cancelling and revoking flight turns the flight toggle into a single jump. The tick loop
        // grants flight again only while the player stands on the ground, so there is one extra
        // jump per landing.
        e.setCancelled(true);
        p.setFlying(false);
        p.setAllowFlight(false);
        p.setVelocity(p.getLocation().getDirection().multiply(0.6).setY(0.9));
        Fx.sound(p, Sound.ENTITY_BAT_TAKEOFF, 0.6f, 1.4f);
    }

   
    @Override
    protected void onPlayerHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        super.onPlayerHit(attacker, victim, e);
        // If the base handling cancelled the hit, none of the item effects below apply.
        if (e.isCancelled()) return;
        // удар снимает невидимость ниндзя — и с атакующего, и с жертвы
        if (ninja.remove(attacker.getUniqueId())) attacker.removePotionEffect(PotionEffectType.INVISIBILITY);
        if (ninja.remove(victim.getUniqueId())) victim.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Weapon effects apply only to direct melee hits, not to projectiles fired by the
        // attacker.
        if (e.getDamager() instanceof Player) {
            ItemStack hand = attacker.getInventory().getItemInMainHand();
            String id = idOf(hand);
            // Кулак
            if (hand.getType().isAir() && fist.contains(attacker.getUniqueId())) {
                victim.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60, 0));
                victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0));
            }
            if (id != null) switch (id) {
                case "bagel" -> victim.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 160, 0));
                case "justice" -> attacker.setHealth(Math.min(MiniGame.maxHealth(attacker), attacker.getHealth() + 2));
                // The extra damage is dealt one tick later, outside the current damage event.
                case "selfsword" -> later(1L, () -> trueDamage(attacker, 2, null));
                case "death" -> later(1L, () -> trueDamage(victim, 2, attacker));
                case "perun" -> {
                    if (ready(attacker, "perun", 2000)) {
                        world.strikeLightningEffect(victim.getLocation());
                        later(1L, () -> trueDamage(victim, 5, attacker));
                    }
                }
                case "rock" -> {
                    if (ready(attacker, "rock", 4000)) {
                        world.spawnParticle(Particle.BLOCK, victim.getLocation(), 60, 2, 0.2, 2,
                                Material.DIRT.createBlockData());
                        world.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 0.6f);
                        // Everyone within 4 blocks of the victim, the victim included, is thrown
                        // and hurt; only the attacker is spared.
                        for (Player x : alivePlayers()) if (!x.equals(attacker)
                                && x.getLocation().distanceSquared(victim.getLocation()) < 16) {
                            x.setVelocity(x.getVelocity().setY(0.9));
                            later(1L, () -> trueDamage(x, 3, attacker));
                        }
                    }
                }
                case "hotpotato" -> {
                    // The hand is cleared first and the same stack is then given to the victim, so
                    // the potato moves rather than duplicates.
                    attacker.getInventory().setItemInMainHand(null);
                    give(victim, hand);
                    victim.sendMessage(Fx.mm(L.t("<red><bold>Тебе передали горячую картошку!")));
                }
            }
            // Огонь на шлеме
            ItemStack helm = attacker.getInventory().getHelmet();
            // 80 fire ticks, 4 seconds at 20 ticks per second.
            if ("hothead".equals(idOf(helm))) victim.setFireTicks(80);
        }
        onDamaged(victim);
    }

    /** Реакция жертвы на полученный урон. */
    private void onDamaged(Player victim) {
        if (ninja.remove(victim.getUniqueId())) victim.removePotionEffect(PotionEffectType.INVISIBILITY);
        if ("greaser".equals(idOf(victim.getInventory().getChestplate()))
                && ready(victim, "greaser", 3000)) {
            TNTPrimed t = (TNTPrimed) world.spawn(victim.getLocation(), TNTPrimed.class, x -> x.setFuseTicks(30));
            spawned.add(t);
        }
        // Amplifier 1 means Regeneration II, for 100 ticks.
        if ("exodus".equals(idOf(victim.getInventory().getHelmet())))
            victim.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1));
    }

    @Override
    protected boolean envDamage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player v && isAliveP(v)) {
            // удар призрака накладывает иссушение
            if (e instanceof EntityDamageByEntityEvent ee && ghosts.contains(ee.getDamager()))
                v.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 0));
            // союзный моб не ранит своего владельца
            if (e instanceof EntityDamageByEntityEvent ee && allyOwner.get(ee.getDamager()) != null
                    && allyOwner.get(ee.getDamager()).equals(v.getUniqueId()))
                return false;
            // реакции на урон, кроме урона от горения, яда и иссушения
            if (e.getCause() != EntityDamageEvent.DamageCause.FIRE_TICK
                    && e.getCause() != EntityDamageEvent.DamageCause.POISON
                    && e.getCause() != EntityDamageEvent.DamageCause.WITHER)
                onDamaged(v);
        }
        return super.envDamage(e);
    }

    @Override
    protected boolean allowTarget(Entity mob, Player target) {
        UUID owner = allyOwner.get(mob);
        // Unowned mobs may target anyone; owned mobs may target anyone except their owner.
        return owner == null || !owner.equals(target.getUniqueId());
    }

    /** Именованные волки → имя владельца, для сообщения о гибели. */
    private final Map<Entity, String> namedWolves = new HashMap<>();

    @Override
    protected void onEntityDeath(EntityDeathEvent e) {
        String owner = namedWolves.remove(e.getEntity());
        if (owner != null) send(L.t("<gray>Волк ") + Fx.esc(PlainName.of(e.getEntity())) + L.t(" игрока ") + Fx.esc(owner) + L.t(" погиб."));
    }

    private static final class PlainName {
        static String of(Entity e) {
            Component n = e.customName();
            // A mob without a custom name yields an empty string.
            return n == null ? "" : PlainTextComponentSerializer.plainText().serialize(n);
        }
    }

    @Override
    protected boolean saveFromVoid(Player p) {
        // Амулет пустоты ловит падающего и телепортирует к месту последнего его контакта с «полом»
        PlayerInventory inv = p.getInventory();
        // The whole inventory is scanned; only the first charm found is used, one item from its
        // stack.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!"voidcharm".equals(idOf(s))) continue;
            s.setAmount(s.getAmount() - 1);
            // With no recorded ground, the player lands 10 blocks above the center.
            Location back = lastGround.getOrDefault(p.getUniqueId(), center.clone().add(0, 10, 0));
            // Velocity and fall distance are reset before the teleport so the fall does not carry
            // over.
            p.setVelocity(new org.bukkit.util.Vector());
            p.setFallDistance(0);
            p.teleport(back);
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0));
            Fx.title(p, "", L.t("<aqua><bold>Амулет пустоты спас тебя!"), 0, 40, 10);
            Fx.sound(p, Sound.ITEM_TOTEM_USE, 1f, 1f);
            return true;
        }
        return false;
    }

    /** Убийца игрока с наградой за голову получает награду. */
    @Override
    protected void onKill(Player killer, Player victim) {
        // Removing the bounty pays it out only once.
        if (bounty.remove(victim.getUniqueId())) {
            give(killer, new ItemStack(Material.DIAMOND_SWORD), new ItemStack(Material.GOLDEN_APPLE, 3));
            send(L.t("<gold><bold>НАГРАДА ПОЛУЧЕНА! <white>") + Fx.esc(killer.getName())
                    + L.t(" <gray>за голову ") + Fx.esc(victim.getName()));
        }
    }

    @Override
    protected void tick() {
        super.tick();
        if (ticks % 5 == 0) armorTick();
        // управляемые свиньи/мобы
        Iterator<Map.Entry<Entity, UUID>> mit = mounts.entrySet().iterator();
        while (mit.hasNext()) {
            Map.Entry<Entity, UUID> en = mit.next();
            Entity m = en.getKey();
            Player p = Bukkit.getPlayer(en.getValue());
            // A mount is dropped when the mob is gone, the rider is offline, dismounted or dead.
            // The mob is removed with it.
            if (!m.isValid() || p == null || !m.getPassengers().contains(p) || !isAliveP(p)) {
                mit.remove();
                if (m.isValid()) m.remove();
                continue;
            }
            Vector dir = p.getLocation().getDirection();
            if (m instanceof Pig pig) { // свинья несётся вперёд и погибает, врезавшись в блок
                // The pig probes 1.2 blocks ahead along the rider's view and is removed on
                // reaching a solid block.
                Location ahead = pig.getLocation().add(dir.clone().multiply(1.2));
                if (ahead.getBlock().getType().isSolid()) {
                    pig.remove();
                    mit.remove();
                    world.playSound(ahead, Sound.ENTITY_PIG_DEATH, 1f, 1f);
                } else {
                    pig.setVelocity(dir.clone().multiply(0.7));
                    if (ticks % 4 == 0) world.spawnParticle(Particle.HEART, pig.getLocation(), 1, 0.2, 0.2, 0.2, 0);
                }
            } else { // другой моб: ифрит стреляет огненным шаром, иссушитель — черепом
                m.setVelocity(dir.clone().multiply(0.5));
                // All ridden blazes and withers fire on the same tick, every 40 ticks.
                if (ticks % 40 == 0) {
                    if (m instanceof Blaze b) {
                        SmallFireball f = b.launchProjectile(SmallFireball.class, dir.clone().multiply(1.5));
                        spawned.add(f);
                    } else if (m instanceof Wither w) {
                        org.bukkit.entity.WitherSkull s = w.launchProjectile(WitherSkull.class, dir.clone().multiply(1.2));
                        spawned.add(s);
                    }
                }
            }
        }
        // летящие снаряды: при сближении с живым игроком взрываются на нём
        Iterator<Map.Entry<Entity, UUID>> sit = shots.entrySet().iterator();
        while (sit.hasNext()) {
            Map.Entry<Entity, UUID> en = sit.next();
            Entity s = en.getKey();
            Integer until = lifeUntil.get(s);
            // A shot without an expiry tick, or past it, is discarded and its entity removed.
            if (!s.isValid() || until == null || ticks > until) {
                sit.remove();
                lifeUntil.remove(s);
                if (s.isValid()) s.remove();
                continue;
            }
            Player owner = Bukkit.getPlayer(en.getValue());
            for (Player x : alivePlayers()) if (!x.getUniqueId().equals(en.getValue())
                    && x.getLocation().distanceSquared(s.getLocation()) <= 2.5) {
                trueDamage(x, s instanceof Pig ? 6 : 4, owner);
                x.setVelocity(s.getVelocity().clone().normalize().multiply(1.2).setY(0.5));
                world.spawnParticle(Particle.EXPLOSION, s.getLocation(), 1);
                s.remove();
                sit.remove();
                lifeUntil.remove(s);
                // The shot is removed on its first hit, so at most one player takes the damage.
                break;
            }
        }
        bridgeTick();
        // правило doublejump: на земле двойной прыжок снова разрешён
        if (rules.contains("doublejump") && ticks % 2 == 0) for (Player p : alivePlayers()) {
            boolean ground = p.isOnGround();
            if (ground && !p.getAllowFlight()) p.setAllowFlight(true);
        }
    }

}
