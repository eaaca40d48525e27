// Stand-in for Paper's org.bukkit.event.HandlerList (not Paper): the handlers of one event class
// and of its subclasses that declare no list of their own.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<Handler> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) { ALL.add(this); }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) {}

    /** Adds one @EventHandler method; the list stays sorted by priority, LOWEST first. */
    public synchronized void register(Plugin plugin, Listener listener, Method method, Class<?> type) {
        EventHandler eh = method.getAnnotation(EventHandler.class);
        method.setAccessible(true);
        handlers.add(new Handler(plugin, listener, method, type, eh.priority(), eh.ignoreCancelled()));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Runs the handlers for an event; an exception in one is logged and the others still run. */
    public void call(Event event) {
        List<Handler> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(handlers); }
        for (Handler h : snapshot) {
            if (!h.type.isInstance(event)) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.listener.getClass().getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        forEach(l -> l.handlers.removeIf(h -> h.plugin == plugin));
    }

    public static void unregisterAll() {
        forEach(l -> l.handlers.clear());
    }

    private static void forEach(Consumer<HandlerList> action) {
        List<HandlerList> lists;
        synchronized (ALL) { lists = new ArrayList<>(ALL); }
        for (HandlerList l : lists) synchronized (l) { action.accept(l); }
    }
}
