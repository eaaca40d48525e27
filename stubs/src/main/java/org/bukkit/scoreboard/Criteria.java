// Stand-in for Paper's org.bukkit.scoreboard.Criteria (not Paper): an objective's criteria.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
