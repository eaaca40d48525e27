/*
 * Keeps a registry of mini-game factories keyed by lowercased id, plus one prototype per id for
 * listing, and runs at most one game at a time or one map vote that precedes a start. The start
 * overloads feed into one core start. The admin overload builds the player pool and arena.
 * startWithVote may open a MapVote first. The core start checks guards, picks a spawn, sets the
 * shared current field and calls the game's own start. Event handlers read current and usually
 * cancel a participant's action unless the game is live, the player is still in (isAliveP) and a
 * game hook allows it. Also computes fall damage from per-player peak heights, restores or scrubs
 * leftovers of interrupted games, and handles clicks in the game menu, vote menu and game GUIs.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.DamageTracker;
import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * Диспетчер мини-игр. Реестр builtin + {@link #register} (API для плагинов),
 * включение/выключение через конфиг, запуск и диспатч событий.
 */
public final class GameManager implements Listener {

    private final FunPack plugin;
    /**
     * Each id maps to a supplier that builds a fresh game for every start. The LinkedHashMap keeps
     * registration order, which catalog(), ids() and enabledGames() follow.
     */
    private final Map<String, Supplier<MiniGame>> factories = new LinkedHashMap<>();
    /**
     * One prototype per id, made at registration. It supplies names and mode lists for menus and
     * listings; the game that actually runs is always a new instance from the factory.
     */
    private final Map<String, MiniGame> catalog = new LinkedHashMap<>();

    /**
     * The running game, or null. It is set by the core start before the game's own start runs, and
     * cleared by stop(), clear(g) or a failed start.
     */
    private MiniGame current;

    /** Идёт голосование за карту (за которой — старт). null, когда не идёт. */
    MapVote vote;

    /**
     * Construction order matters: snapshot support is initialised first, the recovery pass is
     * queued, and only then are the built-in games registered, each with its supplier called once
     * to read its id.
     */
    public GameManager(FunPack plugin) {
        this.plugin = plugin;

        // После загрузки: у кого остался снимок прерванной игры — восстанавливаем,
        // у остальных вычищаем остатки игры.
        PlayerSnapshot.init(plugin);
        // runTask defers the pass to the next server tick, so it runs after the constructor has
        // finished. It covers players who are already online at that moment, such as after a
        // plugin reload.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Players inside a running game keep their state; only everyone else gets recovery
                // or a scrub.
                if (current != null && current.isParticipant(p)) continue;
                // recover returns true when a saved snapshot was restored. Without one, leftover
                // game items and effects are removed instead.
                if (!PlayerSnapshot.recover(p)) scrubLeftovers(p);
            }
        });

        // Each reg call builds a prototype immediately, so every game constructor runs once during
        // manager construction.
        reg(() -> new SpleefGame(plugin, this));
        reg(() -> new TntRunGame(plugin, this));
        reg(() -> new ColorFloorGame(plugin, this));
        reg(() -> new SumoGame(plugin, this));
        reg(() -> new KingOfHillGame(plugin, this));
        reg(() -> new AnvilRainGame(plugin, this));
        reg(() -> new TronGame(plugin, this));
        reg(() -> new RisingLavaGame(plugin, this));
        reg(() -> new HotPotatoGame(plugin, this));
        reg(() -> new TagGame(plugin, this));
        reg(() -> new InfectionGame(plugin, this));
        reg(() -> new HideSeekGame(plugin, this));
        reg(() -> new ManhuntGame(plugin, this));
        reg(() -> new RedLightGame(plugin, this));
        reg(() -> new MusicalChairsGame(plugin, this));
        reg(() -> new SnowballGame(plugin, this));
        reg(() -> new OneArrowGame(plugin, this));
        reg(() -> new MobRushGame(plugin, this));
        reg(() -> new ChickenGame(plugin, this));
        reg(() -> new TreasureGame(plugin, this));
        reg(() -> new BlockHuntGame(plugin, this));
        reg(() -> new FetchGame(plugin, this));
        reg(() -> new QuizGame(plugin, this));
        reg(() -> new MathGame(plugin, this));
        reg(() -> new ReactionGame(plugin, this));
        reg(() -> new SkyWarsGame(plugin, this));
        reg(() -> new LuckyWarsGame(plugin, this));
        reg(() -> new BuildBattleGame(plugin, this));
        reg(() -> new BedWarsGame(plugin, this));
        reg(() -> new MagnateGame(plugin, this));
    }

    /**
     * No duplicate check here, unlike register. A second built-in with the same id would overwrite
     * both map entries and keep the first entry's position in iteration order.
     */
    private void reg(Supplier<MiniGame> f) {
        MiniGame proto = f.get();
        reg(f, proto);
    }

    /** Прототип уже создан вызывающим. */
    private void reg(Supplier<MiniGame> f, MiniGame proto) {
        // Ids are stored lowercased and every lookup lowercases its input, so "Spleef" and
        // "spleef" resolve to the same game.
        String id = proto.id().toLowerCase();
        factories.put(id, f);
        catalog.put(id, proto);
    }

    /** API для плагинов-аддонов: зарегистрировать свою игру. */
    public void register(Supplier<MiniGame> factory) {
        // The factory runs once here just to read the id, and this instance becomes the catalog
        // prototype.
        MiniGame proto = factory.get();
        // The duplicate check is case-insensitive: registering "TNTRun" fails if "tntrun" already
        // exists.
        if (factories.containsKey(proto.id().toLowerCase()))
            throw new IllegalArgumentException("Mini-game id already used: " + proto.id());
        reg(factory, proto);
    }

    // ---- catalog / enable-disable --------------------------------------

    /** Игра включена в конфиге (по умолчанию включена). */
    public boolean isEnabled(String id) {
        // A game counts as on unless its lowercased id is in games.disabled. An absent list reads
        // as empty, so every game starts enabled.
        return !plugin.getConfig().getStringList("games.disabled").contains(id.toLowerCase());
    }

    /** Переключить игру. Возвращает новое состояние (true = включена). */
    public boolean toggle(String id) {
        // The list is edited as a mutable copy and written back whole.
        List<String> off = new java.util.ArrayList<>(plugin.getConfig().getStringList("games.disabled"));
        boolean nowOn;
        // remove returns true when the id was listed, which means the game is now enabled.
        // Otherwise the id is added and the game is disabled. Example: the list holds [tntrun] and
        // toggle("TntRun") empties it and returns true.
        if (off.remove(id.toLowerCase())) nowOn = true;
        else { off.add(id.toLowerCase()); nowOn = false; }
        plugin.getConfig().set("games.disabled", off);
        // The new state is written to disk on every toggle.
        plugin.saveConfig();
        return nowOn;
    }

    /**
     * The config is re-read for every game, so a toggle shows up in the next call without a
     * reload.
     */
    public List<MiniGame> enabledGames() {
        List<MiniGame> out = new java.util.ArrayList<>();
        for (MiniGame g : catalog.values()) if (isEnabled(g.id())) out.add(g);
        return out;
    }

    /**
     * Returns the map's live view, not a copy; ids() below does the same.
     */
    public java.util.Collection<MiniGame> catalog() { return catalog.values(); }

    public java.util.Set<String> ids() { return catalog.keySet(); }

    public MiniGame current() { return current; }
    FunPack plugin() { return plugin; }

    /**
     * A pending map vote counts as running, so the stop slot in the menu and other guards treat a
     * vote like a game.
     */
    public boolean isRunning() { return current != null || vote != null; }

    public boolean isParticipant(Player p) { return current != null && current.isParticipant(p); }

    /**
     * No extra configuration, so only the leader is set on the new game.
     */
    public String start(Player admin, String id, int roundMinutes) {
        return start(admin, id, roundMinutes, null);
    }

    // ---- start/stop -----------------------------------------------------

    /** Старт от имени {@code admin}; {@code cfg} донастраивает игру перед запуском. */
    public String start(Player admin, String id, int roundMinutes, Consumer<MiniGame> cfg) {
        // Only the Party guard lives here; the remaining guards are applied by the core start this
        // method delegates to.
        if (plugin.party().isRunning()) return L.t("Идёт Party — сначала /fun party stop");
        // Организатор старта становится лидером игры.
        Consumer<MiniGame> withLeader = g -> {
            g.leader = admin.getUniqueId();
            if (cfg != null) cfg.accept(g);
        };
        // Players in the admin's world; spectators are not filtered here, unlike poolOf.
        List<Player> pool = new ArrayList<>(admin.getWorld().getPlayers());
        // With a fixed arena for this game, the pool also takes everyone in the arena's world,
        // without duplicates, and spawnInFree is true so players are brought to the arena.
        org.bukkit.Location arena = plugin.arenas().forGame(id.toLowerCase());
        if (arena != null) {
            for (Player p : arena.getWorld().getPlayers()) {
                if (!pool.contains(p)) pool.add(p);
            }
            // Заданная арена: игроков везём туда.
            return start(id, arena, pool, true, roundMinutes, withLeader);
        }
        // Without a fixed arena the game is held where the admin stands, and players are not
        // moved.
        return start(id, admin.getLocation(), pool, false, roundMinutes, withLeader);
    }

    /** Кого взял бы раунд от {@code admin} для игры {@code id}: его мир
     *  плюс мир заданной арены, без наблюдателей. */
    List<Player> poolOf(Player admin, String id) {
        // Builds the same pool as the admin start, minus spectators, so the minimum-player check
        // before a vote counts only players who can take part.
        List<Player> pool = new ArrayList<>(admin.getWorld().getPlayers());
        org.bukkit.Location arena = plugin.arenas().forGame(id.toLowerCase());
        if (arena != null) {
            for (Player p : arena.getWorld().getPlayers())
                if (!pool.contains(p)) pool.add(p);
        }
        // Example: five players in the world, one of them in spectator mode, gives a pool of four.
        pool.removeIf(p -> p.getGameMode() == org.bukkit.GameMode.SPECTATOR);
        return pool;
    }

    /**
     * Старт с голосованием за карту: если у игры несколько карт в пуле,
     * хватает игроков и время голосования задано — сначала голосование,
     * иначе сразу старт.
     *
     * @param modeId выбранный режим игры (null — без режима)
     * @return {@code null} — запустилось, иначе причина отказа
     */
    public String startWithVote(Player admin, String id, String modeId) {
        if (plugin.party().isRunning()) return L.t("Идёт Party — сначала /fun party stop");
        if (current != null) return L.t("Уже идёт игра «") + current.name() + L.t("». Остановить: /fun game stop");
        if (vote != null) return L.t("Уже идёт голосование за карту");
        Supplier<MiniGame> factory = factories.get(id.toLowerCase());
        if (factory == null) return L.t("Нет такой игры: ") + id;
        // A throwaway instance built from the factory only to read modes, map pool flags and the
        // minimum player count. The instance that is actually started is built later.
        MiniGame proto = factory.get();
        String size = null;
        // A null modeId matches no mode, so size stays null. If several modes share an id, the
        // last one wins.
        for (MiniGame.Mode m : proto.modeList()) if (m.id().equals(modeId)) size = m.size();
        // A final copy is needed for capture by the lambdas below.
        final String sizeMode = size;
        Consumer<MiniGame> withLeader = g -> {
            g.mode = modeId; g.sizeMode = sizeMode; g.leader = admin.getUniqueId();
        };
        // A vote is only possible when the game has a map pool, the arena world is on and no fixed
        // arena is set for the game. Otherwise this is a plain start with no time limit argument.
        boolean hasPool = proto.hasMapPool()
                && ArenaWorld.on()
                && plugin.arenas().forGame(id.toLowerCase()) == null;
        if (!hasPool) return start(admin, id, 0, withLeader);
        // Lists the game's map entries, including the built-in names and their sizes.
        List<MapPool.Entry> all = MapPool.list(plugin, id.toLowerCase(), proto.builtInNames(),
                proto.builtInSizeOf());
        // Пул фильтруется по размеру выбранного режима; ничего не подошло — берём весь.
        List<MapPool.Entry> candidates = new java.util.ArrayList<>();
        for (MapPool.Entry e : all) {
            // Example: sizeMode "duo" keeps only entries whose size is "duo". A null sizeMode
            // keeps every entry.
            if (sizeMode != null && !sizeMode.equals(e.size())) continue;
            candidates.add(e);
        }
        // If the size filter leaves nothing, the vote falls back to the unfiltered list rather
        // than failing.
        if (candidates.isEmpty()) candidates = all;
        // The vote length comes from maps.vote-seconds, default 20. Zero or less disables voting.
        int secs = plugin.getConfig().getInt("maps.vote-seconds", 20);
        List<Player> pool = poolOf(admin, id);
        // The vote is skipped with at most one candidate, voting disabled, or too few players. One
        // candidate becomes chosenMap. With none, or with several but too few players, chosenMap
        // is null.
        if (candidates.size() <= 1 || secs <= 0 || pool.size() < proto.minPlayers()) {
            MapPool.Entry only = candidates.size() == 1 ? candidates.get(0) : null;
            // andThen runs after the mode, size and leader are set, so chosenMap is the last thing
            // assigned before the game starts.
            return start(admin, id, 0, withLeader.andThen(g -> g.chosenMap = only));
        }
        // Shuffling before the cap makes a random choice of at most seven maps. Example: ten
        // candidates become seven random ones. subList is copied into its own list.
        Collections.shuffle(candidates);
        if (candidates.size() > 7) candidates = new java.util.ArrayList<>(candidates.subList(0, 7));
        // vote is set before begin(), so isRunning() is already true and the core start refuses
        // during the vote.
        vote = new MapVote(plugin, this, admin, proto, modeId, sizeMode,
                candidates, pool, secs);
        vote.begin();
        // null means the vote began; no game is running yet.
        return null;
    }

    /**
     * Clears only when v is the vote on record, so a finished or cancelled older vote cannot clear
     * a newer one.
     */
    void voteDone(MapVote v) {
        if (vote == v) vote = null;
    }

    /** Старт с явно заданными точкой и составом. */
    public String start(String id, org.bukkit.Location spawn, Collection<Player> players,
                        boolean spawnInFree, int roundMinutes) {
        // Delegates with no configuration consumer.
        return start(id, spawn, players, spawnInFree, roundMinutes, null);
    }

    /**
     * Запустить игру.
     *
     * @param id            registry id (builtin or plugin-registered)
     * @param spawn         точка, где пройдёт игра
     * @param players       кого брать
     * @param spawnInFree   везти ли игроков к точке
     * @param roundMinutes  длительность раунда в минутах
     * @return null если ок, иначе текст причины
     */
    public String start(String id, org.bukkit.Location spawn, Collection<Player> players,
                        boolean spawnInFree, int roundMinutes, Consumer<MiniGame> cfg) {
        // The guards run in this order: module off, game running, vote pending, royale running,
        // unknown id, game disabled. The first one that applies supplies the returned text.
        if (!plugin.isModuleOn("games"))
            return L.t("Модуль мини-игр выключен: /fun toggle games");
        if (current != null) return L.t("Уже идёт игра «") + current.name() + L.t("». Остановить: /fun game stop");
        if (vote != null) return L.t("Сейчас идёт голосование за карту");
        if (plugin.royale().isRunning()) return L.t("Сейчас идёт Хаос-рояль — сначала /fun royale stop");
        Supplier<MiniGame> f = factories.get(id.toLowerCase());
        if (f == null) return L.t("Нет такой игры: ") + id + L.t(". Список: /fun game list");
        // isEnabled lowercases the id itself; the raw id is passed in.
        if (!isEnabled(id)) return L.t("Игра выключена в конфиге. Включить: /fun game toggle ") + id.toLowerCase();
        // Ghost state is ended for everyone before the new game is built.
        plugin.ghost().endAll();
        // A fresh instance for this run. The catalog prototype is never started.
        MiniGame g = f.get();
        // Игра-арена или игра с темой без заданной арены переносится в мир арен
        // (тема WILD — в дикое место, если оно включено).
        ArenaThemes.Theme ownTheme = g.themeOf();
        // Arena games and games with their own theme move to the arena world, but only when that
        // world is on and no fixed arena is set.
        boolean separateWorld = g.arenaGame() || ownTheme != null;
        if (separateWorld && ArenaWorld.on() && plugin.arenas().forGame(id.toLowerCase()) == null) {
            org.bukkit.Location anchor = null;
            // The WILD theme uses a wild spot only when that is enabled; every other case uses the
            // arena anchor. A runtime exception is logged and leaves anchor null, so the original
            // spawn is kept.
            try {
                anchor = ownTheme == ArenaThemes.Theme.WILD
                        ? (ArenaWorld.wildOn() ? ArenaWorld.wildSpot() : null)
                        : ArenaWorld.anchor();
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("arena world: " + ex);
            }
            // A found anchor replaces the spawn and forces spawnInFree to false.
            if (anchor != null) { spawn = anchor; spawnInFree = false; }
        }
        // cfg runs before the game's start, so leader, mode and chosen map are set by the time the
        // game reads them.
        if (cfg != null) cfg.accept(g);
        // current is set before g.start, so event handlers and isRunning() already see the game
        // during its own start.
        current = g;
        String err = g.start(spawn, players, spawnInFree, roundMinutes);
        // On failure current is reset only if it still points to g. The game may already have
        // changed it, for example through clear.
        if (err != null && current == g) current = null;
        return err;
    }

    /** Остановить текущую (или идущее голосование). */
    public void stop() {
        // Both fields are nulled before cancel and cleanup run, so callbacks made from them, such
        // as voteDone or clear, find nothing to reset.
        MapVote v = vote;
        vote = null;
        if (v != null) v.cancel();
        MiniGame g = current;
        current = null;
        if (g != null) g.cleanup();
    }

    /** Сбросить текущую игру, только если это именно {@code g}. */
    void clear(MiniGame g) {
        // Only clears when g is still current, so a finished older game cannot end a newer one.
        if (current == g) current = null;
    }

    // ---- event dispatch -------------------------------------------------

    private MiniGame live() {
        // Hooks that need a running game use this accessor; it returns null during countdown or
        // any other non-live phase.
        return current != null && current.isLive() ? current : null;
    }

    /**
     * True only while some game, live or not, lists the player as a participant.
     */
    private boolean part(Player p) {
        return current != null && current.isParticipant(p);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Runs at HIGH and skips damage already cancelled by others.
        MiniGame g = current;
        if (g == null) return;
        // attacker is derived from the damager through DamageTracker.attacker. It is null for
        // damage that has no damaging entity.
        Player attacker = (e instanceof EntityDamageByEntityEvent d)
                ? DamageTracker.attacker(d.getDamager()) : null;

        // Участник получает урон: бой или среда решаются игрой; летальный удар
        // отменяем и передаём в handleLethal.
        if (e.getEntity() instanceof Player victim && g.isParticipant(victim)) {
            // A participant takes no damage before the game is live or after being knocked out.
            if (!g.isLive() || !g.isAliveP(victim)) { e.setCancelled(true); return; }
            // Combat between players counts only when both are participants and are different
            // players. Damage from any other source goes through allowEnv.
            boolean pvp = attacker != null && !attacker.equals(victim) && g.isParticipant(attacker);
            if (pvp) {
                // An eliminated participant cannot hurt anyone still in the game.
                if (!g.isAliveP(attacker)) { e.setCancelled(true); return; }
                // The game may cancel or adjust the hit. A cancelled hit ends handling, so it is
                // never checked for lethality.
                g.handlePvp(attacker, victim, (EntityDamageByEntityEvent) e);
                if (e.isCancelled()) return;
            } else if (!g.allowEnv(e)) {
                e.setCancelled(true); return;
            }
            // The lethality check uses final damage after armor and effects. Example: health 4 and
            // final damage 5 cancels the hit and calls handleLethal, passing the attacker only for
            // player-versus-player damage.
            if (e.getFinalDamage() >= victim.getHealth()) {
                e.setCancelled(true);
                g.handleLethal(victim, pvp ? attacker : null);
            }
            return;
        }

        // Участник бьёт не игрока: вне живой игры или выбывшим — нельзя,
        // удары по сущностям игры уходят игре.
        if (attacker != null && g.isParticipant(attacker) && e instanceof EntityDamageByEntityEvent d) {
            // Non-player targets hit by a participant are blocked outside live play or once the
            // attacker is out. Only game-owned entities are forwarded, and hits on other entities
            // proceed unchanged.
            if (!g.isLive() || !g.isAliveP(attacker)) { e.setCancelled(true); return; }
            if (g.owns(e.getEntity())) g.handleEntityHit(attacker, e.getEntity(), d);
        }
    }

    @EventHandler
    public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent e) {
        // Only deaths of entities owned by the current game are handled; all other deaths keep
        // vanilla drops.
        MiniGame g = current;
        if (g == null || !g.owns(e.getEntity())) return;
        // Сущность игры: дроп/опыт гасим и реестр чистим всегда;
        // onEntityDeath — только на живой игре.
        e.getDrops().clear();
        e.setDroppedExp(0);
        g.forget(e.getEntity());
        if (g.isLive()) g.onEntityDeath(e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        // Hunger of participants is frozen in every phase, including countdown.
        if (e.getEntity() instanceof Player p && part(p)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // A participant may break a block only when the game is live, the player is still in and
        // canBreak accepts the block. Non-participants are untouched.
        Player p = e.getPlayer();
        if (!part(p)) return;
        MiniGame g = live();
        if (g != null && g.isAliveP(p) && g.canBreak(e.getBlock())) {
            // The block is recorded before the game's hook runs, so the arena can put it back
            // later.
            g.arena.remember(e.getBlock());
            g.onBreak(e);
            return;
        }
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        // Same rule as breaking, with placeAllowed. Recording placed blocks is left to
        // handlePlace.
        if (!part(e.getPlayer())) return;
        MiniGame g = live();
        if (g != null && g.isAliveP(e.getPlayer())
                && g.placeAllowed(e.getPlayer(), e.getBlockPlaced())) {
            g.handlePlace(e);
            return;
        }
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(PlayerDropItemEvent e) {
        // Runs at HIGHEST even on already-cancelled drops, so the Q key still reaches the game.
        if (!part(e.getPlayer())) return;
        // Исключение для предмета, который игра разрешает выбрасывать.
        MiniGame g = current;
        // The game's allow-list is checked first; an allowed drop returns without cancelling.
        if (g != null && g.isLive() && g.isAliveP(e.getPlayer())
                && g.dropAllowed(e.getPlayer(), e.getItemDrop().getItemStack())) return;
        // Every other drop by a participant is cancelled.
        e.setCancelled(true);
        // Q — клавиша игры, только когда не открыт другой инвентарь.
        MiniGame kg = current;
        Player kp = e.getPlayer();
        if (kg != null && kg.keys() && kg.isLive() && kg.isAliveP(kp)
                && kp.getOpenInventory().getTopInventory().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) {
            // Errors from the game's key handler are logged, not rethrown, so a faulty game cannot
            // break the event chain.
            try { kg.handleKey(kp, "Q"); }
            catch (RuntimeException ex) { plugin.getLogger().warning("key " + kg.id() + ": " + ex); }
        }
    }

    /** F — клавиша игры (swap по умолчанию). Событие уходит в игру. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        MiniGame g = current;
        Player p = e.getPlayer();
        // The swap is cancelled only when the game uses keys and the player is live and in.
        // Otherwise the vanilla hand swap happens, even for participants.
        if (g != null && g.keys() && g.isLive() && g.isAliveP(p)) {
            e.setCancelled(true);
            try { g.handleKey(p, "F"); }
            catch (RuntimeException ex) { plugin.getLogger().warning("key " + g.id() + ": " + ex); }
        }
    }

    /** Переход на 9-й слот не с соседнего (не колёсиком) — клавиша игры "9". */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        MiniGame g = current;
        Player p = e.getPlayer();
        if (g != null && g.keys() && g.isLive() && g.isAliveP(p)) {
            // Hotbar slots run from 0 to 8. Reaching slot 8 from 7 or from 0 (scroll wrap) is
            // treated as scrolling. Example: jumping 3→8 sends key "9", while 7→8 does not. The
            // slot change itself is never cancelled.
            int from = e.getPreviousSlot();
            int to = e.getNewSlot();
            if (to == 8 && from != 7 && from != 0) {
                try { g.handleKey(p, "9"); }
                catch (RuntimeException ex) { plugin.getLogger().warning("key " + g.id() + ": " + ex); }
            }
        }
    }

    // ---- остатки прошлой игры ------------------------------------------

    /** Убрать остатки прерванной игры: предметы с меткой magnate и вечные
     *  скрытые эффекты невидимости и ночного зрения. */
    static void scrubLeftovers(Player p) {
        // Items carrying the funpack:magnate persistent-data key count as game items.
        org.bukkit.NamespacedKey KEY = new org.bukkit.NamespacedKey("funpack", "magnate");
        // getContents gives an array. Matches are nulled in it, and the array is written back only
        // when something was removed.
        org.bukkit.inventory.ItemStack[] cont = p.getInventory().getContents();
        boolean hit = false;
        for (int i = 0; i < cont.length; i++) {
            if (cont[i] != null && cont[i].hasItemMeta()
                    && cont[i].getItemMeta().getPersistentDataContainer().has(KEY)) {
                cont[i] = null; hit = true;
            }
        }
        if (hit) p.getInventory().setContents(cont);
        // Снимаем только бесконечные эффекты без иконки и частиц.
        for (org.bukkit.potion.PotionEffect ef : new java.util.ArrayList<>(p.getActivePotionEffects())) {
            // Only infinite effects that have neither an icon nor particles are removed, which
            // leaves ordinary potions of the same type in place.
            if (!ef.isInfinite() || ef.hasIcon() || ef.hasParticles()) continue;
            if (ef.getType().equals(org.bukkit.potion.PotionEffectType.INVISIBILITY)
                    || ef.getType().equals(org.bukkit.potion.PotionEffectType.NIGHT_VISION)) {
                p.removePotionEffect(ef.getType()); hit = true;
            }
        }
        // hit is shared by both passes, so one message covers removed items, removed effects or
        // both.
        if (hit) p.sendMessage(Fx.mm(Fx.prefix()
                + L.t("<gray>Убраны остатки прошлой игры (кнопки и эффекты).")));
    }

    /** Страховка на вход: есть снимок — возвращаем вещи, эффекты и место;
     *  снимка нет — вычищаем остатки игры. */
    @EventHandler
    public void onJoinRecover(org.bukkit.event.player.PlayerJoinEvent e) {
        // Both branches wait two ticks and then recheck that the player is online and not in the
        // running game.
        Player p = e.getPlayer();
        // Without a snapshot the player is only scrubbed.
        if (!PlayerSnapshot.saved(p.getUniqueId())) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> { if (p.isOnline()
                    && (current == null || !current.isParticipant(p))) scrubLeftovers(p); }, 2L);
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A player who has rejoined a running game keeps the snapshot, and recovery is
            // skipped.
            if (!p.isOnline() || (current != null && current.isParticipant(p))) return;
            if (PlayerSnapshot.recover(p)) {
                p.sendMessage(Fx.mm(Fx.prefix()
                        + L.t("<gray>Прошлая игра прервалась — вещи, эффекты и место возвращены.")));
            }
        }, 2L);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        // Runs at HIGH and skips pickups already cancelled.
        MiniGame g = current;
        if (g == null) return;
        if (e.getEntity() instanceof Player p && g.isParticipant(p)) {
            // Every pickup by a participant is cancelled first; it is re-allowed only when the
            // game is live, the player is in and onPickup returns true.
            e.setCancelled(true);
            // подбор разрешает сама игра
            if (g.isLive() && g.isAliveP(p) && g.onPickup(p, e.getItem())) e.setCancelled(false);
        } else if (g.owns(e.getItem())) {
            e.setCancelled(true);   // предметы игры подбирают только участники
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArrowPickup(PlayerPickupArrowEvent e) {
        // Arrow pickup is blocked for participants in every phase.
        if (part(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDrop(org.bukkit.event.entity.EntityDropItemEvent e) {
        // Сущности игры ничего не роняют.
        if (current != null && current.owns(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(org.bukkit.event.entity.EntityCombustEvent e) {
        // сущности игры не загораются
        if (current != null && current.owns(e.getEntity())) e.setCancelled(true);
    }

    /**
     * Only targets that are players are checked; game entities may still target non-player
     * entities.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTarget(org.bukkit.event.entity.EntityTargetLivingEntityEvent e) {
        // сущность игры может целиться только в живого участника, если игра разрешает
        MiniGame g = current;
        if (g != null && g.owns(e.getEntity())) {
            if (e.getTarget() instanceof Player tp && (!g.isParticipant(tp) || !g.isAliveP(tp)
                    || !g.targetAllowed(e.getEntity(), tp))) e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        MiniGame g = current;
        // Only explosions in the game's world are handled. A game without a world ignores every
        // explosion.
        if (g == null || g.world == null || !e.getLocation().getWorld().equals(g.world)) return;
        // Вне живой игры взрывы блоки не ломают.
        if (!g.isLive()) { e.blockList().clear(); return; }
        g.handleExplode(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFish(org.bukkit.event.player.PlayerFishEvent e) {
        // Only fishing by players still in a live game reaches the game.
        MiniGame g = live();
        if (g != null && g.isAliveP(e.getPlayer())) g.handleFish(e);
    }

    /** Переключение полёта (двойной прыжок) в выживании отдаём игре. */
    @EventHandler(ignoreCancelled = true)
    public void onToggleFlight(org.bukkit.event.player.PlayerToggleFlightEvent e) {
        // Flight toggles reach the game only for players still in a live game, and never for
        // creative or spectator players.
        MiniGame g = live();
        if (g == null || !g.isAliveP(e.getPlayer())
                || e.getPlayer().getGameMode() == org.bukkit.GameMode.CREATIVE
                || e.getPlayer().getGameMode() == org.bukkit.GameMode.SPECTATOR) return;
        g.handleFlight(e);
    }

    /** Ведро можно вылить, только если игра разрешит; блок запоминается для отката. */
    @EventHandler(ignoreCancelled = true)
    public void onBucket(org.bukkit.event.player.PlayerBucketEmptyEvent e) {
        // Non-participants are untouched. For participants, the liquid's destination is the block
        // next to the clicked face.
        if (!part(e.getPlayer())) return;
        MiniGame g = live();
        org.bukkit.block.Block target = e.getBlockClicked().getRelative(e.getBlockFace());
        if (g == null || !g.isAliveP(e.getPlayer())
                || !g.bucketAllowed(e.getPlayer(), target)) { e.setCancelled(true); return; }
        // The destination is recorded so the arena can restore it.
        g.arena.remember(target);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(org.bukkit.event.block.BlockFromToEvent e) {
        // Applies to every flow in the game's world, whatever caused it.
        MiniGame g = current;
        if (g == null || g.world == null || !e.getBlock().getWorld().equals(g.world)) return;
        if (!g.flowAllowed(e.getToBlock())) e.setCancelled(true);
    }

    @EventHandler
    public void onEggThrow(org.bukkit.event.player.PlayerEggThrowEvent e) {
        // Thrown eggs never hatch chickens for participants, in any phase.
        if (part(e.getPlayer())) e.setHatching(false);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockChange(org.bukkit.event.entity.EntityChangeBlockEvent e) {
        // Only block changes by game-owned entities are handled, such as a landing falling block.
        MiniGame g = current;
        if (g == null || !g.owns(e.getEntity())) return;
        // The event always ends cancelled. If the game cancelled it itself, the entity is left
        // alone; otherwise the manager cancels it and removes the entity. Either way the entity is
        // forgotten.
        if (g.isLive()) g.onBlockLand(e);
        if (!e.isCancelled()) { e.setCancelled(true); e.getEntity().remove(); }
        g.forget(e.getEntity());
    }

    /** Высшая точка текущего падения каждого игрока. */
    private final java.util.Map<java.util.UUID, Double> fallPeak = new java.util.HashMap<>();

    /** Тик последнего ванильного урона от падения. */
    private final java.util.Map<java.util.UUID, Integer> vanillaFall = new java.util.HashMap<>();

    /**
     * Records the tick of every uncancelled vanilla fall damage to any player. onFallTrack uses it
     * to avoid counting a fall twice.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVanillaFall(EntityDamageEvent e) {
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL
                && e.getEntity() instanceof Player p)
            vanillaFall.put(p.getUniqueId(), org.bukkit.Bukkit.getCurrentTick());
    }

    /** Телепорт обнуляет текущее падение. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFallReset(org.bukkit.event.player.PlayerTeleportEvent e) {
        // A teleport starts a new fall measurement, so the height before the teleport is not
        // counted.
        fallPeak.remove(e.getPlayer().getUniqueId());
    }

    /** Свой расчёт урона от падения для игр, где он включён. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFallTrack(org.bukkit.event.player.PlayerMoveEvent e) {
        // Teleport events are a subtype of PlayerMoveEvent and are skipped here; onFallReset
        // handles them instead.
        if (e instanceof org.bukkit.event.player.PlayerTeleportEvent) return;
        MiniGame g = current;
        Player p = e.getPlayer();
        java.util.UUID id = p.getUniqueId();
        // Tracking runs only for survival or adventure players still in a live game with fall
        // damage on. Any other case clears the stored peak.
        if (g == null || !g.isLive() || !g.fallDamageOn() || !g.isAliveP(p)
                || (p.getGameMode() != org.bukkit.GameMode.SURVIVAL
                    && p.getGameMode() != org.bukkit.GameMode.ADVENTURE)) {
            fallPeak.remove(id); return;
        }
        // Heights are taken from the destination of the move.
        double y = e.getTo().getY();
        org.bukkit.block.Block blk = e.getTo().getBlock();
        // вода, полёт, лазание, паутина и т.п. обнуляют падение
        if (blk.isLiquid() || p.isGliding() || p.isFlying() || p.isClimbing()
                || p.isInsideVehicle()
                || p.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOW_FALLING)
                || p.hasPotionEffect(org.bukkit.potion.PotionEffectType.LEVITATION)
                || blk.getType() == org.bukkit.Material.COBWEB
                || blk.getType() == org.bukkit.Material.POWDER_SNOW
                || blk.getType() == org.bukkit.Material.SCAFFOLDING
                || blk.getType() == org.bukkit.Material.SWEET_BERRY_BUSH) {
            fallPeak.put(id, y);
            return;
        }
        boolean ground = p.isOnGround();
        Double peak = fallPeak.get(id);
        if (!ground) {
            // In the air the peak only rises: it starts at the first airborne height and is
            // updated on each higher point.
            if (peak == null || y > peak) fallPeak.put(id, y);
            return;
        }
        // Землю тронул — пора считать.
        fallPeak.put(id, y);
        // Without a recorded peak the start of the fall is unknown, and nothing is dealt.
        if (peak == null) return;            // высота начала падения неизвестна
        double dist = peak - y;
        org.bukkit.attribute.AttributeInstance safeA = p.getAttribute(org.bukkit.attribute.Attribute.SAFE_FALL_DISTANCE);
        org.bukkit.attribute.AttributeInstance multA = p.getAttribute(org.bukkit.attribute.Attribute.FALL_DAMAGE_MULTIPLIER);
        // Missing attributes fall back to a safe distance of 3 and a multiplier of 1.
        double safe = safeA != null ? safeA.getValue() : 3;
        double mult = multA != null ? multA.getValue() : 1;
        // Example: safe 3 and a fall of 3.4 deal nothing, since 3.4 is within 3.5. A fall of 10
        // with multiplier 1 gives ceil(7) = 7.
        if (dist <= safe + 0.5) return;      // запас 0.5 блока
        double dmg = Math.ceil((dist - safe) * mult);
        // The surface is read 0.2 below the feet, so the block landed on counts rather than the
        // air block at the feet.
        org.bukkit.block.Block below = e.getTo().clone().subtract(0, 0.2, 0).getBlock();
        org.bukkit.Material under = below.getType();
        // Slime or powder snow cancel the damage. Hay or honey keep a fifth of it (7 becomes 1.4),
        // and beds keep half.
        if (under == org.bukkit.Material.SLIME_BLOCK
                || under == org.bukkit.Material.POWDER_SNOW) return;
        if (under == org.bukkit.Material.HAY_BLOCK
                || under == org.bukkit.Material.HONEY_BLOCK) dmg *= 0.2;
        else if (org.bukkit.Tag.BEDS.isTagged(under)) dmg *= 0.5;
        org.bukkit.inventory.ItemStack boots = p.getInventory().getBoots();
        // Feather Falling reduces by 12% per level and Protection by 4% per level summed over all
        // armor, capped at 80%. Example: Feather Falling IV with Protection IV on four pieces
        // gives 0.48 + 0.64, capped to 0.8, which leaves a fifth of the damage.
        int ff = boots == null ? 0 : boots.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.FEATHER_FALLING);
        int prot = 0;
        for (org.bukkit.inventory.ItemStack piece : p.getInventory().getArmorContents())
            if (piece != null) prot += piece.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.PROTECTION);
        dmg *= (1.0 - Math.min(0.8, ff * 0.12 + prot * 0.04));
        org.bukkit.potion.PotionEffect res = p.getPotionEffect(org.bukkit.potion.PotionEffectType.RESISTANCE);
        // Resistance removes 20% per level, where amplifier 0 is level I. Level V or higher leaves
        // zero.
        if (res != null) dmg *= Math.max(0, 1.0 - 0.2 * (res.getAmplifier() + 1));
        // Results below half a heart are dropped.
        if (dmg < 0.5) return;
        // Урон наносим тиком позже: если ваниль уже засчитала это падение, не дублируем.
        double hit = dmg;
        // The landing tick is captured now. The task runs one tick later and skips if vanilla fall
        // damage was recorded at now − 2 or later. Example: landing at tick 100 with vanilla
        // damage at tick 99 deals nothing extra.
        int now = org.bukkit.Bukkit.getCurrentTick();
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Integer v = vanillaFall.get(id);
            if (v != null && v >= now - 2) return;
            // The game may have ended or the player may have been knocked out during the tick of
            // delay.
            if (!p.isOnline() || current != g || !g.isLive() || !g.isAliveP(p)) return;
            // сначала тратится поглощение, затем здоровье
            double left = hit, abs = p.getAbsorptionAmount();
            if (abs > 0) { double use = Math.min(abs, left); p.setAbsorptionAmount(abs - use); left -= use; }
            // Damage that would kill goes to handleLethal with no killer, rather than setting
            // health to zero.
            if (left >= p.getHealth()) { g.handleLethal(p, null); return; }
            if (left > 0) p.setHealth(p.getHealth() - left);
            p.playHurtAnimation(0f);
            // The sound is picked from the total damage, including any part absorbed: 6 or more
            // uses the big fall sound.
            p.playSound(p.getLocation(),
                    hit >= 6 ? org.bukkit.Sound.ENTITY_PLAYER_BIG_FALL
                            : org.bukkit.Sound.ENTITY_PLAYER_SMALL_FALL, 1f, 1f);
        }, 1L);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        MiniGame g = current;
        Player p = e.getPlayer();
        // Movement matters only for participants still in the game.
        if (g == null || !g.isParticipant(p) || !g.isAliveP(p)) return;
        // На отсчёте игрок заморожен, но может вертеть головой.
        if (g.isCountdown() && g.freezeOnCountdown()) {
            Location from = e.getFrom();
            Location to = e.getTo();
            // Позиция не менялась — возвращать нечего.
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                Location back = from.clone();
                back.setYaw(to.getYaw());
                back.setPitch(to.getPitch());
                e.setTo(back);
            }
            return;
        }
        // Live games get every move of an active participant.
        if (g.isLive()) g.onMove(e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        if (!part(p)) return;
        // PHYSICAL covers stepping on blocks, such as pressure plates or trampling farmland.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK || e.getAction() == Action.PHYSICAL) {
            MiniGame cg = current;
            // Blocks are usable only while the game is live and allows block use.
            boolean free = cg != null && cg.isLive() && cg.blockUseAllowed();
            org.bukkit.block.Block clicked = e.getClickedBlock();
            // Без разрешения игры блоки не используются; кровати и якоря
            // возрождения — никогда, но предмет в руке при этом применяется.
            if (!free || clicked != null &&
                    (org.bukkit.Tag.BEDS.isTagged(clicked.getType())
                     || clicked.getType() == org.bukkit.Material.RESPAWN_ANCHOR)) {
                e.setUseInteractedBlock(Event.Result.DENY);
                if (free && e.getAction() == Action.RIGHT_CLICK_BLOCK)
                    e.setUseItemInHand(Event.Result.ALLOW);
            }
        }
        // Runs without ignoreCancelled, so the game also sees clicks that others cancelled. A
        // live, active participant goes to onInteract; during countdown any participant goes to
        // handleCountdownInteract.
        MiniGame g = live();
        if (g != null && g.isAliveP(p)) g.onInteract(e);
        else if (current != null && current.isCountdown() && current.isParticipant(p))
            current.handleCountdownInteract(e);
    }

    /** Взмах рукой отдаём игре. */
    @EventHandler(ignoreCancelled = true)
    public void onSwing(org.bukkit.event.player.PlayerAnimationEvent e) {
        // Swings are forwarded only for players still in a live game.
        MiniGame g = live();
        if (g != null && g.isAliveP(e.getPlayer())) g.onSwing(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(io.papermc.paper.event.player.AsyncChatEvent e) {
        MiniGame g = current;
        Player p = e.getPlayer();
        // Only participants' chat is taken, and only while the game is live and wants chat. Their
        // messages are cancelled, so other players do not see them.
        if (g == null || !g.isLive() || !g.wantsChat() || !g.isParticipant(p)) return;
        e.setCancelled(true);
        // The message is reduced to plain text before it is passed on, so formatting never reaches
        // the game.
        String text = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
                .plainText().serialize(e.message());
        // Чат асинхронный — игре сообщение отдаём в основном потоке.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (current == g && g.isLive() && p.isOnline()) g.onChat(p, text);
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onLaunch(org.bukkit.event.entity.ProjectileLaunchEvent e) {
        // Only projectiles shot by a player still in a live game are forwarded.
        MiniGame g = live();
        if (g != null && e.getEntity().getShooter() instanceof Player p && g.isAliveP(p))
            g.onLaunch(e, p);
    }

    @EventHandler
    public void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent e) {
        // The shooter must still be in the game when the projectile lands, not just when it was
        // fired.
        MiniGame g = live();
        org.bukkit.entity.Projectile pr = e.getEntity();
        if (g != null && pr.getShooter() instanceof Player p && g.isAliveP(p))
            g.onProjectileHit(e, p);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleEnter(org.bukkit.event.vehicle.VehicleEnterEvent e) {
        // A participant can enter a vehicle only while the game is live, the player is still in
        // and onVehicleEnter returns true. Non-participants are untouched.
        if (!(e.getEntered() instanceof Player p) || !part(p)) return;
        MiniGame g = live();
        if (g == null || !g.isAliveP(p) || !g.onVehicleEnter(p, e.getVehicle())) e.setCancelled(true);
    }

    /** Транспорт игры не повреждается. */
    @EventHandler(ignoreCancelled = true)
    public void onVehicleDamage(org.bukkit.event.vehicle.VehicleDamageEvent e) {
        // Covers damage to vehicles owned by the game; destroying them is handled separately
        // below.
        if (current != null && current.owns(e.getVehicle())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onVehicleDestroy(org.bukkit.event.vehicle.VehicleDestroyEvent e) {
        if (current != null && current.owns(e.getVehicle())) e.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The debounce entry is dropped so the map does not keep players who left. handleQuit is
        // called for every quitting player while a game exists, and the game decides what applies.
        clickDebounce.remove(e.getPlayer().getUniqueId());
        if (current != null) current.handleQuit(e.getPlayer());
    }

    // ---- GUI ------------------------------------------------------------

    /** Меню игр: ЛКМ — запуск, ПКМ — включить/выключить игру,
     *  слот 49 — остановить идущую игру. */
    @EventHandler
    public void onMenuClick(InventoryClickEvent e) {
        // Every click in the game menu is cancelled, so no item can be taken out.
        if (!(e.getInventory().getHolder() instanceof GameMenu menu)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        int slot = e.getRawSlot();
        // Raw slots beyond the menu belong to the player's own inventory and are ignored. Example:
        // in a 54-slot menu, raw slot 60 does nothing.
        if (slot < 0 || slot >= e.getInventory().getSize()) return;
        // Closing the menu and stopping run on the next tick rather than inside the click event.
        if (slot == GameMenu.STOP_SLOT && isRunning()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                p.closeInventory();
                stop();
                p.sendMessage(Fx.mm(Fx.prefix() + L.t("Игра остановлена.")));
            });
            return;
        }
        // An empty or decorative slot has no id and is ignored.
        String id = menu.idAt(slot);
        if (id == null) return;
        // A right click toggles the game, then reopens a fresh menu next tick so the shown state
        // matches the config.
        if (e.isRightClick()) {
            boolean on = toggle(id);
            p.sendMessage(Fx.mm(Fx.prefix() + catalog.get(id).name() + ": "
                    + (on ? L.t("<green>включена") : L.t("<red>выключена"))));
            // Перерисуем экран на месте.
            Bukkit.getScheduler().runTask(plugin,
                    () -> p.openInventory(new GameMenu(this, p).getInventory()));
            return;
        }
        // Запуск выбранной игры.
        Bukkit.getScheduler().runTask(plugin, () -> {
            p.closeInventory();
            // The magnate game opens its own lobby instead of starting directly.
            if (id.equals("magnate")) {
                MagnateLobby.open(plugin, this, p);
                return;
            }
            // Игра с режимами — сначала выбор режима.
            MiniGame opened = catalog.get(id);
            // Games with modes open mode selection first; all others go straight to startWithVote
            // with no mode.
            if (opened != null && !opened.modeList().isEmpty()) {
                MapVote.openModes(this, p, opened);
                return;
            }
            String err = startWithVote(p, id, null);
            // The refusal text is escaped before it is embedded in the red message.
            if (err != null) p.sendMessage(Fx.mm(Fx.prefix() + "<red>" + Fx.esc(err)));
        });
    }

    /** Клики в меню голосования за карту. */
    @EventHandler
    public void onVoteClick(InventoryClickEvent e) {
        // Every click in a vote menu is cancelled. Valid top-inventory slots are passed to the
        // menu one tick later.
        Object h = e.getInventory().getHolder();
        if (!(h instanceof MapVote.Menu menu)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        int slot = e.getRawSlot();
        if (slot < 0 || slot >= e.getInventory().getSize()) return;
        Bukkit.getScheduler().runTask(plugin, () -> menu.click(p, slot));
    }

    @EventHandler
    public void onVoteDrag(InventoryDragEvent e) {
        // Drags are cancelled because only clicks are handled in the vote menu.
        if (e.getInventory().getHolder() instanceof MapVote.Menu) e.setCancelled(true);
    }

    /** Участникам закрыты контейнеры, пока игра их не разрешит. */
    @EventHandler(ignoreCancelled = true)
    public void onOpenContainer(InventoryOpenEvent e) {
        // Non-participants may open anything. Participants may open anything while a live game
        // allows containers.
        if (!(e.getPlayer() instanceof Player p) || !part(p)) return;
        if (current != null && current.isLive() && current.containersAllowed()) return;
        Object h = e.getInventory().getHolder();
        // The manager's own menus and game GUIs always open.
        if (h instanceof GameMenu || h instanceof MiniGame.Gui) return;
        org.bukkit.event.inventory.InventoryType t = e.getInventory().getType();
        // The player's own inventory and crafting view are never blocked; every other container is
        // cancelled.
        if (t == org.bukkit.event.inventory.InventoryType.PLAYER
                || t == org.bukkit.event.inventory.InventoryType.CRAFTING) return;
        e.setCancelled(true);
    }

    // ---- entity interaction (LMB/RMB selection) -------------------------

    /** Рамки, стойки, лодки и вагонетки с сундуком участникам недоступны;
     *  клики по сущностям игры обрабатываются ниже. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFrameUse(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        // Entities owned by the game are left to entityClick. Only non-game frames, armor stands,
        // chest boats and storage minecarts are blocked.
        if (!part(e.getPlayer())) return;
        if (current != null && current.owns(e.getRightClicked())) return;
        if (e.getRightClicked() instanceof org.bukkit.entity.ItemFrame
                || e.getRightClicked() instanceof org.bukkit.entity.ArmorStand
                || e.getRightClicked() instanceof org.bukkit.entity.ChestBoat
                || e.getRightClicked() instanceof org.bukkit.entity.minecart.StorageMinecart)
            e.setCancelled(true);
    }

    /** Стойки для брони участники не трогают. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStandUse(org.bukkit.event.player.PlayerArmorStandManipulateEvent e) {
        // Blocked for participants in every phase, not only while live.
        if (part(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onMenuDrag(InventoryDragEvent e) {
        // Drags are cancelled in the menu and every game GUI, as their clicks are.
        if (e.getInventory().getHolder() instanceof GameMenu
                || e.getInventory().getHolder() instanceof MiniGame.Gui) e.setCancelled(true);
    }

    /** Дебаунс кликов: одному игроку — один клик на {@link #CLICK_DEBOUNCE_MS}. */
    private static final long CLICK_DEBOUNCE_MS = 250L;
    /**
     * Per player, the time in milliseconds of the last click forwarded to the game. Entries are
     * removed when the player quits.
     */
    private final Map<UUID, Long> clickDebounce = new HashMap<>();

    /** Клик по сущности игры отдаём игре; удар и посадку в транспорт игры не отменяем. */
    private void entityClick(Player p, Entity target, Cancellable ev) {
        // Shared by left and right clicks; entities not owned by the game are ignored.
        MiniGame g = current;
        if (g == null || !g.owns(target)) return;
        // A click on a game entity is cancelled when it is ignored because the game is not live or
        // the player is out. Otherwise a hit goes on to the damage event (onEntityHit) and a right
        // click on a game vehicle to VehicleEnterEvent (onVehicleEnter); other right clicks lose
        // their vanilla use.
        if (!g.isLive() || !g.isAliveP(p)) { ev.setCancelled(true); return; }
        if (ev instanceof org.bukkit.event.player.PlayerInteractEntityEvent
                && !(target instanceof org.bukkit.entity.Vehicle)) ev.setCancelled(true);
        // The debounce runs after any cancellation, so rapid extra clicks are still cancelled but
        // not forwarded. Example: clicks at 0, 100 and 300 ms are forwarded at 0 and 300.
        long now = System.currentTimeMillis();
        Long last = clickDebounce.get(p.getUniqueId());
        if (last != null && now - last < CLICK_DEBOUNCE_MS) return;
        clickDebounce.put(p.getUniqueId(), now);
        try {
            // Errors in the game's click handler are logged with the game id rather than rethrown.
            g.handleEntityClick(p, target);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("click " + g.id() + ": " + ex);
        }
    }

    /** ПКМ по сущности: засчитывается только основная рука, клик второй
     *  рукой по сущности игры просто отменяется. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityRightClick(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        // This event fires once per hand. Off-hand clicks on game entities are cancelled without
        // being forwarded; off-hand clicks on other entities are untouched.
        if (e.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            if (current != null && current.owns(e.getRightClicked())) e.setCancelled(true);
            return;
        }
        entityClick(e.getPlayer(), e.getRightClicked(), e);
    }

    /** ЛКМ по сущности. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityLeftClick(io.papermc.paper.event.player.PrePlayerAttackEntityEvent e) {
        // Left clicks are never cancelled here for active players, so the hit goes on to the
        // damage handlers.
        entityClick(e.getPlayer(), e.getAttacked(), e);
    }

    /** Клики в любом {@link MiniGame.Gui}: клики по верхнему инвентарю
     *  передаём игре. Чужим игрокам и устаревшим экранам — закрываем. */
    @EventHandler
    public void onGameGuiClick(InventoryClickEvent e) {
        // Every click in a game GUI is cancelled.
        if (!(e.getInventory().getHolder() instanceof MiniGame.Gui gui)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // A GUI from an earlier game, or one held by a non-participant, is closed on the next
        // tick.
        if (current == null || gui.game != current || !current.isParticipant(p)) {
            Bukkit.getScheduler().runTask(plugin, () -> p.closeInventory());
            return;
        }
        // Clicks in the player's own inventory below the GUI stay cancelled but are not forwarded.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        try {
            current.handleGuiClick(p, gui, e);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("GUI " + current.id() + ": " + ex);
        }
    }
}
