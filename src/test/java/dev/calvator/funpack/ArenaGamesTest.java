/*
 * Plays each arena game with two players, alice and bob, through the shared harness: start the
 * game by name, drive it with moves, hits, block breaks or landings until a player drops out or a
 * goal is reached, then check the announced winner. Several tests first wait on game state with
 * until before acting, so they depend on the game's own timing.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SPlayer;
import standin.SThings;

/** The games with their own floor in the void world, each played to its winner. */
class ArenaGamesTest extends GameHarness {

    /**
     * Block Y just under alice, taken as the arena floor; koth and lava place alice at offsets
     * above it, e.g. alice at Y 65.0 gives 64.
     */
    int base() { return alice.getLocation().getBlockY() - 1; }

    @Test
    void spleef() {
        play("spleef");
        Block under = bob.getLocation().subtract(0, 1, 0).getBlock();
        // Breaking the block under bob must succeed and leave air, so spleef floors can be broken
        // by players.
        assertTrue(Host.breakBlock(alice, under));
        assertTrue(under.getType().isAir());
        Host.move(bob, bob.getLocation().subtract(0, 40, 0));
        won("Сплиф", alice);
    }

    @Test
    void tntrun() {
        play("tntrun");
        Block under = bob.getLocation().subtract(0, 1, 0).getBlock();
        // Nobody breaks this block; the test only waits, up to 60, for the game to clear it from
        // under bob.
        until(() -> under.getType().isAir(), 60);
        Host.move(bob, bob.getLocation().subtract(0, 30, 0));
        won("TNT-забег", alice);
    }

    @Test
    void colorfloor() {
        play("colorfloor");
        // The called colour shows up in alice's hotbar slot 0, so wait until that slot is filled.
        until(() -> alice.getInventory().getItem(0) != null, 200);
        Material call = alice.getInventory().getItem(0).getType();
        stepOn(alice, find(alice.getLocation(), base(), 40, m -> m == call));
        // Bob stands on concrete of any other colour, so his floor is the one expected to vanish.
        stepOn(bob, find(bob.getLocation(), base(), 40, m -> m != call && m.name().endsWith("_CONCRETE")));
        until(() -> bob.getLocation().subtract(0, 1, 0).getBlock().getType().isAir(), 100);
        Host.move(bob, bob.getLocation().subtract(0, 10, 0));
        won("Цветной пол", alice);
    }

    @Test
    void sumo() {
        play("sumo");
        assertTrue(Host.attack(alice, bob));
        // Health stays at 20, so a sumo hit pushes but does no damage.
        assertEquals(20, bob.getHealth());
        assertTrue(bob.getVelocity().length() > 1, "Knockback II push");
        Host.move(bob, bob.getLocation().add(20, -5, 0));
        won("Сумо", alice);
    }

    @Test
    void koth() {
        play("koth 1");
        Host.move(alice, new Location(arenas(), 0.5, base() + 8, 0.5));
        won("Царь горы", alice);
    }

    @Test
    void anvil() {
        play("anvil");
        until(() -> overBob() != null, 1200);
        Host.land(overBob());
        won("Дождь из наковален", alice);
    }

    /**
     * Matches falling blocks by X and Z only, so a block at any height above bob counts; returns
     * the first valid one or null.
     */
    SThings.SFallingBlock overBob() {
        Block b = bob.getLocation().getBlock();
        return (SThings.SFallingBlock) entities(arenas(), FallingBlock.class).stream().filter(f -> f.isValid()
                && f.getLocation().getBlockX() == b.getX() && f.getLocation().getBlockZ() == b.getZ()).findFirst().orElse(null);
    }

    @Test
    void tron() {
        play("tron");
        Location a = alice.getLocation(), b = a.clone().add(1, 0, 0);
        // Alternating alice between two adjacent blocks each tick, for up to 130 ticks, stops
        // early once bob has seen the elimination message.
        for (int i = 0; i < 130 && !saw(bob, "ВЫБЫЛ"); i++) {
            Host.move(alice, i % 2 == 0 ? b : a);
            server.tick(1);
        }
        assertTrue(a.getBlock().getType().name().endsWith("_CARPET"), "trail");
        won("Трон", alice);
    }

    @Test
    void lava() {
        play("lava");
        Host.move(alice, new Location(arenas(), 0.5, base() + 47, 0.5));
        won("Лава поднимается", alice);
    }

    @Test
    void potato() {
        play("potato");
        until(() -> holder() != null, 40);
        // Whoever wears the TNT helmet hits the other, which must move the helmet; the passer is
        // then expected to win.
        SPlayer from = holder(), to = from == alice ? bob : alice;
        Host.attack(from, to);
        assertSame(to, holder());
        won("Горячая картошка", from);
    }

    /**
     * Checks alice before bob, so if both wore TNT, alice would be returned.
     */
    SPlayer holder() {
        for (SPlayer p : List.of(alice, bob)) {
            var helmet = p.getInventory().getHelmet();
            if (helmet != null && helmet.getType() == Material.TNT) return p;
        }
        return null;
    }
}
