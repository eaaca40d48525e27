// Stand-in for Paper's io.papermc.paper.scoreboard.numbers.NumberFormat (not Paper): how score numbers show.
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {}

    /** Hides the numbers. */
    public static NumberFormat blank() { return BLANK; }
}
