// Stand-in for Paper's io.papermc.paper.registry.data.dialog.action.DialogActionCallback (not Paper): a button's handler.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {
    void accept(DialogResponseView response, Audience audience);
}
