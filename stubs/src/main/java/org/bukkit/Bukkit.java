// Stand-in for Paper's org.bukkit.Bukkit (not Paper): static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {}

    public static StandInServer getServer() { return server; }

    /**
     * Replaces any earlier server; Bukkit's setServer throws once a server is already set.
     */
    public static void setServer(StandInServer s) { server = s; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.scheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server.scoreboards(); }
    public static Logger getLogger() { return server.logger(); }
    public static CommandSender getConsoleSender() { return server.console(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatch(sender, line); }
    public static int getCurrentTick() { return server.currentTick(); }
    public static String getIp() { return server.ip(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.onlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.player(id); }
    public static Player getPlayerExact(String name) { return server.playerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.offlinePlayer(id); }

    public static World getWorld(String name) { return server.world(name); }
    public static World getWorld(UUID id) { return server.world(id); }
    public static List<World> getWorlds() { return server.worlds(); }

    public static void broadcast(Component message) { server.broadcast(message); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public static BlockData createBlockData(String data) { return BlockData.parse(data); }

    public static MapView createMap(World world) { return server.createMap(world); }
    public static MapView getMap(int id) { return server.map(id); }
}
