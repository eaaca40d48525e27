// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent (not Paper): a chat message, fired off the main thread.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    /**
     * Unlike Paper, the message cannot be replaced and there are no viewers or renderer.
     */
    private final Component message;

    public AsyncChatEvent(Player player, Component message) { super(player); this.message = message; }

    public Component message() { return message; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
