/*
 * Tests statistics, credits, arenas, the public API and its events, placeholders and the resource
 * packs, treating the plugin from outside as another plugin would. configure writes the config and
 * data files before each test; restart() brings up a new server on the same directory, so files
 * written earlier are read again. Plugin classes are loaded through the plugin's own class loader
 * and called by reflection, and an add-on written as Java source is compiled at run time, loaded
 * over that loader and registered as a game and a listener. The add-on's list of seen events is
 * how the tests check what reached other plugins.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BiFunction;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SPlayer;
import standin.StandInServer;

/** Statistics, credits, arenas, the public API and its events, placeholders and the resource packs. */
class ServicesTest extends Harness {

    /**
     * The data folder, used to read saved files and rewrite config.yml later.
     */
    File data;

    @Override
    void configure(File dataFolder) throws Exception {
        // The arena points to a world that is not loaded, so it is listed but cannot be used.
        data = dataFolder;
        ModulesTest.writeConfig(dataFolder, "support-link: https://example.org/fund");
        Files.writeString(new File(dataFolder, "credits.yml").toPath(), "supporters: [Zed, Yan]\n");
        Files.writeString(new File(dataFolder, "arenas.yml").toPath(), "arenas:\n  party: {world: nowhere, x: 1, y: 2, z: 3}\n");
    }

    void restart() {
        // The old server must stop before a new one opens the same directory; plugin classes are
        // read again from the build output.
        server.stop();
        server = new StandInServer(dir.toFile());
        server.load(new File("target/classes"));
        server.enablePlugins();
    }

    // ---- reaching the plugin's classes through its own class loader, as another plugin would ----

    ClassLoader loader() { return server.getPluginManager().getPlugin("FunPack").getClass().getClassLoader(); }

    Object api() throws Exception { return callStatic(loader().loadClass("dev.calvator.funpack.api.FunPackAPI"), "get"); }

    /** Calls the public method of that name and arity (target null: a static one). */
    static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        // The first public method with this name and argument count wins; getMethods returns them
        // in no fixed order, so overloads of equal arity are not told apart.
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException ex) {
                // The method's own exception is rethrown, so callers can assert on its real type.
                throw (Exception) ex.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception { return invoke(target.getClass(), target, name, args); }

    static Object callStatic(Class<?> type, String name, Object... args) throws Exception { return invoke(type, null, name, args); }

    Object key(String name) throws Exception {
        // Enum.valueOf is called by reflection, since the key enum must come from the plugin's
        // loader.
        return callStatic(Enum.class, "valueOf", loader().loadClass("dev.calvator.funpack.Stats$Key"), name);
    }

    /**
     * Shared across tests so the add-on is compiled only once per run.
     */
    private static Path addonClasses;

    /** An add-on built against FunPack: a listener for its events and a one-player game "tiny" that Alice wins. */
    static final String ADDON = """
            package addon;
            import java.util.*;
            import dev.calvator.funpack.FunPack;
            import dev.calvator.funpack.api.*;
            import dev.calvator.funpack.games.*;
            import org.bukkit.entity.Player;
            import org.bukkit.event.*;
            public class Addon implements Listener {
                public final List<String> seen = new ArrayList<>();
                @EventHandler public void on(FunGameEndEvent e) {
                    seen.add("game " + e.getGameId() + " " + e.isCompleted() + " " + e.getWinners().size() + "/" + e.getParticipants().size()); }
                @EventHandler public void on(RoyaleEndEvent e) {
                    seen.add("royale " + e.isCompleted() + " " + (e.getWinner() == null ? "-" : e.getWinner().getName())); }
                @EventHandler public void on(RoyaleRuleStartEvent e) { seen.add("rule"); }
                public static class Tiny extends MiniGame {
                    public Tiny(FunPack p, GameManager m) { super(p, m); }
                    public String id() { return "tiny"; }
                    public String name() { return "Tiny"; }
                    public String description() { return "Alice wins"; }
                    public org.bukkit.Material icon() { return org.bukkit.Material.STONE; }
                    public int minPlayers() { return 1; }
                    protected void setup() {}
                    protected void begin() { finish(alivePlayers().stream().filter(p -> p.getName().equals("Alice")).toList()); }
                }
            }
            """;

    /** Compiles the add-on once, loads it over the plugin's class loader and registers its listener. */
    @SuppressWarnings("unchecked")
    List<String> addon(Plugin owner) throws Exception {
        // The add-on is compiled with the system Java compiler against the test class path,
        // preferring the one the test runner sets; -proc:none turns off annotation processing and
        // 0 means success.
        if (addonClasses == null) {
            Path src = Files.createTempDirectory("addon-src").resolve("Addon.java");
            Files.writeString(src, ADDON);
            Path out = Files.createTempDirectory("addon-classes");
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-proc:none", "-nowarn", "-cp", cp, "-d", out.toString(), src.toString()));
            addonClasses = out;
        }
        // Its parent is the plugin's loader, so the add-on's FunPack types are the plugin's own;
        // each call defines a new Addon class.
        ClassLoader l = new URLClassLoader(new URL[]{addonClasses.toUri().toURL()}, loader());
        Object listener = l.loadClass("addon.Addon").getConstructor().newInstance();
        server.getPluginManager().registerEvents((Listener) listener, owner);
        // Tiny declares one constructor, taking the plugin and the game manager.
        var tiny = l.loadClass("addon.Addon$Tiny").getConstructors()[0];
        BiFunction<Object, Object, Object> factory = (p, m) -> {
            try { return tiny.newInstance(p, m); } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
        };
        // Registering a second factory for the id tiny throws, which the API test relies on.
        call(api(), "registerGame", owner, factory);
        // The live list: events that happen later are appended to it.
        return (List<String>) listener.getClass().getField("seen").get(listener);
    }

    // ---- the jobs ----

    @Test
    void statsRecordGamesAndSurviveARestart() throws Exception {
        SPlayer alice = join("Alice", true), bob = join("Bob", false);
        List<String> seen = addon(server.placeholderApi());
        assertTrue(text(run(alice, "/fun game list")).contains("Tiny"));
        run(alice, "/fun game start tiny");
        assertEquals(true, call(api(), "isGameRunning"));
        assertEquals(true, call(api(), "isPlaying", bob));
        // 300 ticks are enough for the game to run and finish.
        server.tick(300);
        // One winner among two participants, Alice over Bob.
        assertEquals(List.of("game tiny true 1/2"), seen);

        List<String> mine = run(alice, "/fun stats");
        assertTrue(mine.containsAll(List.of("chat: Статистика Alice", "chat:  Мини-игры: 1 побед из 1", "chat:  Победы по играм: Tiny 1")), mine.toString());
        assertTrue(text(run(alice, "/fun stats bob")).contains("Мини-игры: 0 побед из 1"));
        assertTrue(text(run(bob, "/fun stats Nobody")).contains("Пока нет статистики для Nobody"));
        // The first line is the heading; both players played one game.
        assertEquals(List.of("chat:  1. Alice — 1", "chat:  2. Bob — 1"), run(bob, "/fun top games-played").subList(1, 3));
        assertTrue(text(run(bob, "/fun top nonsense")).contains("Использование: /fun top"));
        assertTrue(text(run(bob, "/fun top royale")).contains("Пока пусто"));

        File stats = new File(data, "stats.yml");
        // Nothing is saved right after the game; by the 1200-tick mark the file holds Alice's win.
        assertFalse(stats.exists());
        server.tick(1200);
        assertEquals(1, YamlConfiguration.loadConfiguration(stats).getInt("players." + alice.getUniqueId() + ".wins.tiny"));
        run(alice, "/fun game start tiny");
        server.tick(300);
        // Bob leaves before the restart, so his stats must come from the saved file.
        Host.quit(bob);
        restart();
        SPlayer again = join("Alice", true);
        // Looking up BOB still finds Bob, so names match regardless of case; he played both games
        // and won none.
        assertTrue(text(run(again, "/fun stats BOB")).contains("Мини-игры: 0 побед из 2"));
        assertEquals(List.of("chat:  1. Alice — 2"), run(again, "/fun top").subList(1, 2));
    }

    @Test
    void apiRegistersAndReportsAndItsEventsReachOtherPlugins() throws Exception {
        SPlayer alice = join("Alice", true), bob = join("Bob", false);
        Plugin other = server.placeholderApi();
        List<String> seen = addon(other);
        Object api = api();
        // The second registration fails because the game id tiny is already taken.
        assertThrows(IllegalArgumentException.class, () -> addon(other), "the game id is taken");

        assertEquals(false, call(api, "isRoyaleRunning"));
        run(alice, "/fun royale start");
        assertEquals(true, call(api, "isRoyaleRunning"));
        assertEquals(true, call(api, "isPlaying", bob));
        assertEquals(false, call(api, "isGameRunning"));
        assertEquals(false, call(api, "isPartyRunning"));
        // Waits up to 200 ticks for the first rule event, sent once the countdown ends.
        for (int i = 0; i < 200 && seen.isEmpty(); i++) server.tick(1);
        assertEquals(List.of("rule"), seen);
        // With Bob gone Alice is the last survivor, so the round ends at once as completed with
        // her as the winner.
        Host.quit(bob);
        assertEquals(List.of("rule", "royale true Alice"), seen);
        Object stats = call(api, "stats");
        assertEquals(1, call(stats, "get", alice.getUniqueId(), key("ROYALE_PLAYED")));
        // 130 ticks are enough for the round to clean up and stop counting as running.
        server.tick(130);
        assertEquals(false, call(api, "isRoyaleRunning"));
        join("Bob", false);
        // A stopped round reports not completed and no winner, and does not raise the played
        // count.
        run(alice, "/fun royale start");
        run(alice, "/fun royale stop");
        assertEquals("royale false -", seen.get(seen.size() - 1));
        assertEquals(1, call(stats, "get", alice.getUniqueId(), key("ROYALE_PLAYED")));

        server.stop();
        // Once the server is stopped, the API's static accessor refuses with this message.
        Exception ex = assertThrows(IllegalStateException.class, this::api);
        assertEquals("FunPack is not enabled", ex.getMessage());
    }

    @Test
    void placeholdersResolve() throws Exception {
        SPlayer alice = join("Alice", true), bob = join("Bob", false);
        Object stats = call(api(), "stats");
        // Stats are fed directly: a spleef win for Alice, 500 as her best magnate result, 4 kills
        // for Bob.
        call(stats, "addGameWin", alice, "spleef");
        call(stats, "max", alice, key("MAGNATE_BEST"), 500);
        call(stats, "add", bob, key("ROYALE_KILLS"), 4);
        server.tick(20);
        String in = "%funpack_wins% %funpack_wins_spleef% %funpack_magnate_best% %funpack_kills% "
                + "%funpack_top_wins_1_name% %funpack_top_WINS_1_score% %funpack_top_kills_1_name% %funpack_top_capital_1_score% "
                + "%funpack_top_wins_2_name% %funpack_top_wins_2_score% [%funpack_top_bogus_1_name%] "
                + "[%funpack_game%] [%funpack_rule%] %funpack_rules_total% %funpack_games_total% [%funpack_party_round%] "
                + "%funpack_party_points% [%funpack_magnate_money%] %funpack_nothing%";
        // Each placeholder in order: Alice's totals; Bob leads kills; the capital top shows the
        // 500; there is no second place in wins, so its name is --- and score 0; an unknown
        // category, the running game, rule, party round and magnate money are empty; 222 rules and
        // 30 games in total; an unknown placeholder is left as written.
        assertEquals("1 1 500 0 Alice 1 Bob 500 --- 0 [] [] [] 222 30 [] 0 [] %funpack_nothing%",
                server.placeholderApi().setPlaceholders(alice, in));
        // Without a player the per-player values are empty, while top lists still resolve.
        assertEquals("[] Alice", server.placeholderApi().setPlaceholders(null, "[%funpack_wins%] %funpack_top_wins_1_name%"));
    }

    @Test
    void creditsMergeTheBundledAndTheOwnFile() {
        // The supporters from credits.yml and the configured support link must both appear.
        List<String> credits = run(join("Alice", false), "/fun credits");
        assertTrue(credits.contains("chat:  Поддержка: Zed, Yan"), credits.toString());
        assertTrue(credits.contains("chat:  Поддержать проект: https://example.org/fund"), credits.toString());
    }

    @Test
    void arenasAreSetListedUsedAndRemoved() {
        SPlayer alice = join("Alice", true);
        // The arena in an unloaded world is listed with a note instead of its world, and
        // teleporting to it fails.
        assertTrue(text(run(alice, "/fun arena list")).contains("party — nowhere 1 2 3 (мир не загружен)"));
        assertTrue(text(run(alice, "/fun arena tp party")).contains("Нет такой арены"));
        Host.teleport(alice, alice.getLocation().add(10, 0, 10));
        // Without a name the arena is saved as default; names are stored in lower case, and a name
        // not allowed for arenas is refused.
        assertTrue(text(run(alice, "/fun arena set")).contains("Арена default сохранена"));
        assertTrue(text(run(alice, "/fun arena set Spleef")).contains("Арена spleef сохранена"));
        assertTrue(text(run(alice, "/fun arena set bogus")).contains("Имя арены"));
        YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(data, "arenas.yml"));
        // The position 10 blocks east of the spawn is stored as 10.5.
        assertEquals(10.5, file.getDouble("arenas.spleef.x"));
        assertEquals("nowhere", file.getString("arenas.party.world"));
        Host.teleport(alice, alice.getWorld().getSpawnLocation());
        run(alice, "/fun arena tp default");
        assertEquals(10.5, alice.getLocation().getX());
        // Removal matches the name regardless of case; removing it twice fails the second time.
        assertTrue(text(run(alice, "/fun arena remove DEFAULT")).contains("Арена удалена"));
        assertTrue(text(run(alice, "/fun arena remove default")).contains("Нет такой арены"));
        // The bare arena command lists arenas with whole-block coordinates.
        assertTrue(text(run(alice, "/fun arena")).contains(" spleef — world 10 64 10"));
    }

    @Test
    void packsAreHostedOfferedAndTracked() throws Exception {
        SPlayer alice = join("Alice", true);
        // No pack is offered in the 39 ticks after joining; the offer comes on the 40th.
        server.tick(39);
        assertTrue(alice.packs.isEmpty());
        server.tick(1);
        // The offer text splits into parts where index 2 is the download address and index 3 the
        // SHA-1 hash, whose first 8 characters are part of the file name.
        String[] offer = alice.takeShown().get(0).split(" ");
        assertTrue(offer[2].matches("http://localhost:\\d+/funpack-ui-" + offer[3].substring(0, 8) + "\\.zip"), offer[2]);
        HttpClient http = HttpClient.newHttpClient();
        byte[] zip = http.send(HttpRequest.newBuilder(URI.create(offer[2])).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // The hash sent with the offer must match the downloaded bytes.
        assertEquals(offer[3], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)));
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("pack.mcmeta", z.getNextEntry().getName());
            assertEquals(null, z.getNextEntry());
        }
        // The same local server hands out the magnate pack byte for byte as built.
        byte[] magnate = http.send(HttpRequest.newBuilder(URI.create(offer[2].replaceAll("funpack-ui-.*", "funpack-magnate-x.zip"))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(Path.of("target/classes/magnate/pack.zip")), magnate));

        // the game menu is styled (paper floor) only while the UI pack counts as loaded
        Material plain = Material.PURPLE_STAINED_GLASS_PANE, styled = Material.PAPER;
        // Pairs of pack status and the item expected in slot 45 of the game menu.
        Object[][] steps = {{Status.ACCEPTED, plain}, {Status.DOWNLOADED, plain}, {Status.SUCCESSFULLY_LOADED, styled},
                {Status.DECLINED, plain}, {Status.SUCCESSFULLY_LOADED, styled}, {Status.FAILED_DOWNLOAD, plain}};
        for (Object[] step : steps) {
            Host.packStatus(alice, (Status) step[0]);
            run(alice, "/fun game");
            assertEquals(step[1], alice.getOpenInventory().getTopInventory().getItem(45).getType(), step[0].toString());
        }

        // An external pack address replaces the hosted one; its hash is sent trimmed and in lower
        // case: ' ABCDEF ' becomes abcdef.
        ModulesTest.writeConfig(data, "ui-pack:\n  url: https://example.org/ui.zip\n  sha1: ' ABCDEF '");
        restart();
        SPlayer bob = join("Bob", false);
        server.tick(40);
        assertTrue(bob.takeShown().get(0).endsWith(" https://example.org/ui.zip abcdef"));

        // Port 0 picks any free port; keeping it open leaves the configured port busy when the
        // plugin starts.
        try (ServerSocket taken = new ServerSocket(0)) {
            // The whole config.yml is overwritten, so the external ui-pack setting is gone as
            // well.
            Files.writeString(new File(data, "config.yml").toPath(), "magnate:\n  resource-pack:\n    port: " + taken.getLocalPort() + "\n");
            restart();
            SPlayer carol = join("Carol", false);
            server.tick(40);
            assertTrue(carol.packs.isEmpty(), "a port in use leaves nothing to offer");
        }
    }
}
