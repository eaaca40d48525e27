// Stand-in for Paper's io.papermc.paper.registry.data.dialog.input.DialogInput (not Paper): a slider, a checkbox
// or a single-option input; the factories return a copy-on-write builder that build() finishes.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public record DialogInput(Kind kind, String key, Component label, float start, float end, Float step, Object initial,
                          int width, List<SingleOptionDialogInput.OptionEntry> options) {

    public enum Kind { NUMBER_RANGE, BOOL, SINGLE_OPTION }

    public static DialogInput numberRange(String key, Component label, float start, float end) {
        return new DialogInput(Kind.NUMBER_RANGE, key, label, start, end, null, (start + end) / 2, 200, List.of());
    }

    /**
     * Paper's boolean input also has onTrue and onFalse texts, absent here.
     */
    public static DialogInput bool(String key, Component label) {
        return new DialogInput(Kind.BOOL, key, label, 0, 0, null, false, 200, List.of());
    }

    public static DialogInput singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        String id = entries.isEmpty() ? null : entries.get(0).id();
        for (SingleOptionDialogInput.OptionEntry e : entries) if (e.initial()) id = e.id();
        return new DialogInput(Kind.SINGLE_OPTION, key, label, 0, 0, null, id, 200, List.copyOf(entries));
    }

    public DialogInput width(int w) { return new DialogInput(kind, key, label, start, end, step, initial, w, options); }
    public DialogInput initial(Object v) { return new DialogInput(kind, key, label, start, end, step, v, width, options); }
    public DialogInput step(Float s) { return new DialogInput(kind, key, label, start, end, s, initial, width, options); }
    /**
     * Paper uses per-kind builder types; here one record covers all kinds and build() returns it
     * unchanged.
     */
    public DialogInput build() { return this; }
}
