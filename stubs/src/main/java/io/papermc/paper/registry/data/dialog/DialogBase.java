// Stand-in for Paper's io.papermc.paper.registry.data.dialog.DialogBase (not Paper): title, body and inputs of a dialog.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

public record DialogBase(Component title, boolean canCloseWithEscape, boolean pause, DialogAfterAction afterAction,
                         List<DialogBody> body, List<DialogInput> inputs) {

    /**
     * Only CLOSE exists here; Paper also defines NONE and WAIT_FOR_RESPONSE.
     */
    public enum DialogAfterAction { CLOSE }

    public static Builder builder(Component title) { return new Builder(title); }

    /**
     * Paper's builder also takes an external title, which this stub lacks.
     */
    public static final class Builder {
        private final Component title;
        private boolean escape = true, pause = true;
        private DialogAfterAction after = DialogAfterAction.CLOSE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) { this.title = title; }

        public Builder canCloseWithEscape(boolean v) { escape = v; return this; }
        public Builder pause(boolean v) { pause = v; return this; }
        public Builder afterAction(DialogAfterAction v) { after = v; return this; }
        public Builder body(List<? extends DialogBody> v) { body = List.copyOf(v); return this; }
        public Builder inputs(List<? extends DialogInput> v) { inputs = List.copyOf(v); return this; }
        public DialogBase build() { return new DialogBase(title, escape, pause, after, body, inputs); }
    }
}
