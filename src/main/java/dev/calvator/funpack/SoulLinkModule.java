/*
 * Pairs players so they are pulled back together when too far apart, shows a particle thread
 * between them, and optionally kills one when the other dies. links stores each pair in both
 * directions. A repeating task started in the constructor runs tick every 2 server ticks. tick
 * handles each pair once: it teleports, pulls, damages and draws depending on the distance.
 * onDeath uses dyingTogether so that a forced second death does not trigger a kill back.
 */
package dev.calvator.funpack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

/**
 * Связь душ: игроки связаны попарно. Когда расстояние между партнёрами
 * превышает {@code souls.max-distance}, их тянет друг к другу, а между ними
 * видна нить из частиц. При включённом флаге {@code souls.shared-death}
 * смерть одного убивает и второго.
 */
public final class SoulLinkModule implements Listener {

    private final FunPack plugin;

    /**
     * Each link is stored twice, a to b and b to a; link, unlink and clear keep both directions in
     * sync.
     */
    private final Map<UUID, UUID> links = new HashMap<>();   // двусторонне: id -> id
    /**
     * Holds a partner whose death was forced, so that partner's own death event does not kill the
     * first player again.
     */
    private final Set<UUID> dyingTogether = new HashSet<>();
    /**
     * Counts only the runs that pass the guard in tick, so the modulo schedules below measure
     * active runs of 2 ticks each.
     */
    private int tick;

    public SoulLinkModule(FunPack plugin) {
        this.plugin = plugin;
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 2L, 2L);
    }

    /** Разбить всех онлайн-выживающих попарно. Возвращает число пар. */
    public int pairRandom() {
        clear();
        List<Player> ps = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE) ps.add(p);
        }
        Collections.shuffle(ps);
        int pairs = 0;
        // Shuffled players are paired in order (0,1), (2,3) and so on; with 5 players that makes 2
        // pairs and the last one stays unlinked.
        for (int i = 0; i + 1 < ps.size(); i += 2) {
            link(ps.get(i), ps.get(i + 1));
            pairs++;
        }
        if (ps.size() % 2 == 1) {
            Fx.actionBar(ps.get(ps.size() - 1), L.t("<gray>Тебе не хватило пары... ты свободен. Пока что."));
        }
        return pairs;
    }

    public void link(Player a, Player b) {
        // Unlinking both first removes any old partner's reverse entry, so no one is left pointing
        // at a player who has a new partner.
        unlink(a, false);
        unlink(b, false);
        links.put(a.getUniqueId(), b.getUniqueId());
        links.put(b.getUniqueId(), a.getUniqueId());
        for (Player p : List.of(a, b)) {
            Player other = (p == a) ? b : a;
            Fx.title(p, L.t("<light_purple><bold>ДУШИ СВЯЗАНЫ"),
                    L.t("<white>с <light_purple>") + Fx.esc(other.getName()), 10, 60, 20);
            Fx.sound(p, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.4f);
        }
    }

    public void unlink(Player p, boolean notify) {
        UUID other = links.remove(p.getUniqueId());
        if (other == null) return;
        // The reverse entry goes too, and only the partner is told about the break.
        links.remove(other);
        Player o = Bukkit.getPlayer(other);
        if (notify && o != null) {
            Fx.title(o, L.t("<gray>Связь разорвана"), "", 5, 40, 10);
        }
    }

    public void clear() {
        for (UUID id : new ArrayList<>(links.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) Fx.actionBar(p, L.t("<gray>Связь душ разорвана"));
        }
        links.clear();
    }

    public boolean isLinked(Player p) {
        return links.containsKey(p.getUniqueId());
    }

    private void tick() {
        if (!plugin.isModuleOn("souls") || links.isEmpty() || plugin.games().isRunning()) return;
        tick++;
        double maxD = plugin.getConfig().getDouble("souls.max-distance", 16.0);
        Set<UUID> done = new HashSet<>();
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(links.entrySet())) {
            // Both ids go into done, so the reverse entry of the same pair is skipped.
            if (done.contains(e.getKey())) continue;
            done.add(e.getKey());
            done.add(e.getValue());
            Player a = Bukkit.getPlayer(e.getKey());
            Player b = Bukkit.getPlayer(e.getValue());
            if (a == null || b == null || a.isDead() || b.isDead()) continue;
            // Partners in different worlds, or more than 100 blocks apart, are resolved by
            // teleporting b to a rather than pulling.
            if (!a.getWorld().equals(b.getWorld())) { b.teleport(a.getLocation()); continue; }

            double d = a.getLocation().distance(b.getLocation());
            if (d > 100) {
                b.teleport(a.getLocation());
                continue;
            }
            if (d > maxD) {
                pull(a, b, d, maxD);
                pull(b, a, d, maxD);
            }
            // слишком далеко — оба получают урон
            if (d > maxD + 8 && tick % 10 == 0) {
                a.damage(1.0);
                b.damage(1.0);
            }
            // нить из частиц
            if (tick % 3 == 0) drawThread(a, b, d, maxD);
            if (tick % 10 == 0) {
                // Red beyond maxD, yellow beyond 70 percent of it (11.2 for 16), pink otherwise.
                String col = d > maxD ? "<red>" : (d > maxD * 0.7 ? "<yellow>" : "<light_purple>");
                Fx.actionBar(a, col + L.t("❤ Связан с ") + Fx.esc(b.getName()) + " <gray>• "
                        + String.format("%.1f", d) + L.t(" м"));
                Fx.actionBar(b, col + L.t("❤ Связан с ") + Fx.esc(a.getName()) + " <gray>• "
                        + String.format("%.1f", d) + L.t(" м"));
            }
        }
    }

    private void pull(Player me, Player other, double d, double maxD) {
        Vector v = other.getLocation().toVector().subtract(me.getLocation().toVector());
        if (v.lengthSquared() < 0.0001) return;
        // сила растёт за границей, но ограничена сверху
        double strength = Math.min(0.9, (d - maxD) * 0.08);
        v.normalize().multiply(strength);
        // Vertical pull is clamped to between -0.3 and 0.35, and the result is added to the
        // current velocity rather than replacing it.
        v.setY(Math.max(-0.3, Math.min(0.35, v.getY())));
        me.setVelocity(me.getVelocity().add(v));
    }

    private void drawThread(Player a, Player b, double d, double maxD) {
        Location from = a.getLocation().add(0, 1.1, 0);
        Location to = b.getLocation().add(0, 1.1, 0);
        // Point count is twice the distance, clamped to 6 to 60, and the loop draws n + 1 points;
        // d = 10 gives 21 points.
        int n = (int) Math.min(60, Math.max(6, d * 2));   // число точек ∝ длине
        Color c = d > maxD ? Color.fromRGB(255, 60, 60) : Color.fromRGB(255, 90, 200);
        Particle.DustOptions dust = new Particle.DustOptions(c, 1.1f);
        for (int i = 0; i <= n; i++) {
            double k = (double) i / n;
            // лёгкий прогиб — нить провисает
            double sag = Math.sin(k * Math.PI) * Math.min(1.5, d * 0.06);
            double x = from.getX() + (to.getX() - from.getX()) * k;
            double y = from.getY() + (to.getY() - from.getY()) * k - sag;
            double z = from.getZ() + (to.getZ() - from.getZ()) * k;
            // Spawning in a's world is enough because tick only draws for partners in the same
            // world.
            a.getWorld().spawnParticle(Particle.DUST, x, y, z, 1, 0, 0, 0, 0, dust);
        }
    }

    // ---------------- Общая смерть ----------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player dead = e.getEntity();
        UUID otherId = links.get(dead.getUniqueId());
        if (otherId == null || !plugin.isModuleOn("souls")) return;
        if (!plugin.getConfig().getBoolean("souls.shared-death", true)) return;
        // The partner whose death was forced is found here, its mark is cleared, and the kill does
        // not go back to the first player.
        if (dyingTogether.remove(dead.getUniqueId())) return;   // это уже вторая смерть по пятам
        Player other = Bukkit.getPlayer(otherId);
        if (other == null || other.isDead()) return;
        dyingTogether.add(other.getUniqueId());
        // со следующего тика — после обработки текущей смерти
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!other.isOnline() || other.isDead()) { dyingTogether.remove(other.getUniqueId()); return; }
            Fx.broadcast("<light_purple>❤ " + Fx.esc(other.getName())
                    + L.t(" <gray>ушёл вслед за своей второй половинкой <light_purple>") + Fx.esc(dead.getName()));
            other.setHealth(0);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        unlink(e.getPlayer(), true);
    }
}
