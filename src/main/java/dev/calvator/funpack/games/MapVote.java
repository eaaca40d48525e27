/*
 * Runs a timed map vote for one minigame and also builds the mode picker that leads into it.
 * openModes shows a chest menu of the game's modes, and clicking one calls gm.startWithVote. A
 * constructed MapVote's begin() shows a boss bar, a chat button and the vote menu to every online
 * voter, then starts a once-a-second timer. Clicks in a Menu feed vote(), which redraws every open
 * menu of this vote. When the countdown ends, finish() tallies the votes, picks a map and asks the
 * manager to start the game; cancel() stops without starting. The done flag makes each vote end
 * only once.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/** Map vote: every player in the pool votes for one of the offered maps, then the game starts on the winner. */
final class MapVote {
    private final Plugin plugin;
    private final GameManager gm;
    private final UUID admin;                 // who starts the game after the vote
    private final MiniGame proto;
    private final String size, mode;          // size mode + mode id to start with
    private final List<MapPool.Entry> opts;
    /**
     * Insertion order is kept, so online() lists pool players first and the launcher last, unless
     * the launcher was already in the pool.
     */
    private final Set<UUID> voters = new LinkedHashSet<>();
    private final Map<UUID, Integer> votes = new HashMap<>();   // uuid → option index
    private final Map<UUID, Menu> menus = new HashMap<>();
    /**
     * total is the full length in seconds and left is the countdown; done turns true once, in
     * finish() or cancel(), after which second, finish, cancel, open and vote all return early.
     */
    private final int total; private int left; private BossBar bar; private BukkitTask task; private boolean done;

    MapVote(Plugin plugin, GameManager gm, Player admin, MiniGame proto, String mode, String size,
            List<MapPool.Entry> opts, List<Player> pool, int secs) {
        this.plugin = plugin; this.gm = gm; this.admin = admin.getUniqueId(); this.proto = proto; this.size = size; this.mode = mode; this.opts = opts;
        for (Player p : pool) voters.add(p.getUniqueId());
        voters.add(admin.getUniqueId());   // the launcher votes too
        this.total = secs; this.left = secs;
    }

    void begin() {
        // Progress starts full and drains as left falls; the name is filled in by updateBar().
        bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
        String mt = "";
        // If no mode id matches, mt stays empty and only the game name is announced.
        for (MiniGame.Mode md : proto.modeList()) if (md.id().equals(mode)) mt = " <gray>• <white>" + md.title();
        // the chat button opens the vote menu for the player who clicked it
        Component open = Fx.mm(L.t("<green><bold>[Открыть голосование]")).hoverEvent(HoverEvent.showText(Fx.mm(L.t("<gray>Нажми, чтобы выбрать карту"))))
                .clickEvent(ClickEvent.callback(audience -> {
                    if (audience instanceof Player pl) open(pl);
                }));
        for (Player p : online()) {
            p.showBossBar(bar);
            p.sendMessage(Fx.mm(Fx.prefix() + L.t("<gold>Голосование за карту: <white>") + proto.name() + mt + L.t(" <gray>(") + total + L.t(" сек)")));
            p.sendMessage(open);
            Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.4f);
            // The menu opens at once; the chat button lets a player reopen it after closing it.
            open(p);
        }
        updateBar();
        // First run after 20 ticks and then every 20 ticks, one second at the normal tick rate;
        // the task is kept so stopUi() can cancel it.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
    }

    private void second() {
        if (done) return;
        left--;
        List<Player> on = online();
        // With no voter online the vote is dropped without a map; cancel() runs first, so done is
        // set before the manager is told.
        if (on.isEmpty()) { cancel(); gm.voteDone(this); return; }
        // Only online voters count here, so a voter who left cannot hold back the early finish.
        int voted = 0; for (Player p : on) if (votes.containsKey(p.getUniqueId())) voted++;
        // everybody voted — an early finish in 3 seconds
        if (voted == on.size() && left > 3) left = 3;
        // Ticks on the last five seconds, but not on the one where left reaches zero.
        if (left <= 5 && left > 0) for (Player p : on) Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_HAT, 0.7f, 1.2f);
        updateBar();
        if (left <= 0) finish();
    }

    private void updateBar() {
        if (bar == null) return;
        int voted = 0; for (Player p : online()) if (votes.containsKey(p.getUniqueId())) voted++;
        bar.name(Fx.mm(L.t("<light_purple><bold>Голосование за карту</bold> <gray>• <white>") + Math.max(0, left) + L.t(" сек <gray>• голосов: <white>") + voted + "/" + online().size()));
        // Fraction of time left, clamped to 0..1; max(1, total) keeps a zero-second vote from
        // dividing by zero. For total 30 and left 12 the bar is 0.4 full.
        bar.progress(Math.max(0f, Math.min(1f, left / (float) Math.max(1, total))));
    }

    private void finish() {
        // done is set and the manager told first, so the timer and a late click cannot both finish
        // the vote.
        if (done) return; done = true; gm.voteDone(this); stopUi();
        int[] cnt = new int[opts.size()];
        // Only votes of players still online count, and indexes outside the option list are
        // ignored.
        for (var e : votes.entrySet()) if (Bukkit.getPlayer(e.getKey()) != null && e.getValue() < cnt.length) cnt[e.getValue()]++;
        // best starts at -1, so with any options it ends at the highest count, which is 0 when
        // nobody voted.
        int best = -1; for (int c : cnt) best = Math.max(best, c);
        List<Integer> top = new ArrayList<>(); for (int i = 0; i < cnt.length; i++) if (cnt[i] == best) top.add(i);
        // Ties are broken at random, and with no votes every option ties at 0. For counts {2, 2,
        // 1}, top is [0, 1] and each has an equal chance.
        int win = top.get(new Random().nextInt(top.size()));
        MapPool.Entry chosen = opts.get(win);
        List<Player> on = online();
        String how = best <= 0 ? L.t(" <gray>(никто не голосовал — случайно)") : L.t(" <gray>(голосов: <white>") + best + "<gray>)";
        for (Player p : on) {
            p.sendMessage(Fx.mm(Fx.prefix() + L.t("<gold>Карта: <white><bold>") + Fx.esc(chosen.name()) + how));
            Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.3f);
        }
        // the launcher is still there — start with the winner; otherwise any online player
        Player starter = Bukkit.getPlayer(admin);
        // on keeps the voters' insertion order, so the earliest added online voter starts the
        // game.
        if (starter == null && !on.isEmpty()) starter = on.get(0);
        if (starter == null) return;
        // The callback sets mode, size, the chosen map and the leader; the leader stays the
        // launcher even if someone else starts it.
        String err = gm.start(starter, proto.id(), 0, g -> { g.mode = mode; g.sizeMode = size; g.chosenMap = chosen; g.leader = admin; });
        // A non-null result from start() is an error message, which is shown to everyone online.
        if (err != null) for (Player p : on) p.sendMessage(Fx.mm(Fx.prefix() + "<red>" + Fx.esc(err)));
    }

    void cancel() {
        // Unlike finish(), no map is chosen and the manager is not told here; second() calls
        // voteDone itself after cancel().
        if (done) return; done = true; stopUi();
        for (Player p : online()) p.sendMessage(Fx.mm(Fx.prefix() + L.t("<gray>Голосование за карту отменено.")));
    }

    private void stopUi() {
        if (task != null) task.cancel();
        for (Player p : online()) {
            if (bar != null) p.hideBossBar(bar);
            // Only menus that belong to this vote are closed, so the mode picker, whose vote is
            // null, and other inventories stay open.
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof Menu m && m.vote == this) p.closeInventory();
        }
    }

    private List<Player> online() {
        List<Player> out = new ArrayList<>();
        for (UUID id : voters) { Player p = Bukkit.getPlayer(id); if (p != null && p.isOnline()) out.add(p); }
        return out;
    }

    void open(Player p) {
        // Only listed voters get a menu, and nobody gets one once the vote has ended.
        if (done || !voters.contains(p.getUniqueId())) return;
        Menu m = new Menu(gm, proto, this, UiPack.has(p), L.t("Голосование за карту"));
        menus.put(p.getUniqueId(), m);
        render(m, p);
        p.openInventory(m.inv);
    }

    /** Centred slots in the middle row for n options; an even count leaves the centre slot empty. */
    private static int[] slotsFor(int n) {
        int[] s = new int[n];
        // Slot 22 is the centre of the third row of the 54-slot chest. For n = 3, start is 21,
        // giving 21, 22, 23; for n = 4, start is 20 and the second half shifts by one, giving 20,
        // 21, 23, 24.
        int start = n % 2 == 0 ? 22 - n / 2 : 22 - (n - 1) / 2;
        for (int i = 0; i < n; i++) {
            int slot = start + i;
            if (n % 2 == 0 && i >= n / 2) slot++;   // even count: skip the centre
            s[i] = slot;
        }
        return s;
    }

    /** Draws the map options: item amount is the vote count, with a progress bar and the viewer's vote highlighted. */
    private void render(Menu m, Player viewer) {
        // fill() clears slots and redraws the frame, so each render rebuilds the slot-to-option
        // map from scratch.
        m.fill();
        int[] slots = slotsFor(opts.size());
        int[] cnt = new int[opts.size()];
        // Unlike finish(), this tally also includes the votes of players who went offline.
        for (var e : votes.entrySet()) if (e.getValue() < cnt.length) cnt[e.getValue()]++;
        Integer mine = votes.get(viewer.getUniqueId());
        // Shares are taken over all voters, not only those online; max(1, ...) avoids dividing by
        // zero.
        int all = Math.max(1, voters.size());
        for (int i = 0; i < opts.size(); i++) {
            MapPool.Entry e = opts.get(i);
            List<String> lore = new ArrayList<>();
            if (e.builtIn() >= 0) lore.add(L.t("<dark_gray>Встроенная арена"));
            String sz = MapPool.sizeName(e.size());
            String dims = e.w() > 0 ? " <dark_gray>(" + e.w() + "×" + e.l() + ")" : "";
            if (!sz.isEmpty()) lore.add(L.t("<gray>Размер: <white>") + sz + dims);
            int mins = proto.minutesForSize(e.size());
            if (mins > 0) lore.add(L.t("<gray>Время: <white>") + mins + L.t(" мин"));
            // Credits longer than 48 characters are cut to 47 characters plus an ellipsis.
            if (e.credit() != null && !e.credit().isBlank()) { String c = e.credit(); if (c.length() > 48) c = c.substring(0, 47) + "…"; lore.add(L.t("<dark_gray>Автор: ") + Fx.esc(c)); }
            lore.add("");
            // For 2 votes out of 5 voters, filled is round(4.0) = 4, so four squares are green and
            // the rest dark gray; at 10 no colour switch is inserted and all ten are green.
            StringBuilder b = new StringBuilder("<green>"); int filled = Math.round(10f * cnt[i] / all);
            for (int k = 0; k < 10; k++) b.append(k == filled ? "<dark_gray>" : "").append('■');
            lore.add(b + L.t(" <white>") + cnt[i]);
            lore.add("");
            boolean my = mine != null && mine == i;
            lore.add(my ? L.t("<green>✔ Твой голос") : L.t("<yellow>▶ ЛКМ — голосовать"));
            ItemStack it = item(e.builtIn() >= 0 ? proto.icon() : Material.FILLED_MAP, (my ? "<green><bold>" : "<gold><bold>") + Fx.esc(e.name()), lore);
            if (e.builtIn() >= 0 && UiPack.has(viewer) && GameMenu.hasIcon(proto.id()))
                UiPack.model(it, "ui/game/" + proto.id().toLowerCase());
            if (my) { var meta = it.getItemMeta(); meta.setEnchantmentGlintOverride(true); it.setItemMeta(meta); }
            // The stack size shows the vote count, capped at 64; with no votes the stack stays at
            // one.
            if (cnt[i] > 0) it.setAmount(Math.min(64, cnt[i]));
            m.inv.setItem(slots[i], it);
            // Menu.click looks the option index up here.
            m.slots.put(slots[i], i);
        }
        m.inv.setItem(49, item(Material.CLOCK, L.t("<light_purple><bold>") + proto.name(),
                List.of(L.t("<gray>Осталось: <white>") + Math.max(0, left) + L.t(" сек"), L.t("<gray>При ничьей карта выбирается случайно"))));
    }

    private void vote(Player p, int idx) {
        if (done) return;
        // put returns the previous choice, so clicking the option already chosen causes no redraw.
        Integer prev = votes.put(p.getUniqueId(), idx);
        Fx.sound(p, Sound.UI_BUTTON_CLICK, 1f, 1.2f);
        // Counts and bars change for everyone, so every online voter with this vote's menu open is
        // redrawn, and then the boss bar count is updated.
        if (prev == null || prev != idx) { for (Player o : online()) if (o.getOpenInventory().getTopInventory().getHolder() instanceof Menu m && m.vote == this) render(m, o); updateBar(); }
    }

    /** Mode picker: picking a mode starts the map vote for it. */
    static void openModes(GameManager gm, Player p, MiniGame proto) {
        // vote is null here, which makes Menu.click read the modes map instead of option slots.
        Menu m = new Menu(gm, proto, null, UiPack.has(p), proto.name() + L.t(" — режим"));
        m.fill();
        List<MiniGame.Mode> modes = proto.modeList();
        List<MapPool.Entry> all = MapPool.list(gm.plugin(), proto.id().toLowerCase(), proto.builtInNames(), proto.builtInSizeOf());
        int[] slots = slotsFor(modes.size()); boolean sized = false;
        for (int i = 0; i < modes.size(); i++) {
            MiniGame.Mode md = modes.get(i);
            List<String> lore = new ArrayList<>();
            for (String a : md.about()) lore.add("<gray>" + a);
            boolean empty = false;
            // Only modes with a size get a map list; a mode without a size is never marked empty.
            if (md.size() != null) { sized = true;
                List<String> names = new ArrayList<>();
                for (MapPool.Entry e : all) if (md.size().equals(e.size())) names.add(e.name());
                lore.add(""); lore.add(L.t("<dark_gray>Карт: <white>") + names.size());
                for (int k = 0; k < Math.min(6, names.size()); k++) lore.add("<gray>• " + Fx.esc(names.get(k)));
                if (names.size() > 6) lore.add(L.t("<dark_gray>…и ещё ") + (names.size() - 6));
                // A sized mode with no maps is shown grey and left out of the modes map, so
                // clicking it does nothing.
                empty = names.isEmpty(); }
            lore.add("");
            lore.add(empty ? L.t("<red>Нет карт такого размера") : L.t("<yellow>▶ ЛКМ — голосование за карту"));
            ItemStack mi = item(empty ? Material.GRAY_DYE : md.icon(), md.color() + "<bold>" + md.title(), lore);
            if (!empty && md.model() != null && UiPack.has(p)) UiPack.model(mi, md.model());
            m.inv.setItem(slots[i], mi); if (!empty) m.modes.put(slots[i], md.id());
        }
        // The any-size entry appears only if at least one mode has a size.
        if (sized) {
            m.inv.setItem(40, item(Material.ENDER_EYE, L.t("<light_purple><bold>Любой размер"), List.of(
                    L.t("<gray>Голосование среди всех карт"), L.t("<gray>Время — по размеру выпавшей карты"), "", L.t("<yellow>▶ ЛКМ — голосование"))));
            m.modes.put(40, "");   // "" = mixed pool
        }
        p.openInventory(m.inv);
    }

    static final class Menu implements InventoryHolder {
        final GameManager gm; final MiniGame proto; final MapVote vote; final boolean styled;
        /**
         * slots maps a slot to an option index for votes, and modes maps a slot to a mode id for
         * the picker.
         */
        final Inventory inv; final Map<Integer, Integer> slots = new HashMap<>(); final Map<Integer, String> modes = new HashMap<>();
        Menu(GameManager gm, MiniGame proto, MapVote vote, boolean styled, String title) {
            this.gm = gm; this.proto = proto; this.vote = vote; this.styled = styled;
            // Passing this as the holder lets stopUi() and vote() recognise the menu through
            // getHolder().
            this.inv = Bukkit.createInventory(this, 54, styled ? UiPack.menuTitle("<#c8a0ff><bold>" + Fx.esc(title)) : Fx.mm("<dark_purple><bold>" + Fx.esc(title)));
        }
        void fill() {
            // Only slots is cleared; modes is filled once by openModes.
            slots.clear();
            ItemStack glass = new ItemStack(styled ? Material.PAPER : Material.PURPLE_STAINED_GLASS_PANE);
            ItemMeta meta = glass.getItemMeta(); meta.displayName(Component.text(" ")); glass.setItemMeta(meta);
            if (styled) UiPack.blank(glass);
            for (int i = 0; i < 54; i++) inv.setItem(i, (i < 9 || i >= 45) ? glass : null);   // strip, middle rows are free
        }
        void click(Player p, int slot) {
            // In a vote menu, clicks outside option slots are ignored and never fall through to
            // the modes map.
            if (vote != null) { Integer i = slots.get(slot); if (i != null) vote.vote(p, i); return; }
            String s = modes.get(slot); if (s == null) return;
            p.closeInventory();
            // The empty mode id of the any-size entry is passed on as null.
            String err = gm.startWithVote(p, proto.id(), s.isEmpty() ? null : s);
            if (err != null) p.sendMessage(Fx.mm(Fx.prefix() + "<red>" + Fx.esc(err)));
        }
        @Override public @NotNull Inventory getInventory() { return inv; }
    }

    private static ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat); ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Italic is switched off because item names and lore show in italic by default; adding
            // every item flag hides the extra tooltip lines.
            meta.displayName(Fx.mm(name).decoration(TextDecoration.ITALIC, false));
            List<Component> l = new ArrayList<>();
            for (String s : lore) l.add(Fx.mm(s).decoration(TextDecoration.ITALIC, false));
            meta.lore(l); meta.addItemFlags(ItemFlag.values()); it.setItemMeta(meta);
        }
        return it;
    }
}
