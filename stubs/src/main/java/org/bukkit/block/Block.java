// Stand-in for Paper's org.bukkit.block.Block (not Paper): one position of a world; two Block
// objects for the same world and coordinates are equal.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Block is an interface in Paper; here it is a final class that reads and writes the block map of
 * its World.
 */
public final class Block {

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }
    public void setType(Material type) { setType(type, true); }
    /**
     * Physics is ignored and no neighbour updates happen, whereas Paper applies physics when the
     * flag is true.
     */
    public void setType(Material type, boolean physics) { world.setData(x, y, z, BlockData.create(type)); }
    public void setBlockData(BlockData data, boolean physics) { world.setData(x, y, z, data.clone()); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isEmpty() { return getType().isAir(); }

    public BlockState getState() { return getState(true); }

    /** Containers give a TileState (chests a Chest over the live inventory); others a plain state. */
    public BlockState getState(boolean useSnapshot) {
        // useSnapshot is ignored and each call builds a fresh state, whereas Paper returns a live,
        // non-snapshot state when the flag is false.
        String n = getType().name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return new Chest(this, world.chestInventory(this));
        if (n.endsWith("CHEST") || n.endsWith("BARREL") || n.endsWith("FURNACE") || n.endsWith("SHULKER_BOX")
                || n.equals("HOPPER") || n.equals("DISPENSER") || n.equals("DROPPER") || n.equals("SMOKER")
                || n.equals("BREWING_STAND") || n.endsWith("SIGN")) return new TileState(this);
        return new BlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override public String toString() { return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }
}
