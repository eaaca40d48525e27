// Stand-in for Paper's io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput (not Paper): its option entries.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface SingleOptionDialogInput {
    record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }
}
