/*
 * Drives whole Magnate games through commands, dialog answers, hotbar clicks and server ticks,
 * then reads back chat lines, placeholders, stats and map pixels. seat joins an operator and a
 * second player, sets the bot count and starts the game. say sends every candidate word each
 * round, so the loops need not know whose turn it is; they tick until the expected lines appear or
 * a round limit runs out. saw searches the player's whole shown list, so a line counts no matter
 * how long ago it appeared.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SPlayer;

/** Magnate played the way players do: chat buttons (/fun m word), the hotbar, the lobby dialog. */
class MagnateTest extends Harness {

    SPlayer alice, bob;

    /**
     * The start command must put no chat line in front of the starter, so an error reply fails the
     * test right here; 101 ticks then pass before any turn is played.
     */
    void seat(String bots, String start) {
        alice = join("Alice", true);
        bob = join("Bob", false);
        server.tick(2);
        run(alice, "/fun magnate bots " + bots);
        assertEquals(List.of(), run(alice, "/fun game start magnate" + start).stream().filter(l -> l.startsWith("chat:")).toList());
        server.tick(101);
    }

    static boolean saw(SPlayer p, String text) { return p.shown.stream().anyMatch(l -> l.contains(text)); }

    static boolean sawAll(SPlayer p, String... texts) {
        for (String t : texts) if (!saw(p, t)) return false;
        return true;
    }

    void until(BooleanSupplier c, int max) {
        for (int i = 0; i < max && !c.getAsBoolean(); i++) server.tick(1);
        assertTrue(c.getAsBoolean(), "not reached in " + max + " ticks");
    }

    /**
     * Counts Alice's roll lines among everything the player has been shown; the lobby test needs
     * at least two of them.
     */
    static long rolls(SPlayer p) { return p.shown.stream().filter(l -> l.contains("Alice выбросил")).count(); }

    long money(SPlayer p) {
        // Strips every non-digit, so "$1,500" becomes 1500; a player without a seat gets an empty
        // placeholder, which is read as 0.
        String m = server.placeholderApi().setPlaceholders(p, "%funpack_magnate_money%").replaceAll("\\D", "");
        return m.isEmpty() ? 0 : Long.parseLong(m);
    }

    /** Every word a human has: those that are not theirs to say right now do nothing. */
    void say(SPlayer p, String... words) {
        for (String w : words) Host.command(p, "/fun m " + w);
    }

    @Test
    void humansAndBotsPlayUntilBankruptcy() {
        seat("3", "");
        assertTrue(saw(alice, "Игроки: Alice, Bob, Бот Стив • у каждого $1,500"), text(alice.shown));
        // the first turn is the starter's; Bob's word is not his to say
        say(bob, "roll");
        server.tick(60);
        assertFalse(saw(alice, "Bob выбросил"));
        // Alice buys what she can, Bob sends everything to auction; bots take their own turns
        String[] seen = {"Alice покупает", "Аукцион: ", "уходит с аукциона к Бот Стив", "игроку Alice", "Бот Стив выбросил"};
        for (int i = 0; i < 300 && !sawAll(alice, seen); i++) {
            // Alice buys only while she has at least $700, otherwise she sends the street to
            // auction: at $1,500 she buys, at $650 she auctions, so both purchase and auction
            // lines keep coming.
            say(alice, "roll", money(alice) >= 700 ? "buy" : "auction", "pass", "skip", "go3");
            say(bob, "roll", "auction", "pass", "skip", "go3");
            server.tick(40);
        }
        assertTrue(sawAll(alice, seen), text(alice.shown));
        // both humans give up on their turns; the bot is the last one standing
        for (int i = 0; i < 200 && !saw(alice, "Магнат: победитель"); i++) {
            // With both humans saying bankrupt every round, only the bot can remain, and the
            // winner line below requires exactly that.
            say(alice, "bankrupt", "pass", "auction");
            say(bob, "bankrupt", "pass", "auction");
            server.tick(20);
        }
        assertTrue(saw(alice, "Магнат: победитель — Бот Стив"), text(alice.shown));
        server.tick(201);
        String a = text(run(alice, "/fun stats"));
        // Alice's stats must count the game as played and must not show a rent total of zero; the
        // rent ranking below lists her and no bot.
        assertTrue(a.contains("Магнат: 0 побед из 1") && !a.contains("ренты собрано: 0"), a);
        String b = text(run(bob, "/fun stats"));
        assertTrue(b.contains("Магнат: 0 побед из 1"), b);
        String top = text(run(alice, "/fun top rent"));
        assertTrue(top.contains("Alice") && !top.contains("Бот"), top);
    }

    @Test
    void contractsMoveStreetsAndMoney() {
        seat("0", "");
        for (int i = 0; i < 200 && !saw(bob, "принимает сделку"); i++) {
            // Each round Alice opens a trade with p1, says t0 to t39 and makes an offer, while Bob
            // accepts whenever an offer is pending; the other words keep the turns moving.
            say(alice, "trade", "p1");
            for (int t = 0; t < 40; t++) say(alice, "t" + t);
            say(alice, "offer", "roll", "buy", "auction", "skip", "go3");
            say(bob, "accept", "roll", "buy", "auction", "pass", "skip", "go3");
            server.tick(30);
        }
        assertTrue(saw(bob, "Alice предлагает сделку игроку Bob: отдаёт") && saw(bob, "Bob принимает сделку с Alice"), text(bob.shown));
    }

    @Test
    void unpaidRentIsDebtAndBankruptcyHandsTheEstateToTheOwner() throws Exception {
        StringBuilder board = new StringBuilder("version: 2\ntiles:\n");
        // Every tile from 1 to 39 gets a rent of 3000 at all six levels, twice the $1,500 starting
        // money, so the first rent owed cannot be paid in full and becomes a debt.
        for (int t = 1; t < 40; t++) board.append("  ").append(t).append(": {rent: [3000, 3000, 3000, 3000, 3000, 3000]}\n");
        Files.writeString(new File(dir.toFile(), "plugins/FunPack/magnate-board.yml").toPath(), board);
        seat("3", "");
        for (int i = 0; i < 400 && !saw(alice, "всё имущество переходит к"); i++) {
            // Alice also says bankrupt, so once she is in debt on her turn she gives up and her
            // estate passes to the street's owner.
            say(alice, "roll", "buy", "pass", "skip", "go3", "bankrupt");
            say(bob, "roll", "auction", "pass", "skip", "go3");
            server.tick(40);
        }
        assertTrue(saw(alice, "не хватает денег: долг $") && saw(alice, "банкрот — всё имущество переходит к"), text(alice.shown));
    }

    @Test
    void lobbyStartsTheChosenGame() {
        alice = join("Alice", true);
        bob = join("Bob", false);
        server.tick(2);
        assertTrue(text(run(alice, "/fun magnate")).contains("Магнат — создать игру"));
        // Button 1 with no fields opens the next page of the dialog, and that page must show the
        // turn-timer option.
        Host.answer(alice, 1, Map.of());
        server.tick(1);
        assertTrue(saw(alice, "[timer] Время на ход"), text(alice.shown));
        // Button 1 again, now with fields: three seats, bots on, a 30-second turn timer, a
        // 15-minute game, auction off and the speed die on; the summary line below echoes each of
        // them.
        Host.answer(alice, 1, Map.of("players", "3", "bots", "true", "timer", "t30", "minutes", "15", "auction", "false", "speed", "true"));
        server.tick(110);
        assertTrue(saw(alice, "Режим: Обычная • мест: 3 • на ход: 30 сек • партия: 15 мин • сделки • скоростной кубик"), text(alice.shown));
        // an idle first turn times out after 30 seconds and rolls by itself; the speed die is the third
        alice.takeShown();
        // At 20 ticks a second the 30-second limit is 600 ticks, so the timeout line must be
        // absent after 580 ticks and present by 620.
        server.tick(580);
        assertFalse(saw(alice, "Время на решение вышло"));
        server.tick(40);
        assertTrue(saw(alice, "Время на решение вышло"));
        // The pattern needs a third term after two single-digit dice, which is where the speed die
        // shows.
        until(() -> alice.shown.stream().anyMatch(l -> l.matches(".*Alice выбросил \\d \\+ \\d \\+ .*")), 60);
        // the first hotbar button rolls on her turn; without auction a declined street stays free
        alice.getInventory().setHeldItemSlot(0);
        for (int i = 0; i < 300 && !(saw(alice, "Alice отказывается покупать") && rolls(alice) >= 2); i++) {
            say(alice, "auction");
            Host.interact(alice, true, null, null);
            say(bob, "roll", "auction", "skip", "go3");
            server.tick(20);
        }
        assertTrue(saw(alice, "Alice отказывается покупать") && rolls(alice) >= 2 && !saw(alice, "Аукцион: "), text(alice.shown));
    }

    @Test
    void panelsSwitchOffWhenTheServerPackHasThem() throws Exception {
        Files.writeString(dir.resolve("plugins/FunPack/config.yml"), "magnate: {resource-pack: {in-server-pack: true}}\n");
        server.dispatch(server.console(), "fun reload");
        seat("2", "");
        // Alice reports the pack through its three statuses; after that each /fun m hud flips her
        // panels, first off, then on.
        Host.packStatus(alice, Status.ACCEPTED, Status.DOWNLOADED, Status.SUCCESSFULLY_LOADED);
        assertTrue(text(run(alice, "/fun m hud")).contains("Панели Магната выключены"));
        assertTrue(text(run(alice, "/fun m hud")).contains("Панели Магната включены"));
    }

    @Test
    void theBoardIsDrawnAgainForAPlayerWhoJoinsAgain() {
        seat("3", "");
        MapView cell = server.map(0);
        // Checks all 128 × 128 pixels, with x = i % 128 and y = i / 128, and passes if any pixel
        // is non-zero, so a blank canvas fails.
        Predicate<MapCanvas> painted = c -> IntStream.range(0, 128 * 128).anyMatch(i -> c.getPixel(i % 128, i / 128) != 0);
        assertTrue(painted.test(cell.render(bob)));
        Host.quit(bob);
        // Bob rejoins under the same name, and the map must paint for the new player object as
        // well.
        bob = join("Bob", false);
        assertTrue(painted.test(cell.render(bob)));
    }

    @Test
    void moneyPlaceholderShowsTheSeatsMoney() {
        seat("0", " 30");
        // Carol joins after the start with a Russian locale and no seat, so her placeholder is
        // empty and her roll leaves no line for Alice.
        SPlayer carol = Host.join("Carol", false, Locale.forLanguageTag("ru-RU"));
        var papi = server.placeholderApi();
        assertEquals("$1,500", papi.setPlaceholders(alice, "%funpack_magnate_money%"));
        assertEquals("", papi.setPlaceholders(carol, "%funpack_magnate_money%"));
        say(carol, "roll");
        say(alice, "roll");
        until(() -> saw(alice, "Alice на клетке"), 200);
        server.tick(5);
        String m = papi.setPlaceholders(alice, "%funpack_magnate_money%");
        assertTrue(m.matches("\\$[\\d,]+"), m);
        assertFalse(saw(alice, "Carol"));
        run(alice, "/fun game stop");
        // Stopping the game clears the placeholder for seated players too.
        assertEquals("", papi.setPlaceholders(alice, "%funpack_magnate_money%"));
    }
}
