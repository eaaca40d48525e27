/*
 * Turns a player killed by another player into a temporary invisible ghost that can only shove its
 * killer. A death records the victim and killer in pending, and the respawn consumes that entry.
 * Two ticks after the respawn, start puts the ghost state in ghosts and schedules tickGhost every
 * 5 ticks. tickGhost counts the time down and calls end when time runs out or either player is
 * gone. end restores the player and sends them back to the saved respawn point. While a player is
 * in ghosts, the listeners cancel all damage they deal or take, mob targeting, block changes,
 * interactions, pickups and drops.
 */
package dev.calvator.funpack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * "Призрак мести": после смерти от другого игрока жертва на время
 * (ghost.seconds) становится невидимым призраком за спиной убийцы
 * и может его толкать. Каждый третий толчок накладывает тьму.
 */
public final class RevengeGhostModule implements Listener {

    private final FunPack plugin;

    /**
     * Per-ghost state: prevMode and returnLoc are restored by end, and task is the repeating timer
     * that end cancels. ticksLeft counts down from total in steps of 5, and hits counts landed
     * shoves.
     */
    private static final class Ghost {
        UUID killer;
        GameMode prevMode;
        Location returnLoc;
        BukkitTask task;
        BossBar bar;
        int ticksLeft;
        int total;
        int hits;
    }

    /**
     * Filled on death and consumed on the next respawn, so a victim only becomes a ghost if they
     * respawn while the entry is still here; onQuit drops it.
     */
    private final Map<UUID, UUID> pending = new HashMap<>();   // жертва -> убийца
    private final Map<UUID, Ghost> ghosts = new HashMap<>();

    public RevengeGhostModule(FunPack plugin) {
        this.plugin = plugin;
    }

    public boolean isGhost(Player p) {
        return ghosts.containsKey(p.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        if (!plugin.isModuleOn("ghost")) return;
        // призраки Royale/игр — нет
        if (plugin.royale().isParticipant(victim) || plugin.games().isParticipant(victim)) return;
        // The killer found by plugin.tracker().recent takes precedence; getKiller is only the
        // fallback, and a self-kill or no killer at all records nothing.
        Player killer = plugin.tracker().recent(victim, 15000L);
        if (killer == null) killer = victim.getKiller();
        if (killer == null || killer.equals(victim)) return;
        pending.put(victim.getUniqueId(), killer.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // remove rather than get, so a second respawn without a new qualifying death starts no
        // ghost.
        UUID killerId = pending.remove(p.getUniqueId());
        if (killerId == null) return;
        // Cloned so later changes to the event's location do not move the saved return point.
        Location respawn = e.getRespawnLocation().clone();
        // старт — на 2 тика позже, после завершения спавна
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player killer = Bukkit.getPlayer(killerId);
            if (!p.isOnline() || killer == null || !killer.isOnline()) return;
            start(p, killer, respawn);
        }, 2L);
    }

    private void start(Player p, Player killer, Location respawn) {
        Ghost g = new Ghost();
        g.killer = killer.getUniqueId();
        g.prevMode = p.getGameMode();
        g.returnLoc = respawn;
        // Config seconds are floored at 5 and converted to server ticks, e.g. 30 gives 600 ticks,
        // which is 120 timer runs of 5 ticks.
        g.total = Math.max(5, plugin.getConfig().getInt("ghost.seconds", 30)) * 20;
        g.ticksLeft = g.total;
        // Registered before any state is changed, so the cancelling listeners already apply while
        // the ghost is set up and teleported.
        ghosts.put(p.getUniqueId(), g);

        p.setGameMode(GameMode.ADVENTURE);
        p.setAllowFlight(true);
        p.setFlying(true);
        p.setInvulnerable(true);
        p.setCollidable(false);
        p.setSilent(true);
        // другие игроки призрака не видят
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(p)) other.hidePlayer(plugin, p);
        }
        // призрак появляется в 4 блоках за спиной убийцы и смотрит на него
        Location kl = killer.getLocation();
        // Only the horizontal look direction is used. When the killer looks almost straight up or
        // down, it is near zero, so the ghost is placed along the negative X axis instead.
        Vector back = kl.getDirection().setY(0);
        if (back.lengthSquared() < 0.01) back = new Vector(1, 0, 0);
        // Negating the normalized facing puts the spot 4 blocks behind the killer, raised 1.5
        // blocks; the ghost's view is then aimed from that spot back at the killer.
        Location spot = kl.clone().add(back.normalize().multiply(-4)).add(0, 1.5, 0);
        spot.setDirection(kl.toVector().subtract(spot.toVector()));
        p.teleport(spot);

        g.bar = BossBar.bossBar(Fx.mm(L.t("<light_purple>✦ Призрак мести <gray>• цель: <red>") + Fx.esc(killer.getName())),
                1f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
        p.showBossBar(g.bar);
        Fx.title(p, L.t("<light_purple><bold>ПРИЗРАК МЕСТИ"),
                L.t("<gray>Толкай <red>") + Fx.esc(killer.getName())
                        + L.t("<gray>! У тебя ") + (g.total / 20) + L.t(" сек"), 5, 60, 15);
        Fx.sound(p, Sound.ENTITY_VEX_CHARGE, 1f, 0.6f);
        Fx.title(killer, "", L.t("<dark_purple><italic>Ты чувствуешь холод за спиной..."), 10, 50, 20);
        Fx.sound(killer, Sound.AMBIENT_CAVE, 1f, 0.8f);

        g.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tickGhost(p), 5L, 5L);
    }

    private void tickGhost(Player p) {
        Ghost g = ghosts.get(p.getUniqueId());
        if (g == null) return;
        // Subtracts 5 because the timer runs every 5 ticks.
        g.ticksLeft -= 5;
        Player killer = Bukkit.getPlayer(g.killer);
        // Any ending condition goes through end with the closing message, which also removes the
        // entry so further runs return at the null check above.
        if (!p.isOnline() || killer == null || !killer.isOnline() || g.ticksLeft <= 0) {
            end(p, true);
            return;
        }
        g.bar.progress(Math.max(0f, Math.min(1f, g.ticksLeft / (float) g.total)));
        // The shown seconds round up: 595 ticks left gives 29 + 1 = 30.
        g.bar.name(Fx.mm(L.t("<light_purple>✦ Призрак мести <gray>• цель: <red>") + Fx.esc(killer.getName())
                + " <gray>• " + (g.ticksLeft / 20 + 1) + L.t(" сек")));
        // жуткие частицы вокруг призрака
        p.getWorld().spawnParticle(Particle.SOUL, p.getLocation().add(0, 1, 0), 2, 0.3, 0.5, 0.3, 0.01);
        // звуки на цели раз в 2 сек
        if (g.ticksLeft % 40 == 0) killer.playSound(killer.getLocation(), Sound.ENTITY_VEX_AMBIENT, 0.7f, 0.6f);
    }

    private void end(Player p, boolean message) {
        // Removing first makes end idempotent and stops tickGhost and the listeners from treating
        // the player as a ghost during the restore.
        Ghost g = ghosts.remove(p.getUniqueId());
        if (g == null) return;
        if (g.task != null) g.task.cancel();
        p.hideBossBar(g.bar);
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(p)) other.showPlayer(plugin, p);
        }
        p.setInvulnerable(false);
        p.setCollidable(true);
        p.setSilent(false);
        p.setFlying(false);
        p.setGameMode(g.prevMode);
        // Flight stays allowed only if the previous mode grants it by itself.
        p.setAllowFlight(g.prevMode == GameMode.CREATIVE || g.prevMode == GameMode.SPECTATOR);
        if (p.isOnline() && g.returnLoc != null && g.returnLoc.getWorld() != null) p.teleport(g.returnLoc);
        if (message && p.isOnline()) {
            Fx.title(p, L.t("<gray>Месть окончена"), L.t("<light_purple>Толчков: ") + g.hits, 5, 40, 15);
        }
    }

    /** Погасить всех призраков. */
    public void endAll() {
        // Iterates over a copy because end removes entries from ghosts; players no longer online
        // are skipped and only dropped by the clear below.
        for (UUID id : new ArrayList<>(ghosts.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) end(p, false);
        }
        ghosts.clear();
        pending.clear();
    }

    /** Призрак бьёт — цель толкается и дезориентируется. Урона призрак не причиняет. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onGhostHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        Ghost g = ghosts.get(p.getUniqueId());
        if (g == null) return;
        // Runs at LOWEST priority and cancels every hit by a ghost, including hits on the killer,
        // so the shove replaces the damage entirely.
        e.setCancelled(true);
        if (!(e.getEntity() instanceof Player target)) return;
        if (!target.getUniqueId().equals(g.killer)) return;
        // толчок от призрака
        Vector v = target.getLocation().toVector().subtract(p.getLocation().toVector()).setY(0);
        if (v.lengthSquared() < 0.01) v = new Vector(0, 0, 1);
        // Pushes away from the ghost horizontally with strength 1.1 and a fixed 0.45 upward lift;
        // if both stand on the same spot, the push falls back to +Z.
        v.normalize().multiply(1.1).setY(0.45);
        target.setVelocity(v);
        g.hits++;
        target.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.03);
        target.playSound(target.getLocation(), Sound.ENTITY_VEX_HURT, 1f, 0.5f);
        Fx.actionBar(target, L.t("<dark_purple>✦ Что-то невидимое толкает тебя!"));
        // тьма каждые 3 толчка
        if (g.hits % 3 == 0) {
            target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 40, 0, false, false, false));
        }
        Fx.actionBar(p, L.t("<light_purple>Толчок! <gray>(") + g.hits + ")");
    }

    // призрак не получает урона и не взаимодействует с миром
    @EventHandler(priority = EventPriority.LOWEST)
    public void onGhostDamaged(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player p && isGhost(p)) e.setCancelled(true);
    }

    @EventHandler
    public void onTarget(EntityTargetLivingEntityEvent e) {
        if (e.getTarget() instanceof Player p && isGhost(p)) e.setCancelled(true);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        if (isGhost(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent e) {
        if (isGhost(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (isGhost(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        if (isGhost(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p && isGhost(p)) e.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        if (isGhost(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // вошедший не видит текущих призраков
        for (UUID id : ghosts.keySet()) {
            Player g = Bukkit.getPlayer(id);
            if (g != null) e.getPlayer().hidePlayer(plugin, g);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        pending.remove(p.getUniqueId());
        // A ghost that quits is ended without the message; then every ghost whose killer is the
        // quitting player is released with the message, iterating a copy since end edits the map.
        if (isGhost(p)) end(p, false);
        // ушёл убийца — отпускаем его призрака
        for (Map.Entry<UUID, Ghost> en : new ArrayList<>(ghosts.entrySet())) {
            if (en.getValue().killer.equals(p.getUniqueId())) {
                Player g = Bukkit.getPlayer(en.getKey());
                if (g != null) end(g, true);
            }
        }
    }
}
