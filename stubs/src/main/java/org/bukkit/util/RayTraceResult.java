// Stand-in for Paper's org.bukkit.util.RayTraceResult (not Paper): what a ray trace hit and where.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public final class RayTraceResult {

    private final Vector position;
    private Block block;
    private Entity entity;

    public RayTraceResult(Vector position, Entity entity) {
        this.position = position.clone();
        this.entity = entity;
    }

    /** The face is accepted as Bukkit does; nothing in the plugin reads it. */
    public RayTraceResult(Vector position, Block block, BlockFace face) {
        this.position = position.clone();
        this.block = block;
    }

    public Vector getHitPosition() { return position.clone(); }
    public Block getHitBlock() { return block; }
    public Entity getHitEntity() { return entity; }
}
