// The stand-in server's host actions (not Paper): what players and the server do, each firing the
// events in the order the server fires them and then applying the vanilla outcome unless cancelled.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class Host {

    private Host() {}

    static <E extends Event> E fire(E e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    // ---- presence and talk ----

    /** A player joins at the main world's spawn (the same name keeps the same UUID). */
    public static SPlayer join(String name, boolean op, Locale locale) {
        StandInServer s = Bukkit.getServer();
        SPlayer p = new SPlayer(name, op, locale, s.worlds().get(0).getSpawnLocation());
        p.setOnline(true);
        s.addOnline(p);
        p.getWorld().addEntity(p);
        fire(new PlayerJoinEvent(p));
        return p;
    }

    public static SPlayer join(String name, boolean op) { return join(name, op, Locale.US); }

    /** PlayerQuitEvent while the player is still online, then the player leaves the world. */
    public static void quit(SPlayer p) {
        fire(new PlayerQuitEvent(p));
        p.leaveVehicle();
        p.getWorld().removeEntity(p);
        p.setOnline(false);
        Bukkit.getServer().removeOnline(p);
    }

    /** A command typed by the player ("/fun ..."). */
    public static boolean command(SPlayer p, String line) { return Bukkit.getServer().dispatch(p, line); }

    /** Chat: AsyncChatEvent; unless cancelled everyone sees "<name> text". */
    public static void chat(SPlayer p, String text) {
        AsyncChatEvent e = fire(new AsyncChatEvent(p, Component.text(text)));
        if (!e.isCancelled()) Bukkit.broadcast(Component.text("<" + p.getName() + "> ").append(e.message()));
    }

    // ---- movement ----

    /**
     * Walks to a place: PlayerMoveEvent (its setTo honoured), then fall distance and, on landing,
     * vanilla FALL damage; below the world, VOID damage.
     */
    public static boolean move(SPlayer p, Location to) {
        Location from = p.getLocation();
        PlayerMoveEvent e = fire(new PlayerMoveEvent(p, from, to.clone()));
        if (e.isCancelled()) return false;
        Location dest = e.getTo();
        p.place(dest);
        double drop = from.getY() - dest.getY();
        if (p.isOnGround() || p.isFlying() || p.isInsideVehicle()) {
            float fell = p.getFallDistance() + (float) Math.max(0, drop);
            p.setFallDistance(0);
            if (fell > 3 && !p.isFlying() && !Boolean.FALSE.equals(dest.getWorld().getGameRuleValue(org.bukkit.GameRules.FALL_DAMAGE)))
                p.hurt(new EntityDamageEvent(p, DamageCause.FALL, Math.ceil(fell - 3)));
        } else if (drop > 0) {
            p.setFallDistance(p.getFallDistance() + (float) drop);
        }
        if (dest.getY() < dest.getWorld().getMinHeight() - 64) p.hurt(new EntityDamageEvent(p, DamageCause.VOID, 1000));
        return true;
    }

    public static boolean teleport(SPlayer p, Location to) { return p.teleport(to); }

    public static boolean jump(SPlayer p) { return !fire(new PlayerJumpEvent(p)).isCancelled(); }

    /** Sneaking (unless cancelled); starting to sneak while riding gets off the vehicle. */
    public static void sneak(SPlayer p, boolean on) {
        if (fire(new PlayerToggleSneakEvent(p, on)).isCancelled()) return;
        p.setSneaking(on);
        if (on) p.leaveVehicle();
    }

    public static void sprint(SPlayer p, boolean on) {
        if (!fire(new PlayerToggleSprintEvent(p, on)).isCancelled()) p.setSprinting(on);
    }

    /** The client asks to fly (double jump); only a player allowed to fly does so unless cancelled. */
    public static void toggleFlight(SPlayer p, boolean on) {
        if (!p.getAllowFlight()) return;
        if (!fire(new PlayerToggleFlightEvent(p)).isCancelled()) p.setFlying(on);
    }

    // ---- fighting ----

    /** Melee: PrePlayerAttackEntityEvent, then the damage event with the weapon's damage, death, respawn. */
    public static boolean attack(SPlayer p, Entity target) {
        if (fire(new PrePlayerAttackEntityEvent(p, target)).isCancelled()) return false;
        fire(new PlayerAnimationEvent(p));
        boolean hit = target instanceof SLiving l
                && l.hurt(new EntityDamageByEntityEvent(p, target, DamageCause.ENTITY_ATTACK, meleeDamage(p)));
        if (target instanceof SPlayer v && v.isDead()) v.respawn();
        return hit;
    }

    /** Base attack damage, the weapon's (or its own attack-damage modifiers), Sharpness, Strength and Weakness. */
    static double meleeDamage(SPlayer p) {
        ItemStack it = p.getInventory().getItemInMainHand();
        String n = it.getType().name();
        String[] tiers = {"WOODEN", "STONE", "IRON", "GOLDEN", "DIAMOND", "NETHERITE"};
        double[] sword = {4, 5, 6, 4, 7, 8}, axe = {7, 9, 9, 7, 9, 10}, tool = {2, 3, 4, 2, 5, 6};
        double d = p.getAttribute(org.bukkit.attribute.Attribute.ATTACK_DAMAGE).getValue();
        for (int i = 0; i < tiers.length; i++) {
            if (!n.startsWith(tiers[i] + "_")) continue;
            if (n.endsWith("_SWORD")) d = sword[i];
            else if (n.endsWith("_AXE")) d = axe[i];
            else if (n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL")) d = tool[i];
        }
        if (n.equals("TRIDENT")) d = 9;
        if (n.equals("MACE")) d = 6;
        // An item with its own attack-damage modifiers adds them to the base instead of the defaults.
        if (it.getItemMeta() instanceof SItemMeta m && !m.modifiers(org.bukkit.attribute.Attribute.ATTACK_DAMAGE).isEmpty()) {
            d = p.getAttribute(org.bukkit.attribute.Attribute.ATTACK_DAMAGE).getValue();
            for (var mod : m.modifiers(org.bukkit.attribute.Attribute.ATTACK_DAMAGE)) d += mod.getAmount();
        }
        int sharp = it.getEnchantmentLevel(Enchantment.SHARPNESS);
        if (sharp > 0) d += 0.5 * sharp + 0.5;
        PotionEffect s = p.getPotionEffect(PotionEffectType.STRENGTH), w = p.getPotionEffect(PotionEffectType.WEAKNESS);
        if (s != null) d += 3 * (s.getAmplifier() + 1);
        if (w != null) d -= 4 * (w.getAmplifier() + 1);
        return Math.max(0, d);
    }

    /** A mob (or any entity) hits a living target for the given damage. */
    public static boolean mobHit(Entity mob, LivingEntity target, double damage) {
        boolean hit = ((SLiving) target).hurt(new EntityDamageByEntityEvent(mob, target, DamageCause.ENTITY_ATTACK, damage));
        if (target instanceof SPlayer v && v.isDead()) v.respawn();
        return hit;
    }

    /** A mob picks a target (null: gives up): EntityTargetLivingEntityEvent; unless cancelled it chases it. */
    public static boolean target(org.bukkit.entity.Mob mob, LivingEntity target) {
        if (fire(new org.bukkit.event.entity.EntityTargetLivingEntityEvent(mob, target)).isCancelled()) return false;
        mob.setTarget(target);
        return true;
    }

    /** Environmental damage of a cause (fall, lava, fire, void ...). */
    public static boolean damage(SLiving victim, DamageCause cause, double amount) {
        boolean hit = victim.hurt(new EntityDamageEvent(victim, cause, amount));
        if (victim instanceof SPlayer v && v.isDead()) v.respawn();
        return hit;
    }

    /** Healing (natural regeneration, potions ...): EntityRegainHealthEvent; unless cancelled the health rises, never past max. */
    public static boolean regain(SLiving l, double amount, EntityRegainHealthEvent.RegainReason reason) {
        EntityRegainHealthEvent e = fire(new EntityRegainHealthEvent(l, amount, reason));
        if (e.isCancelled() || l.isDead()) return false;
        l.setHealth(Math.min(l.maxHealth(), l.getHealth() + e.getAmount()));
        return true;
    }

    /** Eats or drinks the held item: PlayerItemConsumeEvent; unless cancelled one is used up and food rises by 4. */
    public static boolean eat(SPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir() || fire(new PlayerItemConsumeEvent(p, hand.clone())).isCancelled()) return false;
        hand.setAmount(hand.getAmount() - 1);
        p.setFoodLevel(p.getFoodLevel() + 4);
        return true;
    }

    /** Launches what the player holds: thrown items leave the hand, bows and crossbows shoot an arrow. */
    public static Projectile shoot(SPlayer p) {
        ItemStack it = p.getInventory().getItemInMainHand();
        Class<? extends Projectile> type = switch (it.getType().name()) {
            case "SNOWBALL" -> Snowball.class;
            case "EGG" -> Egg.class;
            case "ENDER_PEARL" -> EnderPearl.class;
            case "SPLASH_POTION", "LINGERING_POTION" -> ThrownPotion.class;
            case "BOW", "CROSSBOW" -> Arrow.class;
            default -> null;
        };
        if (type == null) return null;
        // Bows and crossbows need an arrow in the inventory and use it up (not in creative or with Infinity).
        int arrow = p.getInventory().first(Material.ARROW);
        boolean free = p.getGameMode() == GameMode.CREATIVE;
        if (type == Arrow.class && arrow < 0 && !free) return null;
        Vector dir = p.getEyeLocation().getDirection();
        Projectile pr = p.launchProjectile(type, dir.multiply(type == Arrow.class ? 3 : 1.5));
        if (!pr.isValid()) return null;
        if (pr instanceof Snowball sb) sb.setItem(it);
        if (pr instanceof ThrownPotion tp) tp.setItem(it);
        if (type != Arrow.class && p.getGameMode() != GameMode.CREATIVE) it.setAmount(it.getAmount() - 1);
        if (type == Arrow.class && arrow >= 0 && !free && it.getEnchantmentLevel(Enchantment.INFINITY) == 0) {
            ItemStack a = p.getInventory().getItem(arrow);
            a.setAmount(a.getAmount() - 1);
        }
        return pr;
    }

    /**
     * A projectile lands (it is moved to the impact point): ProjectileHitEvent, then a fireball's
     * explosion, damage to a living target (arrows by speed),
     * an ender pearl's teleport, an egg's PlayerEggThrowEvent; the projectile is gone after.
     */
    public static void hit(Projectile pr, Entity target, Block block, BlockFace face) {
        Location impact = target != null ? target.getLocation().add(0, target.getHeight() / 2, 0)
                : block.getRelative(face == null ? BlockFace.UP : face).getLocation().add(0.5, 0.5, 0.5);
        ((SEntity) pr).place(impact);
        ProjectileHitEvent e = fire(new ProjectileHitEvent(pr, target, block, face));
        if (e.isCancelled()) return;
        // Fireballs and wither skulls explode where they hit (small fireballs only set fire).
        if (pr instanceof SThings.SSmallFireball) { if (target != null) target.setFireTicks(100); }
        else if (pr instanceof SThings.SLargeFireball f) {
            pr.remove();
            Explosions.explode(impact.getWorld(), impact, pr instanceof SThings.SWitherSkull ? 1 : f.yield, true, pr);
        }
        if (target instanceof SLiving l) {
            double dmg = pr instanceof AbstractArrow ? Math.ceil(pr.getVelocity().length() * 2) : 0;
            l.hurt(new EntityDamageByEntityEvent(pr, target, DamageCause.PROJECTILE, dmg));
            if (target instanceof SPlayer v && v.isDead()) v.respawn();
        }
        if (pr instanceof EnderPearl && pr.getShooter() instanceof SPlayer sp) {
            pr.eject();
            Location at = target != null ? target.getLocation() : block.getRelative(face == null ? BlockFace.UP : face).getLocation().add(0.5, 0, 0.5);
            sp.teleport(at);
            sp.hurt(new EntityDamageByEntityEvent(pr, sp, DamageCause.FALL, 5));
        }
        if (pr instanceof Egg && pr.getShooter() instanceof SPlayer sp) fire(new PlayerEggThrowEvent(sp, false));
        if (!(pr instanceof AbstractArrow) || target != null) pr.remove();
    }

    // ---- blocks ----

    /** BlockBreakEvent; unless cancelled the block becomes air and drops itself (not in creative). */
    public static boolean breakBlock(SPlayer p, Block b) {
        BlockBreakEvent e = fire(new BlockBreakEvent(b, p));
        if (e.isCancelled()) return false;
        Material m = b.getType();
        b.setType(Material.AIR, true);
        if (e.isDropItems() && p.getGameMode() != GameMode.CREATIVE && m.isItem())
            b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(m));
        return true;
    }

    /** Places the held block at b: BlockPlaceEvent sees the new block; a cancel puts the old one back. */
    public static boolean placeBlock(SPlayer p, Block b) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.getType().isBlock() || hand.getType().isAir()) return false;
        BlockState old = b.getState();
        BlockData before = b.getBlockData();
        b.setType(hand.getType(), true);
        BlockPlaceEvent e = fire(new BlockPlaceEvent(b, old, hand, p));
        if (e.isCancelled()) {
            b.setBlockData(before, false);
            return false;
        }
        if (p.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
        return true;
    }

    /**
     * A falling block drops straight down onto the first block that is not passable and lands:
     * EntityChangeBlockEvent; unless cancelled it becomes its block. The entity is gone (also when
     * nothing is below it).
     */
    public static void land(SThings.SFallingBlock fb) {
        if (!fb.isValid()) return; // a removed falling block lands nowhere
        Location l = fb.getLocation();
        while (l.getY() >= l.getWorld().getMinHeight() && l.clone().subtract(0, 1, 0).getBlock().isPassable()) l.subtract(0, 1, 0);
        if (l.getY() < l.getWorld().getMinHeight()) { fb.remove(); return; }
        fb.place(l);
        Block b = l.getBlock();
        if (!fire(new EntityChangeBlockEvent(fb, b)).isCancelled()) b.setBlockData(fb.getBlockData(), false);
        fb.remove();
    }

    // ---- clicks and items ----

    /**
     * A click with the hands, left or right, on a block (face) or in the air: PlayerInteractEvent
     * for the main hand, and for a right click also the off hand (a chest it may use opens instead). A right click with a throwable or
     * a bow in the main hand then launches it unless item use was denied.
     */
    public static void interact(SPlayer p, boolean right, Block block, BlockFace face) {
        Action a = right ? (block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK)
                : (block == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK);
        ItemStack main = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = fire(new PlayerInteractEvent(p, a, main.getType().isAir() ? null : main, block, face, EquipmentSlot.HAND));
        if (!right) { fire(new PlayerAnimationEvent(p)); return; }
        // A chest whose use is not denied opens (not while sneaking); that uses up the click.
        if (block != null && e.useInteractedBlock() != Event.Result.DENY && !p.isSneaking()
                && block.getState() instanceof org.bukkit.block.Chest c) { p.openInventory(c.getInventory()); return; }
        ItemStack off = p.getInventory().getItemInOffHand();
        fire(new PlayerInteractEvent(p, a, off.getType().isAir() ? null : off, block, face, EquipmentSlot.OFF_HAND));
        if (e.useItemInHand() != Event.Result.DENY) shoot(p);
    }

    /** Right-click on an entity: PlayerInteractEntityEvent per hand; vehicles are boarded through VehicleEnterEvent. */
    public static boolean use(SPlayer p, Entity target) {
        PlayerInteractEntityEvent e = fire(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
        if (e.isCancelled()) return false;
        if (target instanceof Vehicle v && target.getPassengers().isEmpty()) {
            if (fire(new VehicleEnterEvent(v, p)).isCancelled()) return false;
            return target.addPassenger(p);
        }
        return true;
    }

    public static void swing(SPlayer p) { fire(new PlayerAnimationEvent(p)); }

    /**
     * Casts the held fishing rod so that its hook comes down at a place, then reels it in:
     * PlayerFishEvent FISHING (a cancel keeps the rod in), then IN_GROUND when the hook rests on or
     * in a block, else FAILED_ATTEMPT. The hook is gone after.
     */
    public static boolean fish(SPlayer p, Location at) {
        if (p.getInventory().getItemInMainHand().getType() != Material.FISHING_ROD) return false;
        SEntity hook = new SEntity(UUID.randomUUID(), p.getEyeLocation());
        Entities.add(hook);
        boolean cast = !fire(new org.bukkit.event.player.PlayerFishEvent(p, hook, org.bukkit.event.player.PlayerFishEvent.State.FISHING)).isCancelled();
        if (cast) {
            hook.place(at);
            boolean ground = at.getBlock().getType().isSolid() || at.clone().subtract(0, 0.3, 0).getBlock().getType().isSolid();
            fire(new org.bukkit.event.player.PlayerFishEvent(p, hook, ground
                    ? org.bukkit.event.player.PlayerFishEvent.State.IN_GROUND : org.bukkit.event.player.PlayerFishEvent.State.FAILED_ATTEMPT));
        }
        hook.remove();
        return cast;
    }

    /** Creative mode only: a stack taken from the creative inventory replaces what the hand holds. */
    public static boolean creativePick(SPlayer p, Material m, int amount) {
        if (p.getGameMode() != GameMode.CREATIVE || m == null || !m.isItem() || m.isAir()) return false;
        p.getInventory().setItemInMainHand(new ItemStack(m, Math.max(1, Math.min(amount, m.getMaxStackSize()))));
        return true;
    }

    /** Clicks the newest chat text containing the given text that carries a callback; false if none ran. */
    public static boolean clickChat(SPlayer p, String text) {
        String cmd = null;
        for (var e : p.chatClicks.entrySet()) if (e.getKey().contains(text)) cmd = e.getValue();
        return cmd != null && ChatClicks.run(cmd, p);
    }

    /** Drops the held stack: PlayerDropItemEvent; a cancel gives it back. */
    public static boolean drop(SPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) return false;
        ItemStack copy = hand.clone();
        p.getInventory().setItemInMainHand(null);
        org.bukkit.entity.Item it = p.getWorld().dropItem(p.getEyeLocation(), copy);
        if (fire(new PlayerDropItemEvent(p, it)).isCancelled()) {
            it.remove();
            p.getInventory().setItemInMainHand(copy);
            return false;
        }
        return true;
    }

    /** Key F: PlayerSwapHandItemsEvent; unless cancelled the hands swap. */
    public static void swapHands(SPlayer p) {
        if (fire(new PlayerSwapHandItemsEvent(p)).isCancelled()) return;
        ItemStack main = p.getInventory().getItemInMainHand(), off = p.getInventory().getItemInOffHand();
        p.getInventory().setItemInMainHand(off);
        p.getInventory().setItem(EquipmentSlot.OFF_HAND, main);
    }

    /** Keys 1-9: PlayerItemHeldEvent; unless cancelled the held slot changes. */
    public static void hold(SPlayer p, int slot) {
        if (!fire(new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot)).isCancelled()) p.getInventory().setHeldItemSlot(slot);
    }

    /** Picks up an item entity: EntityPickupItemEvent (arrows: PlayerPickupArrowEvent); unless cancelled it goes to the inventory. */
    public static boolean pickup(SPlayer p, Entity item) {
        if (item instanceof Arrow arrow) {
            if (fire(new PlayerPickupArrowEvent(p)).isCancelled()) return false;
            arrow.remove();
            p.getInventory().addItem(new ItemStack(Material.ARROW));
            return true;
        }
        SThings.SItem it = (SThings.SItem) item;
        if (it.getPickupDelay() > 0 || !it.isValid()) return false;
        if (fire(new EntityPickupItemEvent(p, it)).isCancelled()) return false;
        p.getInventory().addItem(it.getItemStack().clone());
        it.remove();
        return true;
    }

    /**
     * A click on a slot of the open view (raw slot: top inventory first); unless cancelled the
     * clicked stack moves to the other inventory.
     */
    public static boolean click(SPlayer p, int rawSlot, boolean right) {
        InventoryView v = p.getOpenInventory();
        InventoryClickEvent e = fire(new InventoryClickEvent(v, p, rawSlot, right));
        if (e.isCancelled()) return false;
        Inventory from = e.getClickedInventory();
        if (from == null) return true;
        int slot = from == v.getTopInventory() ? rawSlot : rawSlot - v.getTopInventory().getSize() + 9;
        if (from != v.getTopInventory()) slot = slot >= 36 ? slot - 36 : slot;
        ItemStack it = slot < from.getSize() ? from.getItem(slot) : null;
        if (it == null) return true;
        Inventory to = from == v.getTopInventory() ? p.getInventory() : v.getTopInventory();
        from.setItem(slot, null);
        for (ItemStack left : to.addItem(it).values()) from.setItem(slot, left);
        return true;
    }

    // ---- client answers ----

    /** Presses button n (from 1) of the shown dialog with the given inputs; the dialog closes. */
    public static boolean answer(SPlayer p, int n, Map<String, String> values) {
        if (p.dialog == null) throw new IllegalStateException(p.getName() + " has no dialog open");
        var d = p.dialog;
        p.dialog = null;
        return DialogHost.press(d, n, values, p);
    }

    /** The client reports resource-pack statuses for every pack it was offered. */
    public static void packStatus(SPlayer p, PlayerResourcePackStatusEvent.Status... statuses) {
        List<UUID> ids = new ArrayList<>();
        for (var i : p.packs) if (!ids.contains(i.id())) ids.add(i.id());
        for (UUID id : ids) for (var s : statuses) fire(new PlayerResourcePackStatusEvent(p, id, s));
    }
}
