// The stand-in server's mob (not Paper): a living entity with a target; no AI runs by itself.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public class SMob extends SLiving implements Mob {

    protected LivingEntity target;
    protected boolean aware = true;

    public SMob(Location l, double maxHealth) { super(UUID.randomUUID(), l, maxHealth); }

    @Override public void setTarget(LivingEntity target) { this.target = target; }
    @Override public LivingEntity getTarget() { return target; }
    @Override public void setAware(boolean aware) { this.aware = aware; }
}
