/*
 * Records, for each player, the last other player who hurt them directly or with a projectile,
 * along with the time of that hit. recent() turns the record into a Player only while the hit is
 * newer than the caller's window and the attacker is still online. Newer hits overwrite old ones
 * and entries are dropped on quit, but they are not removed when the window expires.
 */
package dev.calvator.funpack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** «Кто ударил последним» — для зачёта килла, когда смерть наступает не от прямого удара. */
public final class DamageTracker implements Listener {

    private record Hit(UUID attacker, long time) {}
    /**
     * Maps a victim's UUID to their latest player hit; each victim has at most one entry.
     */
    private final Map<UUID, Hit> hits = new HashMap<>();

    /**
     * A player damager is the attacker; for a projectile it is the shooter if that is a player;
     * any other damager gives null.
     */
    public static Player attacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr
                && pr.getShooter() instanceof Player sh) return sh;
        return null;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        Player a = attacker(e.getDamager());
        // Self-hits, such as one's own arrow, are not recorded and leave the previous attacker in
        // place.
        if (a != null && !a.equals(victim)) {
            hits.put(victim.getUniqueId(), new Hit(a.getUniqueId(), System.currentTimeMillis()));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        hits.remove(e.getPlayer().getUniqueId());
    }

    /** Недавний атакующий в пределах окна maxAgeMs, или null. */
    public Player recent(Player victim, long maxAgeMs) {
        Hit h = hits.get(victim.getUniqueId());
        // E.g. with maxAgeMs 10000, a hit 12 seconds old gives null.
        if (h == null || System.currentTimeMillis() - h.time > maxAgeMs) return null;
        Player p = Bukkit.getPlayer(h.attacker);
        return (p != null && p.isOnline()) ? p : null;
    }
}
