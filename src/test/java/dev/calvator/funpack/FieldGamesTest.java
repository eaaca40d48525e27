/*
 * Plays each field game with Alice and Bob until the winner is announced, using the host actions
 * to attack, shoot, move, ride and pick up items. Roles are found from helmets or potion effects.
 * Arena entities and blocks are located through the GameHarness helpers. The treasure hunt checks
 * that it runs in the wild world.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SPlayer;

/** The games on themed grounds and in the wild, each played to its winner. */
class FieldGamesTest extends GameHarness {

    /**
     * Returns whichever of Alice and Bob wears the given helmet type, checking Alice first, or
     * null if neither does. The tag and infection tests tell roles apart this way.
     */
    SPlayer wearing(Material helmet) {
        for (SPlayer p : List.of(alice, bob)) {
            var h = p.getInventory().getHelmet();
            if (h != null && h.getType() == helmet) return p;
        }
        return null;
    }

    SPlayer other(SPlayer p) { return p == alice ? bob : alice; }

    @Test
    void tag() {
        play("tag 1");
        SPlayer it = wearing(Material.RED_WOOL);
        assertNotNull(it);
        Host.attack(it, other(it));
        assertSame(other(it), wearing(Material.RED_WOOL));
        Host.attack(other(it), it);
        // Bob's hit straight back must not move the red wool, so the player who was just tagged
        // keeps it.
        assertSame(other(it), wearing(Material.RED_WOOL), "no tag-back");
        won("Салки", it);
    }

    @Test
    void infection() {
        play("infection");
        SPlayer zombie = wearing(Material.ZOMBIE_HEAD);
        // With one zombie and one other player, a single infecting hit ends the game, and both are
        // expected as winners.
        Host.attack(zombie, other(zombie));
        won("Зомби-инфекция", alice, bob);
    }

    @Test
    void manhunt() {
        play("manhunt");
        SPlayer runner = alice.hasPotionEffect(PotionEffectType.SPEED) ? alice : bob, hunter = other(runner);
        Location at = hunter.getLocation();
        Host.move(hunter, at.clone().add(3, 0, 0));
        // The hunter's move is undone during the head start. After 200 ticks it can reach and hit
        // the runner.
        assertEquals(at.getX(), hunter.getLocation().getX(), "held during the head start");
        server.tick(200);
        Host.attack(hunter, runner);
        won("Охота на человека", hunter);
    }

    @Test
    void redlight() {
        play("redlight");
        // The flag starts green. Each tick the latest "ИДИ!" or "СТОП!" line sets it, and Alice
        // steps 0.5 blocks along z only while it is green. The loop ends once the finish line is
        // reported or after 1200 ticks.
        boolean green = true;
        for (int i = 0; i < 1200 && !saw(alice, "пересёк финиш"); i++) {
            for (String l : alice.takeShown()) {
                if (l.contains("ИДИ!")) green = true;
                if (l.contains("СТОП!")) green = false;
            }
            if (green) Host.move(alice, alice.getLocation().add(0, 0, 0.5));
            server.tick(1);
        }
        won("Красный свет, зелёный свет", alice);
    }

    @Test
    void chairs() {
        play("chairs");
        until(() -> saw(alice, "САДИСЬ!"), 220);
        // The first minecart in the arena world is used as the chair. Using it must seat Alice in
        // it.
        RideableMinecart cart = entities(arenas(), RideableMinecart.class).get(0);
        assertTrue(Host.use(alice, cart));
        assertSame(cart, alice.getVehicle());
        won("Музыкальные стулья", alice);
    }

    @Test
    void snowball() {
        play("snowball");
        for (int i = 0; i < 25; i++) {
            Projectile ball = Host.shoot(alice);
            Host.hit(ball, bob, null, null);
            server.tick(1);
        }
        // After 25 throws the stack in slot 0 still holds 16, so each thrown snowball is given
        // back.
        assertEquals(16, alice.getInventory().getItem(0).getAmount(), "every throw comes back");
        won("Снежная битва", alice);
    }

    @Test
    void onearrow() {
        play("onearrow");
        Host.hold(alice, 1);
        // Three arrows shot from slot 1 all hit Bob, one per pass of the loop.
        for (int life = 3; life > 0; life--) Host.hit(Host.shoot(alice), bob, null, null);
        won("Одна стрела", alice);
    }

    @Test
    void mobrush() {
        play("mobrush 1");
        Mob mob = entities(arenas(), Mob.class).get(0);
        // Hits stop early once the mob is no longer valid, and at most ten are dealt.
        for (int i = 0; i < 10 && mob.isValid(); i++) Host.attack(alice, mob);
        assertTrue(mob.isDead());
        won("Нашествие мобов", alice);
    }

    @Test
    void chicken() {
        play("chicken 1");
        // Alice hits the first three chickens in the arena world, which decides the game for her.
        for (Chicken c : entities(arenas(), Chicken.class).subList(0, 3)) Host.attack(alice, c);
        won("Поймай курицу", alice);
    }

    @Test
    void treasure() {
        play("treasure");
        Location start = alice.getLocation();
        for (int round = 1; round <= 5; round++) {
            int r = round;
            until(() -> saw(alice, "Сокровище " + r + "/5"), 100);
            // Each round's chest is searched for on the layer just above World.GROUND, within 45
            // blocks of Alice's starting column. Stepping onto it must turn it to air within two
            // ticks.
            Block chest = find(start, World.GROUND + 1, 45, m -> m == Material.CHEST);
            stepOn(alice, chest);
            until(() -> chest.getType().isAir(), 2);
        }
        assertEquals("funpack_wild", start.getWorld().getName());
        won("Охота за сокровищем", alice);
    }

    @Test
    void blockhunt() {
        play("blockhunt");
        // Bob is lifted five blocks, and the game then has to end with Alice as the only winner.
        Host.move(bob, bob.getLocation().add(0, 5, 0));
        won("Найди блок", alice);
    }

    @Test
    void fetch() {
        play("fetch");
        for (int round = 1; round <= 6; round++) {
            int r = round;
            until(() -> saw(alice, "Раунд " + r + "/6"), 100);
            // The 30 ticks let the round's items appear. Clearing the log makes "нашёл!" match
            // only this round's find.
            server.tick(30);
            alice.takeShown();
            // Items are picked up one at a time only until the find message appears, so the rest
            // of the items are left alone.
            for (Item it : entities(arenas(), Item.class)) if (!saw(alice, "нашёл!")) Host.pickup(alice, it);
            assertTrue(saw(alice, "нашёл!"));
        }
        won("Собери предмет", alice);
    }
}
