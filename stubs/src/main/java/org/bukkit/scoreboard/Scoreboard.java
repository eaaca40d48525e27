// Stand-in for Paper's org.bukkit.scoreboard.Scoreboard (not Paper): objectives with their scores, and teams.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();

    /**
     * This stub ignores the criteria argument, whereas Paper keeps it on the objective.
     */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    /** Every entry that has a score in some objective. */
    public Set<String> getEntries() {
        Set<String> s = new LinkedHashSet<>();
        for (Objective o : objectives.values()) s.addAll(o.scores.keySet());
        return s;
    }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.scores.remove(entry);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Team getTeam(String name) { return teams.get(name); }
}
