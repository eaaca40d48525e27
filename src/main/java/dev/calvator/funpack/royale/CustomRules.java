/*
 * Loads custom royale rules from custom-rules.yml in the plugin's data folder, copying the bundled
 * file there first if it is absent. Each enabled section under rules is parsed in full before any
 * handler is attached, so an unknown effect, attribute or item, or a bad number, throws. That rule
 * is skipped with a warning, while the others still load. The built rule gets only the handlers
 * whose options differ from their neutral defaults.
 */
package dev.calvator.funpack.royale;

import dev.calvator.funpack.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Пользовательские правила королевской битвы из {@code custom-rules.yml}: эффекты,
 * атрибуты, предметы, множители урона, прыжки, подбрасывание, лечение и консольные команды.
 */
public final class CustomRules {
    /**
     * Holds only static helpers.
     */
    private CustomRules() {}

    /**
     * Returns rules in the order of the section's keys. The list is empty if the rules section is
     * absent.
     */
    public static List<RoyaleRule> load(JavaPlugin plugin) {
        File f = new File(plugin.getDataFolder(), "custom-rules.yml");
        if (!f.exists()) plugin.saveResource("custom-rules.yml", false);
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        List<RoyaleRule> out = new ArrayList<>();
        ConfigurationSection rules = y.getConfigurationSection("rules");
        if (rules == null) return out;
        for (String id : rules.getKeys(false)) {
            ConfigurationSection c = rules.getConfigurationSection(id);
            // Non-section entries are skipped. Rules are enabled unless they say enabled: false.
            if (c == null || !c.getBoolean("enabled", true)) continue;
            // Integer.parseInt failures such as an overflowing count are RuntimeExceptions too, so
            // they are logged and only that rule is dropped.
            try {
                out.add(build(plugin, id, c));
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("custom-rules.yml → " + id + ": " + ex.getMessage());
            }
        }
        if (!out.isEmpty()) plugin.getLogger().info("Custom royale rules: " + out.size());
        return out;
    }

    /**
     * Effect type with a zero-based amplifier.
     */
    private record Eff(PotionEffectType type, int amp) {}

    private record Attr(Attribute attr, double value) {}

    private static RoyaleRule build(JavaPlugin plugin, String id, ConfigurationSection c) {
        // The name defaults to the upper-cased id. A configured category is used as written, and
        // only the default is passed through L.t.
        String name = L.t(c.getString("name", id.toUpperCase(java.util.Locale.ROOT)));
        String desc = L.t(c.getString("description", ""));
        String cat = c.getString("category", L.t("Свои"));

        List<Eff> effects = new ArrayList<>();
        for (String s : c.getStringList("effects")) {
            String[] p = splitAmount(s);
            PotionEffectType t = Registry.EFFECT.get(key(p[0]));
            if (t == null) throw new IllegalArgumentException("unknown effect " + p[0]);
            // Levels are written one-based: "speed:2" gives amplifier 1, and a bare "speed" gives
            // 0.
            effects.add(new Eff(t, p[1] != null ? Integer.parseInt(p[1]) - 1 : 0));
        }

        List<Attr> attrs = new ArrayList<>();
        ConfigurationSection as = c.getConfigurationSection("attributes");
        if (as != null) for (String k : as.getKeys(false)) {
            Attribute a = Registry.ATTRIBUTE.get(key(k));
            if (a == null) throw new IllegalArgumentException("unknown attribute " + k);
            attrs.add(new Attr(a, as.getDouble(k)));
        }

        List<ItemStack> items = new ArrayList<>();
        for (String s : c.getStringList("items")) {
            String[] p = splitAmount(s);
            // Names that match a material that is not an item, such as a block-only material, are
            // rejected. The count defaults to 1.
            org.bukkit.Material m = org.bukkit.Material.matchMaterial(p[0]);
            if (m == null || !m.isItem()) throw new IllegalArgumentException("unknown item " + p[0]);
            items.add(new ItemStack(m, p[1] != null ? Integer.parseInt(p[1]) : 1));
        }

        // The default of 1.0 for both multipliers, and 0 for the timers, mean the matching handler
        // below is not registered.
        double pvpMult = c.getDouble("pvp-damage-multiplier", 1.0);
        double dmgMult = c.getDouble("damage-multiplier", 1.0);
        boolean noFall = c.getBoolean("no-fall-damage", false);
        boolean noJump = c.getBoolean("no-jump", false);
        double launchEvery = c.getDouble("launch-every-seconds", 0.0);
        double launchPower = c.getDouble("launch-power", 1.2);
        int healEvery = c.getInt("heal-every-seconds", 0);

        // Missing command lists come back empty, so their loops do nothing.
        List<String> startCmds = c.getStringList("commands.start");
        List<String> playerCmds = c.getStringList("commands.each-player");
        List<String> endCmds = c.getStringList("commands.end");

        RoyaleRule r = RoyaleRule.create(cat, id, name, desc);
        // For each alive player, in order: effects, attributes, tagged clones of the items, then
        // each-player commands with {player} replaced. Start commands run once, after all players.
        r.start(ctx -> {
            for (Player player : ctx.alive()) {
                for (Eff e : effects) ctx.effect(player, e.type(), e.amp());
                for (Attr a : attrs) ctx.attr(player, a.attr(), a.value());
                for (ItemStack it : items) ctx.give(player, ctx.tag(it.clone()));
                for (String cmd : playerCmds) console(cmd.replace("{player}", player.getName()));
            }
            for (String cmd : startCmds) console(cmd);
        });
        if (launchEvery > 0 || healEvery > 0) {
            r.second(ctx -> {
                // The launch period is truncated to whole seconds, with a minimum of 1. So 2.7
                // launches every 2 seconds and 0.5 every second. Healing fires on multiples of
                // healEvery.
                if (launchEvery > 0 && ctx.seconds % Math.max(1, (int) launchEvery) == 0)
                    for (Player player : ctx.alive()) ctx.push(player, new Vector(0, launchPower, 0));
                if (healEvery > 0 && ctx.seconds % healEvery == 0)
                    for (Player player : ctx.alive()) ctx.heal(player, 2);
            });
        }
        if (pvpMult != 1.0) r.pvp((ctx, h) -> h.damage(h.damage() * pvpMult));
        // With no-fall on, fall damage is cancelled and never multiplied. All other damage is
        // scaled by dmgMult.
        if (dmgMult != 1.0 || noFall) r.damage((ctx, e) -> {
            if (noFall && e.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL)
                e.setCancelled(true);
            else e.setDamage(e.getDamage() * dmgMult);
        });
        if (noJump) r.jump((ctx, e) -> e.setCancelled(true));
        if (!endCmds.isEmpty()) r.end(ctx -> {
            for (String cmd : endCmds) console(cmd);
        });
        return r;
    }

    /** "minecraft:speed:2" → [id, число] или [id, null]: последний сегмент считается числом, только если состоит из цифр. */
    private static String[] splitAmount(String s) {
        // "minecraft:speed:2" splits at the last colon into ["minecraft:speed", "2"].
        // "minecraft:speed" stays whole with null, because "speed" is not digits. The i > 0 check
        // keeps ":5" whole.
        s = s.trim();
        int i = s.lastIndexOf(':');
        if (i > 0 && s.substring(i + 1).trim().matches("\\d+"))
            return new String[]{s.substring(0, i).trim(), s.substring(i + 1).trim()};
        return new String[]{s, null};
    }

    private static NamespacedKey key(String s) {
        // Lower-casing lets "SPEED" match. A name with no namespace becomes minecraft:speed.
        s = s.trim().toLowerCase(java.util.Locale.ROOT);
        return s.contains(":") ? NamespacedKey.fromString(s) : NamespacedKey.minecraft(s);
    }

    private static void console(String cmd) {
        // A leading slash is removed, since dispatchCommand takes the command without it.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
    }
}
