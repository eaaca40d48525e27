/*
 * A Bukkit event that carries the Royale rule being started, using the static HandlerList pattern
 * that Bukkit needs for event classes.
 */
package dev.calvator.funpack.api;

import dev.calvator.funpack.royale.RoyaleRule;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class RoyaleRuleStartEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final RoyaleRule rule;

    public RoyaleRuleStartEvent(RoyaleRule rule) { this.rule = rule; }

    public RoyaleRule getRule() { return rule; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
