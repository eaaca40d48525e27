// Stand-in for Paper's io.papermc.paper.registry.data.dialog.action.DialogAction (not Paper): a custom-click
// callback that honours its options' uses and lifetime (lifetime counted in server ticks, 50 ms each).
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;
import org.bukkit.Bukkit;

public final class DialogAction {
    private final DialogActionCallback callback;
    private final ClickCallback.Options options;
    private final int born = Bukkit.getServer().currentTick();
    private int used;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /** Stand-in host side: runs the callback unless its uses are spent or it expired; true if it ran. */
    public boolean run(DialogResponseView response, Audience audience) {
        long age = (Bukkit.getServer().currentTick() - born) * 50L;
        if (options.uses() != ClickCallback.UNLIMITED_USES && used >= options.uses() || age > options.lifetime().toMillis()) return false;
        used++;
        callback.accept(response, audience);
        return true;
    }
}
