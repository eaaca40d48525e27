// Stand-in for Paper's org.bukkit.entity.Player (not Paper): a connected player.
package org.bukkit.entity;

import java.util.Locale;

import io.papermc.paper.dialog.Dialog;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isOnline();
    Locale locale();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    boolean isSneaking();
    boolean isSprinting();
    void setSprinting(boolean sprinting);
    int getFoodLevel();
    void setFoodLevel(int value);
    float getSaturation();
    void setSaturation(float value);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    void setCompassTarget(Location location);
    void setPlayerTime(long time, boolean relative);
    void resetPlayerTime();
    void setPlayerWeather(WeatherType type);
    void resetPlayerWeather();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void stopSound(Sound sound);
    void showDialog(Dialog dialog);
    void saveData();
    Spigot spigot();

    /**
     * This is an interface with only respawn, unlike Paper, where Player.Spigot is a class with
     * more methods.
     */
    interface Spigot {
        void respawn();
    }
}
