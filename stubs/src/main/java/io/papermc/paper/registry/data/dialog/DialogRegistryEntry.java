// Stand-in for Paper's io.papermc.paper.registry.data.dialog.DialogRegistryEntry (not Paper): the dialog builder.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    interface Builder {
        Builder base(DialogBase base);
        Builder type(DialogType type);
    }
}
