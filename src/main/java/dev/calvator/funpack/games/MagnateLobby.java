/*
 * Builds the Paper dialog menus used to create a Magnate game. open shows one button per mode, and
 * clicking one opens settings, whose inputs take their starting values from the mode's preset. The
 * Create button reads the answers back into a fresh preset, hands it to MagnateSettings.setNextAll
 * and only then calls games.start, clearing it again if start reports an error. Every handler goes
 * through button, which moves the click onto the main server thread.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Лобби Магната: меню выбора режима и настроек на диалогах Paper. */
public final class MagnateLobby {
    private MagnateLobby() {}


    /** Кнопка диалога; обработчик выполняется в основном потоке сервера, нажать можно один раз. */
    private static ActionButton button(Plugin plugin, String label, String tip, int width,
                                       BiConsumer<Player, DialogResponseView> run) {
        // A null handler gives a button with no action, so clicking it only closes the dialog
        // (used for Cancel). Each callback accepts one use and expires after ten minutes.
        DialogAction act = run == null ? null
                : DialogAction.customClick((resp, audience) -> {
                    // Clicks from audiences that are not players are ignored, and the handler is
                    // scheduled with runTask so it runs on the main server thread.
                    if (audience instanceof Player pl)
                        Bukkit.getScheduler().runTask(plugin, () -> run.accept(pl, resp));
                }, ClickCallback.Options.builder().uses(1).lifetime(Duration.ofMinutes(10)).build());
        return ActionButton.create(Fx.mm(label), tip == null ? null : Fx.mm(tip), width, act);
    }

    /** Открыть диалог: заголовок, тело, поля, кнопки и кнопка выхода. */
    private static void show(Player p, String title, String body,
                             List<DialogInput> inputs, List<ActionButton> buttons,
                             ActionButton exit, int columns) {
        List<DialogBody> bodies = new ArrayList<>();
        // The body is optional; with a null body the dialog shows only its inputs and buttons, and
        // the text is laid out 320 wide.
        if (body != null) bodies.add(DialogBody.plainMessage(Fx.mm(body), 320));
        // The dialog can be closed with Escape, does not pause the game, and closes after any
        // button action.
        DialogBase base = DialogBase.builder(Fx.mm(title))
                .canCloseWithEscape(true).pause(false)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .body(bodies).inputs(inputs).build();
        // exit may be null, as settings passes, leaving the dialog without a separate exit button.
        p.showDialog(Dialog.create(b -> b.empty().base(base)
                .type(DialogType.multiAction(buttons, exit, columns))));
    }

    /** Корень Магната: выбор режима. Клик по режиму - настройки правил. */
    public static void open(Plugin plugin, GameManager games, Player p) {
        List<ActionButton> btns = new ArrayList<>();
        // ico and col are indexed by Mode ordinal, so they need at least as many entries as Mode
        // has values, or the loop throws.
        String[] ico = {"🎲", "⚡", "👥", "📼", "🃏", "⚔"};
        String[] col = {"<green>", "<aqua>", "<gold>", "<#c8a070>", "<light_purple>", "<red>"};
        boolean ui = UiPack.has(p);
        for (MagnateSettings.Mode m : MagnateSettings.Mode.values()) {
            String ic = ui ? UiPack.icon(m.ordinal()) : ico[m.ordinal()];
            // Each lambda captures its own m, so every button opens the settings page for the mode
            // it shows.
            btns.add(button(plugin, ic + " " + col[m.ordinal()] + "<bold>" + m.title(),
                    "<gray>" + m.about(), 150, (pl, r) -> settings(plugin, games, pl, m)));
        }
        show(p, L.t("<gold><bold>Магнат — создать игру"),
                (ui ? UiPack.banner(p) : "") + L.t("<gray>Выбери режим. Наведи на кнопку, чтобы прочитать правила."),
                List.of(), btns, button(plugin, L.t("<gray>Отмена"), null, 120, null), 2);
    }

    /** Страница настроек режима: число игроков, боты, таймер хода, длительность и включатели правил. */
    static void settings(Plugin plugin, GameManager games, Player p, MagnateSettings.Mode mode) {
        // d only supplies the initial values of the inputs; the Create handler builds its own
        // preset.
        MagnateSettings d = new MagnateSettings().preset(mode);
        List<DialogInput> in = new ArrayList<>();
        // The range of players per mode: DUEL is 2 to 2, TEAMS is 4 to 4, LAYOUT is 2 to 3, and
        // every other mode is 2 to 8.
        int min = mode == MagnateSettings.Mode.DUEL ? 2
                : mode == MagnateSettings.Mode.TEAMS ? 4 : 2;
        int max = mode == MagnateSettings.Mode.DUEL ? 2
                : mode == MagnateSettings.Mode.TEAMS ? 4
                : mode == MagnateSettings.Mode.LAYOUT ? 3 : 8;
        // When min equals max (DUEL, TEAMS), no slider is added, so getFloat("players") returns
        // null later and max is used.
        if (max > min) {
            // The initial value is capped at max: a preset of 6 players in LAYOUT starts the
            // slider at 3.
            in.add(DialogInput.numberRange("players", Fx.mm(L.t("Игроков максимум")), min, max)
                    .width(300).initial((float) Math.min(max, d.maxPlayers)).step(1f).build());
        }
        in.add(DialogInput.bool("bots", Fx.mm(L.t("Добить ботами до максимума"))).initial(false).build());
        List<SingleOptionDialogInput.OptionEntry> opts = new ArrayList<>();
        // Option ids are "t30", "t60" and "t90"; the entry matching the preset's turnSeconds
        // starts selected.
        for (int s : new int[]{30, 60, 90}) {
            opts.add(SingleOptionDialogInput.OptionEntry.create("t" + s, Fx.mm(s + L.t(" сек")), s == d.turnSeconds));
        }
        in.add(DialogInput.singleOption("timer", Fx.mm(L.t("Время на ход")), opts).width(300).build());
        in.add(DialogInput.numberRange("minutes", Fx.mm(L.t("Длительность, мин")), 15f, 180f)
                .width(300).initial((float) d.minutes).step(15f).build());
        // Включатели — по умолчанию из пресета режима.
        in.add(DialogInput.bool("contracts", Fx.mm(L.t("Сделки между игроками"))).initial(d.contracts).build());
        in.add(DialogInput.bool("auction", Fx.mm(L.t("Аукцион при отказе от покупки"))).initial(d.auction).build());
        in.add(DialogInput.bool("speed", Fx.mm(L.t("Скоростной кубик"))).initial(d.speedDie).build());
        in.add(DialogInput.bool("late", Fx.mm(L.t("Поздняя игра: с 45-й минуты за СТАРТ не платят"))).initial(d.lateGame).build());
        in.add(DialogInput.bool("tax", Fx.mm(L.t("Налог на аренду в поздней игре"))).initial(d.rentTax).build());
        in.add(DialogInput.bool("events", Fx.mm(L.t("События раунда"))).initial(d.events).build());
        in.add(DialogInput.bool("portal", Fx.mm(L.t("Портал вместо казино"))).initial(d.portal).build());
        in.add(DialogInput.bool("deal", Fx.mm(L.t("Раздать компании на старте"))).initial(d.deal).build());

        ActionButton start = button(plugin, L.t("<green><bold>Создать игру"), null, 150, (pl, r) -> {
            // Starting from a fresh preset keeps every setting that has no input here at the
            // mode's default.
            MagnateSettings s = new MagnateSettings().preset(mode);
            Float mp = r.getFloat("players");
            s.maxPlayers = mp == null ? max : Math.round(mp);
            // With bots checked, bots is set to maxPlayers, for example 8 in a 2 to 8 mode.
            if (Boolean.TRUE.equals(r.getBoolean("bots"))) s.bots = s.maxPlayers;
            String t = r.getText("timer");
            // The "t" prefix is stripped; a value that does not parse leaves the preset's turn
            // time.
            if (t != null && t.startsWith("t")) {
                try { s.turnSeconds = Integer.parseInt(t.substring(1)); } catch (NumberFormatException ignored) {}
            }
            Float mg = r.getFloat("minutes");
            if (mg != null) s.minutes = Math.round(mg);
            // опции простые галочки
            s.contracts = !Boolean.FALSE.equals(r.getBoolean("contracts"));
            s.auction = !Boolean.FALSE.equals(r.getBoolean("auction"));
            s.speedDie = Boolean.TRUE.equals(r.getBoolean("speed"));
            s.lateGame = Boolean.TRUE.equals(r.getBoolean("late"));
            s.rentTax = Boolean.TRUE.equals(r.getBoolean("tax"));
            s.events = Boolean.TRUE.equals(r.getBoolean("events"));
            s.portal   = Boolean.TRUE.equals(r.getBoolean("portal"));
            s.deal     = Boolean.TRUE.equals(r.getBoolean("deal"));
            // The settings are stored before games.start so the new game can pick them up; on an
            // error they are cleared so they do not carry over to a later game.
            MagnateSettings.setNextAll(s); // настройки для следующей партии — до games.start()
            String err = games.start(pl, "magnate", s.minutes);
            if (err != null) {
                MagnateSettings.setNextAll(null);
                pl.sendMessage(Fx.mm(Fx.prefix() + "<red>" + Fx.esc(err)));
            }
        });
        ActionButton back = button(plugin, L.t("<gray>Назад"), null, 150, (pl, r) -> open(plugin, games, pl));
        boolean ui = UiPack.has(p);
        show(p, L.t("<gold><bold>Магнат — ") + mode.title(),
                (ui ? UiPack.banner(p) + UiPack.icon(mode.ordinal()) + " <white><bold>" + mode.title() + "</bold>\n" : "")
                        + "<gray>" + mode.about(), in, List.of(start, back), null, 2);
    }

}
