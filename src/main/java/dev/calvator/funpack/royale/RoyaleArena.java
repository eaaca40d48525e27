package dev.calvator.funpack.royale;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Арена королевской битвы: то, что правилам нужно знать об игре.
 */
public interface RoyaleArena {
    World world();

    /** Центр арены. */
    Location center();

    List<Player> alivePlayers();

    List<Player> onlineParticipants();

    /** Жив ли игрок в этой игре. */
    boolean isAliveP(Player p);

    double borderSize();
}
