// Stand-in for Paper's io.papermc.paper.registry.data.dialog.type.DialogType (not Paper): a multi-action dialog's
// buttons, optional exit button and column count.
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

public record DialogType(List<ActionButton> actions, ActionButton exitAction, int columns) {
    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        return new DialogType(List.copyOf(actions), exitAction, columns);
    }
}
