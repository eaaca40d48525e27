/*
 * Routes the single /fun command and its tab completion to the plugin's modules. onCommand
 * lowercases the first argument and branches on it: "m" passes a chat action to a running Magnate
 * game, while credits, stats and top are open to senders without fun.admin (stats and top still
 * need fun.stats). Every other subcommand requires fun.admin and goes to one private handler.
 * Handlers read and change shared state only through the FunPack accessors (modules, souls,
 * royale, games, party, arenas, stats, config) and reply through msg or direct sendMessage calls.
 * onTabComplete follows the same permission split and keeps only suggestions that start with the
 * last typed argument.
 */
package dev.calvator.funpack;

import dev.calvator.funpack.games.GameMenu;
import dev.calvator.funpack.games.MagnateGame;
import dev.calvator.funpack.games.MagnateLobby;
import dev.calvator.funpack.games.MagnateSettings;
import dev.calvator.funpack.games.MiniGame;
import dev.calvator.funpack.royale.RoyaleRule;
import dev.calvator.funpack.royale.RoyaleRules;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** /fun — единая команда модулей. Исполнителям без fun.admin доступны /fun stats|top|credits. */
public final class FunCommand implements TabExecutor {

    /**
     * Display name for each module id, used by toggle and help. Both concatenate NAMES.get(m)
     * directly, so every id in FunPack.MODULES needs a key here or the text shows "null". Map.of
     * also rejects duplicate keys when the class loads.
     */
    private static final Map<String, String> NAMES = Map.of(
            "souls", L.t("Связанные души"),
            "ghost", L.t("Призрак мести"),
            "drama", L.t("Драматичная смерть"),
            "ads", L.t("Рекламная пауза"),
            "royale", L.t("Хаос-рояль"),
            "games", L.t("Мини-игры"));

    /**
     * The only route to module state, config, stats and arenas; nothing else is kept per command.
     */
    private final FunPack plugin;

    public FunCommand(FunPack plugin) {
        this.plugin = plugin;
    }

    /**
     * Adds Fx.prefix() in front of the text before passing it to Fx.mm. Handlers that print list
     * rows call sendMessage themselves and so skip the prefix.
     */
    private void msg(CommandSender s, String text) {
        s.sendMessage(Fx.mm(Fx.prefix() + text));
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args) {
        // With no arguments sub becomes "", so the equals checks below never index args. Only the
        // first argument is lowercased here; each handler lowercases its own arguments.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();

        // «/fun m …» — чат-действие игрока в игре-«Магнат».
        if (sub.equals("m")) {
            // Runs before any permission check, so any player may use it. It quietly does nothing
            // for the console, when no action word is given, or when the current game is not a
            // MagnateGame, and it always returns true so no usage text appears.
            if (sender instanceof Player p && args.length > 1
                    && plugin.games().current() instanceof MagnateGame mag) {
                mag.chatAction(p, args[1].toLowerCase());
            }
            return true;
        }

        // «/fun credits» — каталог создателей, виден всем.
        if (sub.equals("credits")) {
            credits(sender);
            return true;
        }
        // Статистика и топ — для всех (с правом fun.stats).
        if (sub.equals("stats") || sub.equals("top")) {
            // This check comes before the fun.admin gate, so holders of fun.stats can reach stats
            // and top without admin rights.
            if (!sender.hasPermission("fun.stats")) {
                msg(sender, L.t("<red>Нет прав."));
                return true;
            }
            if (sub.equals("stats")) stats(sender, args);
            else top(sender, args);
            return true;
        }
        // Every branch below needs fun.admin. Senders without it get a short list of the
        // subcommands open to them instead of help.
        if (!sender.hasPermission("fun.admin")) {
            msg(sender, L.t("Доступно: <white>/fun stats [игрок]<gray>, <white>/fun top [wins|royale|kills|party|magnate]<gray>, <white>/fun credits"));
            return true;
        }
        // Only admins reach this point, so a bare /fun shows the full help with module states.
        if (args.length == 0) {
            help(sender);
            return true;
        }

        switch (sub) {
            case "toggle" -> {
                // The module name is checked against FunPack.MODULES before use, so the toggle
                // below always works on a known id.
                if (args.length < 2 || !FunPack.MODULES.contains(args[1].toLowerCase())) {
                    msg(sender, L.t("Использование: <white>/fun toggle <souls|ghost|drama|ads|royale|games>"));
                    return true;
                }
                String m = args[1].toLowerCase();
                // Flips the current state: a module that is on is switched off, and one that is
                // off is switched on.
                boolean on = !plugin.isModuleOn(m);
                plugin.setModuleOn(m, on);
                msg(sender, NAMES.get(m) + ": " + (on ? L.t("<green>включён") : L.t("<red>выключен")));
            }
            case "souls" -> souls(sender, args);
            case "ad" -> {
                if (!plugin.isModuleOn("ads")) {
                    msg(sender, L.t("<red>Модуль рекламы выключен. <white>/fun toggle ads"));
                    return true;
                }
                // A false return from play() is reported as either an ad already running or an
                // empty ad list.
                if (!plugin.ads().play()) {
                    msg(sender, L.t("<red>Реклама уже идёт (или список рекламы пуст)."));
                }
            }
            case "royale" -> royale(sender, args);
            // Three spellings lead to the same handler; tab completion offers the same three.
            case "game", "games", "g" -> game(sender, args);
            case "party" -> party(sender, args);
            case "arena", "arenas" -> arena(sender, args);
            case "magnate", "tycoon" -> magnate(sender, args);
            case "reload" -> {
                plugin.reloadAll();
                msg(sender, L.t("<green>Конфиг перезагружен."));
            }
            // Any unknown admin subcommand falls back to the help listing rather than an error.
            default -> help(sender);
        }
        // Always true, so Bukkit never prints the command's usage line from plugin.yml.
        return true;
    }

    /**
     * Every souls action, including clear, first checks that the souls module is switched on.
     */
    private void souls(CommandSender sender, String[] args) {
        if (!plugin.isModuleOn("souls")) {
            msg(sender, L.t("<red>Модуль выключен. <white>/fun toggle souls"));
            return;
        }
        String sub = args.length > 1 ? args[1].toLowerCase() : "";
        switch (sub) {
            case "pair" -> {
                // The return value is the number of pairs linked. The message reads 0 as fewer
                // than two players in survival.
                int n = plugin.souls().pairRandom();
                msg(sender, n > 0
                        ? L.t("Связано пар: <light_purple>") + n
                        : L.t("<red>Нужно минимум 2 игрока в выживании."));
            }
            case "link" -> {
                if (args.length < 4) {
                    msg(sender, L.t("Использование: <white>/fun souls link <игрок1> <игрок2>"));
                    return;
                }
                // getPlayerExact matches only an online player with exactly that name and returns
                // null otherwise.
                Player a = Bukkit.getPlayerExact(args[2]);
                Player b = Bukkit.getPlayerExact(args[3]);
                // Rejects an offline name and also the same player given twice, since a soul
                // cannot be linked to itself.
                if (a == null || b == null || a.equals(b)) {
                    msg(sender, L.t("<red>Нужны два разных игрока онлайн."));
                    return;
                }
                plugin.souls().link(a, b);
                msg(sender, L.t("Души <light_purple>") + Fx.esc(a.getName()) + L.t("<gray> и <light_purple>")
                        + Fx.esc(b.getName()) + L.t("<gray> связаны."));
            }
            case "clear" -> {
                plugin.souls().clear();
                msg(sender, L.t("Все связи разорваны."));
            }
            default -> msg(sender, L.t("Использование: <white>/fun souls <pair|link|clear>"));
        }
    }

    /**
     * Only start checks whether the royale module is on; stop, skip, rule, rules and toggle work
     * either way.
     */
    private void royale(CommandSender sender, String[] args) {
        String sub = args.length > 1 ? args[1].toLowerCase() : "";
        switch (sub) {
            case "stop" -> {
                plugin.royale().stop();
                msg(sender, L.t("Хаос-рояль остановлен."));
            }
            // skip() returns false when no royale is running, and that case gets the red message.
            case "next", "skip" -> msg(sender, plugin.royale().skip()
                    ? L.t("Правило пропущено.") : L.t("<red>Рояль сейчас не идёт."));
            case "rule" -> {
                if (args.length < 3) {
                    msg(sender, L.t("Использование: <white>/fun royale rule <id>"));
                    return;
                }
                // force returns null on success and error text otherwise; only the error is shown.
                String err = plugin.royale().force(args[2]);
                if (err != null) msg(sender, "<red>" + Fx.esc(err));
            }
            // Without a page argument, page 1 is shown. Parsing and clamping happen in rulesList.
            case "rules" -> rulesList(sender, args.length > 2 ? args[2] : "1");
            case "toggle" -> {
                RoyaleRule r = args.length > 2 ? RoyaleRules.byId(args[2]) : null;
                if (r == null) {
                    msg(sender, L.t("Использование: <white>/fun royale toggle <id правила>"));
                    return;
                }
                // Copied into an ArrayList because the config list is changed below with removeIf
                // and add.
                List<String> off = new ArrayList<>(plugin.getConfig().getStringList("royale.disabled-rules"));
                // Removal ignores case. If any entry was removed, the rule had been disabled and
                // is now on; if none was removed, its id is added and it becomes disabled.
                boolean nowOn = off.removeIf(x -> x.equalsIgnoreCase(r.id));
                if (!nowOn) off.add(r.id);
                // The change is written to config and saved, then passed to RoyaleRules so the
                // running deck matches without a reload.
                plugin.getConfig().set("royale.disabled-rules", off);
                plugin.saveConfig();
                RoyaleRules.setDisabled(off);
                // The deck count is read after setDisabled, so it already reflects this toggle.
                msg(sender, "<yellow>" + r.id + " <gray>(" + r.name + "): "
                        + (nowOn ? L.t("<green>включено") : L.t("<red>выключено"))
                        + L.t(" <gray>• в колоде: <white>") + RoyaleRules.enabled().size());
            }
            case "start" -> {
                if (!plugin.isModuleOn("royale")) {
                    msg(sender, L.t("<red>Модуль выключен. <white>/fun toggle royale"));
                    return;
                }
                // Start needs a player, because the arena is built around the sender's position.
                if (!(sender instanceof Player p)) {
                    msg(sender, L.t("<red>Запускай из игры — арена будет вокруг тебя."));
                    return;
                }
                // Config defaults are 200 for size and 8 for minutes when the keys are missing;
                // the arguments below override them.
                double size = plugin.getConfig().getDouble("royale.default-size", 200);
                int minutes = plugin.getConfig().getInt("royale.default-minutes", 8);
                try {
                    // Typed values are clamped from below: "/fun royale start 10 0" gives size 20
                    // and 1 minute. If either number fails to parse, nothing starts, even when the
                    // size was valid.
                    if (args.length > 2) size = Math.max(20, Double.parseDouble(args[2]));
                    if (args.length > 3) minutes = Math.max(1, Integer.parseInt(args[3]));
                } catch (NumberFormatException ex) {
                    msg(sender, L.t("<red>Размер и минуты должны быть числами."));
                    return;
                }
                // start returns null on success; any returned text is shown in red.
                String err = plugin.royale().start(p, size, minutes);
                if (err != null) msg(sender, "<red>" + err);
            }
            default -> msg(sender, L.t("Использование: <white>/fun royale start [размер] [минуты] <gray>| <white>stop <gray>| <white>next <gray>| <white>rule <id> <gray>| <white>rules [страница]"));
        }
    }

    /** Каталог правил Хаос-рояля: список с пагинацией и отметкой выключенных правил. */
    private void rulesList(CommandSender s, String pageArg) {
        // Each rule is listed, including disabled ones, which get a marker instead of being
        // hidden.
        List<RoyaleRule> all = RoyaleRules.all();
        int per = 15;
        // Ceiling division to count pages: 31 rules give (31 + 14) / 15 = 3 pages.
        int pages = (all.size() + per - 1) / per;
        int page;
        try {
            // Clamps the page into 1..pages: "9" with 3 pages becomes 3 and "0" becomes 1, and
            // text that is not a number gives 1. With no rules, pages is 0, so the page becomes 1
            // and the loop prints nothing.
            page = Math.max(1, Math.min(pages, Integer.parseInt(pageArg)));
        } catch (NumberFormatException ex) {
            page = 1;
        }
        s.sendMessage(Fx.mm(L.t("<gradient:#ff4fd8:#ffcc33><bold>Правила Хаос-рояля</bold></gradient> <gray>(")
                + all.size() + L.t(" шт.) • стр. ") + page + "/" + pages));
        // Indexes into the full list: page 2 covers i = 15 up to min(size, 30) − 1. The number
        // shown is i + 1, the rule's position in the whole catalog.
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
            RoyaleRule r = all.get(i);
            String mark = RoyaleRules.isEnabled(r) ? "" : L.t(" <red>[выкл]");
            s.sendMessage(Fx.mm(" <dark_gray>" + (i + 1) + ". <yellow>" + r.id
                    + " <dark_gray>— <white>" + r.name + " <gray>" + r.desc + mark));
        }
        // The next-page hint is printed only when a later page exists.
        if (page < pages) {
            s.sendMessage(Fx.mm(L.t("<gray>Дальше: <white>/fun royale rules ") + (page + 1)));
        }
    }

    // ── мини-игры ──

    private void game(CommandSender sender, String[] args) {
        String sub = args.length > 1 ? args[1].toLowerCase() : "";
        switch (sub) {
            // A bare /fun game opens the GameMenu inventory for players. The console cannot open
            // inventories, so it gets the text list.
            case "" -> {
                if (sender instanceof Player p) {
                    p.openInventory(new GameMenu(plugin.games(), p).getInventory());
                } else {
                    gameList(sender);
                }
            }
            case "list" -> gameList(sender);
            case "stop" -> {
                if (!plugin.games().isRunning()) {
                    msg(sender, L.t("Сейчас мини-игра не идёт."));
                    return;
                }
                // stop is called only after isRunning confirmed a game, so the "nothing running"
                // case is handled before it.
                plugin.games().stop();
                msg(sender, L.t("Мини-игра остановлена, всё возвращено как было."));
            }
            case "toggle" -> {
                // The id is lowercased before it is checked against ids(), but toggle receives the
                // argument as typed.
                if (args.length < 3 || !plugin.games().ids().contains(args[2].toLowerCase())) {
                    msg(sender, L.t("Использование: <white>/fun game toggle <игра>"));
                    return;
                }
                // toggle returns the game's new state, which sets the green or red reply.
                boolean on = plugin.games().toggle(args[2]);
                msg(sender, args[2].toLowerCase() + ": " + (on
                        ? L.t("<green>включена") : L.t("<red>выключена")));
            }
            default -> {
                // Handles both "/fun game start <id> [minutes]" and the short "/fun game <id>
                // [minutes]". For args ["game","start","x","3"], idArg is 2, the id is "x" and
                // minutes is 3. For ["game","x","3"], idArg is 1 and the result is the same.
                int idArg = sub.equals("start") ? 2 : 1;
                // Also catches "/fun game start" with no id, where args.length equals idArg.
                if (args.length <= idArg) {
                    msg(sender, L.t("Использование: <white>/fun game start <игра> [минуты]"));
                    return;
                }
                if (!(sender instanceof Player p)) {
                    msg(sender, L.t("<red>Запускай из игры — игра пройдёт вокруг тебя."));
                    return;
                }
                // 0 is passed when minutes are left out. A typed value is clamped to at least 1,
                // so 0 here only ever means "not given".
                int minutes = 0;
                if (args.length > idArg + 1) {
                    try {
                        minutes = Math.max(1, Integer.parseInt(args[idArg + 1]));
                    } catch (NumberFormatException ex) {
                        msg(sender, L.t("<red>Минуты должны быть числом."));
                        return;
                    }
                }
                // Games start around the sending player, and start returns null on success or
                // error text.
                String err = plugin.games().start(p, args[idArg], minutes);
                if (err != null) msg(sender, "<red>" + Fx.esc(err));
            }
        }
    }

    private void gameList(CommandSender s) {
        // The header count and the rows come from the same catalog() list.
        s.sendMessage(Fx.mm(L.t("<gradient:#ff4fd8:#ffcc33><bold>Мини-игры FunPack</bold></gradient> <gray>(")
                + plugin.games().catalog().size() + ")"));
        for (MiniGame g : plugin.games().catalog()) {
            s.sendMessage(Fx.mm(" <dark_gray>• <yellow>" + g.id() + " <dark_gray>— <white>" + g.name()
                    + " <gray>" + g.description()));
        }
        s.sendMessage(Fx.mm(L.t("<gray>Запуск: <white>/fun game start <id> [минуты] <gray>или меню <white>/fun game")));
    }

    // ── статистика ──

    private void stats(CommandSender sender, String[] args) {
        // The target comes from a name argument or from the sender. The console must give a name.
        UUID id;
        String name;
        if (args.length > 1) {
            Player online = Bukkit.getPlayerExact(args[1]);
            // An online exact-name match wins. Otherwise the name is looked up in the stored
            // stats, which also covers offline players.
            id = online != null ? online.getUniqueId() : plugin.stats().findByName(args[1]);
            // The typed name is kept only for the not-found reply. The header uses the stored name
            // from st.name(id).
            name = args[1];
        } else if (sender instanceof Player p) {
            id = p.getUniqueId();
            name = p.getName();
        } else {
            msg(sender, L.t("Использование: <white>/fun stats <игрок>"));
            return;
        }
        // id is null when neither lookup matched. known(id) fails for a player with no recorded
        // stats, and both cases get the same reply.
        if (id == null || !plugin.stats().known(id)) {
            msg(sender, L.t("<gray>Пока нет статистики для <white>") + Fx.esc(name));
            return;
        }
        Stats st = plugin.stats();
        sender.sendMessage(Fx.mm(L.t("<gradient:#ff4fd8:#ffcc33><bold>Статистика</bold></gradient> <white>")
                + Fx.esc(st.name(id))));
        sender.sendMessage(Fx.mm(L.t(" <gray>Мини-игры: <white>") + st.get(id, Stats.Key.GAMES_WON)
                + L.t(" <gray>побед из <white>") + st.get(id, Stats.Key.GAMES_PLAYED)));
        sender.sendMessage(Fx.mm(L.t(" <gray>Хаос-рояль: <white>") + st.get(id, Stats.Key.ROYALE_WON)
                + L.t(" <gray>побед из <white>") + st.get(id, Stats.Key.ROYALE_PLAYED)
                + L.t(" <gray>• убийств: <white>") + st.get(id, Stats.Key.ROYALE_KILLS)));
        sender.sendMessage(Fx.mm(L.t(" <gray>Party: <white>") + st.get(id, Stats.Key.PARTY_WON)
                + L.t(" <gray>побед из <white>") + st.get(id, Stats.Key.PARTY_PLAYED)));
        sender.sendMessage(Fx.mm(L.t(" <gray>Магнат: <white>") + st.get(id, Stats.Key.MAGNATE_WON)
                + L.t(" <gray>побед из <white>") + st.get(id, Stats.Key.MAGNATE_PLAYED)
                + L.t(" <gray>• рекорд капитала: <white>") + st.get(id, Stats.Key.MAGNATE_BEST)
                + L.t(" <gray>• ренты собрано: <white>") + st.get(id, Stats.Key.MAGNATE_RENT)));
        // Per-game wins are read from keys of the form "wins.<game id>" for each catalog game.
        // Games with zero wins are left out.
        StringBuilder fav = new StringBuilder();
        for (MiniGame g : plugin.games().catalog()) {
            int w = st.get(id, "wins." + g.id());
            // The separator is added only once fav already holds an entry, so there is no leading
            // comma. Wins of 2 and 5 give "A 2, B 5".
            if (w > 0) fav.append(fav.length() > 0 ? "<dark_gray>, " : "")
                    .append("<white>").append(g.name()).append(" <yellow>").append(w);
        }
        if (fav.length() > 0) {
            sender.sendMessage(Fx.mm(L.t(" <gray>Победы по играм: ") + fav));
        }
    }

    private void top(CommandSender sender, String[] args) {
        // With no argument the key is "wins". parse returns null for an unknown word, which leads
        // to the usage line.
        Stats.Key k = Stats.Key.parse(args.length > 1 ? args[1] : "wins");
        if (k == null) {
            msg(sender, L.t("Использование: <white>/fun top [wins|royale|kills|party|magnate|capital|rent]"));
            return;
        }
        // Keys without a case of their own, for example the "wins" key, use the general mini-game
        // wins title.
        String title = switch (k) {
            case ROYALE_WON -> L.t("Победы в Хаос-рояле");
            case ROYALE_KILLS -> L.t("Убийства в Хаос-рояле");
            case PARTY_WON -> L.t("Чемпионы Party");
            case MAGNATE_WON -> L.t("Победы в «Магнате»");
            case MAGNATE_BEST -> L.t("Рекордный капитал в «Магнате»");
            case MAGNATE_RENT -> L.t("Собрано ренты в «Магнате»");
            default -> L.t("Победы в мини-играх");
        };
        sender.sendMessage(Fx.mm(L.t("<gradient:#ff4fd8:#ffcc33><bold>Топ</bold></gradient> <gray>• <white>") + title));
        // At most ten entries are shown. An empty result prints a single placeholder line.
        List<Stats.Entry> top = plugin.stats().top(k, 10);
        if (top.isEmpty()) sender.sendMessage(Fx.mm(L.t(" <gray>Пока пусто — сыграйте!")));
        for (int i = 0; i < top.size(); i++) {
            // Ranks 1 to 3 get gold, gray and a bronze hex colour; lower ranks are dark gray.
            String col = i == 0 ? "<gold>" : i == 1 ? "<gray>" : i == 2 ? "<#cd7f32>" : "<dark_gray>";
            sender.sendMessage(Fx.mm(" " + col + (i + 1) + ". <white>" + Fx.esc(top.get(i).name())
                    + " <dark_gray>— <yellow>" + top.get(i).value()));
        }
    }

    private void credits(CommandSender s) {
        // credits.yml выезжает в папку для ручной правки; списки из сборки подтягиваются всегда.
        File f = new File(plugin.getDataFolder(), "credits.yml");
        // On first use, the bundled credits.yml is copied into the data folder. The false flag
        // keeps an existing edited copy from being overwritten.
        if (!f.exists()) plugin.saveResource("credits.yml", false);
        YamlConfiguration jar = new YamlConfiguration();
        // The bundled copy is read straight from the jar, so names shipped with the plugin appear
        // even if the folder copy was edited or emptied. If the resource is missing, jar stays an
        // empty configuration.
        try (InputStream in = plugin.getResource("credits.yml")) {
            if (in != null) {
                jar = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
        s.sendMessage(Fx.mm(L.t("<gradient:#ff4fd8:#ffcc33><bold>FunPack</bold></gradient> <gray>by Example Studio — спасибо всем, кто помогает!")));
        // Объединяем списки: «в сборке» + всё, что добавлено в папку.
        LinkedHashSet<String> sup = new LinkedHashSet<>(jar.getStringList("supporters"));
        LinkedHashSet<String> rules = new LinkedHashSet<>(jar.getStringList("rule-creators"));
        // The folder file is read only if it exists, so a failed copy simply leaves the jar lists.
        if (f.exists()) {
            YamlConfiguration own = YamlConfiguration.loadConfiguration(f);
            sup.addAll(own.getStringList("supporters"));
            rules.addAll(own.getStringList("rule-creators"));
        }
        // A section with no names is left out entirely rather than printed empty.
        if (!sup.isEmpty()) {
            s.sendMessage(Fx.mm(L.t(" <light_purple>Поддержка: <white>") + Fx.esc(String.join(", ", sup))));
        }
        if (!rules.isEmpty()) {
            s.sendMessage(Fx.mm(L.t(" <green>Авторы правил: <white>") + Fx.esc(String.join(", ", rules))));
        }
        // The support line appears only when support-link is set and not blank. The same value is
        // used as the click target and as the visible text.
        String link = plugin.getConfig().getString("support-link", "");
        if (link != null && !link.isBlank()) {
            s.sendMessage(Fx.mm(L.t(" <gray>Поддержать проект: ") + "<aqua><click:open_url:'"
                    + Fx.esc(link) + "'>" + Fx.esc(link) + "</click>"));
        }
    }

    // ── party ──

    private void party(CommandSender sender, String[] args) {
        String sub = args.length > 1 ? args[1].toLowerCase() : "";
        switch (sub) {
            case "start" -> {
                // 0 is passed when rounds are left out; a typed count is clamped to at least 1.
                int rounds = 0;
                if (args.length > 2) {
                    try {
                        rounds = Math.max(1, Integer.parseInt(args[2]));
                    } catch (NumberFormatException ex) {
                        msg(sender, L.t("<red>Число раундов должно быть числом."));
                        return;
                    }
                }
                // A player starts the party at their own location; the console passes null, and
                // party().start decides how to handle that.
                String err = plugin.party().start(
                        sender instanceof Player p ? p.getLocation() : null, rounds);
                if (err != null) msg(sender, "<red>" + Fx.esc(err));
            }
            case "stop" -> {
                if (!plugin.party().isRunning()) {
                    msg(sender, L.t("Party сейчас не идёт."));
                    return;
                }
                // The stop branch prints no confirmation of its own here.
                plugin.party().stop();
            }
            case "auto" -> {
                // Flips party.auto.enabled, which is false when missing, and saves it right away
                // so the choice persists.
                boolean on = !plugin.getConfig().getBoolean("party.auto.enabled", false);
                plugin.getConfig().set("party.auto.enabled", on);
                plugin.saveConfig();
                msg(sender, L.t("Авто-Party: ") + (on ? L.t("<green>включена") : L.t("<red>выключена"))
                        + L.t(" <gray>(нужна арена: /fun arena set party)"));
            }
            case "", "status" -> {
                if (!plugin.party().isRunning()) {
                    msg(sender, L.t("Party не идёт. <white>/fun party start [раунды] <gray>| <white>stop <gray>| <white>auto"));
                    return;
                }
                // Shows the current and total rounds, then one row for each scoreboard entry.
                msg(sender, L.t("<light_purple>Party: раунд <white>") + plugin.party().round()
                        + "/" + plugin.party().rounds());
                plugin.party().scoreboard().forEach((n, v) -> sender.sendMessage(
                        Fx.mm(" <white>" + Fx.esc(n) + " <dark_gray>— <yellow>" + v)));
            }
            default -> msg(sender, L.t("Использование: <white>/fun party start [раунды] <gray>| <white>stop <gray>| <white>auto <gray>| <white>status"));
        }
    }

    // ── arena ──

    private void arena(CommandSender sender, String[] args) {
        // With no subcommand the handler lists arenas, and any unknown word also ends in the list
        // branch.
        String sub = args.length > 1 ? args[1].toLowerCase() : "list";
        switch (sub) {
            case "set" -> {
                if (!(sender instanceof Player p)) {
                    msg(sender, L.t("<red>Только из игры."));
                    return;
                }
                // The name defaults to "default" and is lowercased before validation, so it is
                // stored in lower case.
                String name = args.length > 2 ? args[2].toLowerCase() : "default";
                if (!validArena(name)) {
                    msg(sender, L.t("<red>Имя арены: id игры, royale, party или default"));
                    return;
                }
                // The arena is saved at the player's current location, replacing any arena with
                // that name.
                plugin.arenas().set(name, p.getLocation());
                msg(sender, L.t("Арена <yellow>") + name
                        + L.t(" <gray>сохранена здесь. Игры с ней будут переносить игроков сюда."));
            }
            case "remove", "delete" -> {
                if (args.length < 3) {
                    msg(sender, L.t("Использование: <white>/fun arena remove <имя>"));
                    return;
                }
                // remove returns false for a name with no saved arena.
                msg(sender, plugin.arenas().remove(args[2])
                        ? L.t("Арена удалена.") : L.t("<red>Нет такой арены."));
            }
            case "tp" -> {
                if (!(sender instanceof Player p) || args.length < 3) {
                    msg(sender, L.t("Использование: <white>/fun arena tp <имя>"));
                    return;
                }
                // get returns null for an unknown name, so the teleport runs only for a saved
                // arena.
                Location l = plugin.arenas().get(args[2]);
                if (l == null) {
                    msg(sender, L.t("<red>Нет такой арены."));
                    return;
                }
                p.teleport(l);
            }
            default -> {
                if (plugin.arenas().all().isEmpty()) {
                    msg(sender, L.t("Арен нет — игры идут вокруг того, кто запускает. <white>/fun arena set [игра|royale|party|default]"));
                    return;
                }
                msg(sender, L.t("<white>Арены:"));
                // Coordinates are rounded down, so x = −3.5 prints −4. A null from toLocation()
                // adds the "world not loaded" marker, while the saved world name is still shown.
                plugin.arenas().all().forEach((n, l) -> sender.sendMessage(
                        Fx.mm(" <yellow>" + n + " <dark_gray>— <gray>" + Fx.esc(l.world())
                                + " " + (int) Math.floor(l.x()) + " " + (int) Math.floor(l.y())
                                + " " + (int) Math.floor(l.z())
                                + (l.toLocation() == null ? L.t(" <red>(мир не загружен)") : ""))));
            }
        }
    }

    /**
     * Accepted arena names are "default", "royale", "party" or any game id. Callers pass a name
     * that is already lowercased.
     */
    private boolean validArena(String n) {
        return n.equals("default") || n.equals("royale") || n.equals("party")
                || plugin.games().ids().contains(n);
    }

    /** «Магнат»: настроить следующую партию. */
    private void magnate(CommandSender sender, String[] args) {
        // The word is lowercased here and uppercased again below, so it must match a
        // MagnateSettings.Mode constant name.
        String a = args.length > 1 ? args[1].toLowerCase() : "";
        switch (a) {
            case "classic", "quick", "teams" -> {
                // Меняет только режим следующей партии.
                MagnateSettings.setNext(MagnateSettings.Mode.valueOf(a.toUpperCase()), null);
                msg(sender, L.t("<green>Следующая партия «Магната»: режим <white>") + a);
            }
            case "retro", "layout", "duel" -> {
                // Same call as the branch above; these three words must also be Mode constants
                // once uppercased.
                MagnateSettings.setNext(MagnateSettings.Mode.valueOf(a.toUpperCase()), null);
                msg(sender, L.t("<green>Следующая партия «Магната»: режим <white>") + a);
            }
            case "bots" -> {
                // /fun magnate bots <n>0..8 — добить партию ботами до N игроков.
                int n;
                try {
                    // A missing argument or text that is not a number gives 4 bots.
                    n = Integer.parseInt(args.length > 2 ? args[2] : "4");
                } catch (NumberFormatException ex) {
                    n = 4;
                }
                // Clamped to 0..8: "12" becomes 8 and "-1" becomes 0, and 0 means no bots.
                n = Math.max(0, Math.min(8, n));
                // Null is passed for the mode, the mirror of the mode branches, which pass null
                // for the bot count.
                MagnateSettings.setNext(null, n);
                msg(sender, n == 0
                        ? L.t("<green>Следующая партия — без ботов.")
                        : L.t("<green>Следующая партия: добить ботами до <white>") + n + L.t(" <green>игроков."));
            }
            case "", "create", "new" -> {
                // Основной путь: окно «Создать игру».
                if (sender instanceof Player pl) {
                    // A bare command, "create" or "new" opens the lobby window, which only works
                    // for a player.
                    MagnateLobby.open(plugin, plugin.games(), pl);
                } else {
                    msg(sender, L.t("<red>Окно создания игры открывается только в игре."));
                }
            }
            default -> {
                msg(sender, L.t("<gray>/fun magnate <dark_gray>— окно «Создать игру»: режим и настройки"));
                msg(sender, L.t("<gray>/fun magnate classic|quick|teams <dark_gray>— режим следующей партии"));
                msg(sender, L.t("<gray>/fun magnate bots <0-8> <dark_gray>— добить партию ботами"));
                // nextInfo() shows what setNext has queued for the next match.
                msg(sender, L.t("<gray>Сейчас на следующую игру: <white>") + MagnateSettings.nextInfo()
                        + L.t(" <dark_gray>(постоянные настройки — раздел magnate в config.yml)"));
            }
        }
    }

    private void help(CommandSender s) {
        s.sendMessage(Fx.mm("<gradient:#ff4fd8:#ffcc33><bold>FunPack</bold></gradient> <gray>by Example Studio"));
        // Modules appear in FunPack.MODULES order, each with a green or red marker for its current
        // state.
        for (String m : FunPack.MODULES) {
            s.sendMessage(Fx.mm(" <dark_gray>• " + (plugin.isModuleOn(m) ? "<green>● " : "<red>○ ")
                    + "<white>" + NAMES.get(m) + " <dark_gray>(" + m + ")"));
        }
        s.sendMessage(Fx.mm(L.t("<gray>/fun toggle <модуль> <dark_gray>— вкл/выкл")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun souls pair|link|clear <dark_gray>— связать души")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun ad <dark_gray>— запустить рекламу сейчас")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun royale start [размер] [минуты] | stop | next | rule <id> | rules <dark_gray>— ")
                + RoyaleRules.all().size() + L.t(" правил")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun game <dark_gray>— меню мини-игр (") + plugin.games().catalog().size()
                + L.t(" шт.), <gray>/fun game start <id> | stop | list")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun game toggle <id> | /fun royale toggle <id> <dark_gray>— вкл/выкл игру или правило")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun party start [раунды] | stop | auto <dark_gray>— серия игр с очками")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun arena set|remove|tp|list <dark_gray>— постоянные арены")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun magnate classic|quick|teams | bots <n> <dark_gray>— режим и боты «Магната»")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun stats [игрок] | /fun top [wins|royale|kills|party|magnate|capital] <dark_gray>— статистика")));
        s.sendMessage(Fx.mm(L.t("<gray>/fun reload <dark_gray>— перечитать конфиг")));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        List<String> out = new ArrayList<>();
        // Admins get their subcommands plus the three open ones. Everyone else gets only stats,
        // top and credits, matching the permission gates in onCommand.
        if (args.length == 1) {
            if (sender.hasPermission("fun.admin")) out.addAll(List.of("toggle", "souls", "ad", "royale", "game", "party", "arena", "magnate", "reload"));
            out.addAll(List.of("stats", "top", "credits"));
        } else if (!sender.hasPermission("fun.admin") && args.length >= 2) {
            // Не-админу только stats/top (+ имена игроков для stats).
            if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
                // Non-admins get suggestions only for the second argument of top and stats; deeper
                // arguments return nothing.
                out.addAll(List.of("wins", "royale", "kills", "party", "magnate", "capital", "rent"));
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
                for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
            }
        } else if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "toggle" -> out.addAll(FunPack.MODULES);
                case "souls" -> out.addAll(List.of("pair", "link", "clear"));
                case "magnate", "tycoon" -> out.addAll(List.of("create", "classic", "quick", "teams", "retro", "layout", "duel", "bots"));
                case "royale" -> out.addAll(List.of("start", "stop", "next", "rule", "rules", "toggle"));
                case "party" -> out.addAll(List.of("start", "stop", "auto", "status"));
                case "arena", "arenas" -> {
                    out.addAll(List.of("set", "remove", "tp", "list"));
                }
                case "top" -> out.addAll(
                        List.of("wins", "royale", "kills", "party", "magnate", "capital", "rent"));
                case "stats" -> {
                    for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
                }
                case "game", "games", "g" -> {
                    out.addAll(List.of("start", "stop", "list", "toggle"));
                    // Game ids are offered next to the fixed words because the short form "/fun
                    // game <id>" also starts a game.
                    out.addAll(plugin.games().ids());
                }
                default -> {
                }
            }
        } else if (args.length == 3 && args[0].toLowerCase().startsWith("arena")
                && (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("remove")
                || args[1].equalsIgnoreCase("tp"))) {
            if (args[1].equalsIgnoreCase("set")) {
                // The choices for set match what validArena accepts; remove and tp suggest only
                // names already saved.
                out.addAll(List.of("default", "royale", "party"));
                out.addAll(plugin.games().ids());
            } else {
                out.addAll(plugin.arenas().all().keySet());
            }
        } else if (args.length == 3 && args[0].toLowerCase().startsWith("g")
                && args[1].equalsIgnoreCase("toggle")) {
            out.addAll(plugin.games().ids());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("royale")
                && (args[1].equalsIgnoreCase("rule") || args[1].equalsIgnoreCase("toggle"))) {
            for (RoyaleRule r : RoyaleRules.all()) out.add(r.id);
        } else if (args.length == 3 && args[0].toLowerCase().startsWith("g")
                && args[1].equalsIgnoreCase("start")) {
            out.addAll(plugin.games().ids());
        } else if ((args.length == 3 || args.length == 4) && args[0].equalsIgnoreCase("souls")
                && args[1].equalsIgnoreCase("link")) {
            // Online names are suggested for both player slots of souls link.
            for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        }
        String last = args[args.length - 1].toLowerCase();
        // Keeps only suggestions whose lowercase form starts with the last argument. An empty last
        // argument keeps everything.
        out.removeIf(o -> !o.toLowerCase().startsWith(last));
        return out;
    }
}
