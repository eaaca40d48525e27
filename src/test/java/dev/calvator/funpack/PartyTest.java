/*
 * Runs Party mode end to end. configure turns off souls, ghost, drama and ads, excludes every
 * listed pool game except math and reaction, shortens breaks to 3 seconds and sets auto-start to 3
 * players and 12 seconds. play waits for each round's start line, then answers every math question
 * or swings at every reaction prompt as the chosen winner, and waits for that winner's line. until
 * removes shown lines up to each match, so later waits see only newer lines. The tests check
 * scores, the party boss bar, the royale final, stats.yml and the auto-start countdown.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SPlayer;

/** Party mode: rounds of math and reaction (the rest of the pool excluded), the royale final, stop, auto-start. */
class PartyTest extends Harness {

    /**
     * The groups are the first number, the operator, the second number and an optional added term;
     * for example "будет 6 − 2 + 3" gives 6, −, 2 and 3.
     */
    static final Pattern SUM = Pattern.compile("будет (\\d+) (\\S) (\\d+)(?: \\+ (\\d+))?");
    SPlayer alice, bob, cara;

    @Override
    void configure(File data) throws Exception {
        data.mkdirs();
        String exclude = "spleef, tntrun, colorfloor, sumo, koth, anvil, tron, lava, potato, tag, infection, hide, manhunt, redlight,"
                + " chairs, snowball, onearrow, mobrush, chicken, treasure, blockhunt, fetch, quiz, skywars, luckywars, buildbattle, bedwars, magnate";
        Files.writeString(new File(data, "config.yml").toPath(), "modules: {souls: false, ghost: false, drama: false, ads: false}\n"
                + "party: {break-seconds: 3, exclude: [" + exclude + "], auto: {min-players: 3, delay-seconds: 12}}\n");
    }

    void three() {
        alice = join("Alice", true);
        bob = join("Bob", false);
        cara = join("Cara", false);
    }

    /** Ticks until the player is shown a line containing the text (lines before it are dropped); returns it. */
    String until(SPlayer p, String text, int max) {
        for (int i = 0; i <= max; i++) {
            List<String> lines = p.shown.stream().filter(l -> l.contains(text)).toList();
            if (!lines.isEmpty()) {
                // Clearing up to the first match lets the next call for the same text find a newer
                // line; with max 0 the list is checked once without a tick.
                p.shown.subList(0, p.shown.indexOf(lines.get(0)) + 1).clear();
                return lines.get(0);
            }
            server.tick(1);
        }
        throw new AssertionError(p.getName() + " not shown '" + text + "' in " + max + " ticks");
    }

    /** Plays the round about to start so that the winner is first every time; returns the game's name. */
    String play(SPlayer w) {
        String round = until(alice, "[FunPack] Раунд ", 400);
        // The round line names the game: a math round asks 10 questions, and any other round here
        // is reaction, with 8 prompts.
        if (round.contains("математика")) for (int n = 1; n <= 10; n++) {
            Matcher m = SUM.matcher(until(alice, "Вопрос " + n + ":", 400));
            assertTrue(m.find());
            int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
            // Any operator other than + and the minus sign − is treated as multiplication; 6 − 2 +
            // 3 gives 4, and 7 is chatted.
            int r = switch (m.group(2)) { case "+" -> a + b; case "−" -> a - b; default -> a * b; };
            Host.chat(w, String.valueOf(r + (m.group(4) == null ? 0 : Integer.parseInt(m.group(4)))));
        } else for (int n = 0; n < 8; n++) {
            until(alice, "ЖМИ!!!", 400);
            Host.swing(w);
        }
        until(alice, ": победитель — " + w.getName(), 400);
        return round;
    }

    String bar(SPlayer p) {
        // The first boss bar whose plain name starts with PARTY, or "none" if the player has no
        // such bar.
        return p.bossBars.stream().map(b -> SPlayer.plain(b.name())).filter(n -> n.startsWith("PARTY")).findFirst().orElse("none");
    }

    @Test
    void twoRoundsAndTheRoyaleFinalMakeAChampion() throws Exception {
        three();
        assertTrue(text(run(alice, "/fun party start 2")).contains("PARTY НАЧИНАЕТСЯ! Раундов: 2 + финал в Хаос-рояле"));
        assertTrue(bar(bob).startsWith("PARTY раунд 0/2 • следующий раунд через"), bar(bob));
        // While a party runs, a minigame cannot be started by command or from the game menu; here
        // slot 23 is clicked after /fun game.
        assertTrue(text(run(alice, "/fun game start math")).contains("Идёт Party — сначала /fun party stop"));
        run(alice, "/fun game");
        Host.click(alice, 23, false);
        server.tick(1);
        assertTrue(text(alice.takeShown()).contains("Идёт Party — сначала /fun party stop"));

        String first = play(alice);
        String second = play(bob);
        assertFalse(first.equals(second), "no game repeats while others are left");
        server.tick(102);
        List<String> status = run(alice, "/fun party status");
        // Alice and Bob each won one round and Cara none, giving 5, 5 and 2 points.
        assertTrue(status.containsAll(List.of("chat: [FunPack] Party: раунд 2/2", "chat:  Bob — 5", "chat:  Alice — 5", "chat:  Cara — 2")),
                text(status));
        assertTrue(bar(cara).startsWith("PARTY раунд 2/2 • следующий раунд через"), bar(cara));

        until(alice, "ФИНАЛ: ХАОС-РОЯЛЬ! Победитель получает двойные очки", 100);
        server.tick(101);
        // Whoever the rules leave standing: the first one still in hits the others until one is left.
        Map<String, SPlayer> all = Map.of("Cara", cara, "Alice", alice, "Bob", bob);
        // For up to 3000 ticks, each tick the first living survival player, in the order Cara,
        // Alice, Bob, attacks every other player still in.
        for (int i = 0; i < 3000 && alice.shown.stream().noneMatch(l -> l.contains("побеждает в Хаос-рояле")); i++) {
            List<SPlayer> in = Stream.of(cara, alice, bob).filter(p -> !p.isDead() && p.getGameMode() == GameMode.SURVIVAL).toList();
            for (SPlayer v : in.subList(1, in.size())) Host.attack(in.get(0), v);
            server.tick(1);
        }
        // Keeps only the name between "] " and " побеждает".
        String win = until(alice, "побеждает в Хаос-рояле", 0).replaceAll(".*\\] (\\S+) побеждает.*", "$1");
        int before = Map.of("Alice", 5, "Bob", 5, "Cara", 2).get(win);
        until(alice, "PARTY ОКОНЧЕНА! Итоги:", 140);
        // The champion's total is the pre-final score plus 7, for example Cara 2 → 9, and it must
        // be the first line after the results header.
        assertEquals("chat:  ① " + win + " — " + (before + 7), alice.takeShown().get(0));
        until(bob, "title: ЧЕМПИОН PARTY / " + win, 1);
        assertEquals("none", bar(bob));
        assertTrue(text(run(alice, "/fun party status")).contains("Party не идёт"));
        assertTrue(text(run(alice, "/fun stats " + win)).contains("Party: 1 побед из 1"));
        SPlayer loser = win.equals("Cara") ? alice : cara;
        assertTrue(text(run(loser, "/fun stats")).contains("Party: 0 побед из 1"));

        // The server is stopped first, then stats.yml is read from disk under
        // players.<uuid>.party-won and party-played.
        server.stop();
        YamlConfiguration st = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/FunPack/stats.yml"));
        assertEquals(1, st.getInt("players." + all.get(win).getUniqueId() + ".party-won"));
        assertEquals(1, st.getInt("players." + loser.getUniqueId() + ".party-played"));
        assertEquals(0, st.getInt("players." + loser.getUniqueId() + ".party-won"));
    }

    @Test
    void aCancelledRoundScoresNothingAndStopEndsThePartyWithoutResults() {
        alice = join("Alice", true);
        // One player online is too few; Bob joins before the real start.
        assertTrue(text(run(alice, "/fun party start")).contains("Для Party нужно минимум 2 игрока."));
        bob = join("Bob", false);
        run(alice, "/fun party start 3");
        assertTrue(text(run(alice, "/fun party start")).contains("Party уже идёт"));
        until(alice, "Раунд 1/3", 200);
        server.tick(20);
        // Stopping the running game moves on to round 2, and the status has no score lines, so the
        // cancelled round gave nobody points.
        run(alice, "/fun game stop");
        until(alice, "Раунд 2/3", 100);
        assertEquals(List.of("chat: [FunPack] Party: раунд 2/3"), run(alice, "/fun party status"));
        SPlayer dan = join("Dan", false);
        // A player who joins mid-party is given the party boss bar.
        assertTrue(bar(dan).startsWith("PARTY раунд 2/3"), bar(dan));

        assertTrue(text(run(alice, "/fun party stop")).contains("Party остановлена."));
        // Stop removes the bar and sends everyone, Dan included, back to world; no later round,
        // final or results follow, and Bob has no stats.
        for (SPlayer p : List.of(alice, bob, dan)) {
            assertEquals("none", bar(p));
            assertEquals("world", p.getWorld().getName());
        }
        server.tick(200);
        assertFalse(text(alice.takeShown()).matches("(?s).*(Раунд 3/3|ФИНАЛ|ОКОНЧЕНА).*"));
        assertTrue(text(run(alice, "/fun party stop")).contains("Party сейчас не идёт."));
        assertTrue(text(run(bob, "/fun stats")).contains("Пока нет статистики для Bob"));
    }

    @Test
    void autoStartCountsDownOnceAnArenaIsSetAndEnoughPlayersAreOnline() {
        alice = join("Alice", true);
        bob = join("Bob", false);
        assertTrue(text(run(alice, "/fun party auto")).contains("Авто-Party: включена"));
        // Enabling auto writes party.auto.enabled into config.yml.
        assertTrue(YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/FunPack/config.yml")).getBoolean("party.auto.enabled"));
        cara = join("Cara", false);
        server.tick(60);
        // Three players are online but no party arena is set, so no countdown starts.
        assertFalse(text(alice.takeShown()).contains("Party начнётся"), "no arena yet");
        run(alice, "/fun arena set party");
        until(alice, "Party начнётся через 12 сек!", 20);
        // Dropping below 3 players cancels the countdown, and a rejoin restarts it at 12 seconds.
        Host.quit(cara);
        until(alice, "Party отменена — мало игроков.", 20);
        cara = join("Cara", false);
        until(alice, "Party начнётся через 12 сек!", 20);
        server.tick(220);
        String said = text(alice.takeShown());
        // 220 ticks cover the countdown's 10-second and 1-second calls but not the start itself,
        // which follows within 20 ticks with 5 rounds.
        assertTrue(said.contains("Party через 10 сек") && said.contains("Party через 1 сек") && !said.contains("PARTY"), said);
        until(alice, "PARTY НАЧИНАЕТСЯ! Раундов: 5", 20);
        until(cara, "Раунд 1/5", 200);
    }
}
