// The stand-in server's mob types (not Paper): one short class per mob the plugin spawns or tests
// for, each with its vanilla health and the members it has beyond SMob.
package standin;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.entity.*;
import org.bukkit.inventory.HorseInventory;

public final class SMobs {

    private SMobs() {}

    public static class SZombie extends SMob implements Zombie {
        boolean baby;
        public SZombie(Location l) { super(l, 20); height = 1.95; width = 0.6; }
        @Override public void setAdult() { baby = false; }
        /**
         * Only the flag changes, and the box keeps adult size, unlike Paper, where a baby zombie
         * is smaller.
         */
        @Override public void setBaby() { baby = true; }
    }

    public static class SSkeleton extends SMob implements Skeleton {
        public SSkeleton(Location l) { super(l, 20); height = 1.99; width = 0.6; }
    }

    public static class SSpider extends SMob implements Spider {
        public SSpider(Location l) { super(l, 16); height = 0.9; width = 1.4; }
    }

    public static class SCreeper extends SMob implements Creeper {
        public SCreeper(Location l) { super(l, 20); height = 1.7; width = 0.6; }
    }

    public static class SWitch extends SMob implements Witch {
        public SWitch(Location l) { super(l, 26); height = 1.95; width = 0.6; }
    }

    public static class SEnderman extends SMob implements Enderman {
        public SEnderman(Location l) { super(l, 40); height = 2.9; width = 0.6; }
    }

    public static class SSilverfish extends SMob implements Silverfish {
        public SSilverfish(Location l) { super(l, 8); height = 0.3; width = 0.4; }
    }

    public static class SBlaze extends SMob implements Blaze {
        public SBlaze(Location l) { super(l, 20); height = 1.8; width = 0.6; }
    }

    public static class SVex extends SMob implements Vex {
        public SVex(Location l) { super(l, 14); height = 0.8; width = 0.4; }
    }

    public static class SPhantom extends SMob implements Phantom {
        int size;
        public SPhantom(Location l) { super(l, 20); height = 0.5; width = 0.9; }
        @Override public void setSize(int size) { this.size = size; }
    }

    public static class SSlime extends SMob implements Slime {
        int size = 1;
        public SSlime(Location l) { super(l, 1); height = width = 0.52; }
        /**
         * Only the size and box change here; in Paper setSize also sets max health to the size
         * squared and heals the slime to it.
         */
        @Override public void setSize(int size) { this.size = size; height = width = 0.52 * size; }
    }

    public static class SShulker extends SMob implements Shulker {
        public SShulker(Location l) { super(l, 30); }
    }

    public static class SIronGolem extends SMob implements IronGolem {
        boolean playerCreated;
        public SIronGolem(Location l) { super(l, 100); height = 2.7; width = 1.4; }
        @Override public void setPlayerCreated(boolean playerCreated) { this.playerCreated = playerCreated; }
    }

    public static class SWither extends SMob implements Wither {
        int invulnerableTicks;
        public SWither(Location l) { super(l, 300); height = 3.5; width = 0.9; }
        @Override public void setInvulnerableTicks(int ticks) { invulnerableTicks = ticks; }
    }

    public static class SEnderDragon extends SMob implements EnderDragon {
        Phase phase = Phase.CIRCLING;
        public SEnderDragon(Location l) { super(l, 200); height = 8; width = 16; }
        @Override public void setPhase(Phase phase) { this.phase = phase; }
    }

    public static class SChicken extends SMob implements Chicken {
        boolean baby;
        public SChicken(Location l) { super(l, 4); height = 0.7; width = 0.4; }
        @Override public void setBaby() { baby = true; }
    }

    public static class SCow extends SMob implements Cow {
        public SCow(Location l) { super(l, 10); height = 1.4; width = 0.9; }
    }

    public static class SSheep extends SMob implements Sheep {
        DyeColor color = DyeColor.values()[0];
        public SSheep(Location l) { super(l, 8); height = 1.3; width = 0.9; }
        @Override public void setColor(DyeColor color) { this.color = color; }
    }

    public static class SPig extends SMob implements Pig {
        boolean saddle;
        public SPig(Location l) { super(l, 10); height = 0.9; width = 0.9; }
        @Override public void setSaddle(boolean saddled) { saddle = saddled; }
    }

    public static class SHorse extends SMob implements Horse {
        final HorseInventory inventory = new HorseInventory(null);
        Player owner;
        boolean tamed;
        public SHorse(Location l) { super(l, 22); height = 1.6; width = 1.4; }
        @Override public HorseInventory getInventory() { return inventory; }
        @Override public void setOwner(Player owner) { this.owner = owner; }
        @Override public void setTamed(boolean tamed) { this.tamed = tamed; }
    }

    public static class SWolf extends SMob implements Wolf {
        Player owner;
        boolean tamed, angry;
        public SWolf(Location l) { super(l, 8); height = 0.85; width = 0.6; }
        @Override public void setOwner(Player owner) { this.owner = owner; }
        @Override public void setTamed(boolean tamed) { this.tamed = tamed; }
        @Override public void setAngry(boolean angry) { this.angry = angry; }
    }

    public static class SRabbit extends SMob implements Rabbit {
        public SRabbit(Location l) { super(l, 3); height = 0.5; width = 0.4; }
    }

    public static class SBee extends SMob implements Bee {
        int anger;
        public SBee(Location l) { super(l, 10); height = 0.6; width = 0.7; }
        @Override public void setAnger(int ticks) { anger = ticks; }
    }

    public static class SVillager extends SMob implements Villager {
        Profession profession = Profession.NONE;
        int level = 1;
        public SVillager(Location l) { super(l, 20); height = 1.95; width = 0.6; }
        @Override public void setProfession(Profession profession) { this.profession = profession; }
        @Override public void setVillagerLevel(int level) { this.level = level; }
    }

    public static class SArmorStand extends SLiving implements ArmorStand {
        public SArmorStand(Location l) { super(java.util.UUID.randomUUID(), l, 20); height = 1.975; width = 0.5; }
    }
}
