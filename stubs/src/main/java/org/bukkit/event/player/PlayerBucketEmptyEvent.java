// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEmptyEvent (not Paper): a player empties a bucket against a block face.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;
    private final BlockFace face;

    /**
     * Unlike Bukkit's event, this stub keeps no bucket, item or hand, only the block and face.
     */
    public PlayerBucketEmptyEvent(Player who, Block blockClicked, BlockFace blockFace) {
        super(who);
        clicked = blockClicked;
        face = blockFace;
    }

    public Block getBlockClicked() { return clicked; }
    public BlockFace getBlockFace() { return face; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
