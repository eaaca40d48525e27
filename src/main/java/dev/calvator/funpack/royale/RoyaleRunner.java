package dev.calvator.funpack.royale;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;
import dev.calvator.funpack.api.RoyaleRuleStartEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Исполнитель правил Royale: колода ({@link #draw()}), жизненный цикл правила
 * ({@link #begin}/{@link #end}), тики ({@link #second()}/{@link #tick5()}) и передача событий
 * текущему правилу. Выключенные и удалённые правила убираются из колоды перед каждой жеребёвкой.
 */
public final class RoyaleRunner {
    private final FunPack plugin;
    private final RoyaleArena arena;
    private final NamespacedKey itemKey;

    private final List<RoyaleRule> deck = new ArrayList<>();
    private RoyaleRule rule; // текущее правило; null — активного нет
    private RoyaleCtx ctx;
    private String lastId;
    private int played;

    public RoyaleRunner(FunPack plugin, RoyaleArena arena) {
        this.plugin = plugin;
        this.arena = arena;
        // The same key is handed to every RoyaleCtx, so isTagged recognises items from any rule.
        this.itemKey = new NamespacedKey(plugin, "royale_item");
    }

    /**
     * This can be smaller than the deck when everything is disabled and draw() falls back to all
     * rules.
     */
    public int total() { return RoyaleRules.enabled().size(); }
    public int deckLeft() { return deck.size(); }
    public int played() { return played; }
    /** Новый раунд — счёт правил с нуля. */
    public void resetPlayed() { played = 0; }
    public RoyaleRule current() { return rule; }

    /** Взять следующее правило из колоды: колода — все включённые правила в случайном порядке;
     *  новая колода не начинается с только что взятого правила. */
    public RoyaleRule draw() {
        // A rule dropped from all(), for example by setCustom, leaves the deck even if it was
        // already shuffled in. With every rule disabled the deck of all rules is kept.
        boolean allOff = RoyaleRules.enabled().isEmpty();
        deck.removeIf(r -> !(allOff || RoyaleRules.isEnabled(r)) || !RoyaleRules.all().contains(r)); // выключенные и удалённые — вон из колоды
        if (deck.isEmpty()) {
            deck.addAll(RoyaleRules.enabled());
            // If there are no rules at all, the deck stays empty and remove(0) below throws.
            if (deck.isEmpty()) deck.addAll(RoyaleRules.all()); // всё выключено — берём все правила
            Collections.shuffle(deck);
            // A one-rule deck repeats the last rule anyway. The comparison is by id with exact
            // case.
            if (deck.size() > 1 && deck.get(0).id.equals(lastId))
                Collections.swap(deck, 0, deck.size() - 1);
        }
        RoyaleRule r = deck.remove(0);
        lastId = r.id;
        return r;
    }

    /** Убрать правило из текущей колоды. */
    public void removeFromDeck(RoyaleRule r) { deck.remove(r); }

    /** Запустить правило: завершить текущее, создать новый контекст, выполнить {@code start}
     *  и вызвать {@link RoyaleRuleStartEvent}. */
    public void begin(RoyaleRule r) {
        // The previous rule's end and cleanup run with its own context before it is replaced.
        end();
        rule = r;
        ctx = new RoyaleCtx(plugin, arena, itemKey);
        // This counts every begin, including one whose start threw.
        played++;
        // Start runs before the event, so listeners see the new rule as current. A failing start
        // is only logged, and the rule stays active.
        run(r.start);
        // ошибка в чужом обработчике события не должна прерывать запуск правила
        try {
            Bukkit.getPluginManager().callEvent(new RoyaleRuleStartEvent(r));
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("RoyaleRuleStartEvent: " + ex);
        }
    }

    public void end() {
        if (rule == null) return;
        RoyaleRule r = rule;
        // The end handler runs before cleanup, so it still sees the rule's state. Rule and context
        // are cleared even when cleanup fails.
        run(r.end);
        try { ctx.cleanup(); }
        catch (RuntimeException ex) { plugin.getLogger().warning(L.t("Откат правила ") + r.id + ": " + ex); }
        rule = null;
        ctx = null;
    }

    /** Ежесекундный тик текущего правила. */
    public void second() {
        // The counters live in the context, so each rule's count starts from zero.
        if (ctx == null) return;
        ctx.seconds++;
        run(rule.second);
    }

    /** каждые 5 тиков */
    public void tick5() {
        if (ctx == null) return;
        ctx.ticks5++;
        run(rule.tick);
    }

    /** Снять с игрока всё, что на него наложило текущее правило. */
    public void cleanupPlayer(Player p) {
        if (ctx != null)
            try { ctx.cleanupPlayer(p); }
            catch (RuntimeException ex) { plugin.getLogger().warning(L.t("Откат игрока ") + p.getName() + ": " + ex); }
    }

    /** Множитель размера границы от текущего правила (1.0 — без изменений). */
    public double borderScale() { return ctx != null ? ctx.borderScale : 1.0; }

    /** Добавка к границе от текущего правила (0 — нет). */
    public int borderBonus() { return ctx != null ? ctx.borderBonus : 0; }

    /** Сущность создана текущим правилом — см. {@link RoyaleCtx#owns}. */
    public boolean owns(Entity e) { return ctx != null && ctx.owns(e); }

    public void forget(Entity e) { if (ctx != null) ctx.forget(e); }

    public boolean isTagged(ItemStack it) {
        if (it == null || !it.hasItemMeta()) return false;
        ItemMeta meta = it.getItemMeta();
        // Only the key's presence matters; its byte value is ignored.
        return meta != null && meta.getPersistentDataContainer().has(itemKey, PersistentDataType.BYTE);
    }

    // ---- события (делегируем текущему правилу) ----

    public void onPvp(Player attacker, Player victim, EntityDamageByEntityEvent e, boolean projectile) {
        // The Hit is built even when the rule has no pvp handler.
        call(rule == null ? null : rule.pvp, new RoyaleRule.Hit(attacker, victim, e, projectile));
    }

    public void onDamage(EntityDamageEvent e) { call(rule == null ? null : rule.damage, e); }

    public void onJump(PlayerJumpEvent e) { call(rule == null ? null : rule.jump, e); }

    public void onSneak(PlayerToggleSneakEvent e) { call(rule == null ? null : rule.sneak, e); }

    public void onSprint(PlayerToggleSprintEvent e) { call(rule == null ? null : rule.sprint, e); }

    public void onFlight(PlayerToggleFlightEvent e) { call(rule == null ? null : rule.flight, e); }

    public void onLaunch(ProjectileLaunchEvent e) { call(rule == null ? null : rule.launch, e); }

    public void onProjectileHit(ProjectileHitEvent e) { call(rule == null ? null : rule.projHit, e); }

    public void onDeath(PlayerDeathEvent e) { call(rule == null ? null : rule.death, e); }

    public void onRegain(EntityRegainHealthEvent e) { call(rule == null ? null : rule.regain, e); }

    public void onConsume(PlayerItemConsumeEvent e) { call(rule == null ? null : rule.consume, e); }

    public void onHitMob(EntityDamageByEntityEvent e) { call(rule == null ? null : rule.hitMob, e); }

    public void onLand(EntityChangeBlockEvent e) { call(rule == null ? null : rule.land, e); }

    public void onUse(PlayerInteractEvent e) { call(rule == null ? null : rule.use, e); }

    public void onMobDeath(EntityDeathEvent e) { call(rule == null ? null : rule.mobDeath, e); }

    /** Есть ли у текущего правила обработчик переключения полёта. */
    public boolean hasFlightRule() { return rule != null && rule.flight != null; }

    // ---- внутреннее ----

    private void run(Consumer<RoyaleCtx> f) {
        // Only RuntimeException is caught and logged, so a broken rule cannot break the tick or
        // event that called it. Errors still propagate.
        if (f == null || ctx == null) return;
        try {
            f.accept(ctx);
        } catch (RuntimeException ex) {
            // "?" appears only if the handler ran without a current rule.
            plugin.getLogger().warning(L.t("Правило ") + (rule != null ? rule.id : "?") + ": " + ex);
        }
    }

    private <E> void call(BiConsumer<RoyaleCtx, E> f, E e) {
        if (f == null || ctx == null) return;
        try {
            f.accept(ctx, e);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning(L.t("Правило ") + (rule != null ? rule.id : "?") + ": " + ex);
        }
    }
}
