// The stand-in server's chat click callbacks (not Paper): ClickEvent.callback(...) makes a click
// event that runs a command the stand-in keeps; a player clicking that chat text (Host.clickChat)
// runs the callback, honouring its uses and lifetime (server ticks, 50 ms each).
package standin;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.Bukkit;

public final class ChatClicks implements ClickCallback.Provider {

    private static final String PREFIX = "/standin:callback ";
    private static final Map<String, Object[]> CALLBACKS = new HashMap<>();
    private static int seq;
    private static Object server;

    @Override
    public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        // Callbacks belong to the server that made them; a new server starts without old ones.
        if (server != Bukkit.getServer()) { CALLBACKS.clear(); server = Bukkit.getServer(); }
        String cmd = PREFIX + (++seq);
        CALLBACKS.put(cmd, new Object[]{callback, options, Bukkit.getServer().currentTick(), new int[1]});
        return ClickEvent.runCommand(cmd);
    }

    /** Puts each callback part of a message into out: its plain text → its command. */
    static void collect(Component c, Map<String, String> out) {
        ClickEvent e = c.clickEvent();
        if (e != null && e.action() == ClickEvent.Action.RUN_COMMAND && e.value().startsWith(PREFIX)) out.put(SPlayer.plain(c), e.value());
        for (Component child : c.children()) collect(child, out);
    }

    /** Runs the callback of a command for the clicking player; false when unknown, used up or expired. */
    @SuppressWarnings("unchecked")
    static boolean run(String cmd, Audience who) {
        Object[] c = CALLBACKS.get(cmd);
        if (c == null) return false;
        ClickCallback.Options o = (ClickCallback.Options) c[1];
        int[] used = (int[]) c[3];
        long age = (Bukkit.getServer().currentTick() - (int) c[2]) * 50L;
        if (o.uses() != ClickCallback.UNLIMITED_USES && used[0] >= o.uses() || age > o.lifetime().toMillis()) return false;
        used[0]++;
        ((ClickCallback<Audience>) c[0]).accept(who);
        return true;
    }
}
