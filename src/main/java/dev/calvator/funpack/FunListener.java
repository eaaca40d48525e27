/*
 * Turns end-of-game events into stat increments. For each completed mini-game, every participant
 * gains one GAMES_PLAYED and each winner is credited through addGameWin with the game id. For each
 * completed Royale, every participant gains ROYALE_PLAYED and a non-null winner gains ROYALE_WON.
 */
package dev.calvator.funpack;

import dev.calvator.funpack.api.FunGameEndEvent;
import dev.calvator.funpack.api.RoyaleEndEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Records mini-game and Royale results into the player stats. */
final class FunListener implements Listener {

    private final FunPack plugin;

    FunListener(FunPack plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs after the other handlers, so stats reflect the event's final state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onGameEnd(FunGameEndEvent e) {
        // Games that did not complete add no stats at all.
        if (!e.isCompleted()) return;
        for (Player p : e.getParticipants()) plugin.stats().add(p, Stats.Key.GAMES_PLAYED, 1);
        for (Player p : e.getWinners()) plugin.stats().addGameWin(p, e.getGameId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRoyaleEnd(RoyaleEndEvent e) {
        if (!e.isCompleted()) return;
        for (Player p : e.getParticipants()) plugin.stats().add(p, Stats.Key.ROYALE_PLAYED, 1);
        if (e.getWinner() != null) plugin.stats().add(e.getWinner(), Stats.Key.ROYALE_WON, 1);
    }
}
