// The stand-in server's side of Paper dialogs (not Paper): shows a dialog as plain text and answers it.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput.OptionEntry;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;

public final class DialogHost {
    private DialogHost() {}

    /** The dialog as text: title, body, inputs ([key] label: initial), then buttons numbered from 1 (exit last). */
    public static List<String> render(Dialog d) {
        List<String> out = new ArrayList<>();
        out.add("== " + plain(d.base().title()) + " ==");
        for (DialogBody b : d.base().body()) for (String l : plain(b.contents()).split("\n")) out.add("  " + l);
        for (DialogInput in : d.base().inputs()) {
            String s = "  [" + in.key() + "] " + plain(in.label()) + ": " + text(in.initial());
            if (in.kind() == DialogInput.Kind.NUMBER_RANGE)
                s += " (" + text(in.start()) + ".." + text(in.end()) + (in.step() == null ? "" : ", step " + text(in.step())) + ")";
            if (in.kind() == DialogInput.Kind.SINGLE_OPTION) {
                List<String> o = new ArrayList<>();
                for (OptionEntry e : in.options()) o.add(e.id() + "=" + plain(e.display()));
                s += " (" + String.join(", ", o) + ")";
            }
            out.add(s);
        }
        List<ActionButton> bs = buttons(d);
        for (int i = 0; i < bs.size(); i++) {
            ActionButton b = bs.get(i);
            out.add("  " + (i + 1) + ") " + plain(b.label()) + (b.tooltip() == null ? "" : " - " + plain(b.tooltip()))
                    + (b == d.type().exitAction() ? " (exit)" : ""));
        }
        return out;
    }

    /**
     * Presses button n (from 1, as rendered) with the given input texts (missing keys keep the initial value):
     * runs its custom-click callback with the player as audience. False when the button has no action or its
     * callback is used up or expired. The dialog closes afterwards (after-action CLOSE).
     */
    public static boolean press(Dialog d, int n, Map<String, String> values, Player player) {
        List<ActionButton> bs = buttons(d);
        if (n < 1 || n > bs.size()) throw new IllegalArgumentException("no button " + n + " (1.." + bs.size() + ")");
        Map<String, Object> got = new HashMap<>();
        for (DialogInput in : d.base().inputs()) {
            String v = values.get(in.key());
            got.put(in.key(), v == null ? in.initial() : switch (in.kind()) {
                case NUMBER_RANGE -> Math.max(in.start(), Math.min(in.end(), Float.parseFloat(v)));
                case BOOL -> Boolean.parseBoolean(v);
                case SINGLE_OPTION -> {
                    for (OptionEntry e : in.options()) if (e.id().equals(v)) yield v;
                    throw new IllegalArgumentException("no option " + v + " in " + in.key());
                }
            });
        }
        for (String k : values.keySet()) if (!got.containsKey(k)) throw new IllegalArgumentException("no input " + k);
        ActionButton b = bs.get(n - 1);
        return b.action() != null && b.action().run(new DialogResponseView() {
            @Override public String getText(String key) { return got.get(key) instanceof String s ? s : null; }
            @Override public Boolean getBoolean(String key) { return got.get(key) instanceof Boolean x ? x : null; }
            @Override public Float getFloat(String key) { return got.get(key) instanceof Float f ? f : null; }
        }, player);
    }

    private static List<ActionButton> buttons(Dialog d) {
        List<ActionButton> bs = new ArrayList<>(d.type().actions());
        if (d.type().exitAction() != null) bs.add(d.type().exitAction());
        return bs;
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private static String text(Object v) {
        return v instanceof Float f && f == Math.floor(f) && !f.isInfinite() ? String.valueOf(f.longValue()) : String.valueOf(v);
    }
}
