// The stand-in server's explosions (not Paper): blocks in the blast radius (through
// EntityExplodeEvent when an entity caused it), then damage and a push for entities nearby.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.util.Vector;

public final class Explosions {

    private Explosions() {}

    public static boolean explode(World w, Location at, float power, boolean breakBlocks, Entity source) {
        List<Block> blocks = new ArrayList<>();
        if (breakBlocks) {
            int r = (int) Math.ceil(power);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                // Blocks are picked by a plain sphere of radius power, skipping only air, liquids,
                // bedrock, obsidian and barrier; vanilla instead casts rays weakened by each
                // block's blast resistance.
                if (dx * dx + dy * dy + dz * dz > power * power) continue;
                Block b = w.getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                Material m = b.getType();
                if (!m.isAir() && !b.isLiquid() && m != Material.BEDROCK && m != Material.OBSIDIAN && m != Material.BARRIER) blocks.add(b);
            }
        }
        if (source != null) {
            EntityExplodeEvent e = new EntityExplodeEvent(source, at, blocks, 1 / power);
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) return false;
            blocks = e.blockList();
        }
        for (Block b : blocks) b.setType(Material.AIR, false);
        double reach = 2 * power;
        for (Entity en : w.getNearbyEntities(at, reach, reach, reach)) {
            if (!(en instanceof SLiving victim) || en == source) continue;
            double d = en.getLocation().distance(at);
            double impact = 1 - d / reach;
            if (impact <= 0) continue;
            // Unlike vanilla, impact ignores exposure, so walls shield nothing.
            double dmg = (impact * impact + impact) / 2 * 7 * reach + 1;
            victim.hurt(source != null
                    ? new EntityDamageByEntityEvent(source, en, DamageCause.ENTITY_EXPLOSION, dmg)
                    : new EntityDamageEvent(en, DamageCause.BLOCK_EXPLOSION, dmg));
            Vector push = en.getLocation().toVector().subtract(at.toVector());
            if (push.lengthSquared() > 1e-6) en.setVelocity(en.getVelocity().add(push.normalize().multiply(impact)));
        }
        return true;
    }
}
