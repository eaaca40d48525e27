package dev.calvator.funpack.games;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.WitherSkull;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class LuckyWarsGame extends SkyWarsGame {

    private NamespacedKey kId;

    private final Map<Block, Kind> placedLucky = new HashMap<>();
    private final Map<Block, String> specialBlocks = new HashMap<>();
    private final Map<Entity, UUID> allyOwner = new HashMap<>();
    private final Map<Entity, Integer> lifeUntil = new HashMap<>();
    private final Map<Entity, UUID> shots = new HashMap<>();

    @Override
    protected void onInteract(PlayerInteractEvent e) {
        super.onInteract(e);
        Player p = e.getPlayer();

        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null) {
            Block b = e.getClickedBlock();
            String sb = specialBlocks.get(b);
            if ("mimic".equals(sb)) {
                e.setCancelled(true);
                // The entry is dropped first so the same block can never be opened as a mimic
                // twice.
                specialBlocks.remove(b);
                // Physics is off so the block turns to air without updating its neighbours before
                // the zombie spawns in its place.
                b.setType(Material.AIR, false);
                Zombie z = mob(Zombie.class, b.getLocation().add(0.5, 0, 0.5));
                z.customName(Fx.mm(L.t("<dark_purple>Мимик")));
                z.setTarget(p);
                Fx.title(p, "", L.t("<dark_purple><bold>Это был мимик!"), 0, 30, 8);
                return;
            }
            if ("incredible".equals(sb)) {
                e.setCancelled(true);
                openIncredible(p, b);
                return;
            }
        }
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        String id = idOf(e.getItem());
        if (id == null || e.getHand() == null) return;
        EquipmentSlot hand = e.getHand();
        Vector dir = p.getLocation().getDirection();

        switch (id) {
            case "meat" -> {
                e.setCancelled(true);
                useUp(p, hand);
                PotionEffectType[] all = {PotionEffectType.SPEED, PotionEffectType.STRENGTH, PotionEffectType.REGENERATION,
                        PotionEffectType.JUMP_BOOST, PotionEffectType.POISON, PotionEffectType.SLOWNESS,
                        PotionEffectType.NAUSEA, PotionEffectType.BLINDNESS, PotionEffectType.RESISTANCE, PotionEffectType.WEAKNESS};
                for (int i = 0; i < 3; i++)
                    p.addPotionEffect(new PotionEffect(all[rnd.nextInt(all.length)], (8 + rnd.nextInt(20)) * 20, rnd.nextInt(2)));
                Fx.sound(p, Sound.ENTITY_PLAYER_BURP, 1f, 1f);
            }
            case "star" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // 300 ticks is 15 s. Amplifier 3 is Resistance IV.
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 300, 3));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 1));
                p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 300, 0));
                Fx.sound(p, Sound.BLOCK_BEACON_POWER_SELECT, 1f, 2f);
            }
            case "1up" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // 10 health is 5 hearts, capped at the player's max health.
                p.setHealth(Math.min(maxHealth(p), p.getHealth() + 10));
                Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
            }
            case "upgrade" -> {
                e.setCancelled(true);
                useUp(p, hand);
                for (ItemStack piece : p.getInventory().getArmorContents())
                    if (piece != null && !piece.getType().isAir())
                        piece.addUnsafeEnchantment(Enchantment.PROTECTION, piece.getEnchantmentLevel(Enchantment.PROTECTION) + 2);
                Fx.sound(p, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);
            }
            case "shotgun" -> {
                e.setCancelled(true);
                // The cooldown is checked before useUp, so a use blocked by the cooldown keeps the
                // item. The shotgun, toystick, bazooka, melon, witherrod, throwtnt and fireball
                // cases follow the same order.
                if (!ready(p, id, 600)) return;
                useUp(p, hand);
                for (int i = 0; i < 6; i++) {
                    // Each pellet adds up to ±0.125 sideways and ±0.1 vertical to the unit look
                    // vector, then is set back to length 3, so the spread does not change pellet
                    // speed.
                    Vector v = dir.clone().add(new Vector((rnd.nextDouble() - .5) * .25, (rnd.nextDouble() - .5) * .2, (rnd.nextDouble() - .5) * .25)).normalize().multiply(3);
                    Snowball s = p.launchProjectile(Snowball.class, v);
                    s.getPersistentDataContainer().set(kId, PersistentDataType.STRING, "pellet");
                    s.setItem(new ItemStack(Material.IRON_NUGGET));
                    spawned.add(s);
                    // Pellets are removed after 8 ticks, which limits their range.
                    later(8, () -> {
                        if (s.isValid()) s.remove();
                    });
                }
                world.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, .6f, 1.8f);
            }
            case "corrupter" -> {
                e.setCancelled(true);
                // The enemy is looked up before useUp, so with no enemy the scroll is kept.
                Player x = randomEnemy(p);
                if (x == null) return;
                useUp(p, hand);
                List<Integer> slots = new ArrayList<>();
                // Only hotbar slots 0 to 8 that hold something can be replaced.
                for (int i = 0; i < 9; i++) {
                    ItemStack s = x.getInventory().getItem(i);
                    if (s != null && !s.getType().isAir()) slots.add(i);
                }
                if (slots.isEmpty()) return;
                int sl = slots.get(rnd.nextInt(slots.size()));
                x.getInventory().setItem(sl, new ItemStack(Material.CARROT));
                x.sendMessage(Fx.mm(L.t("<gold>Морковный порчер! <gray>Один твой предмет стал морковкой.")));
                p.sendMessage(Fx.mm(L.t("<gold>Ты испортил предмет игрока ") + Fx.esc(x.getName())));
            }
            case "toystick" -> {
                e.setCancelled(true);
                if (!ready(p, id, 800)) return;
                useUp(p, hand);
                Snowball s = p.launchProjectile(Snowball.class, dir.clone().multiply(1.6));
                // No gravity, so the toy flies straight. It is removed after 100 ticks (5 s) if it
                // is still there.
                s.setGravity(false);
                s.setItem(new ItemStack(Material.BREEZE_ROD));
                s.getPersistentDataContainer().set(kId, PersistentDataType.STRING, "toy");
                spawned.add(s);
                later(100, () -> {
                    if (s.isValid()) s.remove();
                });
            }
            case "railgun" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // Only entities are traced, so blocks do not stop the beam. The ray is 60 long,
                // 0.4 wide, and skips the shooter and players who are not alive.
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), dir, 60, .4, ent -> ent instanceof Player pl && !pl.equals(p) && isAliveP(pl));
                Location end = r != null ? r.getHitPosition().toLocation(world) : p.getEyeLocation().add(dir.clone().multiply(60));
                // One spark every 0.5 blocks up to the hit or the full range. A hit at 10 blocks
                // gives 20 sparks.
                for (double t = 0; t < p.getEyeLocation().distance(end); t += .5)
                    world.spawnParticle(Particle.ELECTRIC_SPARK, p.getEyeLocation().add(dir.clone().multiply(t)), 1, 0, 0, 0, 0);
                world.playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST_FAR, 1f, .6f);
                // 12 damage is 6 hearts, credited to the shooter.
                if (r != null && r.getHitEntity() instanceof Player target) trueDamage(target, 12, p);
            }
            case "bazooka" -> {
                e.setCancelled(true);
                if (!ready(p, id, 700)) return;
                useUp(p, hand);
                Pig pig = mob(Pig.class, p.getEyeLocation().add(dir));
                pig.setVelocity(dir.clone().multiply(2));
                shots.put(pig, p.getUniqueId());
                // The expiry is stored as an absolute tick, counted from the current value of
                // ticks. The owner goes into shots so later hits can be credited.
                lifeUntil.put(pig, ticks + 50);
                world.playSound(p.getLocation(), Sound.ENTITY_PIG_HURT, 1f, 1.5f);
            }
            case "melon" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                FallingBlock fb = world.spawn(p.getEyeLocation().add(dir), FallingBlock.class, ent -> {
                    ent.setBlockData(Material.MELON.createBlockData());
                    // No item drop, and not persistent, so the melon leaves no loot and is not
                    // saved with the chunk.
                    ent.setDropItem(false);
                    ent.setPersistent(false);
                });
                fb.setVelocity(dir.clone().multiply(1.5));
                spawned.add(fb);
                shots.put(fb, p.getUniqueId());
                lifeUntil.put(fb, ticks + 80);
            }
            case "witherrod" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                WitherSkull ws = p.launchProjectile(WitherSkull.class, dir.clone().multiply(1.2));
                spawned.add(ws);
                // The skull is removed after 15 ticks, which limits its range.
                later(15, () -> {
                    if (ws.isValid()) ws.remove();
                });
            }
            case "endertp" -> {
                e.setCancelled(true);
                RayTraceResult r = world.rayTraceBlocks(p.getEyeLocation(), dir, 40);
                if (r == null || r.getHitBlock() == null) return;
                useUp(p, hand);
                Block top = r.getHitBlock();
                // Climbs until two passable blocks sit above, so the player lands standing with
                // headroom instead of inside a wall.
                while (!top.getRelative(0, 1, 0).isPassable() || !top.getRelative(0, 2, 0).isPassable())
                    top = top.getRelative(0, 1, 0);
                Location to = top.getLocation().add(0.5, 1, 0.5);
                to.setDirection(dir);
                p.teleport(to);
                world.playSound(to, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
            }
            case "jedi" -> {
                e.setCancelled(true);
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), dir, 6, .6, ent -> ent instanceof Player pl && !pl.equals(p) && isAliveP(pl));
                if (r == null || !(r.getHitEntity() instanceof Player target)) return;
                useUp(p, hand);
                // The push is flattened to horizontal, scaled to 4, then given a fixed 1.2 lift.
                target.setVelocity(dir.clone().setY(0).normalize().multiply(4).setY(1.2));
                world.playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1f, 1f);
            }
            case "throwtnt" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                TNTPrimed t = world.spawn(p.getEyeLocation(), TNTPrimed.class, ent -> {
                    // The fuse is 40 ticks (2 s). The thrower is set as the source.
                    ent.setFuseTicks(40);
                    ent.setSource(p);
                });
                t.setVelocity(dir.clone().multiply(1));
                spawned.add(t);
            }
            case "fireball" -> {
                e.setCancelled(true);
                if (!ready(p, id, 500)) return;
                useUp(p, hand);
                Fireball fb = p.launchProjectile(Fireball.class, dir.clone().multiply(1.4));
                fb.setYield(2);
                fb.setIsIncendiary(false);
                spawned.add(fb);
            }
            case "superdie" -> {
                e.setCancelled(true);
                useUp(p, hand);
                // Gives 1 to 6. The default branch is the roll of 6.
                int roll = 1 + rnd.nextInt(6);
                Fx.title(p, "<white><bold>" + roll, "", 0, 30, 5);
                switch (roll) {
                    case 1 -> {
                        p.sendMessage(Fx.mm(L.t("<dark_red>1 — мгновенная смерть...")));
                        // 1000 damage is far above normal max health.
                        trueDamage(p, 1000, null);
                    }
                    case 2 -> {
                        p.sendMessage(Fx.mm(L.t("<red>2 — минус половина здоровья")));
                        // Halves current health, so 20 becomes 10.
                        trueDamage(p, p.getHealth() / 2, null);
                    }
                    case 3 -> {
                        p.sendMessage(Fx.mm(L.t("<green>3 — +2 сердца навсегда")));
                        // 4 max health is 2 hearts.
                        addMaxHealth(p, 4);
                    }
                    case 4 -> {
                        p.sendMessage(Fx.mm(L.t("<aqua>4 — алмазный меч")));
                        give(p, ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 1));
                    }
                    case 5 -> {
                        p.sendMessage(Fx.mm(L.t("<aqua>5 — скорость и огненный меч")));
                        // 20 × 60 = 1200 ticks, which is 60 s of Speed II.
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 60, 1));
                        give(p, ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.FIRE_ASPECT, 1));
                    }
                    default -> {
                        p.sendMessage(Fx.mm(L.t("<gold>6 — полный алмазный комплект!")));
                        for (Material m : new Material[]{Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE,
                                Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS})
                            wear(p, new ItemStack(m));
                        give(p, new ItemStack(Material.DIAMOND_SWORD));
                    }
                }
            }
            case "nuke" -> {
                e.setCancelled(true);
                // The nuke needs a clicked block. A right click into the air does nothing and
                // keeps the item.
                if (e.getClickedBlock() == null) return;
                useUp(p, hand);
                Block c = e.getClickedBlock();
                // The marked zone is a 9×9 square at the clicked block's height, with dx and dz
                // from -4 to 4.
                for (int dx = -4; dx <= 4; dx++)
                    for (int dz = -4; dz <= 4; dz++) {
                        Block b = c.getRelative(dx, 0, dz);
                        // Air, chests and placed lucky blocks are left as they are. Every other
                        // block is remembered in the arena before it is turned to wool.
                        if (!b.getType().isAir() && b.getType() != Material.CHEST && !placedLucky.containsKey(b)) {
                            arena.remember(b);
                            b.setType(Material.RED_WOOL, false);
                        }
                    }
                send(L.t("<dark_red><bold>ЯДЕРНЫЙ УДАР! <red>Через 5 секунд — по красной зоне!"));
                soundAll(Sound.ENTITY_WITHER_SPAWN, .6f, 1.4f);
                Location at = c.getLocation().add(.5, 1, .5);
                // The location is captured now, so the blast hits the marked zone even if the user
                // moves. It comes after 100 ticks (5 s), with power 10, no fire, and breaking
                // blocks.
                later(100, () -> world.createExplosion(at, 10, false, true));
            }
            case "scroll_launch" -> {
                e.setCancelled(true);
                RayTraceResult r = world.rayTraceEntities(p.getEyeLocation(), dir, 15, .6, ent -> ent instanceof Player pl && !pl.equals(p) && isAliveP(pl));
                if (r == null || !(r.getHitEntity() instanceof Player t)) return;
                useUp(p, hand);
                t.setVelocity(new Vector(0, 2, 0));
            }
            case "scroll_heal" -> {
                e.setCancelled(true);
                useUp(p, hand);
                p.setHealth(maxHealth(p));
                Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.8f);
            }
            case "scroll_creeper" -> {
                e.setCancelled(true);
                useUp(p, hand);
                for (int i = 0; i < 4; i++) {
                    Creeper cr = mob(Creeper.class, near(p.getLocation(), 3));
                    // The user is recorded as each creeper's owner.
                    allyOwner.put(cr, p.getUniqueId());
                }
            }
            case "scroll_tnt" -> {
                e.setCancelled(true);
                useUp(p, hand);
                for (int i = 0; i < 6; i++) {
                    // Fuses are staggered at 40 to 59 ticks. Sideways speed is ±0.4 with 0.9
                    // upward, so the TNT scatters around the user.
                    TNTPrimed t = world.spawn(p.getLocation().add(0, 1, 0), TNTPrimed.class, ent -> ent.setFuseTicks(40 + rnd.nextInt(20)));
                    t.setVelocity(new Vector((rnd.nextDouble() - .5) * .8, .9, (rnd.nextDouble() - .5) * .8));
                    spawned.add(t);
                }
            }
        }
    }

    private void openIncredible(Player p, Block b) {
        MiniGame.Gui g = gui("lw_incredible", 3, L.t("<dark_purple>Невероятный сундук — возьми один!"));
        ItemStack[] items = {
                ench(new ItemStack(Material.DIAMOND_SWORD), Enchantment.SHARPNESS, 5, Enchantment.FIRE_ASPECT, 2),
                ench(new ItemStack(Material.DIAMOND_CHESTPLATE), Enchantment.PROTECTION, 4, Enchantment.THORNS, 2),
                ench(new ItemStack(Material.BOW), Enchantment.POWER, 5, Enchantment.PUNCH, 2, Enchantment.FLAME, 1),
                new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 3),
                new ItemStack(Material.TOTEM_OF_UNDYING)
        };
        // Must hold as many slots as items has entries, or the loop runs out of bounds.
        int[] slots = {11, 12, 13, 14, 15};
        for (int i = 0; i < items.length; i++) {
            g.getInventory().setItem(slots[i], items[i]);
            // Each slot index maps to the item it shows, so the clicked slot can be matched to its
            // item.
            g.data.put(slots[i], items[i]);
        }
        // Key -1 holds the chest block. It cannot clash with slot indexes, which are never
        // negative.
        g.data.put(-1, b);
        p.openInventory(g.getInventory());
    }

}
