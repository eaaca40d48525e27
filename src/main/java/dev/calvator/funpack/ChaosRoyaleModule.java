/*
 * Runs a last-player-standing round inside one world border. start collects eligible players,
 * snapshots and clears them, saves the old border, sets the new one, scatters the players and
 * schedules a one-second task and a five-tick task. The one-second task counts down five seconds,
 * then shrinks the border linearly toward the end size and swaps rules whenever ruleLeft runs out,
 * while the RoyaleRunner gets every rule-related call. Event handlers check round state and
 * membership in participants and alive before passing events on, and they clean up entities the
 * runner owns. A death or quit that leaves at most one survivor calls checkWin, which schedules
 * stop six seconds later; stop restores the border, game modes, inventories and positions.
 */
package dev.calvator.funpack;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;

import dev.calvator.funpack.api.RoyaleEndEvent;
import dev.calvator.funpack.games.ArenaWorld;
import dev.calvator.funpack.games.PlayerSnapshot;
import dev.calvator.funpack.royale.RoyaleArena;
import dev.calvator.funpack.royale.RoyaleRule;
import dev.calvator.funpack.royale.RoyaleRules;
import dev.calvator.funpack.royale.RoyaleRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Хаос-рояль на общем двигателе {@link RoyaleRunner}.
 *
 * Своё только ядро раунда (один мировой борд, выжившие, старт с обратным
 * отсчётом); всё про правила живёт в раннере.
 */
public final class ChaosRoyaleModule implements Listener, RoyaleArena {

    private final FunPack plugin;
    /**
     * Created once in the constructor with this module as its arena, so one runner serves every
     * round and keeps its deck state between rounds unless resetPlayed is called.
     */
    private final RoyaleRunner runner;

    private boolean running;
    /**
     * Set by checkWin once a winner is decided while running stays true, so the victory show can
     * play for six seconds before stop clears running.
     */
    private boolean finished;
    /**
     * Both world and center are assigned at the start of each start call and stay set after stop,
     * so the border and player restore in stop can still reach them.
     */
    private World world;
    private Location center;

    /** Участники раунда; выбывшие в выживших не значатся. */
    private final Set<UUID> participants = new HashSet<>();
    /**
     * Holds only players still in play; onDeath and onQuit remove them, and checkWin counts this
     * set.
     */
    private final Set<UUID> alive = new HashSet<>();
    /**
     * Game mode each participant had before the round, set back in stop; a missing entry falls
     * back to SURVIVAL there.
     */
    private final Map<UUID, GameMode> prevModes = new HashMap<>();
    /** Куда вернуть после шоу. */
    private final Map<UUID, Location> prevLocs = new HashMap<>();
    /** Снимки игроков на время игры. */
    private final Map<UUID, PlayerSnapshot> snaps = new HashMap<>();
    /** Сессия матча — отложенный {@code stop()} прошлого раунда не завершит новый. */
    private int session;

    /**
     * Снимки вышедших мёртвыми — восстанавливаются при входе живого игрока
     * или после респавна ({@link PlayerPostRespawnEvent}).
     */
    private final Map<UUID, PlayerSnapshot> pending = new HashMap<>();

    /**
     * The old border size and center are read before start changes the border, and stop writes
     * both back.
     */
    private double oldBorderSize;
    private Location oldBorderCenter;
    private double startSize;
    private double endSize;
    /**
     * Round length in seconds, at least 30, over which the border moves from startSize to endSize.
     */
    private int totalSeconds;
    /**
     * Seconds counted toward the shrink; it can grow faster than real time when the runner returns
     * a border bonus.
     */
    private int elapsed;
    /**
     * Starts at 5 and counts down once per second; while it is above zero, isAliveP is false, so
     * no event reaches the runner.
     */
    private int countdown;
    /**
     * Seconds left before the next rule is drawn; nextRule resets it to ruleSeconds.
     */
    private int ruleLeft;
    private int ruleSeconds;
    /**
     * Number of players at the start; with fewer than two, checkWin never ends the round, so a
     * solo round runs until stop.
     */
    private int startCount;

    private int tickCounter;
    private BossBar bar;
    private BukkitTask task;
    private BukkitTask tickTask;

    public ChaosRoyaleModule(FunPack plugin) {
        this.plugin = plugin;
        this.runner = new RoyaleRunner(plugin, this);
    }

    /* ------------------------------------------------------------------
     *  SPI раннера
     * ------------------------------------------------------------------ */

    @Override public World world() { return world; }

    /**
     * Returns a copy so a caller that moves the location cannot shift the stored center that
     * randomSpot, onRespawn and stop use.
     */
    @Override public Location center() { return center.clone(); }

    @Override public double borderSize() {
        // Falls back to the requested start size when no world has been set yet.
        return world != null ? world.getWorldBorder().getSize() : startSize;
    }

    @Override public List<Player> alivePlayers() {
        List<Player> list = new ArrayList<>();
        for (UUID id : alive) {
            Player p = Bukkit.getPlayer(id);
            // Dead players stay in alive until their death event runs, so they are filtered out
            // here as well as offline ones.
            if (p != null && !p.isDead()) list.add(p);
        }
        return list;
    }

    @Override public List<Player> onlineParticipants() {
        List<Player> list = new ArrayList<>();
        for (UUID id : participants) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) list.add(p);
        }
        return list;
    }

    @Override public boolean isAliveP(Player p) {
        // All four checks must pass: during the countdown or after a winner is decided, no one
        // counts as alive for the runner.
        return running && !finished && countdown <= 0 && alive.contains(p.getUniqueId());
    }

    /* ------------------------------------------------------------------
     *  Публичное API команд
     * ------------------------------------------------------------------ */

    public boolean isRunning() { return running; }

    public boolean isParticipant(Player p) { return running && participants.contains(p.getUniqueId()); }

    public int ruleCount() { return RoyaleRules.enabled().size(); }

    public RoyaleRunner runner() { return runner; }

    public String start(Player admin, double size, int minutes) {
        // A running Party blocks the round before any player or world is touched.
        if (plugin.party().isRunning())
            return L.t("Идёт Party — сначала /fun party stop");
        // Игроки мира админа плюс игроки мира арены, если она задана
        List<Player> pool = new ArrayList<>(admin.getWorld().getPlayers());
        // A saved arena named royale takes priority; players in its world are added to the pool
        // without duplicates, so someone in both worlds is counted once.
        Location arena = plugin.arenas().get("royale");
        if (arena != null) {
            for (Player p : arena.getWorld().getPlayers())
                if (!pool.contains(p)) pool.add(p);
            return start(arena, pool, size, minutes);
        }
        // Отдельный мир, если включён; иначе — место админа
        if (plugin.getConfig().getBoolean("royale.separate-world", true)
                && ArenaWorld.wildOn()) {
            Location wild = null;
            try { wild = ArenaWorld.wildSpot(); }
            catch (RuntimeException ex) { plugin.getLogger().warning("royale world: " + ex); }
            if (wild != null) return start(wild, pool, size, minutes);
        }
        return start(admin.getLocation(), pool, size, minutes);
    }

    /**
     * @param size    стартовый размер борда
     * @param minutes длина раунда — за неё борд дойдёт до {@code end-size}
     * @return причина отказа или null
     */
    public String start(Location anchor, Collection<Player> pool,
                        double size, int minutes) {
        // Checks run in this order: module switched on, no round already running, no mini-game
        // running; the first failure is returned as the reason.
        if (!plugin.isModuleOn("royale"))
            return L.t("Модуль выключен. <white>/fun toggle royale");
        if (running) return L.t("Хаос-рояль уже идёт! /fun royale stop");
        if (plugin.games().isRunning())
            return L.t("Сейчас идёт мини-игра — сначала /fun game stop");
        world = anchor.getWorld();
        center = anchor.clone();

        List<Player> ps = new ArrayList<>();
        for (Player p : pool)
            if (p.getGameMode() != GameMode.SPECTATOR && p.isOnline() && !p.isDead()) ps.add(p);
        if (ps.isEmpty()) return L.t("Нет игроков для рояля.");

        // Both maps are cleared before filling, so entries from an earlier round that never
        // reached stop cannot leak into this one.
        prevLocs.clear(); snaps.clear();
        // With restore off, no snapshot is taken, inventories are kept, and on death the items
        // drop normally, because onDeathEarly only keeps the inventory of players that have a
        // snapshot.
        boolean restore = plugin.getConfig().getBoolean("royale.restore-players", true);
        for (Player p : ps) {
            prevLocs.put(p.getUniqueId(), p.getLocation().clone());
            if (restore) {
                // Полный снимок, потом чистый лист
                snaps.put(p.getUniqueId(), PlayerSnapshot.of(p));
                p.getInventory().clear();
                p.setLevel(0); p.setExp(0f);
            }
        }
        // Each start raises session, so a delayed stop scheduled by an earlier checkWin sees a
        // different number and does nothing.
        session++;
        running = true;
        finished = false;
        startSize = size;
        // Lower bounds keep values usable: the end size is at least 4 blocks, the round lasts at
        // least 30 seconds, so 0 minutes gives 30, and a rule lasts at least 10 seconds.
        endSize = Math.max(4, plugin.getConfig().getDouble("royale.end-size", 16));
        totalSeconds = Math.max(30, minutes * 60);
        ruleSeconds = Math.max(10, plugin.getConfig().getInt("royale.rule-seconds", 45));
        elapsed = 0;
        runner.resetPlayed();
        countdown = 5;
        startCount = ps.size();

        WorldBorder border = world.getWorldBorder();
        // The old values are read before the border is moved, so stop can put the world back
        // exactly.
        oldBorderSize = border.getSize();
        oldBorderCenter = border.getCenter();
        border.setCenter(center);
        border.setSize(size);

        for (Player p : ps) {
            participants.add(p.getUniqueId());
            alive.add(p.getUniqueId());
            prevModes.put(p.getUniqueId(), p.getGameMode());
            p.setGameMode(GameMode.SURVIVAL);
            heal(p);
            // Players land within 0.35 of the size from the center: for size 100 that is a
            // 35-block radius inside a border with a 50-block half-width. The size must be
            // positive, because nextDouble rejects a bound of zero or less.
            p.teleport(randomSpot(size * 0.35));
        }

        bar = BossBar.bossBar(Fx.mm(L.t("<gold>ХАОС-РОЯЛЬ <gray>• старт через 5")),
                1f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
        forAll(p -> p.showBossBar(bar));

        // The first second call comes 20 ticks after start, so the countdown shows 5, 4, 3, 2, 1
        // over five seconds, and the first rule starts on the fifth call.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        // The five-tick task runs during the countdown too but only reaches the runner once
        // countdown is zero and the round is not finished.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (running && !finished && countdown <= 0) runner.tick5();
        }, 5L, 5L);
        return null;
    }

    public void stop() {
        if (!running) return;
        // A round stopped before a winner fires the end event with completed false; after checkWin
        // it has already fired with true.
        if (!finished) fireEnd(null, false); // раунд прерван
        // The current rule is ended before the tasks are cancelled and players are restored, so
        // rule effects are removed while the players are still in the round state.
        runner.end(); // завершить текущее правило
        running = false;
        if (task != null) task.cancel();
        if (tickTask != null) tickTask.cancel();
        if (world != null) {
            WorldBorder border = world.getWorldBorder();
            border.setCenter(oldBorderCenter);
            border.setSize(oldBorderSize);
        }
        // Offline participants are skipped, so their game mode and location are not restored here.
        for (UUID id : participants) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            p.hideBossBar(bar);
            GameMode gm = prevModes.getOrDefault(id, GameMode.SURVIVAL);
            p.setGameMode(gm);
            PlayerSnapshot snap = snaps.remove(id);
            Location back = prevLocs.get(id);
            if (snap != null) {
                // A dead player is respawned first so the snapshot is applied to a living player.
                if (p.isDead()) p.spigot().respawn();
                snap.restore(p);
            } else if (back != null && !back.getWorld().equals(world)) {
                p.teleport(back);
            } else if (p.getGameMode() == GameMode.SPECTATOR || !alive.contains(id)) {
                p.teleport(center); // выбывших и зрителей — в центр шоу
            }
        }
        // All per-round sets and maps are emptied; pending is not, so snapshots of players who
        // left dead survive past the round until they are restored.
        prevLocs.clear();
        snaps.clear();
        participants.clear();
        alive.clear();
        prevModes.clear();
    }

    public boolean skip() {
        // Skipping is refused during the countdown and after a winner is decided, so no rule
        // starts outside live play.
        if (!running || finished || countdown > 0) return false;
        nextRule(runner.draw());
        return true;
    }

    public String force(String id) {
        if (!running || finished || countdown > 0)
            return L.t("Рояль не идёт (или ещё отсчёт).");
        RoyaleRule r = RoyaleRules.byId(id);
        if (r == null)
            return L.t("Нет правила с id «") + id + L.t("». Список: /fun royale rules");
        // The chosen rule is removed from the deck first, so a later draw in the same deck does
        // not play it a second time.
        runner.removeFromDeck(r); // чтобы не сыграло дважды за колоду
        nextRule(r);
        return null;
    }

    /* ------------------------------------------------------------------
     *  Главный отсчёт
     * ------------------------------------------------------------------ */

    private void second() {
        // Both tasks keep running after finished is set until stop cancels them, so this guard
        // stops the countdown and shrink once a winner is decided.
        if (!running || finished) return;
        if (countdown > 0) {
            // The last two numbers of the countdown are shown in red, the others in yellow.
            String col = countdown <= 2 ? "<red>" : "<yellow>";
            forAll(p -> {
                Fx.title(p, col + "<bold>" + countdown,
                        L.t("<gray>Хаос-рояль • ") + ruleCount() + L.t(" правил в колоде"), 0, 22, 0);
                Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
            });
            bar.name(Fx.mm(L.t("<gold>ХАОС-РОЯЛЬ <gray>• старт через ") + countdown));
            countdown--;
            // On the step from 1 to 0 the first rule is drawn, and checkWin runs at once, because
            // players may have left or died during the countdown.
            if (countdown == 0) {
                forAll(p -> {
                    Fx.title(p, L.t("<green><bold>ПОЕХАЛИ!"),
                            L.t("<gray>последний выживший побеждает"), 0, 30, 10);
                    Fx.sound(p, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.6f, 1.2f);
                });
                nextRule(runner.draw());
                checkWin();
            }
            return;
        }

        // Борд сжимается за время раунда; раннер может добавить лишние секунды
        elapsed += 1 + runner.borderBonus();
        // Linear shrink: with a start of 200, an end of 16 and a round of 300 seconds, at elapsed
        // 150 k is 0.5 and the size is 200 + (16 - 200) * 0.5 = 108; k is capped at 1, so the
        // border stays at the end size after time runs out.
        double k = Math.min(1.0, (double) elapsed / totalSeconds);
        double size = startSize + (endSize - startSize) * k;
        // Множитель размера от текущего правила
        size *= runner.borderScale();
        // The rule's scale can push the size below the end size, so it is limited to 4 blocks at
        // least.
        world.getWorldBorder().setSize(Math.max(4, size));

        runner.second();
        // runner.second can end the round through checkWin or stop, so the rule counter and boss
        // bar are left untouched in that case.
        if (!running || finished) return; // правило могло закончить раунд
        ruleLeft--;
        // When the counter hits zero a new rule is drawn and ruleLeft goes back to ruleSeconds, so
        // the bar below already shows the full time of the new rule.
        if (ruleLeft <= 0) nextRule(runner.draw());
        RoyaleRule r = runner.current();
        String name = r != null ? r.name : "—";
        bar.name(Fx.mm("<gold>" + name + L.t(" <gray>• смена через <white>") + ruleLeft
                + L.t("с <gray>• живых: <white>") + alive.size() + " <dark_gray>• #" + runner.played()));
        // Progress is the share of the rule time left, clamped to 0..1: 30 of 45 seconds gives
        // about 0.67.
        bar.progress(Math.max(0f, Math.min(1f, (float) ruleLeft / ruleSeconds)));
    }

    private void nextRule(RoyaleRule r) {
        // The old rule is ended before ruleLeft is reset and the new one begins, so two rules are
        // never active at once.
        runner.end(); // снять прошлое правило
        ruleLeft = ruleSeconds;
        runner.begin(r);
        forAll(p -> {
            Fx.title(p, "<gold><bold>" + r.name, "<white>" + r.desc, 5, 50, 10);
            Fx.sound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.4f);
        });
        Fx.broadcast(Fx.prefix() + "<dark_gray>[" + r.category + " • #" + runner.played()
                + "/" + runner.total() + "] <gold>" + r.name + " <gray>— " + r.desc);
    }

    /* ------------------------------------------------------------------
     *  События → делегирование в раннер (с фильтрами участия)
     * ------------------------------------------------------------------ */

    /** Действие имеет смысл только для ЖИВОГО участника в активном раунде. */
    private boolean live(Player p) { return isAliveP(p) && runner.current() != null; }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!running || finished) return;
        // Атакующий определяется через DamageTracker (в т.ч. по снарядам)
        Player attacker = e instanceof EntityDamageByEntityEvent ee
                ? DamageTracker.attacker(ee.getDamager()) : null;
        // Damage to a live participant goes to onPvp only when the attacker is another live
        // participant; self-harm, mobs and environmental damage go to onDamage.
        if (e.getEntity() instanceof Player victim && live(victim)) {
            if (attacker != null && !attacker.equals(victim) && live(attacker)) {
                EntityDamageByEntityEvent ee = (EntityDamageByEntityEvent) e;
                // The last argument tells the runner whether the hit came from a projectile rather
                // than a melee strike.
                runner.onPvp(attacker, victim, ee, ee.getDamager() instanceof Projectile);
            } else {
                runner.onDamage(e);
            }
        } else if (attacker != null && live(attacker)
                && runner.owns(e.getEntity()) && e instanceof EntityDamageByEntityEvent ee) {
            // Удар живого участника по сущности раннера
            runner.onHitMob(ee);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onJump(PlayerJumpEvent e) {
        if (!live(e.getPlayer())) return;
        runner.onJump(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSprint(PlayerToggleSprintEvent e) {
        if (!live(e.getPlayer())) return;
        runner.onSprint(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        if (!live(e.getPlayer())) return;
        runner.onSneak(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlight(PlayerToggleFlightEvent e) {
        // Flight toggles are passed on only while the runner reports a flight rule.
        if (!live(e.getPlayer()) || !runner.hasFlightRule()) return;
        runner.onFlight(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent e) {
        if (!(e.getEntity().getShooter() instanceof Player p) || !live(p)) return;
        runner.onLaunch(e);
    }

    // ProjectileHitEvent ловим и отменённым
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent e) {
        // Because cancelled hits are not skipped, the runner also sees hits that another plugin
        // blocked.
        if (!running || finished) return;
        // Снаряд живого участника, попадание в живого участника или снаряд раннера
        boolean ours = e.getEntity().getShooter() instanceof Player p && live(p);
        // A hit counts when the shooter or the hit player is a live participant, or when the
        // runner owns the projectile itself.
        if (!ours && e.getHitEntity() instanceof Player v && live(v)) ours = true;
        if (ours || runner.owns(e.getEntity())) runner.onProjectileHit(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof Player p) || !live(p)) return;
        runner.onRegain(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        if (!live(e.getPlayer())) return;
        runner.onConsume(e);
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        // Only the main-hand event is used, so a right click handled for both hands reaches the
        // runner once.
        if (e.getHand() != EquipmentSlot.HAND) return; // hand only
        if (e.getAction() != Action.RIGHT_CLICK_AIR
                && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!live(e.getPlayer())) return;
        runner.onUse(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (!isParticipant(e.getPlayer())) return;
        // Any participant, alive or not, cannot drop items the runner has tagged.
        if (runner.isTagged(e.getItemDrop().getItemStack())) e.setCancelled(true);
    }

    /** Ранняя обработка смерти: убрать помеченные предметы из дропа,
     *  снапнутым сохранить инвентарь и уровень. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDeathEarly(PlayerDeathEvent e) {
        // HIGH priority runs before the MONITOR onDeath, so the runner sees the death while the
        // player is still in alive.
        Player p = e.getEntity();
        if (!running || !participants.contains(p.getUniqueId())) return;
        // Tagged items never drop, even for players without a snapshot.
        e.getDrops().removeIf(runner::isTagged);
        if (snaps.containsKey(p.getUniqueId())) {
            // A snapshotted player loses nothing on death, since the snapshot is restored at stop
            // anyway.
            e.setKeepInventory(true);
            e.getDrops().clear();
            e.setKeepLevel(true);
            e.setDroppedExp(0);
        }
        if (!finished && alive.contains(p.getUniqueId())) runner.onDeath(e);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        // Removing from alive is part of the check, so a second death event for the same player is
        // ignored; deaths during the countdown do not eliminate anyone.
        if (!running || finished || countdown > 0 || !alive.remove(p.getUniqueId())) return;
        runner.cleanupPlayer(p);
        // Килл засчитывается только участнику рояля
        Player killer = p.getKiller();
        // Suicides and kills by non-participants do not raise the kill stat.
        if (killer != null && !killer.equals(p) && participants.contains(killer.getUniqueId()))
            plugin.stats().add(killer, Stats.Key.ROYALE_KILLS, 1);
        Fx.broadcast("<dark_red>☠ <white>" + Fx.esc(p.getName()) + L.t(" <gray>выбыл! Осталось: <white>") + alive.size());
        checkWin();
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // Only eliminated participants are handled; players still alive keep their normal respawn.
        if (!running || !participants.contains(p.getUniqueId()) || alive.contains(p.getUniqueId())) return;
        e.setRespawnLocation(center);
        // The game mode is set one tick later, after the respawn has been applied, and skipped if
        // the round ended or the player left in that tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!running || !p.isOnline()) return;
            p.setGameMode(GameMode.SPECTATOR);
            Fx.title(p, L.t("<gray>Ты выбыл"), L.t("<white>Смотри, кто победит"), 5, 40, 10);
        });
    }

    /** Отложенное восстановление при входе живого игрока. */
    @EventHandler
    public void onJoinRestore(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // A player who joins dead keeps the snapshot in pending; onPostRespawnRestore applies it
        // after the respawn.
        if (!pending.containsKey(p.getUniqueId()) || p.isDead()) return;
        PlayerSnapshot snap = pending.remove(p.getUniqueId());
        // The restore runs one tick after the join instead of inside the join event.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline()) snap.restore(p);
        });
    }

    /** Отложенное восстановление после респавна. */
    @EventHandler
    public void onPostRespawnRestore(PlayerPostRespawnEvent e) {
        Player p = e.getPlayer();
        // Removing from pending means a snapshot is applied once, whichever of join or respawn
        // comes first.
        PlayerSnapshot snap = pending.remove(p.getUniqueId());
        if (snap != null) snap.restore(p);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (!running || !participants.contains(p.getUniqueId())) return;
        // The runner drops its per-player state before the player leaves the sets.
        runner.cleanupPlayer(p);
        boolean wasAlive = alive.remove(p.getUniqueId());
        PlayerSnapshot snap = snaps.remove(p.getUniqueId());
        if (snap != null) {
            // A player who quits dead gets the snapshot later from pending; a living one is
            // restored at once.
            if (p.isDead()) pending.put(p.getUniqueId(), snap);
            else snap.restore(p);
            // вышедший со снимком больше не участник
            p.hideBossBar(bar);
            participants.remove(p.getUniqueId());
        }
        // Losing a survivor by quitting can end the round the same way a death does.
        if (!finished && wasAlive) checkWin();
    }

    /* ---------- сущности раннера ---------- */

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        // Explosions of runner entities keep hurting players but break no blocks.
        if (runner.owns(e.getEntity())) e.blockList().clear();
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockChange(EntityChangeBlockEvent e) {
        if (!runner.owns(e.getEntity())) return;
        // Сначала раннер обрабатывает приземление, потом блок не меняется,
        // а падающий блок убирается
        runner.onLand(e);
        e.setCancelled(true);
        if (e.getEntity() instanceof FallingBlock) {
            e.getEntity().remove();
            runner.forget(e.getEntity());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent e) {
        // Players are skipped so they still burn normally; runner mobs never catch fire.
        if (e.getEntity() instanceof Player) return;
        if (runner.owns(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSplit(SlimeSplitEvent e) {
        if (runner.owns(e.getEntity())) e.setCancelled(true); // один слизень, не орда
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDrop(EntityDropItemEvent e) {
        // Сущности раннера ничего не роняют
        if (runner.owns(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMobPickup(EntityPickupItemEvent e) {
        // Player pickups are not touched here.
        if (e.getEntity() instanceof Player) return;
        // Мобы раннера не подбирают, а предметы раннера не подбираются мобами
        if (runner.owns(e.getEntity()) || runner.owns(e.getItem()))
            e.setCancelled(true);
    }

    @EventHandler
    public void onMobDeath(EntityDeathEvent e) {
        // Мобы раннера умирают без дропа и опыта
        if (e.getEntity() instanceof Player) return;
        if (runner.owns(e.getEntity())) {
            e.getDrops().clear();
            e.setDroppedExp(0);
            // The runner is told about the death before forget, while it still counts the entity
            // as its own.
            runner.onMobDeath(e);
            runner.forget(e.getEntity());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        // Сущности раннера целятся только в живых участников
        if (!runner.owns(e.getEntity()) || e.getTarget() == null) return;
        // A null target, meaning the target is being cleared, is allowed; any other target that is
        // not a live participant is refused.
        if (!(e.getTarget() instanceof Player p) || !live(p))
            e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEggHatch(CreatureSpawnEvent e) {
        // Брошенные яйца в мире рояля мобов не выводят
        if (!running || e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.EGG) return;
        // Only egg spawns in the round's world are blocked; other worlds are unaffected.
        if (e.getLocation().getWorld().equals(world)) e.setCancelled(true);
    }

    /* ------------------------------------------------------------------
     *  Финал
     * ------------------------------------------------------------------ */

    private void checkWin() {
        // The round ends only when at most one player is alive, the countdown is over and at least
        // two players started; zero survivors gives no winner.
        if (!running || finished || countdown > 0 || startCount < 2 || alive.size() > 1) return;
        finished = true;
        runner.end(); // снять текущее правило
        // With one survivor the set has one entry, and that player is the winner even if offline;
        // if offline, getPlayer returns null and the name reads as nobody.
        Player winner = alive.isEmpty() ? null : Bukkit.getPlayer(alive.iterator().next());
        String name = winner != null ? Fx.esc(winner.getName()) : L.t("никто");

        forAll(p -> {
            Fx.title(p, L.t("<gold><bold>ПОБЕДА!"), "<white>" + name
                    + L.t(" <gray>— последний выживший"), 10, 80, 20);
            Fx.sound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        });
        Fx.broadcast(Fx.prefix() + "<gold>" + name + L.t(" <gray>побеждает в Хаос-рояле! Правил сыграно: <white>") + runner.played());
        // The end event fires before the fireworks and the delayed stop, while participants are
        // still listed.
        fireEnd(winner, true);

        if (winner != null) for (int i = 0; i < 3; i++)
            Bukkit.getScheduler().runTaskLater(plugin, () -> firework(winner), i * 15L);

        // Проверка по сессии — за 6 сек мог начаться новый матч
        int s = session;
        // 120 ticks is six seconds; the delayed stop runs only if no new round has raised session
        // in the meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (s == session) stop();
        }, 120L);
    }

    /** Сообщает о конце рояля событием {@link RoyaleEndEvent}. */
    private void fireEnd(Player winner, boolean completed) {
        // An exception from a listener of the end event is logged and swallowed, so stop and
        // checkWin still finish their restore work.
        try {
            Bukkit.getPluginManager().callEvent(new RoyaleEndEvent(
                    winner, onlineParticipants(), runner.played(), completed));
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("RoyaleEndEvent: " + ex);
        }
    }

    /** Название текущего правила или пустая строка. */
    public String currentRuleName() {
        RoyaleRule r = runner.current();
        return r != null ? r.name : "";
    }

    /* ------------------------------------------------------------------
     *  Утилиты
     * ------------------------------------------------------------------ */

    /** Действие для каждого участника онлайн. */
    private void forAll(Consumer<Player> action) {
        // Goes over the online list built at call time, so players who left are skipped.
        for (Player p : onlineParticipants()) action.accept(p);
    }

    private Location randomSpot(double radius) {
        // A random angle and a random distance up to the radius give a point in the disc around
        // the center.
        double a = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
        double r = ThreadLocalRandom.current().nextDouble(radius);
        // The cast truncates toward zero: center x 100.3, angle 0, distance 10 gives block x 110
        // and final x 110.5, so the player stands in the middle of a block.
        int x = (int) (center.getX() + Math.cos(a) * r);
        int z = (int) (center.getZ() + Math.sin(a) * r);
        // One block above the highest block at that column, so the player stands on the surface.
        int y = world.getHighestBlockYAt(x, z) + 1;
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private static double maxHealth(Player p) {
        AttributeInstance inst = p.getAttribute(Attribute.MAX_HEALTH);
        // Uses 20 when the player has no max-health attribute.
        return inst != null ? inst.getValue() : 20d;
    }

    private static void heal(Player p) {
        // Health is set to the attribute value, so changed maximums are filled completely.
        p.setHealth(maxHealth(p));
        p.setFoodLevel(20);
        p.setSaturation(10f);
        p.setFireTicks(0);
    }

    private static void firework(Player p) {
        // Skipped if the winner logged off between scheduling and this run.
        if (!p.isOnline()) return;
        Firework fw = p.getWorld().spawn(p.getLocation().add(0, 1, 0), Firework.class);
        FireworkMeta meta = fw.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                .withColor(Color.LIME, Color.YELLOW).withFade(Color.ORANGE).flicker(true).trail(true).build());
        meta.setPower(1);
        fw.setFireworkMeta(meta);
    }
}
