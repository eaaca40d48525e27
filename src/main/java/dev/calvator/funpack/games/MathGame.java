/*
 * Supplies chat round questions: each makeQuestion call returns the question and its answer, and
 * the counter n raises the difficulty at fixed round numbers.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import org.bukkit.Material;

/** Quick math: the first player to type the answer in chat wins the round; questions get harder as rounds go on. */
public final class MathGame extends ChatRoundGame {
    /**
     * Counts the questions this instance has made, which chooses the tier.
     */
    private int n;

    public MathGame(FunPack plugin, GameManager manager) { super(plugin, manager); }

    @Override public String id() { return "math"; }
    @Override public String name() { return L.t("Быстрая математика"); }
    @Override public String description() { return L.t("Реши пример и напиши ответ в чат первым"); }
    @Override public Material icon() { return Material.CLOCK; }
    @Override protected int roundSeconds() { return 15; }

    @Override
    protected String[] makeQuestion() {
        n++;
        int a, b, res; String q;
        // Rounds 1–3 add two numbers from 10 to 99. Rounds 4–5 subtract 10..59 from 50..199, so
        // the answer can be as low as -9. Rounds 6–8 multiply two numbers from 3 to 12, and later
        // rounds add 10..49 to such a product, e.g. 7 × 4 + 25 = 53.
        if (n <= 3) { a = 10 + rnd.nextInt(90); b = 10 + rnd.nextInt(90); res = a + b; q = a + " + " + b; }
        else if (n <= 5) { a = 50 + rnd.nextInt(150); b = 10 + rnd.nextInt(50); res = a - b; q = a + " − " + b; }
        else if (n <= 8) { a = 3 + rnd.nextInt(10); b = 3 + rnd.nextInt(10); res = a * b; q = a + " × " + b; }
        else { a = 3 + rnd.nextInt(10); b = 3 + rnd.nextInt(10); int c = 10 + rnd.nextInt(40); res = a * b + c; q = a + " × " + b + " + " + c; }
        // Index 0 is the text shown to players; index 1 is the expected answer as a decimal
        // string.
        return new String[] { L.t("Сколько будет ") + q + " ?", String.valueOf(res) };
    }
}
