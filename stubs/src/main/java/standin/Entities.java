// The stand-in server's entity factory (not Paper): which class stands for each entity type, its
// size and health, and adding a new entity to its world.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.entity.*;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.event.entity.CreatureSpawnEvent;
import standin.SMobs.*;
import standin.SThings.*;

public final class Entities {

    private static final Map<Class<?>, Function<Location, SEntity>> MAKERS = new HashMap<>();

    private static void on(Class<?> type, Function<Location, SEntity> maker) { MAKERS.put(type, maker); }

    static {
        on(Zombie.class, SZombie::new);
        on(Skeleton.class, SSkeleton::new);
        on(Spider.class, SSpider::new);
        on(Creeper.class, SCreeper::new);
        on(Witch.class, SWitch::new);
        on(Enderman.class, SEnderman::new);
        on(Silverfish.class, SSilverfish::new);
        on(Blaze.class, SBlaze::new);
        on(Vex.class, SVex::new);
        on(Phantom.class, SPhantom::new);
        on(Slime.class, SSlime::new);
        on(Shulker.class, SShulker::new);
        on(IronGolem.class, SIronGolem::new);
        on(Wither.class, SWither::new);
        on(EnderDragon.class, SEnderDragon::new);
        on(Chicken.class, SChicken::new);
        on(Cow.class, SCow::new);
        on(Sheep.class, SSheep::new);
        on(Pig.class, SPig::new);
        on(Horse.class, SHorse::new);
        on(Wolf.class, SWolf::new);
        on(Rabbit.class, SRabbit::new);
        on(Bee.class, SBee::new);
        on(Villager.class, SVillager::new);
        on(ArmorStand.class, SArmorStand::new);
        on(Arrow.class, SArrow::new);
        on(Snowball.class, SSnowball::new);
        on(Egg.class, SEgg::new);
        on(EnderPearl.class, SEnderPearl::new);
        on(ThrownPotion.class, SThrownPotion::new);
        on(Fireball.class, SLargeFireball::new);
        on(LargeFireball.class, SLargeFireball::new);
        on(SmallFireball.class, SSmallFireball::new);
        on(WitherSkull.class, SWitherSkull::new);
        on(Firework.class, SFirework::new);
        on(FallingBlock.class, SFallingBlock::new);
        on(TNTPrimed.class, STNTPrimed::new);
        on(Item.class, SItem::new);
        on(AreaEffectCloud.class, SAreaEffectCloud::new);
        on(TextDisplay.class, STextDisplay::new);
        on(ItemDisplay.class, SItemDisplay::new);
        on(BlockDisplay.class, SBlockDisplay::new);
        on(ItemFrame.class, SItemFrame::new);
        on(GlowItemFrame.class, SGlowItemFrame::new);
        on(RideableMinecart.class, SMinecart::new);
    }

    private Entities() {}

    /** A new entity of the asked type at the location, not yet in its world. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T create(Class<? extends T> type, Location l) {
        Function<Location, SEntity> maker = MAKERS.get(type);
        // Only the mapped types can be made here and any other type throws, while Paper can spawn
        // most entity types.
        if (maker == null) throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName());
        return (T) maker.apply(l);
    }

    /** Adds the entity to its world; a mob's CreatureSpawnEvent (reason CUSTOM) may cancel that. */
    public static boolean add(SEntity e) {
        // The entity joins its world before CreatureSpawnEvent fires and is removed again on a
        // cancel, whereas Paper fires the event before adding it; entities that are not mobs get
        // no spawn event here.
        e.getWorld().addEntity(e);
        if (e instanceof SMob m) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(m, CreatureSpawnEvent.SpawnReason.CUSTOM);
            e.server().getPluginManager().callEvent(ev);
            if (ev.isCancelled()) { e.remove(); return false; }
        }
        return true;
    }
}
