package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.L;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

/**
 * Separate worlds for the minigames: an empty void world for arenas and a
 * terrain world ("wild") for games played on the surface.
 *
 * The void world can be switched off with arena-world.enabled: false,
 * and its name chosen with arena-world.name.
 */
public final class ArenaWorld implements Listener {

    private ArenaWorld() {
    }

    private static Plugin plugin;
    private static World world;

    /**
     * Every vanilla generation stage is off, so chunks come out as pure air and nothing stands in
     * the arenas but what the games place.
     */
    static final class Void extends ChunkGenerator {
        @Override
        public boolean shouldGenerateNoise() {
            return false;
        }

        @Override
        public boolean shouldGenerateSurface() {
            return false;
        }

        @Override
        public boolean shouldGenerateCaves() {
            return false;
        }

        @Override
        public boolean shouldGenerateDecorations() {
            return false;
        }

        @Override
        public boolean shouldGenerateMobs() {
            return false;
        }

        @Override
        public boolean shouldGenerateStructures() {
            return false;
        }

        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            // Centre of block 0,0 at y 64; anchor() and setSpawnLocation use the same point.
            return new Location(world, 0.5, 64, 0.5);
        }
    }

    public static void init(Plugin pl) {
        // Only the first call takes effect, so the listener is registered once and the plugin
        // reference is never replaced.
        if (plugin != null) return;
        plugin = pl;
        Bukkit.getPluginManager().registerEvents(new ArenaWorld(), pl);
        // The void world is loaded or created on the next server tick, not inside init itself.
        if (on()) Bukkit.getScheduler().runTask(pl, ArenaWorld::world);

        // Папки для своих карт каждой игры и README с подсказкой
        try {
            File mapsDir = new File(pl.getDataFolder(), "maps");
            for (String d : new String[]{"hide", "potato", "tag", "snowball", "infection",
                    "onearrow", "mobrush", "chicken", "fetch", "chairs", "reaction",
                    "redlight", "quiz", "math"}) {
                new File(mapsDir, d).mkdirs();
            }
            File readme = new File(mapsDir, "README.txt");
            // The README is only written when absent, so a server owner's edits survive restarts.
            // Any I/O failure here is swallowed and init still completes.
            if (!readme.exists()) Files.writeString(readme.toPath(),
                    "Свои карты для мини-игр FunPack / custom maps\n\n"
                    + "Положи файл WorldEdit .schem в папку нужной игры, например maps/potato/farm.schem.\n"
                    + "Каждая партия берёт случайную карту (и встроенную арену, если maps.mix-with-built-in: true).\n"
                    + "Карта ставится в отдельный пустой мир и после игры стирается.\n\n"
                    + "Необязательный файл рядом — farm.yml:\n"
                    + "  spawn: [10, 5, 10]          # точка появления от угла карты (x, y, z)\n"
                    + "  blocks: [BARREL, HAY_BLOCK] # для пряток: в какие блоки можно превращаться\n\n"
                    + "Важно: используй карты, которые автор разрешает ставить на сервер.\n");
        } catch (Exception ignored) {
        }
    }

    static boolean on() {
        return plugin != null && plugin.getConfig().getBoolean("arena-world.enabled", true);
    }

    private static String name() {
        return plugin.getConfig().getString("arena-world.name", "funpack_arenas");
    }

    /** The void world, created on first use; null only if creation failed. */
    static World world() {
        // The cached world is reused only while it is still loaded. After an unload it is looked
        // up by name again, and created if no world of that name exists.
        if (world != null && Bukkit.getWorld(world.getUID()) != null) return world;
        world = Bukkit.getWorld(name());
        if (world == null) {
            plugin.getLogger().info(L.t("Создаю пустой мир для арен: ") + name());
            world = new WorldCreator(name())
                    .generator(new Void())
                    .type(WorldType.FLAT)
                    .generateStructures(false)
                    .createWorld();
        }
        // The rules are reapplied whenever the cache is bypassed, so a world reloaded from disk
        // gets them again.
        if (world != null) {
            // No day cycle, no mobs drifting in, no weather over the arenas
            world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            world.setGameRule(GameRule.DO_FIRE_TICK, false);
            world.setGameRule(GameRule.MOB_GRIEFING, false);
            // Без фантомов, патрулей, торговцев и объявлений о достижениях
            world.setGameRule(GameRule.DO_INSOMNIA, false);
            world.setGameRule(GameRule.DO_PATROL_SPAWNING, false);
            world.setGameRule(GameRule.DO_TRADER_SPAWNING, false);
            world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            // Урон от падения остаётся включённым
            world.setGameRule(GameRules.FALL_DAMAGE, true);
            // 6000 ticks is midday; with the daylight cycle off it stays that way.
            world.setTime(6000);
            world.setStorm(false);
            world.setThundering(false);
            world.setDifficulty(Difficulty.NORMAL);
            world.setSpawnLocation(0, 64, 0);
        }
        return world;
    }

    /** Spawn point of the void world, or null if the world couldn't be created. */
    static Location anchor() {
        World w = world();
        return w == null ? null : new Location(w, 0.5, 64, 0.5, 0, 0);
    }

    static boolean isArenaWorld(World w) {
        // Both the void and the terrain world count here, so join handling and spawn filtering
        // cover both. Names are read from the current config on each call.
        return w != null && (w.getName().equals(name()) || w.getName().equals(wildName()));
    }

    /** Любой игровой мир — пустой для арен или с ландшафтом для «вилда». */
    static boolean isGameWorld(World w) {
        // The plugin is checked first because name() reads its config.
        return plugin != null && isArenaWorld(w);
    }

    // === Второй мир — с ландшафтом, для игр на поверхности ===

    private static String wildName() {
        return plugin == null ? "funpack_wild"
                : plugin.getConfig().getString("arena-world.wild-name", "funpack_wild");
    }

    /** Включён ли мир с ландшафтом (arena-world.wild). */
    public static boolean wildOn() {
        return plugin != null && plugin.getConfig().getBoolean("arena-world.wild", true);
    }

    private static World wild;

    /** Мир с обычным рельефом для игр, создаётся по требованию; null, если создать не удалось. */
    static World wildWorld() {
        // Same caching as world(). Fewer rules are set here: mob spawning stays on and onSpawn
        // filters natural spawns instead.
        if (wild != null && Bukkit.getWorld(wild.getUID()) != null) return wild;
        wild = Bukkit.getWorld(wildName());
        if (wild == null) {
            plugin.getLogger().info(L.t("Создаю мир с ландшафтом для игр: ") + wildName());
            wild = new WorldCreator(wildName()).generateStructures(false).createWorld();
        }
        if (wild != null) {
            wild.setGameRule(GameRule.DO_INSOMNIA, false);
            wild.setGameRule(GameRule.DO_PATROL_SPAWNING, false);
            wild.setGameRule(GameRule.DO_TRADER_SPAWNING, false);
            wild.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
            wild.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            wild.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            wild.setTime(6000);
            wild.setStorm(false);
        }
        return wild;
    }

    /** Сухое место без воды и листвы на поверхности. Пробует до 12 точек; если сухой
     *  не нашлось, возвращает первую. null — только если мира нет. */
    public static Location wildSpot() {
        // Null only when the terrain world could not be created.
        World w = wildWorld();
        if (w == null) return null;
        Random r = new Random();
        Location best = null;
        for (int tries = 0; tries < 12; tries++) {
            // 2–30 тыс. блоков от спавна — далеко, но в пределах границы мира
            int x = (r.nextBoolean() ? 1 : -1) * (2000 + r.nextInt(28000));
            int z = (r.nextBoolean() ? 1 : -1) * (2000 + r.nextInt(28000));
            // Snaps to the middle of a chunk. Division truncates toward zero, so 2037 becomes 2040
            // and -2037 becomes -2024; both are 8 blocks into their chunk.
            x = (x / 16) * 16 + 8;
            z = (z / 16) * 16 + 8;
            Block top = w.getHighestBlockAt(x, z);
            Material m = top.getType();
            String biome = w.getBiome(x, top.getY(), z).getKey().getKey();
            boolean wet = m == Material.WATER || m == Material.LAVA
                    || m == Material.ICE || biome.contains("ocean") || biome.contains("river");
            // One block above the top block, centred, so the player stands on it.
            Location l = new Location(w, x + 0.5, top.getY() + 1, z + 0.5);
            // The first sample is kept even if unfit, so some spot is always returned.
            if (best == null) best = l;
            if (wet || m.name().contains("LEAVES")) continue;
            return l;
        }
        return best;
    }

    private static Location fallback() {
        // Index 0 is the first loaded world; its spawn is offset by half a block in x and z.
        World main = Bukkit.getWorlds().get(0);
        return main.getSpawnLocation().add(0.5, 0, 0.5);
    }

    /** Someone logging in inside a game world who isn't playing the current game
     *  is sent to the spawn of the main world. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!isArenaWorld(p.getWorld())) return;
        // Rechecked 5 ticks later, when the player may already have left or been moved out of the
        // game world.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline() || !isArenaWorld(p.getWorld())) return;
            // Participants of the running game stay put. If the plugin is not a FunPack, nobody is
            // exempt.
            if (plugin instanceof FunPack fp && fp.games().current() != null
                    && fp.games().current().isParticipant(p)) return;
            p.teleport(fallback());
        }, 5);
    }

    /** No natural spawns, patrols, raids or village mobs in the game worlds. */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (!isArenaWorld(e.getLocation().getWorld())) return;
        switch (e.getSpawnReason()) {
            // Only these reasons are cancelled. Every other reason reaches the default branch and
            // passes, so games can still spawn their own mobs.
            case NATURAL, PATROL, VILLAGE_DEFENSE, VILLAGE_INVASION,
                 REINFORCEMENTS, JOCKEY, MOUNT, CHUNK_GEN, TRAP, RAID -> e.setCancelled(true);
            default -> {
            }
        }
    }
}
