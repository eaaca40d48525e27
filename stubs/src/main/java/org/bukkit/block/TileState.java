// Stand-in for Paper's org.bukkit.block.TileState (not Paper): the state of a block entity.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class TileState extends BlockState implements PersistentDataHolder {

    private final PersistentDataContainer pdc = new PersistentDataContainer();

    public TileState(Block block) { super(block); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
}
