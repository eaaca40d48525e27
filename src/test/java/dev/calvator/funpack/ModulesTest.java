/*
 * Exercises /fun commands, tab completion and the automatic modules by joining players, firing
 * damage, attacks, moves and quits through Host, and ticking the server between steps. configure
 * keeps the data folder and writes a Russian config.yml. reconfigure rewrites that file and runs
 * /fun reload from the console, so a test can change settings after enable. Every config also gets
 * a pack host port, found by opening and closing a ServerSocket on port 0. Most assertions read
 * the lines players were shown, or their game mode, health, velocity, world and hidden set.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SPlayer;

/** The /fun command paths and the automatic modules: soul link, revenge ghost, dramatic death, ad break. */
class ModulesTest extends Harness {

    File data;

    @Override
    void configure(File dataFolder) throws Exception {
        // Kept for reconfigure and for reading config.yml back after a toggle.
        data = dataFolder;
        writeConfig(dataFolder, "");
    }

    /** config.yml (Russian, as the asserted texts) with the given settings and a free port for the pack host. */
    static void writeConfig(File dataFolder, String yaml) throws IOException {
        dataFolder.mkdirs();
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed at once and only
        // its number is written.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                "language: ru\n" + yaml + "\nmagnate:\n  resource-pack:\n    port: " + port + "\n");
    }

    /** Rewrites config.yml and lets /fun reload read it. */
    void reconfigure(String yaml) throws IOException {
        writeConfig(data, yaml);
        server.dispatch(server.console(), "/fun reload");
    }

    /**
     * The player's location moved dx blocks along x, with y and z unchanged.
     */
    static Location off(SPlayer p, double dx) { return p.getLocation().add(dx, 0, 0); }

    @Test
    void commandPathsToggleAndReload() throws Exception {
        SPlayer alice = join("Alice", true), bob = join("Bob", false);
        // Bob is not an operator, so the toggle is refused with the list of commands he may use,
        // and his completions below hold only stats, top and credits.
        assertTrue(text(run(bob, "/fun toggle souls")).contains("Доступно: /fun stats"));
        assertTrue(text(run(alice, "/fun whatever")).contains("● Связанные души (souls)"));
        assertEquals(List.of("stats", "top", "credits"), server.complete(bob, "fun "));
        assertEquals(List.of("kills"), server.complete(bob, "fun top k"));
        assertEquals(List.of("Alice", "Bob"), server.complete(bob, "fun stats "));
        assertEquals(List.of("souls", "stats"), server.complete(alice, "fun s"));
        assertEquals(List.of("royale"), server.complete(alice, "fun toggle r"));
        // The partner argument is completed from the typed prefix, here B.
        assertEquals(List.of("Bob"), server.complete(alice, "fun souls link Alice B"));

        run(alice, "/fun souls link Alice Bob");
        bob.takeShown();
        assertTrue(text(run(alice, "/fun toggle souls")).contains("Связанные души: выключен"));
        // Turning souls off breaks the existing link, tells Bob on his action bar and writes
        // modules.souls false into config.yml.
        assertTrue(bob.takeShown().contains("actionbar: Связь душ разорвана"));
        assertFalse(YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getBoolean("modules.souls"));
        assertTrue(text(run(alice, "/fun souls pair")).contains("Модуль выключен"));
        assertTrue(text(run(alice, "/fun")).contains("○ Связанные души (souls)"));
        assertTrue(text(run(alice, "/fun toggle souls")).contains("включён"));
        assertTrue(text(run(alice, "/fun toggle nothing")).contains("Использование: /fun toggle"));
        run(alice, "/fun royale start");
        // Starting royale moves Alice to funpack_wild; disabling the module returns her to world
        // and ends the round.
        assertEquals("funpack_wild", alice.getWorld().getName());
        run(alice, "/fun toggle royale");
        assertEquals("world", alice.getWorld().getName());
        assertTrue(text(run(alice, "/fun royale next")).contains("Рояль сейчас не идёт"));
        run(alice, "/fun toggle royale");
        run(alice, "/fun game start sumo");
        // A minigame moves even the non-operator Bob to funpack_arenas, and toggling games off
        // brings him back.
        assertEquals("funpack_arenas", bob.getWorld().getName());
        run(alice, "/fun toggle games");
        assertEquals("world", bob.getWorld().getName());
        assertTrue(text(run(alice, "/fun game stop")).contains("Сейчас мини-игра не идёт"));

        reconfigure("ads:\n  list: []");
        assertTrue(text(run(alice, "/fun ad")).contains("список рекламы пуст"));
    }

    @Test
    void soulLinkPairsPullsHurtsAndReunites() {
        SPlayer alice = join("Alice", true), bob = join("Bob", false), carol = join("Carol", false);
        alice.takeShown();
        Host.command(alice, "/fun souls pair");
        assertTrue(alice.shown.contains("chat: [FunPack] Связано пар: 1"));
        // With three players, pairing makes one pair, so exactly one player is told there was no
        // partner left.
        long odd = List.of(alice, bob, carol).stream().filter(p -> text(p.takeShown()).contains("не хватило пары")).count();
        assertEquals(1, odd);

        assertTrue(text(run(alice, "/fun souls link Alice Bob")).contains("связаны"));
        assertTrue(text(bob.takeShown()).contains("title: ДУШИ СВЯЗАНЫ / с Alice"));
        // Bob steps 30 blocks along +x. After 40 ticks Alice's x velocity is positive and Bob's
        // negative, both are down 2 health, and Alice's action bar shows the distance of 30.
        Host.move(bob, off(bob, 30));
        server.tick(40);
        assertTrue(alice.getVelocity().getX() > 0 && bob.getVelocity().getX() < 0, "pulled toward each other");
        assertEquals(18, alice.getHealth(), 0.01);
        assertEquals(18, bob.getHealth(), 0.01);
        assertTrue(text(alice.takeShown()).contains("actionbar: ❤ Связан с Bob • 30"));

        // After Bob changes worlds, Alice ends up in his world; once he moves 150 blocks away she
        // is within one block of him.
        Host.teleport(bob, server.world("funpack_arenas").getSpawnLocation());
        server.tick(2);
        assertEquals(alice.getWorld(), bob.getWorld());
        Host.move(bob, off(bob, 150));
        server.tick(2);
        assertTrue(alice.getLocation().distance(bob.getLocation()) < 1);
    }

    @Test
    void soulLinkSharedDeathAndQuit() {
        SPlayer alice = join("Alice", true), bob = join("Bob", false), carol = join("Carol", false);
        run(alice, "/fun souls link Alice Bob");
        Host.damage(alice, DamageCause.VOID, 1000);
        assertFalse(bob.isDead());
        // Bob is still alive right after Alice's death and dies on the next tick, so the shared
        // death happens in a later tick, not inside the damage call.
        server.tick(1);
        assertTrue(bob.isDead());
        assertTrue(text(carol.takeShown()).contains("Bob ушёл вслед за своей второй половинкой Alice"));
        bob.respawn();
        server.tick(2);
        assertFalse(alice.isDead());

        run(alice, "/fun souls link Alice Carol");
        // Carol's quit breaks the Alice–Carol link, and Alice's next death no longer takes Bob
        // along.
        Host.quit(carol);
        assertTrue(alice.takeShown().contains("title: Связь разорвана"));
        Host.damage(alice, DamageCause.VOID, 1000);
        server.tick(2);
        assertFalse(bob.isDead());
    }

    @Test
    void revengeGhostHauntsTheKiller() throws Exception {
        // Drama is off so that Carol's hit kills at once, and the ghost lasts 2 seconds.
        reconfigure("modules:\n  drama: false\nghost:\n  seconds: 2");
        SPlayer alice = join("Alice", false), carol = join("Carol", false), bob = join("Bob", false);
        // 19 fall damage leaves Alice at 1 health, so Carol's attack is the killing blow and Carol
        // becomes the ghost's target.
        Host.damage(alice, DamageCause.FALL, 19);
        Host.attack(carol, alice);
        server.tick(2);
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        assertTrue(alice.isFlying() && alice.isInvulnerable());
        assertTrue(bob.hidden.contains(alice.getUniqueId()) && carol.hidden.contains(alice.getUniqueId()));
        assertTrue(join("Dan", false).hidden.contains(alice.getUniqueId()));
        // The ghost appears about 4.27 blocks from Carol, √(16 + 2.25) = √18.25.
        assertEquals(Math.sqrt(16 + 2.25), alice.getLocation().distance(carol.getLocation()), 0.01);
        assertTrue(text(alice.takeShown()).contains("bossbar: ✦ Призрак мести • цель: Carol"));

        // The ghost's hits on Carol do no damage, but each leaves her with 0.45 upward and 1.1
        // horizontal velocity and with darkness; the count of 3 returns in the closing title.
        for (int i = 0; i < 3; i++) assertFalse(Host.attack(alice, carol));
        assertEquals(20, carol.getHealth());
        assertEquals(0.45, carol.getVelocity().getY(), 1e-9);
        assertEquals(1.1, carol.getVelocity().setY(0).length(), 1e-9);
        assertTrue(carol.hasPotionEffect(PotionEffectType.DARKNESS));
        // The ghost cannot hurt other players, take damage, break blocks or pick up items, and a
        // zombie can target Carol but not the ghost.
        assertFalse(Host.attack(alice, bob));
        assertEquals(20, bob.getHealth());
        assertFalse(Host.damage(alice, DamageCause.LAVA, 5));
        assertFalse(Host.breakBlock(alice, alice.getWorld().getBlockAt(0, 63, 0)));
        Item gem = alice.getWorld().dropItem(alice.getLocation(), new ItemStack(Material.DIAMOND));
        gem.setPickupDelay(0);
        assertFalse(Host.pickup(alice, gem));
        Zombie z = alice.getWorld().spawn(alice.getLocation(), Zombie.class);
        assertFalse(Host.target(z, alice));
        assertTrue(Host.target(z, carol));

        // 100 ticks is well past the 40-tick haunt. Alice is back in survival without flight or
        // invulnerability, visible again and at her world's spawn.
        server.tick(100);
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertFalse(alice.isFlying() || alice.getAllowFlight() || alice.isInvulnerable());
        assertFalse(bob.hidden.contains(alice.getUniqueId()));
        assertEquals(alice.getWorld().getSpawnLocation(), alice.getLocation());
        assertTrue(text(alice.takeShown()).contains("title: Месть окончена / Толчков: 3"));

        // A haunt also ends early, once when the console toggles ghost off and once when the
        // killer quits. The toggle at the end of each pass turns ghost back on after the first
        // pass and off after the second.
        for (String end : List.of("toggle", "quit")) {
            Host.damage(bob, DamageCause.FALL, 19);
            Host.attack(carol, bob);
            server.tick(2);
            assertEquals(GameMode.ADVENTURE, bob.getGameMode());
            if (end.equals("quit")) Host.quit(carol);
            else server.dispatch(server.console(), "/fun toggle ghost");
            assertEquals(GameMode.SURVIVAL, bob.getGameMode(), end);
            server.dispatch(server.console(), "/fun toggle ghost");
        }
        assertFalse(alice.hidden.contains(bob.getUniqueId()));
    }

    @Test
    void dramaticDeathPlaysTheFarewell() throws Exception {
        SPlayer alice = join("Alice", false), carol = join("Carol", false), bob = join("Bob", false);
        // 19.5 fall damage leaves 0.5 health; Carol's killing blow is cancelled and the farewell
        // plays instead, naming Carol to everyone.
        Host.damage(alice, DamageCause.FALL, 19.5);
        assertFalse(Host.attack(carol, alice));
        assertEquals(0.5, alice.getHealth());
        String seen = text(alice.takeShown());
        assertTrue(seen.contains("title: ПОТРАЧЕНО / ") || seen.contains("title: КОНЕЦ ИСТОРИИ / "), seen);
        assertTrue(text(bob.takeShown()).contains("Alice драматично покидает этот мир... (спасибо, Carol)"));
        for (PotionEffectType t : List.of(PotionEffectType.SLOWNESS, PotionEffectType.DARKNESS, PotionEffectType.LEVITATION))
            assertTrue(alice.hasPotionEffect(t), t.toString());
        assertFalse(Host.damage(alice, DamageCause.LAVA, 5));
        // The farewell lasts 60 ticks: Alice is alive after 58 and dead after 60.
        server.tick(58);
        assertFalse(alice.isDead());
        server.tick(2);
        assertTrue(alice.isDead());
        alice.respawn();
        server.tick(2);
        assertEquals(GameMode.ADVENTURE, alice.getGameMode(), "the drama credits Carol, whose ghost Alice becomes");

        // A lethal void hit on Bob after Alice's farewell leaves him at full health, and no
        // farewell line is shown for him.
        Host.damage(bob, DamageCause.VOID, 1000);
        assertEquals(20, bob.getHealth());
        assertFalse(text(carol.takeShown()).contains("Bob драматично"));
    }

    @Test
    void adBreakFreezesShowsAndReleases() throws Exception {
        // One ad whose parts are split at |: the first becomes the title and a chat line, the
        // second the subtitle, the third another chat line, as the lines checked after 40 ticks
        // show.
        reconfigure("ads:\n  interval-minutes: 1\n  list: ['<gold>ЛОПАТА|Купи!|Копай быстрее']");
        SPlayer alice = join("Alice", true), bob = join("Bob", false);
        // The operator gets no reply; the break starts on the next tick.
        assertTrue(run(alice, "/fun ad").isEmpty());
        server.tick(1);
        assertTrue(bob.takeShown().contains("title: РЕКЛАМНАЯ ПАУЗА / не переключайтесь!"));
        Location at = bob.getLocation();
        Location turned = off(bob, 5);
        turned.setYaw(90);
        Host.move(bob, turned);
        // During the break a move keeps Bob's x but takes the new yaw, so he can turn but not
        // walk.
        assertEquals(at.getX(), bob.getLocation().getX());
        assertEquals(90, bob.getLocation().getYaw());
        assertFalse(Host.damage(bob, DamageCause.FALL, 5));
        assertTrue(text(run(alice, "/fun ad")).contains("Реклама уже идёт"));
        server.tick(40);
        List<String> shown = bob.takeShown();
        assertTrue(shown.containsAll(List.of("title: ЛОПАТА / Купи!", "chat: ЛОПАТА", "chat: Копай быстрее",
                "bossbar: Реклама • пропустить через 5")), shown.toString());
        // 130 ticks later the thanks title shows, the boss bar is gone and Bob can walk 5 blocks
        // again.
        server.tick(130);
        assertTrue(bob.takeShown().contains("title: Спасибо за просмотр! / возвращаемся к игре"));
        assertTrue(bob.bossBars.isEmpty());
        Host.move(bob, off(bob, 5));
        assertEquals(at.getX() + 5, bob.getLocation().getX());

        // 1200 ticks are 60 seconds, the one-minute interval, and by then the timer has started
        // another break.
        server.tick(1200);
        assertTrue(bob.takeShown().contains("title: РЕКЛАМНАЯ ПАУЗА / не переключайтесь!"), "the timer plays one each interval");
    }
}
