// The stand-in server's host actions (not Paper): what players and the server do, each firing the
// events in the order the server fires them and then applying the vanilla outcome unless cancelled.
package standin;

import java.util.Locale;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class Host {

    private Host() {}

    static <E extends Event> E fire(E e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    /** A player joins at the main world's spawn (the same name keeps the same UUID). */
    public static SPlayer join(String name, boolean op, Locale locale) {
        StandInServer s = Bukkit.getServer();
        SPlayer p = new SPlayer(name, op, locale, s.worlds().get(0).getSpawnLocation());
        p.setOnline(true);
        s.addOnline(p);
        p.getWorld().addEntity(p);
        fire(new PlayerJoinEvent(p));
        return p;
    }

    public static SPlayer join(String name, boolean op) { return join(name, op, Locale.US); }

    /** PlayerQuitEvent while the player is still online, then the player leaves the world. */
    public static void quit(SPlayer p) {
        fire(new PlayerQuitEvent(p));
        p.leaveVehicle();
        p.getWorld().removeEntity(p);
        p.setOnline(false);
        Bukkit.getServer().removeOnline(p);
    }

    /** A command typed by the player ("/fun ..."). */
    public static boolean command(SPlayer p, String line) { return Bukkit.getServer().dispatch(p, line); }

    /** Chat: AsyncChatEvent; unless cancelled everyone sees "<name> text". */
    public static void chat(SPlayer p, String text) {
        AsyncChatEvent e = fire(new AsyncChatEvent(p, Component.text(text)));
        if (!e.isCancelled()) Bukkit.broadcast(Component.text("<" + p.getName() + "> ").append(e.message()));
    }
}
