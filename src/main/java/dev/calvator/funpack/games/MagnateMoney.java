package dev.calvator.funpack.games;

import dev.calvator.funpack.L;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Money display for Magnate: rubles for Russian-speaking viewers,
 * dollars for everyone else.
 */
final class MagnateMoney {
    private MagnateMoney() {}

    /** The viewer's language is Russian (or a close Slavic locale). */
    static boolean rub(Player p) {
        // A null player, a null locale or a failing lookup all fall back to L.russian().
        if (p == null) return L.russian();
        try {
            Locale loc = p.locale();
            if (loc == null) return L.russian();
            String lang = loc.getLanguage();
            // Only the language part of the locale counts, so any region of ru, uk, be or kk gets
            // rubles.
            return lang.equals("ru") || lang.equals("uk")
                    || lang.equals("be") || lang.equals("kk");
        } catch (RuntimeException ex) {
            return L.russian();
        }
    }

    /** "$1,200" / "1 200 ₽" (or "$1,200K" / "1,200K ₽" with units). */
    static String fmt(long v, boolean rub, boolean kilo) {
        // 1200 gives "$1,200" or "1 200 ₽". With kilo the comma stays in both currencies, giving
        // "$1,200K" or "1,200K ₽".
        String n = kilo ? String.format(Locale.US, "%,dK", v)
                : rub ? String.format(Locale.US, "%,d", v).replace(',', ' ')
                : String.format(Locale.US, "%,d", v);
        return rub ? n + " ₽" : "$" + n;
    }
}
