// Stand-in for Paper's org.bukkit.scoreboard.Team (not Paper): entries with shared options, colour and prefix.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    /**
     * Only these options and the NEVER status exist in this stub, whereas Bukkit also has
     * DEATH_MESSAGE_VISIBILITY and the ALWAYS, FOR_OTHER_TEAMS and FOR_OWN_TEAM statuses.
     */
    public enum Option { NAME_TAG_VISIBILITY, COLLISION_RULE }
    public enum OptionStatus { NEVER }

    private final Scoreboard board;
    private final String name;
    final Set<String> entries = new LinkedHashSet<>();
    final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    NamedTextColor color;
    Component prefix;
    boolean friendlyFire = true;
    private boolean gone;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    /** An entry is in one team per board: joining moves it. */
    public void addEntry(String entry) {
        check();
        for (Team t : board.teams.values()) t.entries.remove(entry);
        entries.add(entry);
    }

    public void setOption(Option option, OptionStatus status) { check(); options.put(option, status); }
    public void color(NamedTextColor color) { check(); this.color = color; }
    public void prefix(Component prefix) { check(); this.prefix = prefix; }
    public void setAllowFriendlyFire(boolean allow) { check(); friendlyFire = allow; }

    public void unregister() {
        check();
        gone = true;
        board.teams.remove(name);
    }

    private void check() {
        if (gone) throw new IllegalStateException("Unregistered scoreboard component");
    }
}
