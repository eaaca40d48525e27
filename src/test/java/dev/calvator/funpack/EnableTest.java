/*
 * Starts the plugin with one op player and checks that it came up whole: the help names all six
 * modules, the game list reports 30 games and shows 30 bullet lines, and the royale rules text
 * contains "(222 ".
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.SPlayer;

class EnableTest extends Harness {

    @Test
    void comesUpWhole() {
        SPlayer alice = join("Alice", true);
        String help = text(run(alice, "/fun"));
        for (String module : List.of("souls", "ghost", "drama", "ads", "royale", "games")) assertTrue(help.contains("(" + module + ")"), module);

        List<String> games = run(alice, "/fun game list");
        assertTrue(games.get(0).contains("(30)"), games.get(0));
        assertEquals(30, games.stream().filter(l -> l.startsWith("chat:  • ")).count());
        assertTrue(text(run(alice, "/fun royale rules")).contains("(222 "));
    }
}
