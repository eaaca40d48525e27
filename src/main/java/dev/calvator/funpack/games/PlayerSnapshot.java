/*
 * Records a player's inventory, game mode, location, health, hunger, experience, potion effects
 * and flight state so they can be put back after a minigame. of captures a player and restore
 * writes every field back, clearing in-game effects, glow, fire and fall distance. init must run
 * first: until dir is set, file returns null and save, load, saved and forget do nothing. save
 * writes one YAML file per UUID, and recover loads that file, restores from it and deletes it.
 */
package dev.calvator.funpack.games;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

/** Full player state, restored after the minigame and persisted to disk. */
public record PlayerSnapshot(ItemStack[] inv, GameMode mode, Location loc,
                             double health, int food, float saturation,
                             int level, float exp, List<PotionEffect> effects,
                             boolean allowFlight, boolean flying) {

    /**
     * Items and location are cloned and the effect list copied, so changes during the game don't
     * reach the snapshot.
     */
    public static PlayerSnapshot of(Player p) {
        ItemStack[] src = p.getInventory().getContents();
        ItemStack[] copy = new ItemStack[src.length];
        for (int i = 0; i < src.length; i++) copy[i] = src[i] == null ? null : src[i].clone();
        return new PlayerSnapshot(copy, p.getGameMode(), p.getLocation().clone(),
                p.getHealth(), p.getFoodLevel(), p.getSaturation(),
                p.getLevel(), p.getExp(),
                new ArrayList<>(p.getActivePotionEffects()),
                p.getAllowFlight(), p.isFlying());
    }

    public void restore(Player p) {
        // Bukkit can refuse to teleport a player who is riding something.
        p.leaveVehicle();
        p.getInventory().setContents(inv);
        p.setGameMode(mode);
        // Clear effects applied during the game before restoring the saved ones.
        for (PotionEffect e : new ArrayList<>(p.getActivePotionEffects()))
            p.removePotionEffect(e.getType());
        p.addPotionEffects(effects);
        p.setGlowing(false);
        p.setFireTicks(0);
        // Reset before the teleport, so fall distance built up in the game can't turn into fall
        // damage.
        p.setFallDistance(0);
        p.teleport(loc);
        // Clamp to the current max health, never below 1.
        p.setHealth(Math.max(1, Math.min(health, MiniGame.maxHealth(p))));
        p.setFoodLevel(food);
        p.setSaturation(saturation);
        p.setLevel(level);
        p.setExp(exp);
        // Creative and spectator always get flight; setFlying(true) throws in Bukkit unless flight
        // is allowed, which the check before it guards against.
        p.setAllowFlight(allowFlight || mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
        if (p.getAllowFlight() && flying) p.setFlying(true);
    }

    // ---- persistence: <plugin>/snapshots/<uuid>.yml ----

    private static File dir;

    static void init(Plugin plugin) {
        dir = new File(plugin.getDataFolder(), "snapshots");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    /**
     * Null until init has set dir.
     */
    private static File file(UUID id) { return dir == null ? null : new File(dir, id + ".yml"); }

    void save(UUID id) {
        File f = file(id);
        if (f == null) return;
        YamlConfiguration y = new YamlConfiguration();
        y.set("inv", Arrays.asList(inv));
        y.set("mode", mode.name());
        y.set("loc", loc);
        y.set("health", health);
        y.set("food", food);
        // Stored as doubles because load reads them back with getDouble.
        y.set("saturation", (double) saturation);
        y.set("level", level);
        y.set("exp", (double) exp);
        y.set("effects", effects);
        y.set("allowFlight", allowFlight);
        y.set("flying", flying);
        // Write errors are dropped, so a failed save leaves the older file, or none, on disk.
        try { y.save(f); } catch (Exception ignored) {}
    }

    static void forget(UUID id) {
        File f = file(id);
        if (f != null && f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    static boolean saved(UUID id) {
        File f = file(id);
        return f != null && f.exists();
    }

    /**
     * Returns null for a missing file or on any exception, such as an unknown mode name. Missing
     * keys fall back to health 20, food 20, saturation 5, level 0 and exp 0; list entries that
     * aren't items become empty slots, and non-effects are dropped.
     */
    static PlayerSnapshot load(UUID id) {
        File f = file(id);
        if (f == null || !f.exists()) return null;
        try {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            List<?> raw = y.getList("inv", List.of());
            ItemStack[] inv = new ItemStack[raw.size()];
            for (int k = 0; k < raw.size(); k++) inv[k] = raw.get(k) instanceof ItemStack it ? it : null;
            List<PotionEffect> eff = new ArrayList<>();
            for (Object o : y.getList("effects", List.of()))
                if (o instanceof PotionEffect pe) eff.add(pe);
            return new PlayerSnapshot(inv,
                    GameMode.valueOf(y.getString("mode", "SURVIVAL")),
                    y.getLocation("loc"),
                    y.getDouble("health", 20),
                    y.getInt("food", 20),
                    (float) y.getDouble("saturation", 5),
                    y.getInt("level"), (float) y.getDouble("exp"),
                    eff,
                    y.getBoolean("allowFlight"), y.getBoolean("flying"));
        } catch (Exception e) { return null; }
    }

    /** Restore + consume a saved state. @return true if anything was recovered. */
    static boolean recover(Player p) {
        // A file that fails to load is not deleted, so a later call tries again.
        PlayerSnapshot s = load(p.getUniqueId());
        if (s == null) return false;
        if (s.loc() == null || s.loc().getWorld() == null) {
            // saved world is gone — fall back to the main spawn
            s = new PlayerSnapshot(s.inv(), s.mode(), Bukkit.getWorlds().get(0).getSpawnLocation(),
                    s.health(), s.food(), s.saturation(), s.level(), s.exp(),
                    s.effects(), s.allowFlight(), s.flying());
        }
        s.restore(p);
        // Persist the restored state right away.
        try { p.saveData(); } catch (RuntimeException ignored) {}
        // Deleted only after restore succeeds; if restore throws, the file stays for another
        // attempt.
        forget(p.getUniqueId());
        return true;
    }
}
