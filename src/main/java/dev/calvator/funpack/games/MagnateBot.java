/*
 * Builds a fake player from a JDK dynamic proxy whose handler answers each Player call by method
 * name. Identity and name calls return the bot's own values. Location and world calls ask the
 * caller's function, keyed by the bot's UUID, on every call. Equality and hashing use the proxy
 * object itself. Any other method returns a zero, an empty collection or null, chosen by its
 * return type.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.L;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Synthetic "bot" player for the Magnates game: a fake {@link Player} identity backed by a JDK
 * dynamic proxy. Its location is supplied by the caller; every other call returns an inert default.
 */
final class MagnateBot {
    final UUID id;
    final String name;
    final Material head;
    final Player player;
    /** Movement style for this bot. */
    final int style;

    /**
     * Each row pairs a string passed through L.t with a plain string kept as written.
     */
    static final String[][] NAMES = {
            {L.t("Бот Стив"), "Bot Steve"},
            {L.t("Бот Алекс"), "Bot Alex"},
            {L.t("Бот Крипер"), "Bot Creeper"},
            {L.t("Бот Житель"), "Bot Villager"},
            {L.t("Бот Пиглин"), "Bot Piglin"},
            {L.t("Бот Зомби"), "Bot Zombie"},
            {L.t("Бот Скелет"), "Bot Skeleton"}
    };
    /**
     * Seven entries, some repeated, picked by index modulo the array length.
     */
    static final Material[] HEADS = {
            Material.ZOMBIE_HEAD, Material.SKELETON_SKULL, Material.CREEPER_HEAD, Material.PIGLIN_HEAD,
            Material.PIGLIN_HEAD, Material.ZOMBIE_HEAD, Material.WITHER_SKELETON_SKULL
    };

    MagnateBot(int index, String name, int style, Function<UUID, Location> where) {
        // A name-based UUID, so the same index always gives the same id across restarts, and
        // distinct indexes give distinct ids.
        this.id = UUID.nameUUIDFromBytes(("funpack-magnate-bot-" + index)
                .getBytes(StandardCharsets.UTF_8));
        this.name = name;
        // For example, index 9 gives 9 % 7 = 2, which is CREEPER_HEAD. A negative index leaves a
        // negative remainder and throws ArrayIndexOutOfBoundsException.
        this.head = HEADS[index % HEADS.length];
        this.style = style;
        InvocationHandler handler = new InvocationHandler() {
            @Override public Object invoke(Object proxy, Method method, Object[] args) {
                return switch (method.getName()) {
                    case "getUniqueId" -> id;
                    case "getName", "getPlayerListName" -> name;
                    case "isOnline", "isValid", "hasPlayedBefore" -> true;
                    case "getLocation", "getEyeLocation" -> {
                        // Not cached, so the bot reports wherever the function places it now, and
                        // a null from the function passes straight through.
                        Location loc = where.apply(id);
                        // Overload taking a Location: fill the caller's Location.
                        if (args != null && args.length == 1 && args[0] instanceof Location out && loc != null) {
                            // Only the world and coordinates are copied; the yaw and pitch already
                            // in the caller's Location stay unchanged.
                            out.setWorld(loc.getWorld());
                            out.setX(loc.getX());
                            out.setY(loc.getY());
                            out.setZ(loc.getZ());
                            yield out;
                        }
                        yield loc;
                    }
                    case "getWorld" -> {
                        Location loc = where.apply(id);
                        yield loc == null ? null : loc.getWorld();
                    }
                    // Two bots built with the same index still compare unequal. This stays
                    // consistent with the identity-based hashCode below.
                    case "equals" -> args != null && args.length == 1 && proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "MagnateBot[" + name + "]";
                    default -> {
                        // Inert defaults for the rest of the interface (sound/sendMessage/... are no-ops).
                        Class<?> rt = method.getReturnType();
                        // Primitive return types need a non-null boxed value, because returning
                        // null for one makes the proxy throw NullPointerException.
                        if (rt == void.class) yield null;
                        if (rt == boolean.class) yield false;
                        if (rt == int.class) yield 0;
                        if (rt == long.class) yield 0L;
                        if (rt == double.class) yield 0d;
                        if (rt == float.class) yield 0f;
                        if (rt == short.class) yield (short) 0;
                        if (rt == byte.class) yield (byte) 0;
                        if (rt == char.class) yield (char) 0;
                        if (rt == Optional.class) yield Optional.empty();
                        // Immutable empty collections let callers iterate without null checks. Any
                        // other reference type falls through to null.
                        if (rt == List.class || rt == Collection.class) yield List.of();
                        if (rt == Set.class) yield Set.of();
                        if (rt == Map.class) yield Map.of();
                        yield null;
                    }
                };
            }
        };
        // Defined through Player's class loader so the proxy class can see the interface.
        this.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[]{Player.class}, handler);
    }
}
