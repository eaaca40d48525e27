/*
 * Describes one rule as an id, name, description and category plus optional hook functions that
 * each receive the round's RoyaleCtx. Each builder method sets one hook and returns the same
 * instance, so a rule is declared as a chain starting from create. Hooks left unset stay null, so
 * whatever reads these package-private fields must treat null as no hook. Hit bundles the
 * attacker, victim, underlying damage event and a projectile flag for player-versus-player hooks.
 */
package dev.calvator.funpack.royale;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

/**
 * A rule: a set of optional hooks, each assigned through a fluent builder method.
 */
public final class RoyaleRule {

    /**
     * A player-versus-player hit.
     */
    public record Hit(Player attacker, Player victim, EntityDamageByEntityEvent event, boolean projectile) {

        /**
         * Reads the event's current damage, which includes any change made earlier to the event.
         */
        public double damage() {
            return event.getDamage();
        }

        public void damage(double d) {
            // Negative values are clamped to zero; damage(-3) stores 0.
            event.setDamage(Math.max(0, d));
        }

        public void cancel() {
            // Cancels the whole hit, not just its damage.
            event.setCancelled(true);
        }
    }

    /**
     * Set once at construction and readable by any code.
     */
    public final String id;
    public final String name;
    public final String desc;
    public final String category;

    /**
     * Round-level hooks; calling the same setter again replaces the earlier function, so a rule
     * keeps one function per hook.
     */
    Consumer<RoyaleCtx> start;
    Consumer<RoyaleCtx> second;
    Consumer<RoyaleCtx> tick;
    Consumer<RoyaleCtx> end;

    /**
     * Event hooks get the raw event, so they can cancel it or change its values.
     */
    BiConsumer<RoyaleCtx, Hit> pvp;
    BiConsumer<RoyaleCtx, EntityDamageEvent> damage;
    BiConsumer<RoyaleCtx, PlayerJumpEvent> jump;
    BiConsumer<RoyaleCtx, PlayerToggleSneakEvent> sneak;
    BiConsumer<RoyaleCtx, PlayerToggleSprintEvent> sprint;
    BiConsumer<RoyaleCtx, PlayerToggleFlightEvent> flight;
    BiConsumer<RoyaleCtx, ProjectileLaunchEvent> launch;
    BiConsumer<RoyaleCtx, ProjectileHitEvent> projHit;
    BiConsumer<RoyaleCtx, PlayerDeathEvent> death;
    BiConsumer<RoyaleCtx, EntityRegainHealthEvent> regain;
    BiConsumer<RoyaleCtx, PlayerItemConsumeEvent> consume;
    BiConsumer<RoyaleCtx, EntityDamageByEntityEvent> hitMob;
    BiConsumer<RoyaleCtx, EntityChangeBlockEvent> land;
    BiConsumer<RoyaleCtx, PlayerInteractEvent> use;
    BiConsumer<RoyaleCtx, EntityDeathEvent> mobDeath;

    /**
     * Category comes first in the arguments, matching create.
     */
    RoyaleRule(String category, String id, String name, String desc) {
        this.category = category;
        this.id = id;
        this.name = name;
        this.desc = desc;
    }

    /**
     * Static entry point for the builder chain; each setter below returns this.
     */
    public static RoyaleRule create(String category, String id, String name, String desc) {
        return new RoyaleRule(category, id, name, desc);
    }

    public RoyaleRule start(Consumer<RoyaleCtx> f) {
        this.start = f;
        return this;
    }

    public RoyaleRule second(Consumer<RoyaleCtx> f) {
        this.second = f;
        return this;
    }

    public RoyaleRule tick(Consumer<RoyaleCtx> f) {
        this.tick = f;
        return this;
    }

    public RoyaleRule end(Consumer<RoyaleCtx> f) {
        this.end = f;
        return this;
    }

    public RoyaleRule pvp(BiConsumer<RoyaleCtx, Hit> f) {
        this.pvp = f;
        return this;
    }

    public RoyaleRule damage(BiConsumer<RoyaleCtx, EntityDamageEvent> f) {
        this.damage = f;
        return this;
    }

    public RoyaleRule jump(BiConsumer<RoyaleCtx, PlayerJumpEvent> f) {
        this.jump = f;
        return this;
    }

    public RoyaleRule sneak(BiConsumer<RoyaleCtx, PlayerToggleSneakEvent> f) {
        this.sneak = f;
        return this;
    }

    public RoyaleRule sprint(BiConsumer<RoyaleCtx, PlayerToggleSprintEvent> f) {
        this.sprint = f;
        return this;
    }

    public RoyaleRule flight(BiConsumer<RoyaleCtx, PlayerToggleFlightEvent> f) {
        this.flight = f;
        return this;
    }

    public RoyaleRule launch(BiConsumer<RoyaleCtx, ProjectileLaunchEvent> f) {
        this.launch = f;
        return this;
    }

    public RoyaleRule projHit(BiConsumer<RoyaleCtx, ProjectileHitEvent> f) {
        this.projHit = f;
        return this;
    }

    public RoyaleRule death(BiConsumer<RoyaleCtx, PlayerDeathEvent> f) {
        this.death = f;
        return this;
    }

    public RoyaleRule regain(BiConsumer<RoyaleCtx, EntityRegainHealthEvent> f) {
        this.regain = f;
        return this;
    }

    public RoyaleRule consume(BiConsumer<RoyaleCtx, PlayerItemConsumeEvent> f) {
        this.consume = f;
        return this;
    }

    public RoyaleRule hitMob(BiConsumer<RoyaleCtx, EntityDamageByEntityEvent> f) {
        this.hitMob = f;
        return this;
    }

    public RoyaleRule land(BiConsumer<RoyaleCtx, EntityChangeBlockEvent> f) {
        this.land = f;
        return this;
    }

    public RoyaleRule use(BiConsumer<RoyaleCtx, PlayerInteractEvent> f) {
        this.use = f;
        return this;
    }

    public RoyaleRule mobDeath(BiConsumer<RoyaleCtx, EntityDeathEvent> f) {
        this.mobDeath = f;
        return this;
    }
}
