/*
 * A Bukkit event that carries the result of a finished mini-game: the game, its winners, its
 * participants and a completed flag. The constructor copies both lists with List.copyOf, so
 * listeners get immutable lists that do not follow later changes to the caller's lists. A null
 * element in either list throws. The static HandlerList is shared through getHandlerList, as
 * Bukkit needs for event classes.
 */
package dev.calvator.funpack.api;

import dev.calvator.funpack.games.MiniGame;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Событие окончания мини-игры. */
public final class FunGameEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final MiniGame game;
    private final List<Player> winners;
    private final List<Player> participants;
    private final boolean completed;

    public FunGameEndEvent(MiniGame game, List<Player> winners, List<Player> participants, boolean completed) {
        this.game = game;
        this.winners = List.copyOf(winners);
        this.participants = List.copyOf(participants);
        this.completed = completed;
    }

    public MiniGame getGame() { return game; }
    /**
     * Reads game.id() on each call rather than storing it.
     */
    public String getGameId() { return game.id(); }
    public List<Player> getWinners() { return winners; }
    public List<Player> getParticipants() { return participants; }
    public boolean isCompleted() { return completed; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
