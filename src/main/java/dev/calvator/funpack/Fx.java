/*
 * Static helpers that turn MiniMessage strings into Adventure components and send them as titles,
 * action bars or server-wide broadcasts, plus a per-player sound and the chat prefix. All text
 * passes through one MiniMessage instance, so dynamic text should go through esc first.
 */
package dev.calvator.funpack;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * MiniMessage, title, action bar, sound and broadcast helpers.
 */
public final class Fx {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Fx() {}

    /** MiniMessage deserialize. */
    public static Component mm(String s) {
        return MM.deserialize(s);
    }

    /** Escape user/dynamic text so it doesn't break MiniMessage tags. */
    public static String esc(String s) {
        return MM.escapeTags(s);
    }

    // ── Title / subtitle ────────────────────────────────────────────────

    public static void title(Player p, String title, String sub, int inTicks, int stayTicks, int outTicks) {
        // Ticks become milliseconds at 50 per tick. For example, 10, 70 and 20 ticks give 0.5 s,
        // 3.5 s and 1 s. The long multiply avoids int overflow.
        p.showTitle(Title.title(
                mm(title),
                mm(sub),
                Title.Times.times(
                        Duration.ofMillis(inTicks * 50L),
                        Duration.ofMillis(stayTicks * 50L),
                        Duration.ofMillis(outTicks * 50L))));
    }

    // ── Action bar ──────────────────────────────────────────────────────

    public static void actionBar(Player p, String mmText) {
        p.sendActionBar(mm(mmText));
    }

    // ── Sound ───────────────────────────────────────────────────────────

    public static void sound(Player p, Sound s, float vol, float pitch) {
        // Plays at the player's own location, and only that player hears it.
        p.playSound(p.getLocation(), s, vol, pitch);
    }

    public static void broadcast(String mm) {
        Bukkit.broadcast(mm(mm));
    }

    /** Style string for the plugin prefix (MiniMessage). */
    public static String prefix() {
        return "<dark_gray>[<gradient:#ff4fd8:#ffcc33>FunPack</gradient><dark_gray>] <gray>";
    }
}
