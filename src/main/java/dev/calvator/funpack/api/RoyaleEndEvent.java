/*
 * A Bukkit event that describes the end of a Royale: an optional winner, an immutable copy of the
 * participants, the number of rules played and a completed flag. It uses the same static
 * HandlerList pattern that Bukkit needs.
 */
package dev.calvator.funpack.api;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Событие окончания Royale. */
public final class RoyaleEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player winner;
    private final List<Player> participants;
    private final int rulesPlayed;
    private final boolean completed;

    /**
     * winner may be null. List.copyOf throws on a null participants list or on null elements.
     */
    public RoyaleEndEvent(@Nullable Player winner, List<Player> participants, int rulesPlayed, boolean completed) {
        this.winner = winner;
        this.participants = List.copyOf(participants);
        this.rulesPlayed = rulesPlayed;
        this.completed = completed;
    }

    @Nullable public Player getWinner() { return winner; }
    public List<Player> getParticipants() { return participants; }
    public int getRulesPlayed() { return rulesPlayed; }
    public boolean isCompleted() { return completed; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
