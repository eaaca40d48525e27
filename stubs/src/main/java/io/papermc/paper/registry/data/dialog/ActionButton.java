// Stand-in for Paper's io.papermc.paper.registry.data.dialog.ActionButton (not Paper): a dialog button.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

/**
 * A record here, where Paper's ActionButton is an interface.
 */
public record ActionButton(Component label, Component tooltip, int width, DialogAction action) {
    public static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new ActionButton(label, tooltip, width, action);
    }
}
