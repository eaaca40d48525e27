// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent (not Paper): a player clicks a block or the air, once per hand.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event.Result;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Result useBlock, useItem = Result.DEFAULT;

    /** Without a clicked block the block use starts denied, so the event arrives cancelled. */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace,
                               EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        clicked = clickedBlock;
        face = clickedFace;
        this.hand = hand;
        useBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result r) { useBlock = r; }
    public Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Result r) { useItem = r; }

    /** Cancelled means the block use is denied. */
    @Override public boolean isCancelled() { return useBlock == Result.DENY; }

    /** true denies both uses; false lifts a denial of either back to DEFAULT. */
    @Override public void setCancelled(boolean cancel) {
        if (cancel) useBlock = useItem = Result.DENY;
        else {
            if (useBlock == Result.DENY) useBlock = Result.DEFAULT;
            if (useItem == Result.DENY) useItem = Result.DEFAULT;
        }
    }

    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
