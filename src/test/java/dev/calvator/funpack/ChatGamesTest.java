/*
 * Drives the quiz, quick-math and reaction games through GameHarness.play and checks that Alice
 * scores in each round and finally wins. The quiz and math tests share rounds, which hands each
 * question line to a function that returns the chat messages to send. The reaction test also
 * checks that a swing before the signal is punished.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import standin.Host;

/** The chat and reflex games: Alice answers (or clicks) first every round. */
class ChatGamesTest extends GameHarness {

    /** One accepted answer to each quiz question; a wrong answer costs nothing. */
    static final List<String> ANSWERS = List.of("10", "9", "4", "20", "12", "64", "creeper", "ender dragon", "obsidian",
            "овца", "bone", "enderman", "witch", "drowned", "netherite", "squid", "piglin", "coal", "end",
            "lightning rod", "bee", "wither", "iron pickaxe", "blaze powder", "enchanting table", "pig",
            "зомби пиглин", "glowstone", "подводное дыхание", "villager", "diamond");

    /** Each of the ten rounds: wait for question n, let Alice answer, see her scored first. */
    void rounds(java.util.function.Function<String, List<String>> answer) {
        for (int n = 1; n <= 10; n++) {
            String q = "Вопрос " + n + ":";
            // until checks before it ticks, so a question that is already shown passes at once.
            // takeShown then pulls out the question line, so the score check below sees only what
            // came after it.
            until(() -> saw(alice, q), 120);
            String line = alice.takeShown().stream().filter(l -> l.contains(q)).findFirst().orElseThrow();
            // Every returned answer is sent in turn. The quiz sends the whole ANSWERS list each
            // round and relies on wrong answers costing nothing, so the one that matches the
            // question scores.
            for (String a : answer.apply(line)) Host.chat(alice, a);
            server.tick(1);
            assertTrue(saw(alice, "Alice ответил верно"), line);
        }
    }

    @Test
    void quiz() {
        play("quiz");
        Host.chat(bob, "привет");
        server.tick(1);
        assertTrue(saw(alice, "Bob: привет") && !saw(alice, "<Bob>"), "chat goes to the game");
        rounds(q -> ANSWERS);
        won("Викторина", alice);
    }

    @Test
    void math() {
        play("math");
        // Captures operand, operator, operand and an optional trailing "+ n". For example, "7 × 6
        // + 3" gives the groups 7, ×, 6 and 3, and the answer 42 + 3 = 45.
        Pattern sum = Pattern.compile("(\\d+) (\\S) (\\d+)(?: \\+ (\\d+))?");
        rounds(q -> {
            Matcher m = sum.matcher(q);
            assertTrue(m.find(), q);
            int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
            // The minus case matches the Unicode minus sign, not the ASCII hyphen. Any operator
            // other than + or − is treated as multiplication.
            int r = switch (m.group(2)) { case "+" -> a + b; case "−" -> a - b; default -> a * b; };
            return List.of(String.valueOf(r + (m.group(4) == null ? 0 : Integer.parseInt(m.group(4)))));
        });
        won("Быстрая математика", alice);
    }

    @Test
    void reaction() {
        play("reaction");
        until(() -> saw(bob, "Приготовься"), 60);
        // Bob swings during "Приготовься", before the go signal, and must get the false-start
        // penalty.
        Host.swing(bob);
        assertTrue(saw(bob, "Фальстарт! -1"));
        for (int n = 1; n <= 8; n++) {
            until(() -> saw(alice, "ЖМИ!!!"), 200);
            // Clearing Alice's lines here means the next check sees only the reply to this swing,
            // and the next round waits for a fresh "ЖМИ!!!".
            alice.takeShown();
            Host.swing(alice);
            assertTrue(saw(alice, "Быстрее всех"));
        }
        won("Ковбойская дуэль", alice);
    }
}
