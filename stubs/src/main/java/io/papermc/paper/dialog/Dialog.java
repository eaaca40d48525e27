// Stand-in for Paper's io.papermc.paper.dialog.Dialog (not Paper): a built dialog, its base and its type.
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

public record Dialog(DialogBase base, DialogType type) {

    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        Object[] parts = new Object[2];
        DialogRegistryEntry.Builder b = new DialogRegistryEntry.Builder() {
            @Override public DialogRegistryEntry.Builder base(DialogBase base) { parts[0] = base; return this; }
            @Override public DialogRegistryEntry.Builder type(DialogType type) { parts[1] = type; return this; }
        };
        // Paper's Dialog is an interface; this create stores the builder's base and type, null
        // where unset.
        value.accept(() -> b);
        return new Dialog((DialogBase) parts[0], (DialogType) parts[1]);
    }
}
