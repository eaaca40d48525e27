// The stand-in server's player (not Paper): a connected player with inventory, game mode, food,
// flight, visibility and scoreboard; what the player is shown is kept here and printed by the server.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;

public class SPlayer extends SLiving implements Player {

    private final String name;
    private boolean op;
    private final Locale locale;
    private boolean online;
    private GameMode mode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView view;
    private Scoreboard scoreboard;
    private int food = 20, level;
    private float saturation = 5, exp;
    private boolean allowFlight, flying, sneaking, sprinting;
    public final Set<UUID> hidden = new HashSet<>(), seen = new HashSet<>();
    public Location compassTarget;
    public Long playerTime;
    public WeatherType playerWeather;

    /** What the player was shown, in order, as plain text lines "kind: text". */
    public final List<String> shown = new ArrayList<>();
    public final Set<BossBar> bossBars = new HashSet<>();
    public final List<ResourcePackInfo> packs = new ArrayList<>();
    public Dialog dialog;
    /** Clickable chat texts with callbacks the player was sent (text → command), newest last. */
    public final java.util.Map<String, String> chatClicks = new java.util.LinkedHashMap<>();

    public SPlayer(String name, boolean op, Locale locale, Location l) {
        super(StandInServer.uuidOf(name), l, 20);
        this.name = name;
        this.op = op;
        this.locale = locale;
        this.height = 1.8;
        this.width = 0.6;
        this.scoreboard = server().scoreboards().getMainScoreboard();
        this.view = ownView();
    }

    private InventoryView ownView() {
        return new InventoryView(new Inventory(null, 5, InventoryType.CRAFTING), inventory, this);
    }

    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Records and prints one thing the player is shown. */
    public void show(String kind, Component text) { show(kind, plain(text)); }

    public void show(String kind, String text) {
        shown.add(kind + ": " + text);
        server().show(name, kind, text);
    }

    public static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /** The lines shown since the last call, then forgotten. */
    public List<String> takeShown() {
        List<String> out = new ArrayList<>(shown);
        shown.clear();
        return out;
    }

    // ---- Audience ----

    @Override
    public void sendMessage(@NotNull Component message) {
        ChatClicks.collect(message, chatClicks);
        show("chat", message);
    }
    @Override public void sendActionBar(@NotNull Component message) { show("actionbar", message); }

    @Override
    public void showTitle(@NotNull Title title) {
        show("title", plain(title.title()) + (plain(title.subtitle()).isEmpty() ? "" : " / " + plain(title.subtitle())));
    }

    @Override
    public void showBossBar(@NotNull BossBar bar) {
        if (bossBars.add(bar)) show("bossbar", bar.name());
    }

    @Override public void hideBossBar(@NotNull BossBar bar) { bossBars.remove(bar); }

    @Override
    public void sendResourcePacks(@NotNull ResourcePackRequest request) {
        for (ResourcePackInfo i : request.packs()) {
            packs.add(i);
            show("resourcepack", i.id() + " " + i.uri() + " " + i.hash());
        }
    }

    @Override
    public void removeResourcePacks(@NotNull UUID id, @NotNull UUID... others) {
        packs.removeIf(i -> i.id().equals(id) || List.of(others).contains(i.id()));
    }

    @Override
    public void playSound(Location l, Sound sound, float volume, float pitch) { shown.add("sound: " + sound); }

    /**
     * Does nothing here; in Paper it tells the client to stop the sound.
     */
    @Override public void stopSound(Sound sound) {}

    @Override
    public void showDialog(Dialog d) {
        dialog = d;
        for (String line : DialogHost.render(d)) show("dialog", line);
    }

    // ---- identity ----

    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOnline() { return online; }
    @Override public Locale locale() { return locale; }
    @Override public boolean hasPermission(String permission) { return server().permission(op, permission); }
    /**
     * Does nothing here; Paper writes the player's data to disk.
     */
    @Override public void saveData() {}

    // ---- state ----

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public PlayerInventory getEquipment() { return inventory; }
    @Override public GameMode getGameMode() { return mode; }

    /** Creative and spectator may fly; survival and adventure lose flight. */
    @Override
    public void setGameMode(GameMode m) {
        // No PlayerGameModeChangeEvent is fired here, unlike Paper, so a listener cannot cancel or
        // observe the change.
        mode = m;
        allowFlight = m == GameMode.CREATIVE || m == GameMode.SPECTATOR;
        flying = m == GameMode.SPECTATOR || (flying && allowFlight);
    }

    @Override
    protected boolean immune(DamageCause cause) {
        return super.immune(cause) || ((mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR)
                && cause != DamageCause.VOID && cause != DamageCause.KILL);
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        flying = value;
    }

    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = Math.max(0, Math.min(20, value)); }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = Math.min(value, food); }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }

    @Override
    public void setExp(float exp) {
        if (exp < 0 || exp > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    /**
     * Hiding here is one set shared by all plugins, so any plugin's showPlayer undoes every hide;
     * in Paper a player stays hidden until each plugin that hid them shows them again.
     */
    @Override public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }
    @Override public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); seen.remove(entity.getUniqueId()); }
    /** Shown to this player although hidden by default (showEntity of a display that is not visible by default). */
    @Override public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); seen.add(entity.getUniqueId()); }
    @Override public void setCompassTarget(Location l) { compassTarget = l.clone(); }
    /**
     * The relative flag is ignored here; in Paper a relative time keeps following the world clock
     * as an offset.
     */
    @Override public void setPlayerTime(long time, boolean relative) { playerTime = time; }
    @Override public void resetPlayerTime() { playerTime = null; }
    @Override public void setPlayerWeather(WeatherType type) { playerWeather = type; }
    @Override public void resetPlayerWeather() { playerWeather = null; }
    @Override public Location getEyeLocation() { return loc.clone().add(0, sneaking ? 1.27 : 1.62, 0); }

    // ---- inventories ----

    /** Opens a view over the inventory after InventoryOpenEvent; a cancelled open keeps the old view. */
    @Override
    public InventoryView openInventory(Inventory top) {
        InventoryView v = new InventoryView(top, inventory, this);
        InventoryOpenEvent e = new InventoryOpenEvent(v, this);
        server().getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        view = v;
        show("inventory", "opened " + top.getSize() + " slots");
        return v;
    }

    /**
     * No InventoryCloseEvent is fired here, unlike Paper; the player just gets their own crafting
     * view back.
     */
    @Override public void closeInventory() { view = ownView(); }
    @Override public InventoryView getOpenInventory() { return view; }

    // ---- movement ----

    /** Teleports after PlayerTeleportEvent (its setTo honoured); a rider or a cancel stays put. */
    @Override
    public boolean teleport(Location to) {
        if (vehicle != null || !online) return false;
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server().getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        place(e.getTo());
        return true;
    }

    // ---- death and respawn ----

    @Override
    protected EntityDeathEvent deathEvent(List<ItemStack> drops) {
        for (ItemStack it : inventory.getContents()) if (it != null) drops.add(it);
        return new PlayerDeathEvent(this, drops, Math.min(100, level * 7));
    }

    /** The player stays dead (and in the world) until respawn(); the inventory goes unless kept. */
    @Override
    protected void afterDeath(EntityDeathEvent ev) {
        PlayerDeathEvent e = (PlayerDeathEvent) ev;
        if (!e.getKeepInventory()) inventory.clear();
        if (!e.getKeepLevel()) { level = 0; exp = 0; }
        for (var t : new ArrayList<>(getActivePotionEffects())) removePotionEffect(t.getType());
        closeInventory();
    }

    /** Respawns a dead player as a fresh body (healed, not burning, freezing or glowing): PlayerRespawnEvent, placed, then PlayerPostRespawnEvent. */
    public void respawn() {
        if (!dead) return;
        PlayerRespawnEvent e = new PlayerRespawnEvent(this, server().worlds().get(0).getSpawnLocation());
        server().getPluginManager().callEvent(e);
        dead = false;
        place(e.getRespawnLocation());
        health = maxHealth();
        absorption = 0;
        food = 20;
        saturation = 5;
        fireTicks = 0;
        freezeTicks = 0;
        fallDistance = 0;
        setGlowing(false);
        velocity = new org.bukkit.util.Vector();
        server().getPluginManager().callEvent(new PlayerPostRespawnEvent(this));
    }

    @Override public Spigot spigot() { return this::respawn; }

    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return online && !dead; }
}
