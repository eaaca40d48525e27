package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;
import dev.calvator.funpack.api.FunGameEndEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Базовый класс мини-игры. Подкласс описывает саму игру; общая оболочка
 * (арена, снимок игрока, таймер, уборка) — здесь.
 */
public abstract class MiniGame {

    public enum Pvp { NONE, KNOCKBACK, FULL }

    protected final FunPack plugin;
    protected final GameManager manager;
    protected final Random rnd = new Random();

    protected final Arena arena = new Arena();
    protected final List<UUID> players = new ArrayList<>();
    protected final Set<UUID> alive = new LinkedHashSet<>();
    protected final Map<UUID, Integer> scores = new HashMap<>();

    protected final Set<Entity> spawned = new LinkedHashSet<>();
    private final Map<UUID, PlayerSnapshot> snapshots = new HashMap<>();

    protected World world;
    protected Location center;
    protected int baseY;
    protected int timeLimit;
    protected int ticks;
    /** Сколько было участников на СТАРТЕ — от этого зависит победа «последнего на ногах». */
    protected int startCount;

    private int countdown = 5;
    private int preTicks;
    private boolean started;
    private boolean ended;
    private BossBar bar;
    private BukkitTask task;
    private List<Player> finishedWinners; // кого объявили победителем
    private boolean endFired;
    /** Загруженная карта из пула (на время партии) либо null. */
    protected MapPool.GameMap customMap;
    protected Location mapSpawn;
    private int mapBaseY;
    MapPool.Entry chosenMap;
    String sizeMode;
    protected String mapSize;

    // ------------------------------------------------------------ идентичность

    protected MiniGame(FunPack plugin, GameManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /** Короткий ключ игры. */
    public abstract String id();

    public abstract String name();

    public abstract String description();

    public abstract org.bukkit.Material icon();

    public int minPlayers() { return 2; }

    public int defaultMinutes() { return 3; }

    // ---------------------------------------------------------- арена «с нуля»

    /** Нужна ли игре своя арена над землёй (от этого зависит точка наблюдателя). */
    public boolean arenaGame() {
        return false;
    }

    /** Тема арены, которую строят перед игрой, или null — не нужна. */
    protected ArenaThemes.Theme theme() { return null; }

    /** Радиус стройки темы. */
    protected int themeRadius() { return 28; }

    final ArenaThemes.Theme themeOf() { return theme(); }

    /** Брать ли карты из пула: тема задана и это не WILD. */
    protected boolean customMaps() {
        var t = theme();
        return t != null && t != ArenaThemes.Theme.WILD;
    }

    protected int builtInChoice = -1;
    String mode;
    UUID leader;

    /** Игровой режим: ключ, подпись, цвет, иконка, описание, размер карты и модель. */
    public record Mode(String id, String title, String color, org.bukkit.Material icon,
                       java.util.List<String> about, String size, String model) {
        /** То же без модели. */
        public Mode(String id, String title, String color, org.bukkit.Material icon,
                    java.util.List<String> about, String size) {
            this(id, title, color, icon, about, size, null);
        }

    }

    /** Режимы игры; пустой список — режимов нет. */
    protected java.util.List<Mode> modes() { return java.util.List.of(); }

    /** Максимум участников (0 — без ограничений); лишние в игру не попадают. */
    protected int maxPlayers() { return 0; }

    /** Список режимов игры. */
    final java.util.List<Mode> modeList() { return modes(); }

    /** Выбран ли режим с этим id. */
    protected final boolean isMode(String id) { return id.equals(mode); }

    /** Подпись текущего режима или пустая строка. */
    protected final String modeTitle() {
        for (Mode m : modes()) if (m.id().equals(mode)) return m.title();
        return "";
    }

    /** Имена встроенных карт. */
    final java.util.List<String> builtInNames() { return builtInMaps(); }

    /** Имена встроенных карт игры. */
    protected java.util.List<String> builtInMaps() {
        return java.util.List.of(L.t("Встроенная арена"));
    }

    /** Размер встроенных карт игры. */
    protected String builtInSize() { return "small"; }

    final String builtInSizeOf() { return builtInSize(); }

    /** Минуты игры под размер карты (0 — по умолчанию). */
    protected int minutesFor(String size) { return 0; }

    final int minutesForSize(String size) { return minutesFor(size); }

    /** Есть ли у игры пул карт. */
    final boolean hasMapPool() { return customMaps(); }
    /** Угол загруженной карты или null. */
    protected Location mapCorner() {
        return customMap == null ? null
                : MapPool.corner(customMap, center, mapBaseY);
    }
    /** Мировая точка по смещению маркера (x, y, z) от угла карты. */
    protected Location markerLoc(int[] m) {
        // This is only valid while a pool map is loaded; otherwise mapCorner() returns null. The
        // 0.5 puts the point at the block center.
        Location c = mapCorner();
        return new Location(world, c.getBlockX() + m[0] + 0.5,
                c.getBlockY() + m[1], c.getBlockZ() + m[2] + 0.5);
    }

    /** Режим игры у игроков (по умолчанию — приключение). */
    protected GameMode gameMode() { return GameMode.ADVENTURE; }

    protected Pvp pvp() { return Pvp.NONE; }

    /** true — выигрывает последний выживший; false — больше всех очков к концу. */
    protected boolean lastStanding() { return true; }

    /** Замораживать ли ноги на обратном отсчёте. */
    protected boolean freezeOnCountdown() { return true; }

    protected boolean wantsChat() { return false; }

    /** Показывать ли очки на actionbar. */
    protected boolean showScoreBar() { return !lastStanding(); }

    /** Разрешён ли урон от среды (по умолчанию — нет). */
    protected boolean envDamage(org.bukkit.event.entity.EntityDamageEvent e) { return false; }
    /** Включён ли урон от падения. */
    protected boolean fallDamage() { return false; }

    /** Включён ли урон от падения. */
    final boolean fallDamageOn() { return fallDamage(); }

    // -------------------------------------------------------- жизненный цикл

    /** Подготовить стартовую сцену. Снимок игроков уже сделан. */
    protected abstract void setup();

    /** Отсчёт закончился, игра началась. */
    protected void begin() {}

    /** Тик (20/сек). */
    protected void tick() {}

    /** Секунда. */
    protected void second() {}

    /** Уборка после остановки (игроков вернут автоматически). */
    protected void cleanupGame() {}

    /** Таймер вышел: по умолчанию побеждают выжившие или лидеры по очкам. */
    protected void timeUp() {
        finish(lastStanding() ? alivePlayers() : topScorers());
    }

    // --------------------------------------------------------------- вызовы

    /** Смертельный удар: по умолчанию игрок выбывает. */
    protected void onLethal(Player victim, Player killer) {
        eliminate(victim, L.t("погиб"));
    }

    /** Удар игрока по игроку; игра может отменить событие. */
    protected void onPlayerHit(Player attacker, Player victim,
                               org.bukkit.event.entity.EntityDamageByEntityEvent e) {}

    /** Удар игрока по сущности. */
    protected void onEntityHit(Player attacker, Entity target,
                               org.bukkit.event.entity.EntityDamageByEntityEvent e) {}

    /** Смерть сущности. */
    protected void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent e) {}

    /** Можно ли ломать блок (по умолчанию — нет). */
    protected boolean canBreak(Block b) { return false; }

    protected boolean canPlace(Player p, Block b) { return false; }

    /** Можно ли пользоваться блоками карты (двери, сундуки). По умолчанию — нет. */
    protected boolean freeBlockUse() { return false; }
    final boolean blockUseAllowed() { return freeBlockUse(); }

    final boolean placeAllowed(Player p, Block b) { return canPlace(p, b); }
    /** Запомнить заменённый блок для отката арены и передать событие игре. */
    final void handlePlace(org.bukkit.event.block.BlockPlaceEvent e) {
        arena.remember(e.getBlockPlaced(), e.getBlockReplacedState().getBlockData());
        onPlace(e);
    }
    /** Реакция игры на поставленный блок. */
    protected void onPlace(org.bukkit.event.block.BlockPlaceEvent e) {}

    /** Разрешены ли контейнеры (по умолчанию — нет). */
    protected boolean allowContainers() { return false; }
    final boolean containersAllowed() { return allowContainers(); }
    protected void onBreak(BlockBreakEvent e) {}

    /** Подбор предмета игроком. */
    protected boolean onPickup(Player p, Item item) { return false; }

    protected void onMove(PlayerMoveEvent e) {}

    protected void onInteract(PlayerInteractEvent e) {}

    /** Взмах руки. */
    protected void onSwing(Player p) {}

    /** Сообщение игрока в чат во время игры. */
    protected void onChat(Player p, String text) {}

    protected void onLaunch(org.bukkit.event.entity.ProjectileLaunchEvent e, Player shooter) {}

    protected void onProjectileHit(
            org.bukkit.event.entity.ProjectileHitEvent e, Player shooter) {}

    protected void onBlockLand(org.bukkit.event.entity.EntityChangeBlockEvent e) {}

    protected void onFish(org.bukkit.event.player.PlayerFishEvent e) {}

    final void handleFish(org.bukkit.event.player.PlayerFishEvent e) { onFish(e); }

    protected void onToggleFlight(org.bukkit.event.player.PlayerToggleFlightEvent e) {}

    final void handleFlight(org.bukkit.event.player.PlayerToggleFlightEvent e) {
        onToggleFlight(e);
    }

    /** Разрешено ли пользоваться ведром (по умолчанию — да). */
    protected boolean allowBucket(Player p, Block b) { return true; }
    /** Разрешено ли растекание жидкости (по умолчанию — да). */
    protected boolean allowFlow(Block to) { return true; }

    final boolean bucketAllowed(Player p, Block b) { return allowBucket(p, b); }
    final boolean flowAllowed(Block to) { return allowFlow(to); }

    /** Секунды обратного отсчёта (не меньше 1). */
    protected int countdownSeconds() { return 5; }

    /** Взаимодействие игрока во время обратного отсчёта. По умолчанию — ничего. */
    protected void onCountdownInteract(PlayerInteractEvent e) {}

    final void handleCountdownInteract(PlayerInteractEvent e) {
        onCountdownInteract(e);
    }

    protected void onExplode(org.bukkit.event.entity.EntityExplodeEvent e) {}

    /** Можно ли мобу нацелиться на игрока. */
    protected boolean allowTarget(org.bukkit.entity.Entity mob, Player p) { return true; }

    /** Разрешено ли выбросить предмет (умолчание — нельзя). */
    protected boolean allowDrop(Player p, ItemStack it) { return false; }

    final void handleExplode(org.bukkit.event.entity.EntityExplodeEvent e) { onExplode(e); }
    final boolean targetAllowed(org.bukkit.entity.Entity mob, Player p) {
        return allowTarget(mob, p); }
    final boolean dropAllowed(Player p, ItemStack it) { return allowDrop(p, it); }

    /** Можно ли игроку сесть в транспорт (по умолчанию — да). */
    protected boolean onVehicleEnter(Player p, Vehicle v) { return true; }

    protected void onQuit(Player p) {}

    protected void onEntityClick(Player p, Entity e) {}

    /** Нажатие клавиши игроком. */
    protected void onKey(Player p, String key) {}

    /** Нужны ли игре нажатия клавиш. */
    protected boolean wantsKeys() { return false; }

    /** Показывать ли общую полоску игры сверху. */
    protected boolean gameBar() { return true; }
    final boolean keys() { return wantsKeys(); }
    final void handleKey(Player p, String key) { onKey(p, key); }
    final void handleEntityClick(Player p, Entity e) { onEntityClick(p, e); }

    /** Окно игры: kind — вид окна, {@link #data} — данные для обработки кликов. */
    public static final class Gui implements org.bukkit.inventory.InventoryHolder {
        final MiniGame game;
        public final String kind;
        public final Map<Integer, Object> data = new HashMap<>();
        private org.bukkit.inventory.Inventory inv;
        Gui(MiniGame game, String kind) { this.game = game; this.kind = kind; }

        @Override
        public org.bukkit.inventory.Inventory getInventory() { return inv; }
    }

    /** Сохранить данные игрока, не падая на ошибке. */
    private static void saveQuiet(Player p) {
        // A failing save must not stop cleanup or quit handling for the others.
        try { p.saveData(); } catch (RuntimeException ignored) {}
    }

    /** Создать окно игры. */
    protected Gui gui(String kind, int rows, net.kyori.adventure.text.Component title) {
        Gui g = new Gui(this, kind);
        // The size is rows * 9, so 3 rows give 27 slots; Bukkit needs a multiple of 9. The Gui is
        // the holder, which lets a click be traced back to its game.
        g.inv = Bukkit.createInventory(g, rows * 9, title);
        return g;
    }

    /** То же с заголовком в разметке. */
    protected Gui gui(String kind, int rows, String title) {
        Gui g = new Gui(this, kind);
        g.inv = Bukkit.createInventory(g, rows * 9, Fx.mm(title));
        return g;
    }

    /** Клик в окне игры. */
    protected void onGuiClick(Player p, Gui gui,
                              org.bukkit.event.inventory.InventoryClickEvent e) {}

    final void handleGuiClick(Player p, Gui g,
                              org.bukkit.event.inventory.InventoryClickEvent e) {
        onGuiClick(p, g, e);
    }

    // ----------------------------------------------------------- утилиты игры

    /** Участвует ли игрок в этой партии. */
    public final boolean isParticipant(Player p) { return players.contains(p.getUniqueId()); }

    /** Жив ли игрок в партии. */
    public final boolean isAliveP(Player p) { return alive.contains(p.getUniqueId()); }

    /** Партия идёт по-настоящему (не обратный отсчёт и не уже закончилась). */
    public final boolean isLive() { return started && !ended; }

    /** Идёт обратный отсчёт. */
    public final boolean isCountdown() { return !started && !ended; }

    /** Партия закончилась. */
    public final boolean isEnded() { return ended; }

    /** Создана ли сущность этой игрой. */
    public final boolean owns(Entity e) { return spawned.contains(e); }

    /** Перестать отслеживать сущность. */
    final void forget(Entity e) { spawned.remove(e); }

    /** Смертельный удар: исход решает игра. */
    final void handleLethal(Player victim, Player killer) { onLethal(victim, killer); }

    /** Удар игрока по сущности. */
    final void handleEntityHit(Player attacker, Entity target,
                               org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        onEntityHit(attacker, target, e);
    }

    /** Разрешён ли урон от среды. */
    final boolean allowEnv(org.bukkit.event.entity.EntityDamageEvent e) { return envDamage(e); }

    /** Удар игрока по игроку: сначала реакция игры, затем правило PvP. */
    final void handlePvp(Player attacker, Player victim,
                         org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        onPlayerHit(attacker, victim, e);
        // If the game cancels the hit in onPlayerHit(), the PvP rule is skipped entirely.
        if (e.isCancelled()) return;
        // KNOCKBACK keeps the event but sets damage to zero, so the hit still pushes.
        switch (pvp()) {
            case NONE -> e.setCancelled(true);
            case KNOCKBACK -> e.setDamage(0); // только отбрасывание
            case FULL -> {} // полный урон
        }
    }

    // ------------------------------------------------- служебное управление

    /** Запуск: набрать игроков, сделать снимки, подготовить сцену; возвращает ошибку или null. */
    final String start(Location anchor, Collection<Player> pool, boolean bring, int minutes) {
        world = anchor.getWorld();
        // The center is the middle of the anchor block, with its yaw kept and the pitch set to 0.
        center = new Location(world, anchor.getBlockX() + 0.5, anchor.getBlockY(),
                anchor.getBlockZ() + 0.5, anchor.getYaw(), 0);
        // This is seconds of play. A request of zero or less falls back to defaultMinutes(), so 0
        // gives 60 * 3 = 180 with the default.
        timeLimit = 60 * (minutes > 0 ? minutes : defaultMinutes());

        for (Player p : pool) {
            if (p.getGameMode() != GameMode.SPECTATOR && p.isOnline() && !p.isDead()) {
                players.add(p.getUniqueId());
            }
        }
        // Сверх maxPlayers() игроков не берём: лидер попадает первым,
        // остальные — случайно, не попавшие получают сообщение.
        if (maxPlayers() > 0 && players.size() > maxPlayers()) {
            java.util.List<UUID> rest = new java.util.ArrayList<>(players);
            players.clear();
            // The leader is kept only if present in the pool. Removing it from rest also keeps it
            // out of the notice loop below.
            if (leader != null && rest.remove(leader)) players.add(leader);
            Collections.shuffle(rest, rnd);
            for (UUID id : rest) {
                if (players.size() >= maxPlayers()) break;
                players.add(id);
            }
            // Everyone in rest who did not make the cut is told they are watching this round.
            for (UUID id : rest) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && !players.contains(id)) {
                    p.sendMessage(Fx.mm(Fx.prefix() + L.t("<gray>В режиме «") + modeTitle()
                            + L.t("» играют только ") + maxPlayers()
                            + L.t(" — ты в этот раз смотришь со стороны.")));
                }
            }
        }
        if (players.size() < minPlayers()) {
            // With too few players the list is cleared before any snapshot is taken, so a failed
            // start leaves no participants behind.
            players.clear();
            return L.t("Нужно минимум ") + minPlayers()
                    + L.t(" игрок(а) в этом мире (не в режиме наблюдателя).");
        }
        // This is fixed here because later quits shrink players. checkLast() reads it to decide
        // whether a single survivor counts as a winner.
        startCount = players.size();
        baseY = computeBaseY();

        for (Player p : online()) {
            // The snapshot is taken and saved before the teleport and prepare(), so the stored
            // state is the one from before the game. cleanup() and handleQuit() restore from it.
            PlayerSnapshot s = PlayerSnapshot.of(p);
            snapshots.put(p.getUniqueId(), s);
            s.save(p.getUniqueId());
            if (bring) p.teleport(bringSpot());
            prepare(p);
            alive.add(p.getUniqueId());
            scores.put(p.getUniqueId(), 0);
        }

        // At least one second, so at least one number is always shown before the START title.
        countdown = Math.max(1, countdownSeconds());
        var th = theme();
        // Карта из пула (только в игровом мире): выбранная заранее или
        // случайная. Ошибка загрузки не роняет старт — игра идёт без карты.
        if (customMaps() && ArenaWorld.isGameWorld(world)) {
            try {
                MapPool.Entry en = chosenMap != null ? chosenMap
                        : MapPool.random(plugin, id(), builtInMaps(),
                        builtInSize(), sizeMode, rnd);
                if (en != null) {
                    mapSize = en.size();
                    // A non-negative builtIn() marks one of the game's built-in maps. Only its
                    // index is kept, and nothing is loaded or pasted.
                    if (en.builtIn() >= 0) {
                        builtInChoice = en.builtIn();
                    } else {
                        customMap = MapPool.load(plugin, id(), en);
                    }
                    // A map-specific duration applies only when the caller did not ask for
                    // explicit minutes.
                    if (minutes <= 0 && minutesFor(mapSize) > 0)
                        timeLimit = 60 * minutesFor(mapSize);
                }
                if (customMap != null) {
                    // The paste height is recorded so mapCorner() and the clear in cleanup() use
                    // the same base.
                    mapBaseY = center.getBlockY();
                    mapSpawn = MapPool.paste(customMap, center, mapBaseY);
                    send(L.t("<gold>Карта: <white>") + Fx.esc(customMap.name)
                            + (customMap.credit != null
                            ? " <dark_gray>(" + Fx.esc(customMap.credit) + ")" : ""));
                    // игроков — на точку спавна карты
                    for (Player p : alivePlayers())
                        p.teleport(faceCenter(mapSpawn.clone().add(
                                rnd.nextDouble() * 2 - 1, 0, rnd.nextDouble() * 2 - 1)));
                }
            } catch (RuntimeException ex) {
                // Any runtime failure while choosing, loading or pasting drops the pool map. The
                // theme fallback below then runs because customMap is null.
                plugin.getLogger().warning("custom map " + id() + ": " + ex);
                customMap = null;
            }
        }
        // A theme is built only when no pool map is in place, and only in the game world.
        if (customMap == null && th != null
                && ArenaWorld.isGameWorld(world)) {
            try {
                // WILD ничего не строит
                if (th != ArenaThemes.Theme.WILD)
                    ArenaThemes.build(this, th,
                        themeRadius());
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("arena theme " + id() + ": " + ex);
            }
            // The spread radius is a quarter of the theme radius, clamped to 2..6. The default 28
            // gives 7, which is capped to 6.
            spreadAround(Math.min(6, Math.max(2, themeRadius() / 4)));
        }
        try {
            // If setup() fails, everything is torn down at once, snapshots included, and the
            // message is returned instead of starting.
            setup();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning(
                    L.t("Не удалось запустить ") + id() + ": " + ex);
            cleanup();
            return L.t("Ошибка запуска игры: ") + ex.getMessage();
        }

        if (gameBar()) {
            bar = BossBar.bossBar(Fx.mm("<gold><bold>" + name()),
                    1f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
            for (Player p : online()) p.showBossBar(bar);
        }
        // The loop runs every tick, starting one tick from now, and drives both the countdown and
        // play.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::loop, 1L, 1L);
        return null;
    }

    /** Свободное место у центра, иначе поверхность в самом центре. */
    private Location bringSpot() {
        // This makes up to 8 tries within 2 blocks of the center on each axis. A spot needs
        // passable feet and head blocks, non-liquid feet and a solid block below.
        for (int i = 0; i < 8; i++) {
            Location l = center.clone().add(rnd.nextDouble() * 4 - 2, 0,
                    rnd.nextDouble() * 4 - 2);
            org.bukkit.block.Block feet = l.getBlock();
            org.bukkit.block.Block head = feet.getRelative(org.bukkit.block.BlockFace.UP);
            if (feet.isPassable() && head.isPassable() && !feet.isLiquid()
                    && feet.getRelative(org.bukkit.block.BlockFace.DOWN).getType().isSolid()) {
                return faceCenter(l);
            }
        }
        // If no try fits, fall back to the top of the center column.
        return faceCenter(surface(center.getX(), center.getZ()));
    }

    /** Сбросить состояние игрока перед игрой. */
    protected void prepare(Player p) {
        p.leaveVehicle();
        p.getInventory().clear();
        p.setGameMode(gameMode());
        // The loop walks a copy of the active effects while removing them.
        for (PotionEffect e : new ArrayList<>(p.getActivePotionEffects()))
            p.removePotionEffect(e.getType());
        p.setHealth(maxHealth(p));
        p.setFoodLevel(20);
        p.setSaturation(20);
        p.setFireTicks(0);
        p.setFallDistance(0);
        p.setGlowing(false);
        p.setLevel(0);
        p.setExp(0);
    }

    /**
     * The timer keeps firing between finish() and the delayed cleanup(), so every tick after the
     * end is ignored here until cleanup() cancels the task.
     */
    private void loop() {
        if (ended) return;

        if (!started) {
            // The countdown runs once per 20 ticks. With countdown 5, the numbers 5 to 1 show at
            // preTicks 0, 20, 40, 60 and 80, and the game starts at preTicks 100, so the wait is
            // exactly countdown seconds.
            if (preTicks % 20 == 0) {
                if (preTicks == 0)
                    send("<gold><bold>" + name() + "</bold> <gray>— " + description());
                if (countdown > 0) {
                    String col = countdown <= 2 ? "<red>" : "<yellow>";
                    for (Player p : online()) {
                        Fx.title(p, col + "<bold>" + countdown, "<gold>" + name(), 0, 22, 0);
                        Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
                    }
                    countdown--;
                } else {
                    started = true;
                    for (Player p : online()) {
                        Fx.title(p, L.t("<green><bold>СТАРТ!"), "<white>" + description(),
                                0, 40, 10);
                        Fx.sound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                    }
                    begin();
                    updateBar();
                }
            }
            preTicks++;
            return;
        }

        ticks++;
        tick();
        // tick() may end the game through finish(), so stop here and skip the per-second work and
        // timeUp() on a finished game.
        if (ended) return;

        if (ticks % 20 == 0) {
            for (Player p : alivePlayers()) {
                // Hunger is topped up each second, but only for players still in play.
                p.setFoodLevel(20);
                p.setSaturation(10);
                if (showScoreBar())
                    Fx.actionBar(p, L.t("<yellow>Очки: <white>") + score(p));
            }
            second();
            // second() may also end the game; without this check timeUp() and the bar update would
            // run after the end.
            if (ended) return;
            // Time is up when whole elapsed seconds reach the limit. A 180 second limit reaches
            // timeUp() at tick 3600; with the default timeUp(), finish() sets ended, so this
            // happens once.
            if (timeLimit > 0 && ticks / 20 >= timeLimit) {
                timeUp();
                return;
            }
            updateBar();
        }
    }

    private void updateBar() {
        if (bar == null) return;
        bar.name(Fx.mm(barText()));
        if (timeLimit > 0) {
            // This is the remaining fraction of the limit, clamped to the 0..1 range the boss bar
            // accepts. 1800 ticks into a 180 second game gives 1 - 90/180 = 0.5.
            bar.progress(Math.max(0f, Math.min(1f, 1f - ticks / 20f / timeLimit)));
        }
    }

    protected String barText() {
        StringBuilder s = new StringBuilder("<gold><bold>" + name() + "</bold>");
        if (timeLimit > 0)
            s.append(" <gray>• <white>").append(fmt(timeLeft()));
        if (lastStanding()) {
            s.append(L.t(" <gray>• живых: <white>")).append(alive.size());
        } else {
            Player lead = leader();
            if (lead != null)
                s.append(L.t(" <gray>• лидер: <yellow>")).append(Fx.esc(lead.getName()))
                        .append(" <white>").append(score(lead));
        }
        return s.toString();
    }

    protected int timeLeft() {
        return Math.max(0, timeLimit - ticks / 20);
    }

    protected static String fmt(int sec) {
        // This prints minutes and two-digit seconds: 125 gives 2:05.
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    /** Завершить игру. Пустой список — победителей нет. */
    protected final void finish(Collection<Player> winners) {
        // Only the first call ends the game; any later call does nothing.
        if (ended) return;
        ended = true;
        // The list is copied so the end event in cleanup() sees the winners as they were. Being
        // non-null also marks that finish() was reached.
        finishedWinners = new ArrayList<>(winners);
        String names = winnersLabel(winners);
        for (Player p : online()) {
            boolean win = winners.contains(p);
            Fx.title(p, win ? L.t("<gold><bold>ПОБЕДА!") : L.t("<red><bold>ИГРА ОКОНЧЕНА"),
                    L.t("<white>Победитель: <gold>") + names, 10, 70, 20);
            Fx.sound(p, win ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_VILLAGER_NO, 1f, 1f);
        }
        if (!lastStanding()) showResults();
        Fx.broadcast(Fx.prefix() + "<gold>" + name()
                + L.t("<gray>: победитель — <gold>") + names);

        // салют победителям
        for (Player w : winners) {
            // Each winner gets three fireworks, 12 ticks apart: at 0, 12 and 24 ticks.
            for (int i = 0; i < 3; i++)
                Bukkit.getScheduler().runTaskLater(plugin, () -> firework(w), i * 12L);
        }

        if (bar != null) {
            bar.name(Fx.mm("<gold><bold>" + name() + L.t("</bold> <gray>• победитель: <gold>")
                    + names));
            bar.progress(1f);
        }
        // Players are restored after finishDelay() ticks, 100 by default (5 seconds), so the end
        // titles play out in the game state.
        Bukkit.getScheduler().runTaskLater(plugin, this::cleanup, finishDelay());
    }

    /** Подпись победителя на титле и чате. */
    protected String winnersLabel(Collection<Player> winners) {
        return winners.isEmpty() ? L.t("никто")
                : winners.stream().map(p -> Fx.esc(p.getName()))
                .collect(Collectors.joining(", "));
    }

    /** Сколько тиков ждать до уборки. */
    protected int finishDelay() { return 100; }

    /** Первые пять по очкам — в чат. */
    private void showResults() {
        List<Player> list = new ArrayList<>(online());
        // Highest score first; only the top five are printed.
        list.sort(Comparator.comparingInt((Player p) -> score(p)).reversed());
        send(L.t("<gold><bold>Итоги:"));
        for (int i = 0; i < Math.min(5, list.size()); i++) {
            Player p = list.get(i);
            send("<yellow>" + (i + 1) + ". <white>" + Fx.esc(p.getName())
                    + " <gray>— <gold>" + score(p));
        }
    }

    /** Убрать всё за собой и вернуть игрокам их состояние. */
    public final void cleanup() {
        // cleanup() can come from finish(), a failed start, the last quit or from outside. The
        // task is cancelled first so loop() stops.
        if (task != null) {
            task.cancel();
            task = null;
        }
        ended = true;
        // The end event fires once. Its last argument is true only when the game ended through
        // finish().
        if (!endFired) {
            endFired = true;
            try {
                Bukkit.getPluginManager().callEvent(new FunGameEndEvent(
                        this,
                        finishedWinners != null ? finishedWinners : List.of(),
                        online(),
                        finishedWinners != null));
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("FunGameEndEvent: " + ex);
            }
        }

        // A failure in game-specific cleanup is logged so the player restore and arena rollback
        // below still run.
        try {
            cleanupGame();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("cleanup " + id() + ": " + ex);
        }

        // This iterates a copy. Snapshots are removed as they are used, so a second cleanup()
        // finds none to restore.
        for (UUID id : new ArrayList<>(players)) {
            Player p = Bukkit.getPlayer(id);
            PlayerSnapshot s = snapshots.remove(id);
            // For an offline participant the in-memory snapshot is dropped without restoring, and
            // PlayerSnapshot.forget is not called.
            if (p == null) continue;
            if (bar != null) p.hideBossBar(bar);
            if (s != null) {
                s.restore(p);
                saveQuiet(p);
                PlayerSnapshot.forget(id);
            }
            // The leftover scrub runs 5 ticks after the restore, and only if the player is still
            // online then; a plugin being disabled can schedule nothing.
            if (plugin.isEnabled()) Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline()) GameManager.scrubLeftovers(p);
            }, 5L);
        }

        // Entities spawned by the game are removed before the arena blocks and any pool map are
        // rolled back.
        for (Entity e : spawned) {
            if (e.isValid()) e.remove();
        }
        spawned.clear();
        arena.restore();
        if (customMap != null) {
            try { MapPool.clear(customMap, center, mapBaseY); }
            catch (RuntimeException ex) { plugin.getLogger().warning("map clear: " + ex); }
            customMap = null;
        }
        manager.clear(this);
    }

    /** Игрок вышел с сервера посреди игры. */
    final void handleQuit(Player p) {
        UUID id = p.getUniqueId();
        if (!players.contains(id)) return;
        // This records whether the quitter was still in play; only then can their leaving decide a
        // last-standing winner.
        boolean wasAlive = alive.remove(id);
        if (bar != null) p.hideBossBar(bar);
        PlayerSnapshot s = snapshots.remove(id);
        if (s != null) {
            s.restore(p); // вернуть состояние до сохранения
            saveQuiet(p);
            PlayerSnapshot.forget(id);
        }
        players.remove(id);
        // After the end, a quitting player is only restored; no game hooks or winner checks run.
        if (ended) return;
        onQuit(p);
        // If the last participant leaves, cleanup() runs directly instead of finish(), so there
        // are no titles and no winner broadcast.
        if (players.isEmpty()) {
            cleanup();
            return;
        }
        if (wasAlive) {
            send("<gray>" + Fx.esc(p.getName()) + L.t(" вышел из игры. Осталось: <white>")
                    + alive.size());
            checkLast();
        }
    }

    // -------------------------------------------------------------- хелперы

    protected List<Player> online() {
        List<Player> list = new ArrayList<>();
        for (UUID id : players) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) list.add(p);
        }
        return list;
    }

    protected List<Player> alivePlayers() {
        List<Player> list = new ArrayList<>();
        for (UUID id : alive) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) list.add(p);
        }
        return list;
    }

    protected Player randomAlive() {
        List<Player> a = alivePlayers();
        return a.isEmpty() ? null : a.get(rnd.nextInt(a.size()));
    }

    protected int score(Player p) { return scores.getOrDefault(p.getUniqueId(), 0); }

    protected void addScore(Player p, int d) { scores.merge(p.getUniqueId(), d, Integer::sum); }

    protected Player leader() {
        Player best = null;
        for (Player p : online()) {
            if (best == null || score(p) > score(best)) best = p;
        }
        // Ties keep the earliest player in join order. A best score of zero or less means there is
        // no leader.
        return best != null && score(best) > 0 ? best : null;
    }

    /** Все с наибольшим счётом (если он больше нуля). */
    protected List<Player> topScorers() {
        List<Player> all = online();
        if (all.isEmpty()) return all;
        int max = all.stream().mapToInt(this::score).max().orElse(0);
        // If nobody scored above zero, there are no winners.
        if (max <= 0) return new ArrayList<>();
        return all.stream().filter(p -> score(p) == max).collect(Collectors.toList());
    }

    /** Все с наименьшим счётом. */
    protected List<Player> bottomScorers() {
        List<Player> all = online();
        if (all.isEmpty()) return all;
        // Unlike topScorers(), zeros count here, so everyone ties at the bottom when nobody
        // scored.
        int min = all.stream().mapToInt(this::score).min().orElse(0);
        return all.stream().filter(p -> score(p) == min).collect(Collectors.toList());
    }

    /** Убрать игрока из списка живых и перевести в наблюдатели. */
    protected void eliminate(Player p, String reason) {
        // If the player was already out or never alive, nothing happens, so repeated calls do not
        // announce twice.
        if (!alive.remove(p.getUniqueId())) return;
        p.leaveVehicle();
        p.getInventory().clear();
        p.setGlowing(false);
        p.setGameMode(GameMode.SPECTATOR);
        p.teleport(spectatorSpot());
        Fx.title(p, L.t("<red><bold>ВЫБЫЛ"), "<gray>" + reason, 5, 40, 10);
        Fx.sound(p, Sound.ENTITY_PLAYER_HURT, 1f, 0.6f);
        send("<dark_red>☠ <white>" + Fx.esc(p.getName()) + L.t(" <gray>выбыл (") + reason
                + L.t("). Осталось: <white>") + alive.size());
        checkLast();
    }

    /** Точка для выбывших над центром. */
    protected Location spectatorSpot() {
        double y = arenaGame() ? baseY + 14 : center.getY() + 10;
        // Pitch 60 makes spectators look down at the field. Arena games use a point above their
        // raised floor.
        return new Location(world, center.getX(), y,
                center.getZ(), center.getYaw(), 60);
    }

    /** Для «последнего на ногах»: остался один — он победил, никого — победителей нет. */
    protected void checkLast() {
        if (ended || !lastStanding()) return;
        // A game started with two or more players ends when one or none are left. A game started
        // alone goes on until that player is out, then ends with no winner.
        if (startCount >= 2 && alive.size() <= 1) finish(alivePlayers());
        else if (alive.isEmpty()) finish(new ArrayList<>());
    }

    /** Сообщение всем участникам с префиксом. */
    protected void send(String mm) {
        for (Player p : online()) deliver(p, Fx.mm(Fx.prefix() + decorate(mm, p)));
    }

    /** Доставка сообщения игроку. */
    protected void deliver(Player p, net.kyori.adventure.text.Component c) {
        p.sendMessage(c);
    }
    /** Подстановки в текст для конкретного зрителя. */
    protected String decorate(String s, Player viewer) { return decorate(s); }

    /** Подстановки в текст (по умолчанию — без изменений). */
    protected String decorate(String s) { return s; }

    protected void titleAll(String title, String sub, int stay) {
        for (Player p : online())
            Fx.title(p, decorate(title, p), decorate(sub, p), 3, stay, 8);
    }

    protected void soundAll(Sound s, float vol, float pitch) {
        for (Player p : online()) Fx.sound(p, s, vol, pitch);
    }

    protected void actionAll(String s) {
        for (Player p : online()) Fx.actionBar(p, decorate(s, p));
    }

    /** Уровень пола сцены: чтоб не зарываться в холм. */
    private int computeBaseY() {
        int top = center.getBlockY();
        // This samples the highest block on a 9 by 9 grid, 6 blocks apart, within 24 blocks of the
        // center.
        for (int dx = -24; dx <= 24; dx += 6)
            for (int dz = -24; dz <= 24; dz += 6)
                top = Math.max(top, world.getHighestBlockYAt(
                        center.getBlockX() + dx, center.getBlockZ() + dz));
        // The floor sits at least 25 above the center and 12 above the tallest sample, but no
        // higher than 48 below the world top. Center y 64 with a top of 80 gives max(89, 92) = 92.
        return Math.min(world.getMaxHeight() - 48,
                Math.max(center.getBlockY() + 25, top + 12));
    }

    // --------------------------------------------------------- постройка арены

    protected Block blockAt(int dx, int y, int dz) {
        return world.getBlockAt(center.getBlockX() + dx, y, center.getBlockZ() + dz);
    }

    protected static boolean inDisc(int dx, int dz, int r) {
        // The extra r makes the edge rounder than an exact circle. For r = 3 the limit is 12, so
        // (3, 1) at 10 is in and (3, 2) at 13 is out.
        return dx * dx + dz * dz <= r * r + r;
    }

    /** Диск блоков. f даёт материал, либо null — пропустить (дыра). */
    protected List<Block> disc(int y, int r, BiFunction<Integer, Integer, Material> f) {
        List<Block> list = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!inDisc(dx, dz, r)) continue;
                Material m = f.apply(dx, dz);
                if (m == null) continue;
                Block b = blockAt(dx, y, dz);
                arena.set(b, m);
                list.add(b);
            }
        }
        return list;
    }

    protected List<Block> disc(int y, int r, Material m) {
        return disc(y, r, (dx, dz) -> m);
    }

    /** Стена вокруг диска. */
    protected void wall(int y0, int y1, int r, Material m) {
        int outer = r + 1;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                // Only the one-block ring between the disc of r and the disc of r + 1 is filled,
                // so the wall sits just outside the floor.
                if (!inDisc(dx, dz, r) && inDisc(dx, dz, outer)) {
                    for (int y = y0; y <= y1; y++) arena.set(blockAt(dx, y, dz), m);
                }
            }
        }
    }

    // ------------------------------------------------------------- расстановка

    /** Точка i-го из n по кругу (встать лицом к центру). */
    protected Location ringSpot(int y, double radius, int i, int n) {
        // max(1, n) keeps n = 0 from dividing by zero. n = 4 gives angles of 0, 90, 180 and 270
        // degrees.
        double a = 2 * Math.PI * i / Math.max(1, n);
        // y + 1 puts the feet on top of a floor block at height y.
        Location l = new Location(world, center.getX() + Math.cos(a) * radius,
                y + 1, center.getZ() + Math.sin(a) * radius);
        return faceCenter(l);
    }

    protected void spreadOnDisc(int y, double radius) {
        List<Player> list = alivePlayers();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).teleport(ringSpot(y, radius, i, list.size()));
        }
    }

    /** Точка над самым высоким блоком в (x, z). */
    protected Location surface(double x, double z) {
        // getHighestBlockYAt takes block coordinates, so x and z are floored. The result is one
        // block above that top block.
        int y = world.getHighestBlockYAt((int) Math.floor(x), (int) Math.floor(z));
        return new Location(world, x, y + 1, z);
    }

    /** Случайная точка над поверхностью в кольце [minR, maxR] вокруг центра. */
    protected Location randomSurface(double minR, double maxR) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // The radius is uniform rather than the area, so points cluster toward minR.
        double r = minR + rnd.nextDouble() * (maxR - minR);
        return surface(center.getX() + Math.cos(a) * r, center.getZ() + Math.sin(a) * r);
    }

    protected void spreadAround(double radius) {
        // на карте — вокруг её точки спавна
        if (customMap != null && mapSpawn != null) {
            for (Player p : alivePlayers())
                p.teleport(faceCenter(mapSpawn.clone().add(
                        rnd.nextDouble() * 2 - 1, 0, rnd.nextDouble() * 2 - 1)));
            return;
        }
        List<Player> list = alivePlayers();
        for (int i = 0; i < list.size(); i++) {
            // Players are spaced evenly by angle; list.size() cannot be zero inside the loop.
            double a = 2 * Math.PI * i / list.size();
            Location l = surface(center.getX() + Math.cos(a) * radius,
                    center.getZ() + Math.sin(a) * radius);
            list.get(i).teleport(faceCenter(l));
        }
    }

    protected Location faceCenter(Location l) {
        Vector dir = new Vector(center.getX() - l.getX(), 0, center.getZ() - l.getZ());
        // A point within about 0.1 block of the center has no usable horizontal direction, so its
        // facing is left unchanged.
        if (dir.lengthSquared() > 0.01) l.setDirection(dir);
        return l;
    }

    /**
     * Граница игры: вышедших за радиус возвращаем к центру. С картой
     * радиус не меньше радиуса карты.
     */
    protected void keepInside(double r) {
        // A loaded pool map never gets a tighter border than its own radius.
        if (customMap != null) r = Math.max(r, customMap.radius());
        for (Player p : alivePlayers()) {
            Location l = p.getLocation();
            double d = flatDist(l, center);
            if (d <= r) continue;
            // Scaling the offset by (r - 2) / d puts the player 2 blocks inside the edge on the
            // same bearing. r = 30 and d = 40 give 0.7, landing 28 blocks out.
            double k = (r - 2) / d;
            Location back = surface(
                    center.getX() + (l.getX() - center.getX()) * k,
                    center.getZ() + (l.getZ() - center.getZ()) * k);
            back.setYaw(l.getYaw());
            back.setPitch(l.getPitch());
            p.teleport(back);
            Fx.actionBar(p, L.t("<red>Дальше нельзя — граница игры!"));
        }
    }

    /** Плоское расстояние. */
    protected double flatDist(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Выбывает каждый живой, кто ниже minY. */
    protected void fallCheck(int minY, String reason) {
        for (Player p : alivePlayers()) {
            // alivePlayers() returns a new list, so eliminate() can shrink alive during this loop.
            if (p.getLocation().getY() < minY) eliminate(p, reason);
        }
    }

    // ----------------------------------------------------- предметы и эффекты

    /** Неразрушимый предмет с именем. */
    protected static ItemStack item(Material m, String name) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            if (name != null) meta.displayName(
                    Fx.mm(name).decoration(TextDecoration.ITALIC, false));
            meta.setUnbreakable(true);
            it.setItemMeta(meta);
        }
        return it;
    }

    protected static ItemStack item(Material m, String name, Enchantment ench, int level) {
        ItemStack it = item(m, name);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // true allows levels above the enchantment's normal maximum.
            meta.addEnchant(ench, level, true);
            it.setItemMeta(meta);
        }
        return it;
    }

    /** Максимальное здоровье игрока (20, если атрибута нет). */
    static double maxHealth(Player p) {
        AttributeInstance a = p.getAttribute(Attribute.MAX_HEALTH);
        return a != null ? a.getValue() : 20;
    }

    /** Вылечить. */
    protected void heal(Player p) {
        p.setHealth(maxHealth(p));
        p.setFireTicks(0);
        p.setFallDistance(0);
    }

    /** Салют над игроком. */
    protected void firework(Player p) {
        if (!p.isOnline()) return;
        Firework fw = p.getWorld().spawn(p.getLocation().add(0, 1, 0), Firework.class);
        FireworkMeta meta = fw.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                .withColor(Color.LIME, Color.YELLOW, Color.FUCHSIA)
                .withFade(Color.ORANGE).flicker(true).trail(true).build());
        meta.setPower(1);
        fw.setFireworkMeta(meta);
    }

}
