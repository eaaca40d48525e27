// Stand-in for Paper's org.bukkit.util.RayTraceResult (not Paper): what a ray trace hit and where.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public final class RayTraceResult {

    private final Vector position;
    private final Block block;
    private final BlockFace face;
    private final Entity entity;

    public RayTraceResult(Vector position, Entity entity) { this(position, null, null, entity); }

    public RayTraceResult(Vector position, Block block, BlockFace face) { this(position, block, face, null); }

    private RayTraceResult(Vector position, Block block, BlockFace face, Entity entity) {
        this.position = position.clone();
        this.block = block;
        this.face = face;
        this.entity = entity;
    }

    public Vector getHitPosition() { return position.clone(); }
    public Block getHitBlock() { return block; }
    public Entity getHitEntity() { return entity; }

    @Override public String toString() {
        return "RayTraceResult{" + position + (block != null ? ", block=" + block + " " + face : "") + (entity != null ? ", entity=" + entity : "") + "}";
    }
}
