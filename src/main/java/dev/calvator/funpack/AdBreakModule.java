/*
 * Runs a timed "ad break" on a fixed interval or on demand. A repeating scheduler task calls
 * play() only when the module is on, players are online, and neither the royale nor the games
 * runner is active. play() picks a random configured ad, then a per-tick runnable follows a fixed
 * 170-tick script: it freezes players and shows an intro at tick 0, plays rising chimes, shows the
 * ad with a boss-bar countdown from tick 40, and releases everyone at tick 170. The frozen set is
 * shared with the move, damage and quit listeners, and the running flag blocks overlapping breaks.
 */
package dev.calvator.funpack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * «Рекламная пауза»: игроки замирают, им показывается случайная реклама
 * из конфига с боссбаром-отсчётом, затем все возвращаются к игре.
 */
public final class AdBreakModule implements Listener {

    private final FunPack plugin;
    /**
     * UUIDs of players held still by the current break; filled at tick 0 and emptied at tick 170,
     * on quit, or by stop().
     */
    private final Set<UUID> frozen = new HashSet<>();
    private BukkitTask timer;
    /**
     * Set when play() commits to a break and cleared only when its runnable finishes, so a second
     * break cannot start meanwhile.
     */
    private boolean running;

    public AdBreakModule(FunPack plugin) {
        this.plugin = plugin;
        // The repeating timer starts as soon as the module is constructed.
        restartTimer();
    }

    public void restartTimer() {
        // Any earlier timer is cancelled first, so calling restartTimer again does not leave two
        // timers firing.
        if (timer != null) timer.cancel();
        // The interval is clamped to at least 1 minute; the default 10 gives 10 × 60 × 20 = 12000
        // ticks, used as both the first delay and the period.
        long min = Math.max(1, plugin.getConfig().getLong("ads.interval-minutes", 10));
        long ticks = min * 60L * 20L;
        timer = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // These conditions are checked each time the timer fires, so toggling the module or
            // starting a game takes effect without rescheduling.
            if (plugin.isModuleOn("ads") && !Bukkit.getOnlinePlayers().isEmpty()
                    && !plugin.royale().isRunning() && !plugin.games().isRunning()) {
                play();
            }
        }, ticks, ticks);
    }

    public void stop() {
        if (timer != null) timer.cancel();
        // Empties the frozen set, so the move and damage listeners stop acting on anyone.
        frozen.clear();
    }

    /** Запускает рекламу немедленно. */
    public boolean play() {
        // Returns false with no effect while a break runs or when the list is empty; true means
        // the script was scheduled.
        if (running) return false;
        List<String> ads = L.list(plugin.getConfig().getStringList("ads.list"));
        if (ads.isEmpty()) return false;
        // Each entry is "title|subtitle|chat", split into at most three parts so the chat part may
        // itself contain '|'; e.g. "A|B" gives title "A", subtitle "B" and chat "".
        String[] ad = ads.get(ThreadLocalRandom.current().nextInt(ads.size())).split("\\|", 3);
        String title = ad[0];
        String sub = ad.length > 1 ? ad[1] : "";
        String chat = ad.length > 2 ? ad[2] : "";

        running = true;
        // Snapshot of players online at the start; later joiners are not part of this break, and
        // leavers are pruned on every tick.
        List<Player> viewers = new ArrayList<>(Bukkit.getOnlinePlayers());
        BossBar bar = BossBar.bossBar(Fx.mm(L.t("<yellow>Реклама <gray>• пропустить через <white>5")),
                1f, BossBar.Color.YELLOW, BossBar.Overlay.NOTCHED_10);

        // Runs every tick starting immediately; t counts ticks, so 20 steps are about one second.
        new BukkitRunnable() {
            int t = 0;
            @Override
            public void run() {
                viewers.removeIf(p -> !p.isOnline());
                if (t == 0) {
                    for (Player p : viewers) {
                        frozen.add(p.getUniqueId());
                        Fx.title(p, L.t("<gold><bold>РЕКЛАМНАЯ ПАУЗА"),
                                L.t("<gray>не переключайтесь!"), 5, 35, 5);
                    }
                }
                // Fires at t = 0, 4, 8 and 12, and t / 4 maps these to indices 0–3 of pitches; the
                // t <= 12 bound keeps the index in range.
                if (t <= 12 && t % 4 == 0) {
                    float[] pitches = {1.0f, 1.26f, 1.5f, 2.0f};
                    for (Player p : viewers) Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, pitches[t / 4]);
                }
                if (t == 40) { // ~2 сек: показать саму рекламу
                    for (Player p : viewers) {
                        Fx.title(p, title, sub, 8, 110, 10);
                        p.sendMessage(Fx.mm(L.t("<dark_gray>▬▬▬▬▬▬▬▬ <yellow><bold>РЕКЛАМА</bold> <dark_gray>▬▬▬▬▬▬▬▬")));
                        p.sendMessage(Fx.mm(title));
                        p.sendMessage(Fx.mm("<white>" + chat));
                        p.sendMessage(Fx.mm("<dark_gray>▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
                        p.showBossBar(bar);
                        Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_BELL, 1f, 1.2f);
                    }
                }
                // Updates at t = 40, 60, …, 140: left goes 5, 4, 3, 2, 1, 0, so progress falls
                // 1.0, 0.8 … 0.2, and at 140 the bar shows the final label with progress 0.
                if (t >= 40 && t <= 140 && (t - 40) % 20 == 0) {
                    int left = 5 - (t - 40) / 20;
                    if (left > 0) {
                        bar.name(Fx.mm(L.t("<yellow>Реклама <gray>• пропустить через <white>") + left));
                        bar.progress(left / 5f);
                    } else {
                        bar.name(Fx.mm(L.t("<white>Пропустить ▶ <dark_gray>(шутка)")));
                        bar.progress(0f);
                    }
                }
                // Players who left earlier were already pruned from viewers and unfrozen by
                // onQuit, so only those still present are released here.
                if (t == 170) { // возврат
                    for (Player p : viewers) {
                        frozen.remove(p.getUniqueId());
                        p.hideBossBar(bar);
                        Fx.title(p, L.t("<green>Спасибо за просмотр!"),
                                L.t("<gray>возвращаемся к игре"), 5, 30, 10);
                        Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.3f);
                    }
                    // The flag is cleared before cancelling so the next play() can start right
                    // away.
                    running = false;
                    cancel();
                    return;
                }
                t++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        if (!frozen.contains(e.getPlayer().getUniqueId())) return;
        Location from = e.getFrom(), to = e.getTo();
        // Pure head turns pass through unchanged, so frozen players can still look around.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        // The position is reset to the starting point but keeps the new yaw and pitch, holding the
        // player in place while the camera turns.
        Location back = from.clone();
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        e.setTo(back);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Frozen players take no damage of any cause for the length of the break.
        if (e.getEntity() instanceof Player p && frozen.contains(p.getUniqueId())) e.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removes the leaver so a rejoin is not held still; the runnable also drops them from its
        // viewers.
        frozen.remove(e.getPlayer().getUniqueId());
    }
}
