/*
 * Catches what would be a killing blow on a player, cancels it, and plays a timed death scene
 * before dealing the real death. onDamage decides whether to intercept, play() starts the titles,
 * effects, broadcast and a runnable that runs every 2 ticks, and finish() then kills the player
 * while crediting the killer. The dying set makes the player immune during the scene, and the
 * bypass set lets finish()'s own damage pass through this same listener. The killer is the player
 * behind the fatal hit, or else the tracker's recent attacker.
 */
package dev.calvator.funpack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * «Драматическая смерть»: за миг до гибели игрок получает титул,
 * фразу, эффекты и длинный момент прощания — затем смерть.
 * На время доигрывания он неуязвим: его не могут «добить».
 * Убийцей засчитывается последний ударивший игрок.
 */
public final class DramaticDeathModule implements Listener {

    private final FunPack plugin;
    /**
     * Players in the middle of their scene; all damage to them is cancelled.
     */
    private final Set<UUID> dying = new HashSet<>();
    /**
     * Players whose damage passes through untouched so finish() can kill them; cleared one tick
     * later.
     */
    private final Set<UUID> bypass = new HashSet<>();

    public DramaticDeathModule(FunPack plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority means the lethality check sees damage after listeners at lower priorities
     * have adjusted or cancelled it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        UUID id = p.getUniqueId();
        // Bypass is checked before everything else, so finish()'s killing damage is never
        // intercepted again.
        if (bypass.contains(id)) return;
        if (dying.contains(id)) { // умирающего никто больше не трогает
            e.setCancelled(true);
            return;
        }
        // Immunity for dying players is applied before the module switch, so a scene already
        // running finishes even if the module is turned off.
        if (!plugin.isModuleOn("drama")) return;
        // пустошь/команды убивают по-настоящему — драму пропускаем
        EntityDamageEvent.DamageCause cause = e.getCause();
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) return;
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        // Compares final damage, after armour and effects, with current health; e.g. 6 damage at 8
        // health passes normally, while 8 at 8 is intercepted.
        if (e.getFinalDamage() < p.getHealth()) return; // не смертельно — ничего не делаем
        if (hasTotem(p)) return; // тотем спасает сам, не вмешиваемся

        e.setCancelled(true); // момент смерти перехвачен!
        // The tracker covers deaths without a direct hit, such as a fall, when a player hit the
        // victim within the last 10 seconds.
        Player killer = plugin.tracker().recent(p, 10_000L);
        // A direct player or projectile hit overrides the tracked attacker; a self-hit keeps the
        // tracked one.
        if (e instanceof EntityDamageByEntityEvent ee) {
            Player a = DamageTracker.attacker(ee.getDamager());
            if (a != null && !a.equals(p)) killer = a;
        }
        play(p, killer);
    }

    private boolean hasTotem(Player p) {
        return p.getInventory().getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING
                || p.getInventory().getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
    }

    private void play(Player p, Player killer) {
        UUID id = p.getUniqueId();
        dying.add(id);
        // Length in ticks, at least 20; the default 3 seconds gives 60 ticks, and zero or negative
        // settings give 20.
        int ticks = Math.max(20, plugin.getConfig().getInt("drama.seconds", 3) * 20);
        List<String> titles = L.list(plugin.getConfig().getStringList("drama.titles"));
        List<String> phrases = L.list(plugin.getConfig().getStringList("drama.phrases"));
        String title = titles.isEmpty() ? L.t("<dark_red><bold>ПОТРАЧЕНО")
                : titles.get(ThreadLocalRandom.current().nextInt(titles.size()));
        String phrase = phrases.isEmpty() ? "..." : phrases.get(ThreadLocalRandom.current().nextInt(phrases.size()));

        // Slowness and darkness outlast the scene by 10 and 20 ticks, while levitation lasts
        // exactly the scene.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks + 10, 5, false, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, ticks + 20, 0, false, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, ticks, 0, false, false, false));
        Fx.title(p, title, "<gray><italic>" + phrase, 5, ticks, 20);
        Fx.sound(p, Sound.ENTITY_WITHER_SPAWN, 0.7f, 0.5f);
        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BELL_RESONATE, 1.5f, 0.6f);

        // The thanks suffix appears only when a killer was found.
        String who = killer != null
                ? L.t(" <gray>(спасибо, <red>") + Fx.esc(killer.getName()) + "<gray>)" : "";
        Fx.broadcast("<dark_gray>☠ <white>" + Fx.esc(p.getName())
                + L.t(" <gray><italic>драматично покидает этот мир...") + who);

        // An effectively final copy for the anonymous runnable, since killer may have been
        // reassigned above.
        Player killerFinal = killer;
        new BukkitRunnable() {
            int t = 0;
            @Override
            public void run() {
                // If the player left or died some other way, the scene ends without finish(), so
                // no kill is credited.
                if (!p.isOnline() || p.isDead()) { // вышел или уже умер — отмена
                    dying.remove(id);
                    cancel();
                    return;
                }
                p.getWorld().spawnParticle(Particle.SOUL, p.getLocation().add(0, 1, 0),
                        4, 0.5, 0.8, 0.5, 0.02);
                if (t % 20 == 0) { // каждую секунду — тяжёлый вздох
                    p.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                            p.getLocation().add(0, 0.2, 0), 25, 0.8, 0.1, 0.8, 0.01);
                    Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
                }
                // Advances by 2 because the task runs every 2 ticks; t stays even, so t % 20 == 0
                // fires at 0, 20, 40…, once a second.
                t += 2;
                // With 60 ticks, finish() runs on the 30th run, when t reaches 60.
                if (t >= ticks) {
                    cancel();
                    finish(p, killerFinal);
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void finish(Player p, Player killer) {
        UUID id = p.getUniqueId();
        // The player leaves dying and joins bypass before the damage, so onDamage lets it through.
        dying.remove(id);
        p.removePotionEffect(PotionEffectType.LEVITATION);
        p.removePotionEffect(PotionEffectType.SLOWNESS);
        bypass.add(id); // следующий удар пройдёт как в обычной игре
        if (killer != null && killer.isOnline()) {
            // The huge amount exceeds any health; passing the killer as the source attributes the
            // death to them.
            p.damage(1_000_000, killer);
        } else {
            p.damage(1_000_000);
        }
        // гарантия, если вдруг ничего не случилось
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && !p.isDead()) p.setHealth(0);
            bypass.remove(id);
        });
    }

    public boolean isDying(Player p) {
        return dying.contains(p.getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clearing both sets on quit means a rejoining player is neither immune nor bypassed.
        dying.remove(e.getPlayer().getUniqueId());
        bypass.remove(e.getPlayer().getUniqueId());
    }
}
