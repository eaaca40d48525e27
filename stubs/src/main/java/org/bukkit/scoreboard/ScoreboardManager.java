// Stand-in for Paper's org.bukkit.scoreboard.ScoreboardManager (not Paper): the shared main board and new boards.
package org.bukkit.scoreboard;

public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
