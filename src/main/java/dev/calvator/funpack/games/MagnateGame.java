/*
 * Runs a board game of streets, rent and dice for two to eight seats, human or bot, on a 40-tile
 * board built in the arena. `setup` lays out the floor, maps, tokens and dice and fills the seats,
 * and `begin` opens each human's boss bars and starts the first turn. From then on a phase machine
 * drives play. `tick` plays dice frames, walks the token one tile at a time and, when the state is
 * marked dirty, calls `prompt` to resend buttons and reset timers. Player words from chat links or
 * hotbar items, bot choices and timeouts all go through `act`. Payments pass through `charge`,
 * which may park the rest of the turn in `after` until `settle` or `next` runs it.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;
import dev.calvator.funpack.Stats;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Магнат — настольная игра на 2–8 мест. */
public final class MagnateGame extends MiniGame {

    /** Kinds of board tiles. */
    public enum Kind { START, STREET, RAIL, UTIL, CHANCE, TAX, JAIL, CASINO, GOJAIL }

    /** One board tile; a negative group means no colour group. */
    public record Tile(String name, Kind kind, int group, long price) {}

    /**
     * `actor()` and `act` dispatch on the phase. MOVE means nobody may act while dice roll or a
     * token walks. OVER stops `tick` and `second` and blocks every chat word.
     */
    private enum Phase { ROLL, MOVE, BUY, AUCTION, DEBT, CASINO, BUS, OVER }

    /**
     * `SALARY` is paid for passing START and `FINE` buys release from jail. `STAKE` is the casino
     * bet. `LATE` is in seconds: `late()` compares elapsed ticks / 20 against it, so late-game
     * rules start at 45 minutes.
     */
    private static final int START_MONEY = 1500, SALARY = 200, FINE = 50, STAKE = 100, LATE = 45 * 60;
    /**
     * Maps each of the 40 tile indices to its colour group, or -1 for none. `fullSet`,
     * `hasInGroup`, `tname`, `tileCard` and the bot's auction choice all read it by tile index.
     */
    private static final int[] GROUP = {-1, 0, -1, 0, -1, -1, 1, -1, 1, 1, -1, 2, -1, 2, 2, -1, 3, -1, 3, 3,
            -1, 4, -1, 4, 4, -1, 5, 5, -1, 5, -1, 6, 6, -1, 6, -1, -1, 7, -1, 7};
    /**
     * One tag per colour group, passed to `board.groupMini` as the group's default. `tname` strips
     * its first and last character, so whatever comes back must be a single `<...>` tag.
     */
    private static final String[] GROUP_MM = {"<#8b4513>", "<#87ceeb>", "<#d93a96>", "<#f7941d>",
            "<#ed1b24>", "<#fef200>", "<#1fb25a>", "<#0072bb>"};
    /**
     * Seat colours, picked by seat index mod 8. The `Seat` constructor builds the closing tag by
     * inserting a slash after the opening bracket: "<red>" becomes "</red>".
     */
    private static final String[] SEAT_MM = {"<red>", "<blue>", "<green>", "<gold>", "<light_purple>",
            "<aqua>", "<white>", "<gray>"};
    /**
     * Tags each hotbar item with its action word; `onInteract` reads it back and feeds the word to
     * `chatAction`.
     */
    private static final NamespacedKey KEY = new NamespacedKey("funpack", "magnate");
    /**
     * Matches the money tokens that `money()` writes, such as "{$-50}". `decorate` swaps each one
     * for text formatted for the viewer.
     */
    private static final Pattern MONEY = Pattern.compile("\\{\\$(-?\\d+)}");

    /**
     * A place at the table. `idx` equals the seat's position in `seats` and is the number stored
     * in `owner[]`. A null `bot` means a human player.
     */
    private final class Seat {
        final int idx;
        final UUID id;
        final String name, nm;
        final MagnateBot bot;
        long money = START_MONEY;
        /**
         * `pos` is the tile index. `jail` is 0 when free and counts failed rolls once jailed.
         * `cards` holds release cards and `doubles` counts doubles in a row. `team` decides who
         * pays whom, and `rent` sums received rent for stats.
         */
        int pos, jail, cards, doubles, team, rent;
        boolean out;
        /**
         * Last known state of the viewer's HUD pack. Null differs from both booleans, so `second`
         * treats the next check as a change and refreshes dice visibility and the hotbar.
         */
        Boolean pack;
        ItemDisplay token;
        final List<BossBar> bars = new ArrayList<>();
        final ArrayDeque<String> log = new ArrayDeque<>();
        /**
         * `hud` compares against `shownBar` and counts `barAge` to avoid resending an unchanged
         * action bar every second. Setting `shownBar` to "" forces the next send.
         */
        String shownBar = "";
        int barAge;

        Seat(int idx, UUID id, String name, MagnateBot bot) {
            this.idx = idx; this.id = id; this.name = name; this.bot = bot;
            // For seat 1 named Bob this builds "<blue>Bob</blue>"; the name is escaped so it
            // cannot inject tags.
            this.nm = SEAT_MM[idx % 8] + Fx.esc(name) + "</" + SEAT_MM[idx % 8].substring(1);
        }

        /**
         * Null for every bot and for a human who is not online, so callers skip chat, bars and
         * sounds for both.
         */
        Player human() { return bot == null ? Bukkit.getPlayer(id) : null; }
    }

    /**
     * A contract proposed by `from`. `give` holds tiles moving from→to and `take` holds tiles
     * moving to→from. Positive `cash` is paid by `from`, negative by `to`. TreeSets keep the tile
     * lists in board order for display.
     */
    private final class Trade {
        final Seat from;
        Seat to;
        final TreeSet<Integer> give = new TreeSet<>(), take = new TreeSet<>();
        long cash;
        Trade(Seat from) { this.from = from; }
    }

    private MagnateSettings cfg;
    private MagnateBoard board;
    private final List<Tile> tiles = new ArrayList<>();
    /**
     * Rent rows per tile; null where the board has no config. `rentOf` and `tileCard` treat null
     * as "no rent".
     */
    private final int[][] rent = new int[40][];
    /**
     * `owner[i]` is a seat idx, or -1 for the bank. `branches[i]` runs 0–5 and indexes a street's
     * rent row.
     */
    private final int[] branchCost = new int[40], owner = new int[40], branches = new int[40];
    private final List<Seat> seats = new ArrayList<>();
    private final List<MagnateDice> dice = new ArrayList<>();
    /**
     * One frame list per die while a roll animates. Non-null means dice are in the air: `actor()`
     * returns null and `tick` only plays frames.
     */
    private List<List<MagnateDice.Frame>> frames;
    private Phase phase = Phase.ROLL;
    /**
     * `turn` indexes `seats`. `timer` and `botWait` count down ticks. `walk` holds the signed
     * steps still to go, and `ox`/`oz` are the board's corner so cell (0,0) sits at `center` minus
     * 23.
     */
    private int turn, round = 1, timer, botWait, frame, walk, d1, d2, d3, ox, oz;
    /**
     * `again` grants another roll after doubles. `mr` marks a pending Mr Monopoly move, `dirty`
     * asks `tick` to re-prompt, and `lateSaid` limits the late-game notice to one announcement.
     */
    private boolean again, mr, dirty, lateSaid;
    private double rentMul = 1;
    /**
     * The continuation of the current turn, run by `next()` or `settle()` after a buy, auction,
     * casino or debt is resolved.
     */
    private Runnable after;
    private long debt;
    private Seat creditor;
    /**
     * Auction state: `aTile` is -1 when no auction runs. `aBid`/`aLead` hold the best bid, and
     * `aIdx` points at the bidder whose turn it is in `bidders`.
     */
    private int aTile = -1;
    private long aBid;
    private Seat aLead;
    private final List<Seat> bidders = new ArrayList<>();
    private int aIdx;
    /**
     * `draft` is being built by its `from` seat through chat links. `offer` waits for an answer
     * from `offer.to` and takes priority over every phase in `actor()`.
     */
    private Trade draft, offer;
    private List<Seat> winSeats = List.of();

    public MagnateGame(FunPack plugin, GameManager gm) { super(plugin, gm); }

    @Override public String id() { return "magnate"; }
    @Override public String name() { return L.t("Магнат"); }
    @Override public String description() { return L.t("Настольная игра: покупай улицы и собирай ренту"); }
    @Override public Material icon() { return Material.GOLD_INGOT; }
    @Override public boolean arenaGame() { return true; }
    @Override protected boolean lastStanding() { return false; }
    @Override protected boolean showScoreBar() { return false; }
    @Override protected boolean gameBar() { return false; }

    /** Settings of a real start, loaded once; the menu prototype never has a world and loads none. */
    private MagnateSettings cfg() {
        // Loads only once a world exists, so the menu prototype keeps a null `cfg`. Every call
        // after that returns the same instance.
        if (cfg == null && world != null) cfg = MagnateSettings.load(plugin);
        return cfg;
    }

    @Override public int defaultMinutes() { return cfg() != null ? cfg.minutes : 120; }
    /**
     * One human is enough when at least two bots are configured, because the bots fill the table.
     * Before `cfg` loads, only the bot count is peeked.
     */
    @Override public int minPlayers() { return (cfg != null ? cfg.bots : MagnateSettings.peekBots(plugin)) >= 2 ? 1 : 2; }
    /**
     * Returns 0 when no config is loaded, as on the menu prototype; otherwise the configured
     * limit, never above the 8 seat colours.
     */
    @Override protected int maxPlayers() { return cfg() == null ? 0 : Math.min(8, cfg.maxPlayers); }

    // ------------------------------------------------------------------ setup

    private static Kind kindOf(int i) {
        // Tile kinds are fixed by index: corners at 0, 10, 20 and 30, the four rails at 5, 15, 25
        // and 35. Every index not listed is a street.
        return switch (i) {
            case 0 -> Kind.START;
            case 10 -> Kind.JAIL;
            case 20 -> Kind.CASINO;
            case 30 -> Kind.GOJAIL;
            case 5, 15, 25, 35 -> Kind.RAIL;
            case 12, 28 -> Kind.UTIL;
            case 2, 7, 17, 22, 33, 36 -> Kind.CHANCE;
            case 4, 38 -> Kind.TAX;
            default -> Kind.STREET;
        };
    }

    /**
     * Order must match tile indices. Entry 20 reads `cfg.portal`, so `cfg` must be loaded before
     * this is called, as `setup` does first.
     */
    private String[] names() {
        return new String[]{L.t("СТАРТ"), L.t("Грязная тропа"), L.t("Сундук"), L.t("Гравийный тупик"),
                L.t("Подоходный налог"), L.t("Северная дорога"), L.t("Ледяная улица"), L.t("Шанс"),
                L.t("Снежный переулок"), L.t("Морозный бульвар"), L.t("Тюрьма"), L.t("Вишнёвая аллея"),
                L.t("Электростанция"), L.t("Коралловая улица"), L.t("Аметистовый проезд"), L.t("Западная дорога"),
                L.t("Тыквенная улица"), L.t("Сундук"), L.t("Медная улица"), L.t("Песчаный проспект"),
                cfg.portal ? L.t("Портал") : L.t("Казино"), L.t("Незерская улица"), L.t("Шанс"),
                L.t("Багровый лес"), L.t("Лавовый бульвар"), L.t("Южная дорога"), L.t("Золотая улица"),
                L.t("Медовая улица"), L.t("Водокачка"), L.t("Пшеничный проспект"), L.t("В тюрьму"),
                L.t("Изумрудная улица"), L.t("Бамбуковая роща"), L.t("Сундук"), L.t("Малахитовый проспект"),
                L.t("Восточная дорога"), L.t("Шанс"), L.t("Лазуритовая набережная"), L.t("Налог на роскошь"),
                L.t("Алмазный проспект")};
    }

    /** Board rectangle of tile i in map cells: x0, z0, x1, z1 and the direction into the board. */
    static int[] rect(int i) {
        // The board is 46×46 cells, with 5×5 corners and 4-cell tiles between them. Side 0 runs
        // right to left along the bottom: i=1 gives a=37, so x 37..40 and z 41..45; i=9 gives x
        // 5..8. Side 1 runs up the left column, side 2 left to right along the top, side 3 down
        // the right. The last two values are the inward x/z direction.
        int side = i / 10, k = i % 10, a = 41 - 4 * k, b = 4 * k + 1;
        if (k == 0) return switch (side) {
            case 0 -> new int[]{41, 41, 45, 45, 0, -1};
            case 1 -> new int[]{0, 41, 4, 45, 1, 0};
            case 2 -> new int[]{0, 0, 4, 4, 0, 1};
            default -> new int[]{41, 0, 45, 4, -1, 0};
        };
        return switch (side) {
            case 0 -> new int[]{a, 41, a + 3, 45, 0, -1};
            case 1 -> new int[]{0, a, 4, a + 3, 1, 0};
            case 2 -> new int[]{b, 0, b + 3, 4, 0, 1};
            default -> new int[]{41, b, 45, b + 3, -1, 0};
        };
    }

    @Override
    protected void prepare(Player p) {
        // Flight and permanent night vision let players hover over the whole board and read it at
        // any light level.
        super.prepare(p);
        p.setAllowFlight(true);
        p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0, false, false, false));
    }

    @Override
    protected void setup() {
        // `names()` needs `cfg.portal`, so the config must be loaded first.
        cfg();
        board = MagnateBoard.load(plugin);
        String[] nm = names();
        for (int i = 0; i < 40; i++) {
            MagnateBoard.TileCfg c = board.tiles.get(i);
            Kind k = kindOf(i);
            // Tiles without board config cost 0 and have null rent. Their branch cost falls back
            // to 100.
            tiles.add(new Tile(board.name(i, nm[i]), k, GROUP[i], c == null ? 0 : c.price()));
            rent[i] = c == null ? null : c.rent();
            branchCost[i] = c == null ? 100 : c.branch();
        }
        // All tiles start with the bank; `cfg.deal` may hand some out further down.
        Arrays.fill(owner, -1);
        MagnateHud.init(plugin);
        // The 46-cell board is centred on the arena centre: cell 23 lands on `center`.
        ox = center.getBlockX() - 23;
        oz = center.getBlockZ() - 23;
        if (cfg.room) MagnateRoom.build(arena, world, ox, oz, baseY, L.t("МАГНАТ"), spawned::add);
        for (int x = 0; x < 46; x++) for (int z = 0; z < 46; z++)
            arena.set(world.getBlockAt(ox + x, baseY, oz + z), Material.SMOOTH_QUARTZ);
        int[][] rects = new int[40][];
        for (int i = 0; i < 40; i++) rects[i] = rect(i);
        // The text fed to `render` combines the kilo flag, group colours, the tile records and
        // each configured tile's emblem, colour and font. TreeMap visits them in index order, so
        // identical boards always yield the identical string.
        StringBuilder key = new StringBuilder(cfg.kilo + Arrays.toString(board.groupRgb) + tiles);
        new TreeMap<>(board.tiles).forEach((i, c) -> key.append(i).append(c.emblem()).append(c.color()).append(c.font()));
        Map<Long, byte[]> ru = board.render(tiles, rects, cfg.kilo, true, "ru" + key),
                en = board.render(tiles, rects, cfg.kilo, false, "en" + key);
        // Both language renderings are placed. The lambda turns a local cell (lx, lz) into a world
        // location one block above the floor.
        MagnateMaps.place(plugin, world, cfg.kilo, ru, en,
                (lx, lz) -> new Location(world, ox + lx + 0.5, baseY + 1, oz + lz + 0.5), spawned::add, null);

        List<Player> humans = alivePlayers();
        // Bots fill up to `cfg.bots` seats, capped by `maxPlayers` unless more humans came, and
        // never above 8. Three humans with bots=4 and maxPlayers=6 give min(4, 6)=4 seats, so one
        // bot. Three humans with bots=0 give 3 seats and no bot.
        int total = Math.min(8, Math.max(humans.size(), Math.min(cfg.bots, Math.max(cfg.maxPlayers, humans.size()))));
        if (total < 2) throw new IllegalStateException(L.t("нужно минимум два места — добавь ботов: /fun magnate bots 4"));
        for (Player p : humans) seats.add(new Seat(seats.size(), p.getUniqueId(), p.getName(), null));
        // Bot names cycle through `MagnateBot.NAMES`, picking the Russian or English form. Each
        // bot locates its token through `tokenLoc` by its id.
        for (int k = 0; seats.size() < total; k++) {
            String[] n = MagnateBot.NAMES[k % MagnateBot.NAMES.length];
            MagnateBot b = new MagnateBot(k, L.russian() ? n[0] : n[1], k % 3, id -> tokenLoc(id));
            seats.add(new Seat(seats.size(), b.id, b.name, b));
        }
        for (Seat s : seats) {
            // In team mode, even and odd seat indices form two teams; otherwise every seat is its
            // own team. `side()`, rent and `checkEnd` compare these numbers.
            s.team = cfg.teams() ? s.idx % 2 : s.idx;
            ItemStack head = new ItemStack(s.bot != null ? s.bot.head : Material.PLAYER_HEAD);
            if (s.bot == null && head.getItemMeta() instanceof SkullMeta sm) {
                sm.setOwningPlayer(s.human());
                head.setItemMeta(sm);
            }
            // Each token starts at its own slot on START (tile 0), so tokens on the same tile do
            // not overlap.
            s.token = world.spawn(spot(0, s.idx), ItemDisplay.class, d -> {
                d.setItemStack(head);
                d.setPersistent(false);
                d.setBrightness(new Display.Brightness(15, 15));
                d.setTransformation(new Transformation(new Vector3f(0, 0.4f, 0), new Quaternionf(),
                        new Vector3f(0.9f, 0.9f, 0.9f), new Quaternionf()));
            });
            spawned.add(s.token);
        }
        Location anchor = new Location(world, ox + 23, baseY + 1, oz + 23);
        // A third die is created only for the speed-die variant; `roll` gives it the d3 value.
        for (int k = 0; k < (cfg.speedDie ? 3 : 2); k++) dice.add(new MagnateDice(world, anchor, 1.2f, spawned::add));
        // Shuffles all buyable tiles and deals the first two per seat round-robin. With 4 seats,
        // seat 0 gets the 1st and 5th shuffled tiles. If fewer tiles exist, dealing stops early.
        if (cfg.deal) {
            List<Integer> free = new ArrayList<>();
            for (int i = 0; i < 40; i++) if (buyable(i)) free.add(i);
            Collections.shuffle(free, rnd);
            for (int n = 0; n < 2 * seats.size() && n < free.size(); n++) owner[free.get(n)] = n % seats.size();
        }
        // Humans are spread evenly on a circle of radius 11 around the board centre, each turned
        // toward the centre.
        for (int k = 0; k < humans.size(); k++) {
            Player p = humans.get(k);
            double a = 2 * Math.PI * k / humans.size();
            p.teleport(faceCenter(new Location(world, ox + 23 + Math.cos(a) * 11, baseY + 1, oz + 23 + Math.sin(a) * 11)));
            MagnateHud.offer(p, cfg);
        }
    }

    /**
     * Returns null for an id with no seat, and `center` while the token is not yet spawned.
     */
    private Location tokenLoc(UUID id) {
        for (Seat s : seats) if (s.id.equals(id)) return s.token == null ? center : s.token.getLocation();
        return null;
    }

    private Location spot(int tile, int seat) {
        int[] r = rect(tile);
        // Up to eight tokens share a tile in a 4×2 grid. Column seat%4 shifts x by -1.2 to +1.2 in
        // 0.8 steps, and row seat/4 shifts z by ±0.55. Seat 5 sits at x -0.4, z +0.55 from the
        // tile centre.
        double cx = (r[0] + r[2] + 1) / 2.0 + (seat % 4 - 1.5) * 0.8, cz = (r[1] + r[3] + 1) / 2.0 + (seat / 4 - 0.5) * 1.1;
        return new Location(world, ox + cx, baseY + 1.05, oz + cz);
    }

    /**
     * Players with the HUD pack see the single solid die model; others see the block-built dice
     * instead. The two versions are always shown exclusively.
     */
    private void showDice(Player p) {
        boolean pack = MagnateHud.has(p);
        for (MagnateDice d : dice) {
            if (pack) p.showEntity(plugin, d.solid()); else p.hideEntity(plugin, d.solid());
            for (var e : d.blockParts()) if (pack) p.hideEntity(plugin, e); else p.showEntity(plugin, e);
        }
    }

    @Override
    protected void begin() {
        send(L.t("<gold>Режим: <white>") + cfg.mode.title() + L.t(" <gray>• мест: <white>") + seats.size()
                + L.t(" <gray>• на ход: <white>") + cfg.turnSeconds + L.t(" сек <gray>• партия: <white>") + timeLimit / 60
                + L.t(" мин") + (cfg.auction ? L.t(" <gray>• аукцион") : "") + (cfg.contracts ? L.t(" <gray>• сделки") : "")
                + (cfg.speedDie ? L.t(" <gray>• скоростной кубик") : "") + (cfg.teams() ? L.t(" <gray>• команды") : ""));
        send(L.t("<gray>Игроки: ") + seats.stream().map(s -> s.nm + (cfg.teams() ? " <dark_gray>(" + (s.team + 1) + ")" : ""))
                .collect(Collectors.joining("<gray>, ")) + L.t(" <gray>• у каждого ") + money(START_MONEY));
        if (cfg.deal) send(L.t("<gray>Компании розданы случайно: по две каждому"));
        for (Seat s : seats) {
            Player p = s.human();
            if (p == null) continue;
            // Bar 0 is the yellow header. Bars 1..n show one seat each, so a human has
            // seats.size()+1 bars, indexed by `hud`.
            for (int k = 0; k <= seats.size(); k++) s.bars.add(BossBar.bossBar(Component.empty(), 1f,
                    k == 0 ? BossBar.Color.YELLOW : BossBar.Color.WHITE, BossBar.Overlay.PROGRESS));
            hud(s, p);
        }
        startTurn();
    }

    // ------------------------------------------------------------------ helpers

    private static String money(long v) { return "{$" + v + "}"; }

    private String fmt(long v, Player viewer) { return MagnateMoney.fmt(v, MagnateMoney.rub(viewer), cfg != null && cfg.kilo); }

    @Override
    protected String decorate(String s, Player viewer) {
        // Strings without a token are returned as-is. `quoteReplacement` is needed because
        // formatted money may contain `$` or a backslash, which `appendReplacement` would
        // otherwise treat as group references.
        if (s == null || s.indexOf("{$") < 0) return s;
        Matcher m = MONEY.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(fmt(Long.parseLong(m.group(1)), viewer)));
        return m.appendTail(b).toString();
    }

    /** Game messages go to chat and into the viewer's short log, shown on the pack HUD card. */
    @Override
    protected void deliver(Player p, Component c) {
        // Every message is echoed into the seat's log with the plugin prefix removed. Entries are
        // cut to 40 characters and only the newest four are kept for the hint card.
        p.sendMessage(c);
        Seat s = seatOf(p.getUniqueId());
        if (s == null) return;
        String t = plain(c).replaceFirst("^\\[FunPack] ", "");
        s.log.addLast(t.length() > 40 ? t.substring(0, 40) : t);
        while (s.log.size() > 4) s.log.removeFirst();
    }

    private void tell(Seat s, String mm) {
        Player p = s.human();
        // Only humans get private messages; the text is decorated for that viewer so money shows
        // in their format.
        if (p != null) deliver(p, Fx.mm(Fx.prefix() + decorate(mm, p)));
    }

    private Seat seatOf(UUID id) {
        for (Seat s : seats) if (s.id.equals(id)) return s;
        return null;
    }

    private Seat cur() { return seats.get(turn); }

    /**
     * Unowned group tiles use the board's group colour and other tiles use white. A returned
     * "<red>" becomes "<color:red>", followed by the escaped tile name.
     */
    private String tname(int i) {
        int g = GROUP[i];
        String c = g >= 0 ? board.groupMini(g, GROUP_MM[g]) : "<white>";
        return "<color:" + c.substring(1, c.length() - 1) + ">" + Fx.esc(tiles.get(i).name()) + "</color>";
    }

    /**
     * Only streets, rails and utilities can be owned, bought, auctioned or dealt.
     */
    private boolean buyable(int i) {
        Kind k = tiles.get(i).kind();
        return k == Kind.STREET || k == Kind.RAIL || k == Kind.UTIL;
    }

    /**
     * True when the tile's owner is on seat `a`'s team; -1, meaning bank-owned, never counts.
     */
    private boolean side(Seat a, int seatIdx) { return seatIdx >= 0 && seats.get(seatIdx).team == a.team; }

    /**
     * A group counts as complete when the owner's team holds every tile of it, not just the seat
     * itself.
     */
    private boolean fullSet(int g, Seat o) {
        for (int i = 0; i < 40; i++) if (GROUP[i] == g && !side(o, owner[i])) return false;
        return true;
    }

    /**
     * Counts tiles of a kind held by the seat's whole team; rail and utility rent use it.
     */
    private int count(Seat o, Kind k) {
        int n = 0;
        for (int i = 0; i < 40; i++) if (tiles.get(i).kind() == k && side(o, owner[i])) n++;
        return n;
    }

    /**
     * Requires an owned tile. A rail uses row index (team rails − 1), clamped to 0..5: two rails
     * read r[1]. A utility multiplies the current dice sum by that entry. A street reads
     * r[branches], or r[0] doubled for a full set. The round multiplier is applied last: base 10,
     * full set, rentMul 0.5 → 10.
     */
    private long rentOf(int i) {
        Seat o = seats.get(owner[i]);
        int[] r = rent[i];
        if (r == null) return 0;
        long v = switch (tiles.get(i).kind()) {
            case RAIL -> r[Math.max(0, Math.min(5, count(o, Kind.RAIL) - 1))];
            case UTIL -> (long) (d1 + d2) * r[Math.max(0, Math.min(5, count(o, Kind.UTIL) - 1))];
            default -> branches[i] > 0 ? r[branches[i]] : r[0] * (fullSet(GROUP[i], o) ? 2L : 1L);
        };
        return Math.round(v * rentMul);
    }

    /**
     * Counts the seat's own cash, tile list prices and branch costs; teammates' holdings are not
     * included. Used for ranking, scores and the time-up winner.
     */
    private long capital(Seat s) {
        long c = s.money;
        for (int i = 0; i < 40; i++) if (owner[i] == s.idx) c += tiles.get(i).price() + (long) branches[i] * branchCost[i];
        return c;
    }

    /**
     * True only with late-game rules on and at least 45 minutes played; then START stops paying,
     * and rent tax applies when `rentTax` is also on.
     */
    private boolean late() { return cfg.lateGame && ticks / 20 >= LATE; }

    private void moveToken(Seat s) {
        if (s.token != null && s.token.isValid()) s.token.teleport(spot(s.pos, s.idx));
    }

    private void changed() { dirty = true; }

    /**
     * Building needs an owned street in a set the team completes, fewer than 5 branches and cash
     * for one branch. The bound check lets chat words with any number pass safely.
     */
    private boolean canBuild(Seat s, int i) {
        return i >= 0 && i < 40 && tiles.get(i).kind() == Kind.STREET && owner[i] == s.idx && fullSet(GROUP[i], s)
                && branches[i] < 5 && s.money >= branchCost[i];
    }

    /**
     * `cfg.sellPct` is a percentage: a branch cost of 100 at 50% refunds 50. `bankPrice` applies
     * the same rate to the tile's list price.
     */
    private long branchRefund(int i) { return (long) branchCost[i] * cfg.sellPct / 100; }

    private long bankPrice(int i) { return tiles.get(i).price() * cfg.sellPct / 100; }

    // ------------------------------------------------------------------ turns

    private void startTurn() {
        // Every turn opens in ROLL with no extra roll and no pending Mr Monopoly, and `changed()`
        // makes `tick` prompt the new actor.
        phase = Phase.ROLL;
        again = false;
        mr = false;
        Seat s = cur();
        send(L.t("<gold>▶ Ходит ") + s.nm + (s.jail > 0 ? L.t(" <gray>(в тюрьме)") : ""));
        changed();
    }

    /**
     * Skips bankrupt seats and starts a new round each time the index wraps to seat 0. Returns at
     * once after the game has ended.
     */
    private void nextTurn() {
        if (phase == Phase.OVER) return;
        cur().doubles = 0;
        do {
            turn = (turn + 1) % seats.size();
            if (turn == 0) newRound();
        } while (seats.get(turn).out);
        startTurn();
    }

    /**
     * The rent multiplier resets every round. With events on, one of five events fires every
     * `eventEvery` rounds. The tax event takes integer tenths: 155 becomes 140.
     */
    private void newRound() {
        round++;
        rentMul = 1;
        if (!cfg.events || round % cfg.eventEvery != 0) return;
        switch (rnd.nextInt(5)) {
            case 0 -> {
                for (Seat s : seats) if (!s.out) s.money += 100;
                send(L.t("<light_purple>Событие раунда: <white>дивиденды — все получают ") + money(100));
            }
            case 1 -> {
                for (Seat s : seats) if (!s.out) s.money -= s.money / 10;
                send(L.t("<light_purple>Событие раунда: <white>налоговая проверка — все отдают банку 10% денег"));
            }
            case 2 -> {
                for (Seat s : seats) {
                    if (s.out) continue;
                    long n = 0;
                    for (int i = 0; i < 40; i++) if (owner[i] == s.idx) n += branches[i];
                    // The repair bill is capped at the seat's cash, so this event never drives
                    // money below zero or into debt.
                    s.money -= Math.min(s.money, 25 * n);
                }
                send(L.t("<light_purple>Событие раунда: <white>ремонт — по ") + money(25) + L.t(" за каждый филиал"));
            }
            case 3 -> {
                rentMul = 2;
                send(L.t("<light_purple>Событие раунда: <white>ажиотаж — весь раунд аренда вдвое выше"));
            }
            default -> {
                rentMul = 0.5;
                send(L.t("<light_purple>Событие раунда: <white>кризис — весь раунд аренда вдвое ниже"));
            }
        }
    }

    /**
     * Dice are decided here before any animation. Each die's frames run from a random point above
     * the table down to its slot at x -1.6, 0 or 1.6. MOVE with non-null `frames` blocks actions
     * until `tick` finishes and calls `afterRoll`.
     */
    private void roll(Seat s) {
        d1 = 1 + rnd.nextInt(6);
        d2 = 1 + rnd.nextInt(6);
        d3 = cfg.speedDie ? 1 + rnd.nextInt(6) : 0;
        int[] v = {d1, d2, d3};
        frames = new ArrayList<>();
        frame = 0;
        for (int k = 0; k < dice.size(); k++) {
            Vector3f c0 = new Vector3f(-1.6f + 1.6f * k, 0, 0);
            frames.add(dice.get(k).plan(v[k], new Vector3f(c0.x + rnd.nextFloat() * 2 - 1, 5, 7), c0, rnd));
        }
        phase = Phase.MOVE;
        changed();
    }

    private String speedText() {
        // On the speed die, faces 1–3 add steps, 4–5 call Mr Monopoly and 6 calls the bus; 0 means
        // the variant is off.
        return d3 == 0 ? "" : d3 <= 3 ? " <gray>+ <white>" + d3 : d3 == 6 ? L.t(" <gray>+ <yellow>Автобус") : L.t(" <gray>+ <gold>Мистер Монополи");
    }

    private void afterRoll() {
        Seat s = cur();
        boolean dbl = d1 == d2;
        send(s.nm + L.t(" <gray>выбросил <white>") + d1 + " + " + d2 + speedText() + (dbl ? L.t(" <yellow>(дубль)") : ""));
        // A jailed seat leaves free on doubles. `jail` starts at 1, and each failed roll raises
        // it, so it stays through two failures and pays `FINE` on the third (4 > 3) before moving.
        // A jailed roll never grants an extra turn.
        if (s.jail > 0) {
            if (dbl) {
                s.jail = 0;
                send(s.nm + L.t(" <gray>выходит из тюрьмы по дублю"));
                move(s, d1 + d2);
            } else if (++s.jail > 3) {
                send(s.nm + L.t(" <gray>платит штраф ") + money(FINE) + L.t(" и выходит из тюрьмы"));
                charge(s, FINE, null, false, () -> { s.jail = 0; move(s, d1 + d2); });
            } else {
                send(s.nm + L.t(" <gray>остаётся в тюрьме"));
                nextTurn();
            }
            return;
        }
        again = dbl;
        // The third doubles in a row jails the seat without moving it and ends the turn.
        if (dbl && ++s.doubles >= 3) {
            send(s.nm + L.t(" <red>выбросил три дубля подряд — в тюрьму!"));
            toJail(s);
            nextTurn();
            return;
        }
        // Bus: the seat picks d1, d2 or their sum later through go1–go3.
        if (d3 == 6) {
            phase = Phase.BUS;
            changed();
            return;
        }
        mr = d3 == 4 || d3 == 5;
        // Faces 1–3 add to the walk: 2 + 5 with a 3 walks 10 tiles; faces 4–5 walk only the two
        // dice and set `mr`.
        move(s, d1 + d2 + (d3 > 0 && d3 <= 3 ? d3 : 0));
    }

    /**
     * `tick` walks the token one tile per step until `walk` reaches 0. A negative count walks
     * backward, as the "three back" card does. Zero lands at once.
     */
    private void move(Seat s, int steps) {
        phase = Phase.MOVE;
        walk = steps;
        changed();
        if (steps == 0) land(s);
    }

    private void step() {
        Seat s = cur();
        int dir = walk > 0 ? 1 : -1;
        // Adding 40 before the modulo keeps backward steps in range: from tile 0, one step back
        // reaches 39.
        s.pos = (s.pos + dir + 40) % 40;
        walk -= dir;
        moveToken(s);
        // Salary is paid only when a forward step reaches tile 0, whether passing or stopping
        // there.
        if (dir > 0 && s.pos == 0) {
            if (late()) send(s.nm + L.t(" <gray>проходит СТАРТ — в поздней игре без выплаты"));
            else {
                s.money += SALARY;
                send(s.nm + L.t(" <gray>проходит СТАРТ и получает ") + money(SALARY));
            }
        }
        if (walk == 0) land(s);
    }

    /**
     * Resolves the tile under the seat. Paths that wait for a choice or payment return early and
     * continue through `after` or `charge`'s continuation; the rest fall through to `landed()`.
     */
    private void land(Seat s) {
        int i = s.pos;
        Tile t = tiles.get(i);
        send(s.nm + L.t(" <gray>на клетке ") + tname(i));
        switch (t.kind()) {
            case STREET, RAIL, UTIL -> {
                if (owner[i] < 0) {
                    phase = Phase.BUY;
                    after = this::landed;
                    showCard(i);
                    changed();
                    return;
                }
                Seat o = seats.get(owner[i]);
                // No rent is due on one's own tile, a teammate's tile or a bankrupt owner's tile;
                // those cases fall out of the switch to `landed()`.
                if (o != s && !o.out && o.team != s.team) {
                    long r = rentOf(i);
                    send(s.nm + L.t(" <gray>платит аренду ") + money(r) + L.t(" <gray>игроку ") + o.nm);
                    charge(s, r, o, true, this::landed);
                    return;
                }
            }
            case TAX -> {
                send(s.nm + L.t(" <gray>платит налог ") + money(t.price()));
                charge(s, t.price(), null, false, this::landed);
                return;
            }
            case CHANCE -> { chance(s); return; }
            case GOJAIL -> { toJail(s); again = false; }
            case CASINO -> {
                if (cfg.portal) {
                    int to;
                    // The portal never drops the seat on itself or on go-to-jail; the new tile is
                    // resolved by a fresh `land` call.
                    do to = rnd.nextInt(40); while (to == 20 || to == 30);
                    s.pos = to;
                    moveToken(s);
                    send(s.nm + L.t(" <light_purple>уходит в портал и оказывается на клетке ") + tname(to));
                    land(s);
                } else {
                    phase = Phase.CASINO;
                    after = this::landed;
                    changed();
                }
                return;
            }
            default -> {}
        }
        landed();
    }

    /**
     * Runs after a tile is resolved. A pending Mr Monopoly move goes first; then an extra roll for
     * doubles, unless the seat is jailed; otherwise the turn passes.
     */
    private void landed() {
        Seat s = cur();
        if (phase == Phase.OVER) return;
        if (s.out) { nextTurn(); return; }
        if (mr) {
            mr = false;
            int to = -1;
            // Mr Monopoly first seeks the nearest unowned buyable tile ahead, wrapping the board.
            // Only if none exists does the next loop pick the nearest tile held by another team.
            // The move is forward and never 0 steps.
            for (int k = 1; k < 40 && to < 0; k++) if (buyable((s.pos + k) % 40) && owner[(s.pos + k) % 40] < 0) to = (s.pos + k) % 40;
            for (int k = 1; k < 40 && to < 0; k++) {
                int j = (s.pos + k) % 40;
                if (buyable(j) && owner[j] >= 0 && seats.get(owner[j]).team != s.team) to = j;
            }
            if (to >= 0) {
                send(L.t("<gold>Мистер Монополи <gray>ведёт ") + s.nm + L.t(" <gray>к клетке ") + tname(to));
                move(s, (to - s.pos + 40) % 40);
                return;
            }
        }
        if (again && s.jail == 0) {
            again = false;
            phase = Phase.ROLL;
            send(s.nm + L.t(" <yellow>выбросил дубль и ходит ещё раз"));
            changed();
            return;
        }
        nextTurn();
    }

    /**
     * Jailing cancels both an extra roll and Mr Monopoly. The token jumps straight to tile 10
     * without walking, so START is not paid.
     */
    private void toJail(Seat s) {
        s.pos = 10;
        s.jail = 1;
        s.doubles = 0;
        again = mr = false;
        moveToken(s);
        send(s.nm + L.t(" <red>отправляется в тюрьму"));
    }

    private void chance(Seat s) {
        // Nine outcomes, each equally likely; `text[c]` matches the case below with the same
        // index.
        int c = rnd.nextInt(9);
        String[] text = {L.t("банк платит дивиденды"), L.t("выигрыш в лотерею"), L.t("штраф за превышение скорости"),
                L.t("оплата лечения"), L.t("отправляйтесь на СТАРТ"), L.t("карточка «Выйти из тюрьмы»"),
                L.t("отправляйтесь в тюрьму"), L.t("вернитесь на три клетки назад"), L.t("ремонт: по ") + money(25) + L.t(" за каждый филиал")};
        send(s.nm + L.t(" <gray>тянет «Шанс»: <white>") + text[c]);
        switch (c) {
            case 0 -> { s.money += 50; landed(); }
            case 1 -> { s.money += 100; landed(); }
            case 2 -> charge(s, 15, null, false, this::landed);
            case 3 -> charge(s, 100, null, false, this::landed);
            case 4 -> {
                // Jumps to START without walking, so `step()` pays nothing. Salary is added here
                // instead, except in the late game.
                s.pos = 0;
                moveToken(s);
                if (!late()) s.money += SALARY;
                landed();
            }
            case 5 -> { s.cards++; landed(); }
            case 6 -> { toJail(s); landed(); }
            // Walks back three tiles; the tile reached is resolved by `land`, which can charge
            // rent or offer a purchase.
            case 7 -> move(s, -3);
            default -> {
                long n = 0;
                for (int i = 0; i < 40; i++) if (owner[i] == s.idx) n += branches[i];
                charge(s, 25 * n, null, false, this::landed);
            }
        }
    }

    /** Takes a payment; a seat short of money falls into debt and must raise it before {@code then} runs. */
    private void charge(Seat s, long amount, Seat to, boolean isRent, Runnable then) {
        // Zero or negative amounts, such as a repair bill with no branches, continue immediately.
        // When cash covers the amount it is paid at once. Otherwise the turn waits in DEBT, and
        // the stored continuation credits the creditor only once `settle` collects the full debt.
        if (amount <= 0) { then.run(); return; }
        if (s.money >= amount) {
            s.money -= amount;
            if (to != null) receive(to, amount, isRent);
            then.run();
            return;
        }
        phase = Phase.DEBT;
        debt = amount;
        creditor = to;
        after = isRent ? () -> { receive(to, amount, true); then.run(); } : () -> { if (to != null) receive(to, amount, false); then.run(); };
        send(s.nm + L.t(" <red>не хватает денег: долг ") + money(amount) + L.t(" <gray>— продай филиалы, заключи сделку или объяви банкротство"));
        changed();
    }

    private void receive(Seat to, long amount, boolean isRent) {
        long got = amount;
        // Late-game rent tax keeps 10% for the bank: 250 rent credits 225. Only rent counts toward
        // the seat's rent stat.
        if (isRent && cfg.rentTax && late()) {
            got = amount - amount / 10;
            send(L.t("<gray>Налог на аренду: банк забирает ") + money(amount - got));
        }
        to.money += got;
        if (isRent) to.rent += (int) got;
    }

    private void settle() {
        Seat s = cur();
        // Called after every sale or trade; does nothing unless the current seat is in DEBT and
        // can now cover it. The phase moves to MOVE before the continuation runs, so the
        // continuation can set a new phase.
        if (phase != Phase.DEBT || s.money < debt) return;
        s.money -= debt;
        send(s.nm + L.t(" <green>расплатился с долгом ") + money(debt));
        phase = Phase.MOVE;
        Runnable a = after;
        after = null;
        creditor = null;
        a.run();
    }

    /**
     * With an active creditor, tiles pass to it with their branches. Otherwise they return to the
     * bank and lose their branches. Remaining cash goes to the creditor, the token is removed and
     * trades involving the seat are dropped.
     */
    private void bankrupt(Seat s, Seat to) {
        if (s.out) return;
        s.out = true;
        for (int i = 0; i < 40; i++) {
            if (owner[i] != s.idx) continue;
            if (to != null && !to.out) owner[i] = to.idx;
            else { owner[i] = -1; branches[i] = 0; }
        }
        if (to != null && s.money > 0) to.money += s.money;
        s.money = 0;
        if (s.token != null) s.token.remove();
        send(L.t("<dark_red>☠ ") + s.nm + L.t(" <red>банкрот") + (to != null ? L.t(" <gray>— всё имущество переходит к ") + to.nm : ""));
        if (offer != null && (offer.from == s || offer.to == s)) offer = null;
        if (draft != null && (draft.from == s || draft.to == s)) draft = null;
        // If only one team is left the game ends here and no turn bookkeeping follows.
        if (checkEnd()) return;
        // Removing a bidder before `aIdx` shifts the list, so the index is stepped back to keep
        // pointing at the same next bidder. `auctionNext` may then close the auction.
        if (phase == Phase.AUCTION) {
            int k = bidders.indexOf(s);
            if (k >= 0) {
                bidders.remove(k);
                if (k < aIdx) aIdx--;
                auctionNext(true);
            }
            if (aLead == s) aLead = null;
        }
        // A bankrupt current seat abandons any animation, walk, continuation or auction and hands
        // the turn on.
        if (s == cur()) {
            phase = Phase.ROLL;
            frames = null;
            walk = 0;
            after = null;
            if (aTile >= 0) { aTile = -1; bidders.clear(); }
            nextTurn();
        }
        changed();
    }

    /**
     * Ends the game when at most one team still has an active seat. Winners are all seats of that
     * team, bankrupt teammates included. With no active seat, t is -1, no seat matches and the
     * winner list is empty.
     */
    private boolean checkEnd() {
        TreeSet<Integer> sides = new TreeSet<>();
        for (Seat s : seats) if (!s.out) sides.add(s.team);
        if (sides.size() > 1) return false;
        int t = sides.isEmpty() ? -1 : sides.first();
        end(seats.stream().filter(s -> s.team == t).collect(Collectors.toList()));
        return true;
    }

    @Override
    protected void timeUp() {
        // Capital is summed per team over active seats. Every active seat whose team ties the best
        // total wins.
        Map<Integer, Long> cap = new HashMap<>();
        for (Seat s : seats) if (!s.out) cap.merge(s.team, capital(s), Long::sum);
        long best = cap.values().stream().max(Long::compare).orElse(0L);
        send(L.t("<gold>Время вышло — побеждает самый большой капитал"));
        end(seats.stream().filter(s -> !s.out && cap.get(s.team) == best).collect(Collectors.toList()));
    }

    private void end(List<Seat> win) {
        phase = Phase.OVER;
        winSeats = win;
        List<Seat> order = new ArrayList<>(seats);
        // Bankrupt seats sort as -1, so they always rank below every active seat.
        order.sort(Comparator.comparingLong((Seat s) -> s.out ? -1 : capital(s)).reversed());
        send(L.t("<gold><bold>Итоги «Магната»:"));
        for (int k = 0; k < order.size(); k++) {
            Seat s = order.get(k);
            send("<yellow>" + (k + 1) + ". " + s.nm + " <gray>— " + (s.out ? L.t("<red>банкрот") : L.t("капитал <gold>") + money(capital(s))));
        }
        Stats st = plugin.stats();
        List<Player> won = new ArrayList<>();
        // Stats and scores go to humans only. Capital is clamped to the int range before storing.
        for (Seat s : seats) {
            Player p = s.human();
            if (p == null) continue;
            scores.put(s.id, (int) Math.min(Integer.MAX_VALUE, s.out ? 0 : capital(s)));
            st.add(p, Stats.Key.MAGNATE_PLAYED, 1);
            st.max(p, Stats.Key.MAGNATE_BEST, (int) Math.min(Integer.MAX_VALUE, capital(s)));
            if (s.rent > 0) st.add(p, Stats.Key.MAGNATE_RENT, s.rent);
            if (win.contains(s)) {
                st.add(p, Stats.Key.MAGNATE_WON, 1);
                won.add(p);
            }
        }
        if (cfg.podium) podium(order);
        finish(won);
    }

    /**
     * Builds columns 3, 2 and 1 blocks high at the centre, left and right for the top three.
     * Tokens stand on top, and their humans are placed two blocks in front, facing the centre.
     */
    private void podium(List<Seat> order) {
        Material[] m = {Material.GOLD_BLOCK, Material.IRON_BLOCK, Material.ORANGE_TERRACOTTA};
        int[] dx = {0, -2, 2};
        for (int k = 0; k < Math.min(3, order.size()); k++) {
            Seat s = order.get(k);
            for (int y = 1; y <= 3 - k; y++) arena.set(world.getBlockAt(ox + 23 + dx[k], baseY + y, oz + 23), m[k]);
            if (s.out || s.token == null || !s.token.isValid()) continue;
            s.token.teleport(new Location(world, ox + 23.5 + dx[k], baseY + 4 - k, oz + 23.5));
            Player p = s.human();
            if (p != null) p.teleport(faceCenter(new Location(world, ox + 23.5 + dx[k], baseY + 4 - k, oz + 21.5)));
        }
    }

    @Override
    protected String winnersLabel(Collection<Player> winners) {
        return winSeats.isEmpty() ? L.t("никто") : winSeats.stream().map(s -> Fx.esc(s.name)).collect(Collectors.joining(", "));
    }

    @Override
    protected int finishDelay() { return cfg != null && cfg.podium ? 200 : 100; }

    // ------------------------------------------------------------------ buying, auction, trades

    private void buy(Seat s) {
        // The price is always that of the seat's current tile, which is the tile that opened BUY.
        // A short seat stays in BUY and may still choose the auction.
        int i = s.pos;
        long price = tiles.get(i).price();
        if (s.money < price) {
            tell(s, L.t("<red>Не хватает денег"));
            return;
        }
        s.money -= price;
        owner[i] = s.idx;
        send(s.nm + L.t(" <green>покупает ") + tname(i) + L.t(" <gray>за ") + money(price));
        next();
    }

    private void next() {
        // `after` is cleared before it runs, so the continuation may store a new one without it
        // being lost.
        Runnable a = after;
        after = null;
        phase = Phase.MOVE;
        changed();
        if (a != null) a.run(); else landed();
    }

    private void decline(Seat s) {
        int i = s.pos;
        if (!cfg.auction) {
            send(s.nm + L.t(" <gray>отказывается покупать ") + tname(i));
            next();
            return;
        }
        // Bidders are active seats in table order, starting with the seat after the decliner; the
        // decliner never bids. With nobody to bid, the turn simply continues.
        bidders.clear();
        for (int k = 1; k < seats.size(); k++) {
            Seat b = seats.get((s.idx + k) % seats.size());
            if (!b.out) bidders.add(b);
        }
        if (bidders.isEmpty()) { next(); return; }
        aTile = i;
        aBid = 0;
        aLead = null;
        aIdx = 0;
        phase = Phase.AUCTION;
        send(L.t("<yellow>Аукцион: ") + tname(i) + L.t(" <gray>— первая ставка ") + money(nextBid()));
        changed();
    }

    private long nextBid() {
        // Integer division. The opening bid is half the price rounded down to 10, at least 10:
        // price 200 opens at 100, price 60 at 30. Each raise is a tenth, at least 10: +20 at 200,
        // +10 at 60.
        long p = tiles.get(aTile).price(), step = Math.max(10, p / 100 * 10);
        return aLead == null ? Math.max(10, p / 20 * 10) : aBid + step;
    }

    private void bid(Seat s) {
        long v = nextBid();
        // A bid the seat cannot afford is ignored; the same bidder stays on the clock and may pass
        // or time out.
        if (s.money < v) return;
        aBid = v;
        aLead = s;
        send(s.nm + L.t(" <gray>ставит ") + money(v));
        aIdx++;
        auctionNext(false);
    }

    private void pass(Seat s) {
        bidders.remove(s);
        send(s.nm + L.t(" <gray>пасует"));
        auctionNext(true);
    }

    /**
     * The auction closes when nobody is left or only the leader remains. The leader pays the bid
     * and takes the tile, or the bank keeps it. Otherwise `aIdx` wraps into the current list.
     */
    private void auctionNext(boolean removed) {
        if (phase != Phase.AUCTION) return;
        if (bidders.isEmpty() || bidders.size() == 1 && bidders.get(0) == aLead) {
            if (aLead != null) {
                aLead.money -= aBid;
                owner[aTile] = aLead.idx;
                send(tname(aTile) + L.t(" <green>уходит с аукциона к ") + aLead.nm + L.t(" <gray>за ") + money(aBid));
            } else send(L.t("<gray>Никто не купил ") + tname(aTile));
            aTile = -1;
            bidders.clear();
            next();
            return;
        }
        // After a pass, later bidders shift down, so the same index already points at the next
        // one.
        aIdx %= bidders.size();
        changed();
    }

    /**
     * Sums list prices only; the bot's trade choice compares these sums.
     */
    private long value(TreeSet<Integer> set) {
        long v = 0;
        for (int i : set) v += tiles.get(i).price();
        return v;
    }

    /**
     * Chat words build the draft. "trade" starts a new one, and pN picks partner N and clears
     * `take`. tN toggles tile N: in `give` if the seat owns it, in `take` if the partner does, and
     * a tile of another owner sets the partner when none is chosen. Tiles with branches are
     * refused, and every accepted word redraws the draft.
     */
    private void tradeWord(Seat s, String w) {
        if (!cfg.contracts) return;
        if (w.equals("trade")) { draft = new Trade(s); showTrade(s); return; }
        if (draft == null || draft.from != s) return;
        int n;
        if (w.equals("cancel")) { draft = null; tell(s, L.t("<gray>Сделка отменена")); return; }
        if (w.equals("cash+")) draft.cash += 50;
        else if (w.equals("cash-")) draft.cash -= 50;
        else if ((n = num(w, "p")) >= 0 && n < seats.size() && seats.get(n) != s && !seats.get(n).out) {
            draft.to = seats.get(n);
            draft.take.clear();
        } else if ((n = num(w, "t")) >= 0 && n < 40 && owner[n] >= 0 && branches[n] == 0) {
            Seat o = seats.get(owner[n]);
            if (o == s) { if (!draft.give.remove(n)) draft.give.add(n); }
            else if (!o.out && (draft.to == null || draft.to == o)) {
                draft.to = o;
                if (!draft.take.remove(n)) draft.take.add(n);
            }
        } else if (w.equals("offer") && draft.to != null && (draft.cash != 0 || !draft.give.isEmpty() || !draft.take.isEmpty())) {
            offer = draft;
            draft = null;
            send(s.nm + L.t(" <aqua>предлагает сделку игроку ") + offer.to.nm + ": " + tradeText(offer));
            changed();
            return;
        } else return;
        showTrade(s);
    }

    private String tradeText(Trade t) {
        String give = t.give.stream().map(this::tname).collect(Collectors.joining(", "));
        String take = t.take.stream().map(this::tname).collect(Collectors.joining(", "));
        if (t.cash > 0) give += (give.isEmpty() ? "" : ", ") + money(t.cash);
        if (t.cash < 0) take += (take.isEmpty() ? "" : ", ") + money(-t.cash);
        return L.t("<gray>отдаёт ") + (give.isEmpty() ? "—" : give) + L.t(" <gray>за ") + (take.isEmpty() ? "—" : take);
    }

    /**
     * Everything is checked again at answer time, since money, owners and branches may have
     * changed since the offer. Any failed check counts as a refusal.
     */
    private void answer(boolean yes) {
        Trade t = offer;
        offer = null;
        changed();
        boolean ok = yes && (t.cash <= 0 || t.from.money >= t.cash) && (t.cash >= 0 || t.to.money >= -t.cash);
        for (int i : t.give) ok &= owner[i] == t.from.idx && branches[i] == 0;
        for (int i : t.take) ok &= owner[i] == t.to.idx && branches[i] == 0;
        if (!ok) {
            send(t.to.nm + L.t(" <red>отклоняет сделку"));
            return;
        }
        for (int i : t.give) owner[i] = t.to.idx;
        for (int i : t.take) owner[i] = t.from.idx;
        t.from.money -= t.cash;
        t.to.money += t.cash;
        send(t.to.nm + L.t(" <green>принимает сделку с ") + t.from.nm);
        // A trade may bring in the cash a debtor needs, so the pending debt is retried.
        settle();
    }

    /**
     * Reads a one- or two-digit number after the prefix, otherwise -1. "t12" with prefix "t" gives
     * 12; "t123" gives -1; "trade" gives -1 because 'r' is not a digit.
     */
    private static int num(String w, String prefix) {
        if (!w.startsWith(prefix) || w.length() == prefix.length() || w.length() > prefix.length() + 2) return -1;
        for (int k = prefix.length(); k < w.length(); k++) if (!Character.isDigit(w.charAt(k))) return -1;
        return Integer.parseInt(w.substring(prefix.length()));
    }

    // ------------------------------------------------------------------ words

    /** One word from a chat button (/fun m word). */
    public void chatAction(Player p, String word) {
        Seat s = seatOf(p.getUniqueId());
        if (s == null || !isLive() || phase == Phase.OVER) return;
        switch (word) {
            case "hud" -> {
                boolean on = MagnateHud.toggle(p);
                s.pack = null;
                tell(s, on ? L.t("<green>Панели Магната включены") : L.t("<gray>Панели Магната выключены — текст в чате"));
                s.shownBar = "";
                hud(s, p);
            }
            case "menu" -> table(s, p);
            case "rules" -> rules(s);
            case "hint" -> hint(s, p);
            case "props" -> props(s);
            default -> { if (!s.out) act(s, word); }
        }
    }

    /**
     * Decides who may act now. Nobody may act while dice animate or a token walks. A pending offer
     * belongs to its recipient before any phase. In an auction the bidder at `aIdx` acts,
     * otherwise the current seat.
     */
    private Seat actor() {
        if (phase == Phase.OVER || phase == Phase.MOVE || frames != null) return null;
        if (offer != null) return offer.to;
        if (phase == Phase.AUCTION) return bidders.isEmpty() ? null : bidders.get(aIdx);
        return cur();
    }

    private void act(Seat s, String w) {
        // Words from anyone but the actor are ignored, so stale buttons and timed-out players
        // cannot act out of turn.
        if (s != actor()) return;
        int n;
        if (offer != null) {
            if (w.equals("accept") || w.equals("decline")) answer(w.equals("accept"));
            return;
        }
        switch (phase) {
            case AUCTION -> {
                if (w.equals("bid")) bid(s);
                else if (w.equals("pass")) pass(s);
            }
            case BUY -> {
                if (w.equals("buy")) buy(s);
                else if (w.equals("auction")) decline(s);
            }
            case CASINO -> {
                if (w.equals("skip")) { send(s.nm + L.t(" <gray>проходит мимо казино")); next(); }
                else if (w.equals("bet") && s.money >= STAKE) {
                    int r = 1 + rnd.nextInt(6);
                    s.money -= STAKE;
                    if (r >= 5) s.money += 3L * STAKE;
                    send(s.nm + L.t(" <gray>ставит в казино ") + money(STAKE) + L.t(" и выбрасывает <white>") + r
                            + (r >= 5 ? L.t(" <green>— выигрыш ") + money(3L * STAKE) : L.t(" <red>— проигрыш")));
                    next();
                }
            }
            case BUS -> {
                // go1 walks d1, go2 d2 and go3 their sum; other numbers are ignored.
                if ((n = num(w, "go")) >= 1 && n <= 3) move(s, n == 1 ? d1 : n == 2 ? d2 : d1 + d2);
            }
            case ROLL, DEBT -> {
                // In ROLL, bankruptcy has no creditor; in DEBT, assets go to whoever was owed.
                // Selling branches or tiles works in both phases and retries the debt; rolling,
                // jail options and building need ROLL.
                boolean roll = phase == Phase.ROLL;
                if (w.equals("bankrupt")) bankrupt(s, roll ? null : creditor);
                else if (roll && w.equals("roll")) roll(s);
                else if (roll && w.equals("jailpay") && s.jail > 0 && s.money >= FINE) {
                    s.money -= FINE;
                    s.jail = 0;
                    send(s.nm + L.t(" <gray>платит ") + money(FINE) + L.t(" и выходит из тюрьмы"));
                    changed();
                } else if (roll && w.equals("jailcard") && s.jail > 0 && s.cards > 0) {
                    s.cards--;
                    s.jail = 0;
                    send(s.nm + L.t(" <gray>выходит из тюрьмы по карточке"));
                    changed();
                } else if (roll && (n = num(w, "build")) >= 0 && canBuild(s, n)) {
                    s.money -= branchCost[n];
                    branches[n]++;
                    send(s.nm + L.t(" <gray>строит филиал на ") + tname(n) + " <white>(" + branches[n] + ")");
                    changed();
                } else if ((n = num(w, "sell")) >= 0 && n < 40 && owner[n] == s.idx && branches[n] > 0) {
                    branches[n]--;
                    s.money += branchRefund(n);
                    send(s.nm + L.t(" <gray>продаёт филиал на ") + tname(n) + L.t(" за ") + money(branchRefund(n)));
                    changed();
                    settle();
                } else if (cfg.bankSell && (n = num(w, "bank")) >= 0 && n < 40 && owner[n] == s.idx && branches[n] == 0) {
                    owner[n] = -1;
                    s.money += bankPrice(n);
                    send(s.nm + L.t(" <gray>продаёт банку ") + tname(n) + L.t(" за ") + money(bankPrice(n)));
                    changed();
                    settle();
                } else tradeWord(s, w);
            }
            default -> {}
        }
    }

    // ------------------------------------------------------------------ bots

    private void botAct(Seat s) {
        if (offer != null) {
            Trade t = offer;
            long gain = value(t.give) + Math.max(0, t.cash), loss = value(t.take) + Math.max(0, -t.cash);
            act(s, gain > 0 && gain >= loss * 5 / 4 ? "accept" : "decline");
            return;
        }
        switch (phase) {
            case AUCTION -> {
                long v = nextBid(), p = tiles.get(aTile).price();
                boolean want = GROUP[aTile] >= 0 && hasInGroup(s, GROUP[aTile]);
                // Bids up to the list price, or 130% when the bot already holds a tile of that
                // colour group, and only while 150 would remain.
                act(s, v <= p * (want ? 13 : 10) / 10 && s.money - v >= 150 ? "bid" : "pass");
            }
            case BUY -> act(s, s.money - tiles.get(s.pos).price() >= 100 ? "buy" : "auction");
            case CASINO -> act(s, "skip");
            case BUS -> act(s, "go3");
            // In debt the bot sells branches one at a time, then whole tiles to the bank if
            // allowed, and declares bankruptcy last. Each sale retries the debt through `settle`.
            case DEBT -> {
                for (int i = 0; i < 40; i++) if (owner[i] == s.idx && branches[i] > 0) { act(s, "sell" + i); return; }
                if (cfg.bankSell) for (int i = 0; i < 40; i++) if (owner[i] == s.idx) { act(s, "bank" + i); return; }
                act(s, "bankrupt");
            }
            case ROLL -> {
                // Builds only while 300 would remain after the branch cost; then leaves jail by
                // card, or by fine when holding at least 400, and otherwise rolls.
                for (int i = 0; i < 40; i++) if (canBuild(s, i) && s.money - branchCost[i] >= 300) { act(s, "build" + i); return; }
                if (s.jail > 0 && s.cards > 0) act(s, "jailcard");
                else if (s.jail > 0 && s.money >= 400) act(s, "jailpay");
                else act(s, "roll");
            }
            default -> {}
        }
    }

    private boolean hasInGroup(Seat s, int g) {
        for (int i = 0; i < 40; i++) if (GROUP[i] == g && owner[i] == s.idx) return true;
        return false;
    }

    // ------------------------------------------------------------------ loop

    @Override
    protected void tick() {
        if (phase == Phase.OVER) return;
        if (frames != null) {
            boolean more = false;
            for (int k = 0; k < frames.size(); k++) {
                List<MagnateDice.Frame> f = frames.get(k);
                // Shorter frame lists hold their last pose until the longest die has finished.
                MagnateDice.Frame fr = f.get(Math.min(frame, f.size() - 1));
                dice.get(k).pose(fr.center(), fr.rot(), 1);
                more |= frame + 1 < f.size();
            }
            frame++;
            if (!more) { frames = null; afterRoll(); }
            return;
        }
        if (walk != 0) {
            if (ticks % (cfg.quick() ? 2 : 3) == 0) step();
            return;
        }
        if (dirty) prompt();
        Seat a = actor();
        if (a == null) return;
        if (a.bot != null) {
            if (--botWait <= 0) botAct(a);
        } else if (--timer <= 0) {
            tell(a, L.t("<gray>Время на решение вышло"));
            // On timeout a human takes the passive choice for the phase: decline, auction, pass,
            // bankrupt, skip, full bus move or roll.
            act(a, offer != null ? "decline" : switch (phase) {
                case BUY -> "auction";
                case AUCTION -> "pass";
                case DEBT -> "bankrupt";
                case CASINO -> "skip";
                case BUS -> "go3";
                default -> "roll";
            });
        }
    }

    @Override
    protected void second() {
        if (phase == Phase.OVER) return;
        // The late-game notice is sent once, on the first second `late()` becomes true.
        if (cfg.lateGame && !lateSaid && late()) {
            lateSaid = true;
            send(L.t("<gold>Поздняя игра: <white>за СТАРТ больше не платят") + (cfg.rentTax ? L.t(", банк берёт 10% с аренды") : ""));
        }
        for (Seat s : seats) {
            Player p = s.human();
            if (p == null) continue;
            // When a player toggles the pack, dice visibility and hotbar models are switched to
            // match.
            if (!Boolean.valueOf(MagnateHud.has(p)).equals(s.pack)) {
                s.pack = MagnateHud.has(p);
                showDice(p);
                hotbar(p, buttons(s));
            }
            hud(s, p);
        }
    }

    /**
     * Runs once per change of state. Timers reset: a third of the turn time in auctions, never
     * under 10 seconds, and 10 or 20 ticks of bot delay. The actor gets a chat line of clickable
     * buttons and a sound; everyone's hotbar and HUD refresh.
     */
    private void prompt() {
        dirty = false;
        Seat a = actor();
        timer = 20 * (phase == Phase.AUCTION ? Math.max(10, cfg.turnSeconds / 3) : cfg.turnSeconds);
        botWait = cfg.quick() ? 10 : 20;
        for (Seat s : seats) {
            Player p = s.human();
            if (p == null) continue;
            List<String[]> bs = buttons(s);
            if (s == a) {
                StringBuilder line = new StringBuilder(status(s) + "\n");
                for (String[] b : bs) line.append("<click:run_command:'/fun m ").append(b[0]).append("'>").append(b[1]).append("</click> ");
                tell(s, line.toString());
                Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.3f);
            }
            hotbar(p, bs);
            s.shownBar = "";
            hud(s, p);
        }
    }

    /**
     * Action buttons go only to the actor; the four info buttons are added for everyone.
     * Bankruptcy is offered in ROLL and DEBT while no offer is pending.
     */
    private List<String[]> buttons(Seat s) {
        List<String[]> b = new ArrayList<>();
        if (s == actor()) {
            if (offer != null) {
                b.add(new String[]{"accept", L.t("<green>[Принять]")});
                b.add(new String[]{"decline", L.t("<red>[Отказать]")});
            } else switch (phase) {
                case ROLL -> {
                    b.add(new String[]{"roll", L.t("<green>[Бросить кубики]")});
                    if (s.jail > 0) b.add(new String[]{"jailpay", L.t("<gold>[Заплатить ") + money(FINE) + "]"});
                    if (s.jail > 0 && s.cards > 0) b.add(new String[]{"jailcard", L.t("<aqua>[Карточка]")});
                    if (cfg.contracts) b.add(new String[]{"trade", L.t("<aqua>[Сделка]")});
                }
                case BUY -> {
                    b.add(new String[]{"buy", L.t("<green>[Купить за ") + money(tiles.get(s.pos).price()) + "]"});
                    b.add(new String[]{"auction", cfg.auction ? L.t("<yellow>[На аукцион]") : L.t("<yellow>[Отказаться]")});
                }
                case AUCTION -> {
                    b.add(new String[]{"bid", L.t("<green>[Ставка ") + money(nextBid()) + "]"});
                    b.add(new String[]{"pass", L.t("<red>[Пас]")});
                }
                case DEBT -> { if (cfg.contracts) b.add(new String[]{"trade", L.t("<aqua>[Сделка]")}); }
                case CASINO -> {
                    b.add(new String[]{"bet", L.t("<gold>[Сыграть на ") + money(STAKE) + "]"});
                    b.add(new String[]{"skip", L.t("<gray>[Пропустить]")});
                }
                case BUS -> {
                    b.add(new String[]{"go1", L.t("<yellow>[Идти на ") + d1 + "]"});
                    b.add(new String[]{"go2", L.t("<yellow>[Идти на ") + d2 + "]"});
                    b.add(new String[]{"go3", L.t("<yellow>[Идти на ") + (d1 + d2) + "]"});
                }
                default -> {}
            }
            if (offer == null && (phase == Phase.ROLL || phase == Phase.DEBT)) b.add(new String[]{"bankrupt", L.t("<red>[Банкрот]")});
        }
        b.add(new String[]{"props", L.t("<gray>[Компании]")});
        b.add(new String[]{"menu", L.t("<gray>[Игроки]")});
        b.add(new String[]{"rules", L.t("<gray>[Правила]")});
        b.add(new String[]{"hint", L.t("<gray>[?]")});
        return b;
    }

    /**
     * Only the first nine buttons fit the hotbar; unused slots are emptied. Each item carries its
     * action word under `KEY`.
     */
    private void hotbar(Player p, List<String[]> bs) {
        boolean pack = MagnateHud.has(p);
        for (int k = 0; k < 9; k++) {
            if (k >= bs.size()) { p.getInventory().setItem(k, null); continue; }
            String[] b = bs.get(k);
            ItemStack it = new ItemStack(Material.PAPER);
            ItemMeta m = it.getItemMeta();
            m.displayName(Fx.mm(decorate(b[1], p)).decoration(TextDecoration.ITALIC, false));
            m.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, b[0]);
            NamespacedKey model = MagnateHud.buttonModel(b[0]);
            if (pack && model != null) m.setItemModel(model);
            it.setItemMeta(m);
            p.getInventory().setItem(k, it);
        }
    }

    @Override
    protected void onInteract(PlayerInteractEvent e) {
        ItemStack it = e.getItem();
        if (it == null || !it.hasItemMeta()) return;
        String w = it.getItemMeta().getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
        if (w == null) return;
        // Only tagged button items are consumed; other interactions pass through to the base game.
        e.setCancelled(true);
        chatAction(e.getPlayer(), w);
    }

    // ------------------------------------------------------------------ display

    private MagnateHud.Panel panel(Seat v) {
        // Non-actors always see the waiting panel. A pending offer shows the trade panel before
        // any phase panel.
        if (v != actor()) return MagnateHud.Panel.WAIT;
        if (offer != null) return MagnateHud.Panel.TRADE;
        return switch (phase) {
            case BUY -> MagnateHud.Panel.BUY;
            case AUCTION -> MagnateHud.Panel.AUCTION;
            case DEBT -> MagnateHud.Panel.DEBT;
            default -> MagnateHud.Panel.TURN;
        };
    }

    /** What the viewer should do now, or whom they wait for (MiniMessage with money tokens). */
    private String status(Seat v) {
        Seat a = actor();
        if (phase == Phase.OVER) return L.t("<gold>Игра окончена");
        if (a == null) return L.t("<gray>Ходит ") + cur().nm;
        if (v != a) return L.t("<gray>Ждём: ") + a.nm + (offer != null ? L.t(" <gray>(сделка)") : phase == Phase.AUCTION ? L.t(" <gray>(аукцион)") : "");
        if (offer != null) return L.t("<aqua>Тебе предлагают сделку: ") + tradeText(offer);
        return switch (phase) {
            case BUY -> L.t("<green>Купить ") + tname(v.pos) + L.t(" <green>за ") + money(tiles.get(v.pos).price()) + "?";
            case AUCTION -> L.t("<yellow>Аукцион ") + tname(aTile) + L.t(" <yellow>— ставка ") + money(nextBid()) + "?";
            case DEBT -> L.t("<red>Долг ") + money(debt) + L.t(" <red>— продай филиалы, заключи сделку или объяви банкротство");
            case CASINO -> L.t("<gold>Казино: ставка ") + money(STAKE) + L.t(", 5 или 6 на кубике утраивают её");
            case BUS -> L.t("<yellow>Автобус: выбери, на сколько клеток идти");
            default -> v.jail > 0 ? L.t("<gold>Ты в тюрьме: заплати, используй карточку или выбрось дубль")
                    : L.t("<green>Твой ход — брось кубики");
        };
    }

    /**
     * Bar 0 shows time, round and who acts; bars 1..n show each seat's money card and are hidden
     * without the pack. The action bar is resent when its text changes or on every third call;
     * since `second` calls this once a second, that is about every three seconds.
     */
    private void hud(Seat s, Player p) {
        boolean pack = MagnateHud.has(p);
        Seat a = actor() != null ? actor() : cur();
        String time = fmt(timeLeft());
        String topPlain = name() + " • " + time + L.t(" • раунд ") + round + " • " + a.name;
        if (!s.bars.isEmpty()) {
            BossBar top = s.bars.get(0);
            top.name(pack ? MagnateHud.top(Component.text(topPlain), topPlain)
                    : Fx.mm(decorate(L.t("<gold><bold>Магнат</bold> <gray>• <white>") + time + L.t(" <gray>• раунд <white>") + round
                    + L.t(" <gray>• ход: ") + a.nm + L.t(" <gray>• у тебя <gold>") + money(s.money), p)));
            // Progress is the share of time left, clamped to 0..1; without a time limit the bar
            // stays full.
            top.progress(timeLimit > 0 ? Math.max(0f, Math.min(1f, timeLeft() / (float) timeLimit)) : 1f);
            p.showBossBar(top);
            for (int k = 0; k < seats.size(); k++) {
                BossBar b = s.bars.get(k + 1);
                Seat o = seats.get(k);
                if (!pack) { p.hideBossBar(b); continue; }
                String money = o.out ? L.t("банкрот") : fmt(o.money, p);
                b.name(MagnateHud.playerCard(o.idx, o.out ? 2 : o == a ? 1 : 0,
                        Component.text("■"), Component.text(o.name), o.name, Component.text(money), money));
                p.showBossBar(b);
            }
        }
        String bar = decorate(status(s), p);
        String plain = plain(Fx.mm(bar));
        if (!bar.equals(s.shownBar) || ++s.barAge >= 3) {
            s.shownBar = bar;
            s.barAge = 0;
            p.sendActionBar(pack ? MagnateHud.panel(panel(s), Component.text(plain), plain, false) : Fx.mm(bar));
        }
    }

    /**
     * The tile card title appears only for players with the HUD pack, for three seconds.
     */
    private void showCard(int i) {
        for (Seat s : seats) {
            Player p = s.human();
            if (p == null || !MagnateHud.has(p)) continue;
            p.showTitle(Title.title(tileCard(i, p, null), Component.empty(),
                    Title.Times.times(Duration.ZERO, Duration.ofSeconds(3), Duration.ofMillis(300))));
        }
    }

    /**
     * Shows price and rent rows r[0]..r[3]. Street rows read as base rent and one to three
     * branches; rail and utility rows count tiles owned, and utility values are multipliers.
     */
    private Component tileCard(int i, Player p, String hint) {
        Tile t = tiles.get(i);
        List<MagnateHud.Row> rows = new ArrayList<>();
        int[] r = rent[i];
        String price = fmt(t.price(), p);
        rows.add(new MagnateHud.Row(Component.text(L.t("Цена")), L.t("Цена"), Component.text(price), price));
        if (r != null) for (int k = 0; k < 4; k++) {
            String l = t.kind() == Kind.STREET ? (k == 0 ? L.t("Аренда") : L.t("Филиалов: ") + k) : L.t("Своих: ") + (k + 1);
            String v = t.kind() == Kind.UTIL ? "×" + r[k] : fmt(r[k], p);
            rows.add(new MagnateHud.Row(Component.text(l), l, Component.text(v), v));
        }
        String h = hint != null ? hint : owner[i] >= 0 ? L.t("Владелец: ") + seats.get(owner[i]).name : L.t("Свободна");
        return MagnateHud.card(Math.max(0, GROUP[i]), Component.text(t.name()), t.name(), rows, Component.text(h), h);
    }

    /**
     * Lists each seat's cash and capital, and marks the seat now acting.
     */
    private void table(Seat v, Player p) {
        boolean pack = MagnateHud.has(p);
        Seat a = actor() != null ? actor() : cur();
        tell(v, L.t("<gold><bold>Игроки</bold> <gray>(раунд ") + round + ")");
        for (Seat s : seats) {
            int props = 0;
            for (int i = 0; i < 40; i++) if (owner[i] == s.idx) props++;
            String right = s.out ? L.t("банкрот") : fmt(s.money, p) + " / " + fmt(capital(s), p);
            if (pack) {
                p.sendMessage(MagnateHud.playerRow(s.idx, s == a, Component.text(s.name), s.name, Component.text(right), right));
                continue;
            }
            tell(v, (s == a ? "<yellow>▶ " : "  ") + s.nm + " <gray>— " + (s.out ? L.t("<red>банкрот")
                    : L.t("<gold>") + money(s.money) + L.t(" <gray>• капитал ") + money(capital(s)) + L.t(" • компаний ") + props
                    + L.t(" • клетка ") + tname(s.pos) + (s.jail > 0 ? L.t(" <red>(тюрьма)") : "")
                    + (s.cards > 0 ? L.t(" <aqua>• карточек ") + s.cards : "")));
        }
    }

    private void rules(Seat s) {
        tell(s, L.t("<gold><bold>Правила: ") + cfg.mode.title() + "</bold> <gray>— " + cfg.mode.about());
        tell(s, L.t("<gray>Ходы по очереди, два кубика") + (cfg.speedDie ? L.t(" и скоростной") : "")
                + L.t("; дубль — ещё ход, три дубля — тюрьма. Свободную компанию можно купить")
                + (cfg.auction ? L.t(", при отказе — аукцион") : "") + L.t(". Аренда растёт с филиалами; полный цветовой набор удваивает её и разрешает строить.")
                + L.t(" За СТАРТ — ") + money(SALARY) + L.t(", выход из тюрьмы — ") + money(FINE) + L.t(" или карточка. Филиал продаётся за ")
                + cfg.sellPct + "%" + (cfg.bankSell ? L.t(", компания — банку за ") + cfg.sellPct + "%" : "")
                + (cfg.contracts ? L.t(". Сделки между игроками разрешены") : "")
                + (cfg.events ? L.t(". Событие раунда — каждые ") + cfg.eventEvery + L.t(" раунда") : "")
                + (cfg.lateGame ? L.t(". С 45-й минуты за СТАРТ не платят") + (cfg.rentTax ? L.t(", банк берёт 10% аренды") : "") : "")
                + L.t(". Побеждает последний не банкрот, по времени — самый большой капитал."));
    }

    private void hint(Seat s, Player p) {
        String st = decorate(status(s), p);
        if (MagnateHud.has(p)) {
            List<MagnateHud.Row> rows = new ArrayList<>();
            for (String l : s.log) rows.add(MagnateHud.Row.center(Component.text(l), l));
            String plain = plain(Fx.mm(st));
            p.showTitle(Title.title(MagnateHud.card(0, Component.text(L.t("Подсказка")), L.t("Подсказка"), rows,
                    Component.text(plain), plain), Component.empty()));
        } else tell(s, st);
    }

    /**
     * Sale and build links appear only for the current seat in ROLL or DEBT with no offer pending;
     * building also needs ROLL. The rent shown uses `rentShown`.
     */
    private void props(Seat s) {
        StringBuilder b = new StringBuilder(L.t("<gold><bold>Твои компании:</bold>"));
        boolean any = false, mine = s == cur() && (phase == Phase.ROLL || phase == Phase.DEBT) && offer == null;
        for (int i = 0; i < 40; i++) {
            if (owner[i] != s.idx) continue;
            any = true;
            b.append("\n ").append(tname(i)).append(branches[i] > 0 ? " <yellow>" + "★".repeat(branches[i]) : "")
                    .append(L.t(" <gray>аренда ")).append(money(rentShown(i)));
            if (mine && phase == Phase.ROLL && canBuild(s, i))
                b.append(" <click:run_command:'/fun m build").append(i).append("'>").append(L.t("<green>[+филиал ")).append(money(branchCost[i])).append("]</click>");
            if (mine && branches[i] > 0)
                b.append(" <click:run_command:'/fun m sell").append(i).append("'>").append(L.t("<yellow>[−филиал +")).append(money(branchRefund(i))).append("]</click>");
            if (mine && cfg.bankSell && branches[i] == 0)
                b.append(" <click:run_command:'/fun m bank").append(i).append("'>").append(L.t("<red>[банку +")).append(money(bankPrice(i))).append("]</click>");
        }
        if (!any) b.append(L.t("\n <gray>пока нет"));
        tell(s, b.toString());
    }

    /**
     * Sets the dice to 3 and 4 so utility rent shows a sample for a roll of 7, then restores the
     * real values so later rent is unaffected.
     */
    private long rentShown(int i) {
        int dd1 = d1, dd2 = d2;
        d1 = 3; d2 = 4;
        long r = rentOf(i);
        d1 = dd1; d2 = dd2;
        return r;
    }

    private void showTrade(Seat s) {
        Trade t = draft;
        StringBuilder b = new StringBuilder(L.t("<aqua><bold>Сделка</bold> <gray>— ") + tradeText(t)
                + (t.to != null ? L.t(" <gray>• с ") + t.to.nm : "") + L.t("\n<gray>С кем: "));
        for (Seat o : seats) if (o != s && !o.out) b.append("<click:run_command:'/fun m p").append(o.idx).append("'>[").append(o.nm).append("]</click> ");
        b.append(L.t("\n<gray>Компании: "));
        for (int i = 0; i < 40; i++) {
            // Offers only tiles without branches owned by active seats: the viewer's own, plus the
            // chosen partner's, or anyone's while no partner is set.
            if (owner[i] < 0 || branches[i] > 0 || seats.get(owner[i]).out || (owner[i] != s.idx && t.to != null && owner[i] != t.to.idx)) continue;
            boolean in = t.give.contains(i) || t.take.contains(i);
            b.append("<click:run_command:'/fun m t").append(i).append("'>").append(in ? "<u>" : "").append("[")
                    .append(tname(i)).append("]").append(in ? "</u>" : "").append("</click> ");
        }
        b.append("\n<click:run_command:'/fun m cash+'><gold>[+").append(money(50)).append("]</click> <click:run_command:'/fun m cash-'><gold>[−")
                .append(money(50)).append("]</click> <click:run_command:'/fun m offer'>").append(L.t("<green>[Предложить]"))
                .append("</click> <click:run_command:'/fun m cancel'>").append(L.t("<red>[Отмена]")).append("</click>");
        tell(s, b.toString());
    }

    // ------------------------------------------------------------------ end

    @Override
    protected void onQuit(Player p) {
        // Leaving mid-game bankrupts the seat to the bank. The tiles return unowned and the turn
        // passes on if it was theirs.
        Seat s = seatOf(p.getUniqueId());
        if (s != null && phase != Phase.OVER) bankrupt(s, null);
    }

    @Override
    protected void cleanupGame() {
        // Hides every boss bar and removes the HUD from each human still online.
        for (Seat s : seats) {
            Player p = s.human();
            if (p == null) continue;
            for (BossBar b : s.bars) p.hideBossBar(b);
            MagnateHud.remove(p);
        }
    }

    /** The seat's money as text, "" for someone not seated. */
    public String moneyOf(UUID id) {
        Seat s = seatOf(id);
        // Returns "" when no config is loaded or the id has no seat; otherwise the money is
        // formatted for that player.
        return s == null || cfg == null ? "" : fmt(s.money, Bukkit.getPlayer(id));
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }
}
