package dev.calvator.funpack.games;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class LuckyWarsGame extends SkyWarsGame {

  private record Drop(String name, Consumer<Ctx> run) {}

  private final Set<String> rules = new HashSet<>();

  private List<Drop> opRules() {
    List<Drop> d = new ArrayList<>();
    d.add(new Drop(L.t("Двойной прыжок"), c -> rule(
        "doublejump", L.t("Двойной прыжок"))));
    d.add(new Drop(L.t("Тройное здоровье"), c -> {
      rule("triplehp", L.t("Тройное здоровье"));
      for (Player x : alivePlayers()) {
        addMaxHealth(x, 40);
        // addMaxHealth has already healed by the same 40, so this clamp keeps health at the new
        // maximum.
        x.setHealth(Math.min(MiniGame.maxHealth(x), x.getHealth() + 40));
      }
    }));
    d.add(new Drop(L.t("Дождь из криперов"), c -> rule(
        "creepers", L.t("Дождь из криперов"))));
    d.add(new Drop(L.t("Скорость IV"), c -> rule(
        "speed", L.t("Скорость IV"))));
    d.add(new Drop(L.t("Дождь из TNT"), c -> rule(
        "tntrain", L.t("Дождь из TNT"))));
    d.add(new Drop(L.t("Дальние броски"), c -> rule(
        "throw", L.t("Дальние броски"))));
    return d;
  }

  private void rule(String id, String title) {
    // The set ignores a repeat of the same id, but the title, message and sound still play again.
    rules.add(id);
    titleAll(L.t("<aqua><bold>OP-ПРАВИЛО"), "<white>" + title, 60);
    send(L.t("<aqua><bold>OP-ПРАВИЛО: <white>") + title
        + L.t(" <gray>— до конца игры!"));
    soundAll(Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
    // Двойной прыжок — выдаём полёт
    if (id.equals("doublejump")) {
      // Only players alive at this moment get flight.
      for (Player x : alivePlayers()) x.setAllowFlight(true);
    }
  }

  // --- состояние редких итемов ---
  private final Set<UUID> fist = new HashSet<>();
  private final Set<UUID> ninja = new HashSet<>();
  private final Set<UUID> bounty = new HashSet<>();
  private final Map<UUID, Integer> devil = new HashMap<>();
  private final Map<Entity, UUID> allyOwner = new HashMap<>();
  private final Map<Entity, UUID> mounts = new HashMap<>();
  private final Map<Entity, Integer> lifeUntil = new HashMap<>();
  private final Map<Entity, Integer> musicSheep = new HashMap<>();
  private final Map<Entity, String> namedWolves = new HashMap<>();
  private final Set<Entity> ghosts = new HashSet<>();
  private final Map<Entity, UUID> shots = new HashMap<>();
  private final Map<Egg, Material> bridgeEggs = new HashMap<>();
  private final Set<Block> water = new HashSet<>();
  private final Map<Block, Integer> fireTrail = new HashMap<>();
  private final Map<UUID, Location> lastGround = new HashMap<>();
  private final Map<UUID, ItemStack[]> knightSaved = new HashMap<>();
  private final Set<NamespacedKey> hpKeys = new HashSet<>();
  private int hpSeq;

  private void later(long ticksDelay, Runnable r) {
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      // Delayed work is dropped once the game is no longer live.
      if (isLive()) r.run();
    }, ticksDelay);
  }

  private <T extends Entity> T mob(Class<T> type, Location l) {
    // Non-persistent, so the mob is not saved with its chunk; it is tracked in spawned.
    T e = world.spawn(l, type, x -> x.setPersistent(false));
    spawned.add(e);
    return e;
  }

  /**
   * Up to 10 random tries within ±r on X and Z, at the same Y. A spot needs two passable blocks
   * with a solid block below. Otherwise a copy of l is returned.
   */
  private Location near(Location l, double r) {
    for (int i = 0; i < 10; i++) {
      Location c = l.clone().add((rnd.nextDouble() - 0.5) * 2 * r, 0,
          (rnd.nextDouble() - 0.5) * 2 * r);
      Block b = c.getBlock();
      if (b.isPassable() && b.getRelative(0, 1, 0).isPassable()
          && b.getRelative(0, -1, 0).getType().isSolid()) return c;
    }
    return l.clone();
  }

  private Player randomEnemy(Player p) {
    List<Player> o = new ArrayList<>();
    for (Player x : alivePlayers()) if (!x.equals(p)) o.add(x);
    // Returns null when p is the only player alive.
    return o.isEmpty() ? null : o.get(rnd.nextInt(o.size()));
  }

  private Player nearestEnemy(UUID owner, Location from, double r) {
    Player best = null;
    // Squared distances avoid a square root. With r = 5, only players closer than 25 squared
    // count. The comparison is strict, so a player exactly at r is skipped. Returns null if nobody
    // is in range.
    double bd = r * r;
    for (Player x : alivePlayers()) {
      if (x.getUniqueId().equals(owner)) continue;
      double d = x.getLocation().distanceSquared(from);
      if (d < bd) { bd = d; best = x; }
    }
    return best;
  }

  private void addMaxHealth(Player p, double amount) {
    AttributeInstance a = p.getAttribute(Attribute.MAX_HEALTH);
    if (a == null) return;
    // A fresh key for each call lets repeated grants stack instead of colliding. Each key is kept
    // in hpKeys.
    NamespacedKey k = new NamespacedKey(plugin, "lw_hp_" + (hpSeq++));
    hpKeys.add(k);
    a.addModifier(new AttributeModifier(k, amount,
        AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
    // Heals by the same amount, capped at the raised maximum. For example, 20 max and 20 health
    // with +40 gives 60/60.
    p.setHealth(Math.min(a.getValue(), p.getHealth() + amount));
  }

  /** Урон напрямую по здоровью, без учёта брони. */
  private void trueDamage(Player victim, double amount, Player by) {
    if (!isAliveP(victim)) return;
    double h = victim.getHealth() - amount;
    victim.playHurtAnimation(0);
    // At 0.5 or below, the hit goes to handleLethal instead of leaving a sliver of health.
    if (h <= 0.5) handleLethal(victim, by);
    else victim.setHealth(h);
  }

  private void goldenKnight(Player p) {
    PlayerInventory inv = p.getInventory();
    // Index order is helmet, chestplate, leggings, boots, then hotbar slot 0. The restore below
    // reads the same order.
    knightSaved.put(p.getUniqueId(), new ItemStack[]{
        inv.getHelmet(), inv.getChestplate(), inv.getLeggings(),
        inv.getBoots(), inv.getItem(0)});
    inv.setHelmet(new ItemStack(Material.GOLDEN_HELMET));
    inv.setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
    inv.setLeggings(new ItemStack(Material.GOLDEN_LEGGINGS));
    inv.setBoots(new ItemStack(Material.GOLDEN_BOOTS));
    inv.setItem(0, ench(new ItemStack(Material.GOLDEN_SWORD),
        Enchantment.SHARPNESS, 2));
    Horse h = mob(Horse.class, p.getLocation());
    h.setTamed(true);
    h.setOwner(p);
    h.getInventory().setSaddle(new ItemStack(Material.SADDLE));
    h.getInventory().setArmor(new ItemStack(Material.GOLDEN_HORSE_ARMOR));
    h.addPassenger(p);
    p.sendMessage(Fx.mm(L.t("<gold>Ты — золотой рыцарь на 60 секунд!")));
    // 20 ticks per second, so 1200 ticks is 60 seconds.
    later(20 * 60, () -> {
      ItemStack[] s = knightSaved.remove(p.getUniqueId());
      // Restores only if the saved entry still exists and the player is alive.
      if (s == null || !isAliveP(p)) return;
      inv.setHelmet(s[0]); inv.setChestplate(s[1]); inv.setLeggings(s[2]);
      inv.setBoots(s[3]); inv.setItem(0, s[4]);
      if (h.isValid()) h.remove();
      p.sendMessage(Fx.mm(L.t("<gray>Рыцарство закончилось.")));
    });
  }

}
