// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent (not Paper): a player places a block (already of the new type).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replaced;
    private final ItemStack itemInHand;
    private final Player player;

    /**
     * This constructor takes no placed-against block, build flag or hand, unlike Paper's, so there
     * is no getBlockAgainst or canBuild.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, ItemStack itemInHand, Player thePlayer) {
        super(placedBlock);
        replaced = replacedBlockState;
        this.itemInHand = itemInHand;
        player = thePlayer;
    }

    public Block getBlockPlaced() { return block; }
    public BlockState getBlockReplacedState() { return replaced; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }

    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
