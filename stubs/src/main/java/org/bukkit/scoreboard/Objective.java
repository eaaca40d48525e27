// Stand-in for Paper's org.bukkit.scoreboard.Objective (not Paper): named scores on a board, shown in a slot.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public class Objective {
    final Scoreboard board;
    final Component displayName;
    final Map<String, Score> scores = new LinkedHashMap<>();
    DisplaySlot slot;
    NumberFormat format;

    Objective(Scoreboard board, Component displayName) {
        this.board = board;
        this.displayName = displayName;
    }

    /** One objective per slot on a board: taking a slot frees it on the others. */
    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) for (Objective o : board.objectives.values()) if (o.slot == slot) o.slot = null;
        this.slot = slot;
    }

    public void numberFormat(NumberFormat format) { this.format = format; }

    /** The entry's score; it counts as set (and is listed by the board) once setScore is called. */
    public Score getScore(String entry) {
        Score s = scores.get(entry);
        return s != null ? s : new Score(this, entry);
    }
}
