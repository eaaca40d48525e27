// Stand-in for Paper's org.bukkit.scoreboard.Score (not Paper): an entry's value and display name in an objective.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public class Score {
    final Objective objective;
    final String entry;
    int value;
    Component name;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public void setScore(int score) {
        value = score;
        objective.scores.put(entry, this);
    }

    public void customName(Component name) { this.name = name; }
}
