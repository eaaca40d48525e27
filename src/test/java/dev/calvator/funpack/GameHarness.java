package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import standin.Host;
import standin.SPlayer;

/** Mini-game tests: Alice (op) and Bob play a game the way players do, through host actions. */
abstract class GameHarness extends Harness {

    SPlayer alice, bob;

    /** Both join, Alice types /fun game start ARGS and the 5-second countdown runs out. */
    void play(String args) {
        alice = join("Alice", true);
        bob = join("Bob", false);
        server.tick(2);
        List<String> said = run(alice, "/fun game start " + args);
        assertTrue(said.stream().noneMatch(l -> l.startsWith("chat:")), text(said));
        server.tick(101);
        assertTrue(saw(alice, "СТАРТ!"));
    }

    /** Ticks until the condition holds (checked before each tick), at most max ticks. */
    void until(BooleanSupplier c, int max) {
        for (int i = 0; i < max && !c.getAsBoolean(); i++) server.tick(1);
        assertTrue(c.getAsBoolean(), "condition not met in " + max + " ticks");
    }

    static boolean saw(SPlayer p, String text) {
        return p.shown.stream().anyMatch(l -> l.contains(text));
    }

    /** The round ends naming exactly these winners; after cleanup /fun stats counts the win and play. */
    void won(String game, SPlayer... winners) {
        String names = String.join(", ", java.util.Arrays.stream(winners).map(SPlayer::getName).toList());
        until(() -> saw(alice, game + ": победитель — " + (names.isEmpty() ? "никто" : names)), 2400);
        server.tick(101);
        for (SPlayer p : List.of(alice, bob)) {
            boolean w = List.of(winners).contains(p);
            assertTrue(text(run(p, "/fun stats")).contains("Мини-игры: " + (w ? 1 : 0) + " побед из 1"), p.getName());
            assertEquals("world", p.getWorld().getName());
        }
    }

    World arenas() { return server.world("funpack_arenas"); }

    /** The nearest block of the layer y within r of c's column whose type passes the test. */
    static Block find(Location c, int y, int r, Predicate<Material> test) {
        for (int d = 0; d <= r; d++)
            for (int dx = -d; dx <= d; dx++)
                for (int dz = -d; dz <= d; dz++) {
                    Block b = c.getWorld().getBlockAt(c.getBlockX() + dx, y, c.getBlockZ() + dz);
                    if (test.test(b.getType())) return b;
                }
        throw new AssertionError("no such block near " + c);
    }

    /** Walks the player onto the top of a block. */
    static void stepOn(SPlayer p, Block b) {
        Host.move(p, b.getLocation().add(0.5, 1, 0.5));
    }

    <T extends Entity> List<T> entities(World w, Class<T> type) {
        return w.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }
}
