/*
 * Runs a hide-and-seek round in an arena. setup either takes the allowed blocks from a custom map
 * or builds a themed arena and records which prop blocks it placed, then puts every alive player
 * on a team with nametags and collision turned off. begin makes one seeker and turns every other
 * alive player into an invisible player followed by a BlockDisplay of an allowed block. tick moves
 * each display with its hider and locks a still hider to the block grid, while second counts down
 * the hiding window, during which onMove freezes seekers, and then sets released. Seeker hits turn
 * hiders into seekers, and the round ends when nobody is hiding or time runs out.
 */
package dev.calvator.funpack.games;

import dev.calvator.funpack.FunPack;
import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The seeker hunts players disguised as blocks from the arena. Hiders press
 * [F] for a picker dialog or right-click a matching block; after standing
 * still for a moment they snap to the block grid. Caught hiders become
 * seekers themselves.
 */
public final class HideSeekGame extends MiniGame {

    /**
     * The interior spans dx and dz from -32 to 32, which is 65 blocks. The wall ring sits at ±33,
     * so the whole footprint is 67 by 67.
     */
    private static final int HALF = 32;          // ±32: roomy free play-space
    /**
     * tick compares the still-counter to this value with equality, so the snap fires exactly once
     * per uninterrupted still run.
     */
    private static final int SNAP_TICKS = 40;    // 2s standing still = locked
    /**
     * setup unregisters any existing team with this name before registering a new one, because the
     * Bukkit scoreboard refuses a second team with the same name.
     */
    private static final String TEAM = "funpack_hide"; // hide the nametags

    /** A built-in arena theme: floor, walls, partitions and the props hiders can turn into. */
    private record Variant(String name, Material floorA, Material floorB,
                           Material wall, Material partition, Material[] props) {}

    /**
     * Builds a fresh list on every call. Its order defines the index that builtInMaps exposes and
     * that buildArena reads through builtInChoice.
     */
    private static List<Variant> variants() {
        return List.of(
                new Variant(L.t("Склад"),
                        Material.POLISHED_ANDESITE, Material.ANDESITE,
                        Material.SMOOTH_STONE, Material.BARREL,
                        new Material[]{Material.BARREL, Material.SPRUCE_PLANKS,
                                Material.HAY_BLOCK, Material.IRON_BLOCK,
                                Material.OAK_LOG, Material.TARGET,
                                Material.SMOKER}),
                new Variant(L.t("Дом"),
                        Material.OAK_PLANKS, Material.BIRCH_PLANKS,
                        Material.WHITE_TERRACOTTA, Material.STRIPPED_OAK_LOG,
                        new Material[]{Material.BOOKSHELF, Material.CRAFTING_TABLE,
                                Material.FURNACE, Material.BARREL,
                                Material.LOOM, Material.CARTOGRAPHY_TABLE,
                                Material.JUKEBOX, Material.FLETCHING_TABLE}),
                new Variant(L.t("Ферма"),
                        Material.GRASS_BLOCK, Material.COARSE_DIRT,
                        Material.SPRUCE_LOG, Material.OAK_PLANKS,
                        new Material[]{Material.HAY_BLOCK, Material.PUMPKIN,
                                Material.MELON, Material.OAK_LOG,
                                Material.BARREL, Material.MOSS_BLOCK,
                                Material.OAK_LEAVES, Material.COMPOSTER}),
                new Variant(L.t("Шахта"),
                        Material.STONE, Material.COBBLESTONE,
                        Material.DEEPSLATE_BRICKS, Material.DEEPSLATE,
                        new Material[]{Material.COAL_ORE, Material.IRON_ORE,
                                Material.GOLD_ORE, Material.COBBLESTONE,
                                Material.ANDESITE, Material.MOSSY_COBBLESTONE,
                                Material.TNT, Material.IRON_BLOCK}),
                new Variant(L.t("Замок"),
                        Material.STONE_BRICKS, Material.CRACKED_STONE_BRICKS,
                        Material.POLISHED_BLACKSTONE_BRICKS,
                        Material.CHISELED_STONE_BRICKS,
                        new Material[]{Material.CHISELED_STONE_BRICKS,
                                Material.BOOKSHELF, Material.BARREL,
                                Material.MOSSY_STONE_BRICKS,
                                Material.GILDED_BLACKSTONE,
                                Material.CHISELED_BOOKSHELF,
                                Material.REDSTONE_LAMP}));
    }

    /**
     * Membership here is the only thing that splits alive players into hiders() and
     * seekerPlayers().
     */
    private final Set<UUID> seekers = new HashSet<>();
    /**
     * Holds one display per hider. Each display is also added to spawned when it is created, and
     * removeDisguise takes it out of both.
     */
    private final Map<UUID, BlockDisplay> disguise = new HashMap<>();
    /**
     * Holds the last material applied to each hider. onPlayerHit reads it for the burst particles
     * and the catch message.
     */
    private final Map<UUID, Material> chosen = new HashMap<>();
    /**
     * Holds the hider's position from the previous tick, which is used to detect movement.
     */
    private final Map<UUID, Location> lastPos = new HashMap<>();
    /**
     * Counts consecutive still ticks. It is reset to 0 on every move and on every block change.
     */
    private final Map<UUID, Integer> still = new HashMap<>();
    private final Set<UUID> snapped = new HashSet<>();
    /**
     * Stores the wall-clock time in milliseconds of each seeker's last miss penalty, used for the
     * 700 ms rate limit.
     */
    private final Map<UUID, Long> missAt = new HashMap<>();

    /**
     * Stays null on custom maps, so arenaName falls back to the custom map's name.
     */
    private Variant arenaV;          // built-in theme
    /**
     * On a built-in arena this holds only the prop materials that were actually placed.
     * becomeBlock rejects anything outside it, and begin draws from it with
     * rnd.nextInt(blocks.size()), which requires the list to be non-empty.
     */
    private List<Material> blocks = new ArrayList<>(); // valid disguise types
    /**
     * Stays false during the hiding window. It gates the seeker freeze in onMove, miss penalties,
     * catches and the meow hints.
     */
    private boolean released;
    private Team team;

    public HideSeekGame(FunPack plugin, GameManager manager) {
        super(plugin, manager);
    }

    @Override public String id() { return "hide"; }
    @Override public String name() { return L.t("Прятки"); }
    @Override public String description() {
        return L.t("Превратись в блок с арены и замри! Найденные становятся искателями");
    }
    @Override public Material icon() { return Material.OAK_LEAVES; }
    @Override public boolean arenaGame() { return true; }
    @Override public int defaultMinutes() { return 5; }

    @Override protected boolean lastStanding() { return false; }
    @Override protected boolean showScoreBar() { return false; }
    @Override protected boolean wantsKeys() { return true; }
    @Override protected boolean customMaps() { return true; }

    /**
     * Lists the names in variants() order, so position i in this list is the builtInChoice value
     * that buildArena maps back to variants().get(i).
     */
    @Override
    protected java.util.List<String> builtInMaps() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Variant v : variants()) out.add(v.name());
        return out;
    }

    @Override
    protected List<MiniGame.Mode> modes() {
        return List.of(
                new MiniGame.Mode("small", L.t("Быстрая игра"),
                        "<green>", Material.RABBIT_FOOT,
                        List.of(L.t("Маленькие карты • 5 минут"),
                                L.t("30 секунд, чтобы спрятаться")),
                        "small"),
                new MiniGame.Mode("medium", L.t("Средняя игра"),
                        "<yellow>", Material.COMPASS,
                        List.of(L.t("Средние карты • 15 минут"),
                                L.t("45 секунд, чтобы спрятаться")),
                        "medium"),
                new MiniGame.Mode("large", L.t("Большая игра"),
                        "<red>", Material.FILLED_MAP,
                        List.of(L.t("Большие карты • 25 минут"),
                                L.t("60 секунд, чтобы спрятаться")),
                        "large"));
    }

    @Override
    protected int minutesFor(String size) {
        // A null or unknown size falls back to 5 minutes, because the equals calls run on the
        // literal strings.
        return "large".equals(size) ? 25 : "medium".equals(size) ? 15 : 5;
    }

    private int hideSec() {
        // Uses the same size mapping as minutesFor. The result sets both the countdown in second()
        // and the first seeker's blindness.
        return "large".equals(mapSize) ? 60 : "medium".equals(mapSize) ? 45 : 30;
    }

    private String arenaName() {
        // Returns an empty string when there is neither a custom map nor a chosen variant, and
        // barText then leaves the arena segment out.
        return customMap != null ? customMap.name : (arenaV != null ? arenaV.name() : "");
    }

    private void put(int dx, int y, int dz, Material m) {
        // dx and dz are offsets from the arena centre, resolved by blockAt and written through the
        // shared arena.
        arena.set(blockAt(dx, y, dz), m);
    }

    private static int hash(int a, int b, int salt) {
        // Gives a deterministic value in 0..999 for each (a, b, salt). floorMod keeps the value
        // non-negative even when the int products overflow or the XOR turns negative, so a test
        // such as h < 700 selects about 70% of the cells.
        return Math.floorMod(a * 73856093 ^ b * 19349663 ^ salt * 83492791, 1000);
    }

    // ---- arena ----------------------------------------------------------

    private void buildArena() {
        List<Variant> vs = variants();
        // A valid builtInChoice picks that theme. Any other value, such as a negative one, picks a
        // random theme.
        arenaV = vs.get(builtInChoice >= 0 && builtInChoice < vs.size() ? builtInChoice
                : rnd.nextInt(vs.size()));
        // The salt is new on every build, so the same theme gets a different layout each round.
        // The offsets added to it below (+1, +2, +5, +9, +13) give each decision its own hash
        // stream.
        int salt = rnd.nextInt(10000);
        int y = baseY;

        // The LinkedHashSet removes duplicate props while keeping the order of first placement. It
        // becomes the blocks list.
        Set<Material> present = new LinkedHashSet<>();

        // speckled floor and outer walls
        for (int dx = -HALF - 1; dx <= HALF + 1; dx++) {
            for (int dz = -HALF - 1; dz <= HALF + 1; dz++) {
                // edge is true only on the ring at ±33. Cells there get wall material instead of a
                // floor at y.
                boolean edge = Math.abs(dx) == HALF + 1 || Math.abs(dz) == HALF + 1;
                // The layer under the surface is always floorB, so the floor has no holes at any
                // cell.
                put(dx, y - 1, dz, arenaV.floorB());
                put(dx, y, dz, edge ? arenaV.wall()
                        : (hash(dx, dz, salt) < 700 ? arenaV.floorA() : arenaV.floorB()));
                if (edge) {
                    // Solid wall is placed from y+1 to y+5, with barrier blocks from y+6 to y+12
                    // above it.
                    for (int k = 1; k <= 5; k++) put(dx, y + k, dz, arenaV.wall());
                    // invisible barrier above the walls so nobody jumps out of the hunt
                    for (int k = 6; k <= 12; k++) put(dx, y + k, dz, Material.BARRIER);
                }
            }
        }

        // internal partition walls with doorways
        for (int line : new int[]{-21, -7, 7, 21}) {
            // Each line value is laid out twice, once as a constant-x wall and once as a
            // constant-z wall. Together they form a 3-high grid of partitions.
            for (int t = -HALF; t <= HALF; t++) {
                for (boolean alongZ : new boolean[]{true, false}) {
                    int dx = alongZ ? line : t, dz = alongZ ? t : line;
                    // The 14-block period starts at t=-32. seg 3..5 is a fixed 3-wide doorway at t
                    // = -29..-27, -15..-13, -1..1, 13..15 and 27..29.
                    int seg = Math.floorMod(t + HALF, 14);
                    // An extra 2-wide gap at seg 9..10 opens when the hash falls under 250, about
                    // 25% of the time. Both cells of that gap share the same t/7, for example t =
                    // -23 and -22 both give -3, so each gap opens or stays shut as a unit.
                    boolean door = (seg >= 3 && seg <= 5)
                            || (hash(line, t / 7, salt + (alongZ ? 1 : 2)) < 250 && seg >= 9 && seg <= 10);
                    if (door) continue;
                    for (int k = 1; k <= 3; k++) put(dx, y + k, dz, arenaV.partition());
                }
            }
        }

        // dense scattered props: a maze to duck behind (open lanes left free)
        Material[] props = arenaV.props();
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                // The 7-by-7 pad around the centre stays empty for spawning.
                if (Math.abs(dx) <= 3 && Math.abs(dz) <= 3) continue;        // spawn pad
                // Skipping the partition lines at ±7 and ±21 keeps props out of the doorways.
                if (Math.abs(dx) == 7 || Math.abs(dz) == 7) continue;
                if (Math.abs(dx) == 21 || Math.abs(dz) == 21) continue;
                int h = hash(dx, dz, salt + 5);
                // About 15% of the remaining cells get a prop. Because hash is never negative,
                // hash % props.length is always a valid index.
                if (h < 150) {
                    Material m = props[hash(dx, dz, salt + 9) % props.length];
                    put(dx, y + 1, dz, m); present.add(m);
                    if (h < 45) {                                            // some double stacks
                        // The swapped arguments and a different salt make the top block
                        // independent of the one under it.
                        Material m2 = props[hash(dz, dx, salt + 13) % props.length];
                        put(dx, y + 2, dz, m2); present.add(m2);
                    }
                }
            }
        }

        // lanterns along the walls
        for (int t = -HALF; t <= HALF; t += 6) {
            put(t, y + 4, -HALF, Material.SEA_LANTERN);
            put(t, y + 4, HALF, Material.SEA_LANTERN);
            put(-HALF, y + 4, t, Material.SEA_LANTERN);
            put(HALF, y + 4, t, Material.SEA_LANTERN);
        }

        // Hiders are offered only materials that really appear in this layout.
        blocks = new ArrayList<>(present);
    }

    @Override
    protected void setup() {
        // A custom map supplies its own block list, and no arena is built.
        if (customMap != null) {
            blocks = new ArrayList<>(MapPool.hideBlocks(customMap));
        } else {
            buildArena();
            spreadOnDisc(baseY, 2.0);
        }

        // everyone gets a no-visible-nametag team so hiders can't be spotted
        var sb = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard();
        Team old = sb.getTeam(TEAM);
        if (old != null) old.unregister();
        team = sb.registerNewTeam(TEAM);
        // Hiding nametags stops a floating name from giving away the prop under it.
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
        // The team is filled only here, with the players alive at setup.
        for (Player p : alivePlayers()) team.addEntry(p.getName());

        send(L.t("<gold>Арена: <white>") + arenaName()
                + L.t(" <gray>• превращайся в: <white>") + blockList());
    }

    private String blockList() {
        List<String> names = new ArrayList<>();
        // Each name is sent as a MiniMessage translatable lang tag, so every client renders block
        // names in its own language.
        for (Material m : blocks) names.add("<lang:" + m.getBlockTranslationKey() + ">");
        return String.join(", ", names);
    }

    // ---- lifecycle ------------------------------------------------------

    @Override
    protected void begin() {
        // With no alive player, the method returns and no roles are assigned.
        Player s = randomAlive();
        if (s == null) return;
        makeSeeker(s, true);
        for (Player p : alivePlayers()) {
            if (p.equals(s)) continue;
            // Each hider starts as a random allowed block and can switch later.
            becomeBlock(p, blocks.get(rnd.nextInt(blocks.size())));
            Fx.title(p, L.t("<green><bold>ПРЯЧЬСЯ!"),
                    L.t("<white>Ты — блок. <yellow>[F]</yellow> — выбрать другой, замри на 2 сек"), 0, 70, 10);
        }
    }

    /** Turns a player into a seeker; {@code first} marks the initial seeker, who is blinded while the others hide. */
    private void makeSeeker(Player s, boolean first) {
        // The seeker is added to the set first, so hiders() excludes them at once. removeDisguise
        // then drops their display and their chosen material.
        seekers.add(s.getUniqueId());
        removeDisguise(s);
        // Removing invisibility makes the seeker visible.
        s.removePotionEffect(PotionEffectType.INVISIBILITY);
        s.getInventory().clear();
        // The red banner helmet marks the player as a seeker.
        s.getInventory().setHelmet(new ItemStack(Material.RED_BANNER));
        s.getInventory()
                .setItem(0, item(Material.WOODEN_SWORD, L.t("<red><bold>Палка искателя")));
        if (first) {
            // The blindness lasts one second past the release. For example, with 30 seconds to
            // hide it runs (30+1)*20 = 620 ticks, with no particles and no icon.
            s.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
                    (hideSec() + 1) * 20, 0, false, false, false));
            Fx.title(s, L.t("<red><bold>ТЫ ИЩЕШЬ"), L.t("<white>Бей подозрительные блоки. Жди ") + hideSec()
                    + L.t(" сек..."), 0, 60, 10);
        }
    }

    private void becomeBlock(Player p, Material m) {
        // Silently ignores materials that are not allowed, which guards both the dialog and
        // right-click copying.
        if (!blocks.contains(m)) return;
        chosen.put(p.getUniqueId(), m);
        // A duration of -1 makes the invisibility infinite until makeSeeker or cleanupGame removes
        // it.
        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, -1, 0, false, false, false));
        p.getInventory().clear();

        BlockDisplay d = disguise.get(p.getUniqueId());
        // An existing display is reused, and a new one is spawned only when there is none or the
        // old one is no longer valid.
        if (d == null || !d.isValid()) {
            Location l = p.getLocation();
            // The display is spawned without the player's yaw and pitch, so the block stays
            // axis-aligned.
            d = world.spawn(new Location(world, l.getX(), l.getY(), l.getZ()),
                    BlockDisplay.class,
                    e -> {
                        // Non-persistent displays are not saved with the chunk.
                        e.setPersistent(false);
                        // A 2-tick teleport duration makes the display glide after the player
                        // instead of jumping.
                        e.setTeleportDuration(2);
                        // offset the block so it is centred on the display's position
                        e.setTransformation(new Transformation(
                                new Vector3f(-0.5f, 0f, -0.5f), new Quaternionf(),
                                new Vector3f(1f, 1f, 1f), new Quaternionf()));
                    });
            spawned.add(d);
            disguise.put(p.getUniqueId(), d);
            // Only the owner is hidden from their own display, while everyone else still sees the
            // block.
            p.hideEntity(plugin, d); // you can't see your own prop
        }
        d.setBlock(m.createBlockData());
        // Clearing the snap state means a new block must be held still again before it locks.
        snapped.remove(p.getUniqueId());
        still.put(p.getUniqueId(), 0);
        Fx.actionBar(p, L.t("<green>Ты — <white><lang:") + m.getBlockTranslationKey()
                + L.t("></white>. Замри, чтобы встать ровно"));
        Fx.sound(p, Sound.BLOCK_WOOL_PLACE, 1f, 1.2f);
    }

    /**
     * Leaves lastPos and still in place. tick reads them only for hiders that still have a valid
     * display.
     */
    private void removeDisguise(Player p) {
        BlockDisplay d = disguise.remove(p.getUniqueId());
        if (d != null) { spawned.remove(d); if (d.isValid()) d.remove(); }
        chosen.remove(p.getUniqueId());
        snapped.remove(p.getUniqueId());
    }

    // ---- block selection dialog -----------------------------------------

    @Override
    protected void onKey(Player p, String key) {
        // Only the F key opens the dialog, and only for alive non-seekers.
        if (!key.equals("F") || seekers.contains(p.getUniqueId()) || !isAliveP(p)) return;

        List<io.papermc.paper.registry.data.dialog.ActionButton> b = new ArrayList<>();
        for (Material m : blocks) {
            var act = io.papermc.paper.registry.data.dialog.action.DialogAction
                    .customClick((resp, aud) -> {
                        if (aud instanceof Player pl)
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (isLive() && isAliveP(pl) && !seekers.contains(pl.getUniqueId()))
                                    becomeBlock(pl, m);
                            });
                    }, net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(1)
                            .lifetime(java.time.Duration.ofMinutes(5)).build());
            b.add(io.papermc.paper.registry.data.dialog.ActionButton.create(
                    Fx.mm("<lang:" + m.getBlockTranslationKey() + ">"), null, 130, act));
        }

        // The dialog closes with Escape, does not pause the game, and closes after any button is
        // pressed.
        var base = io.papermc.paper.registry.data.dialog.DialogBase
                .builder(Fx.mm(L.t("<gold><bold>В какой блок превратиться?")))
                .canCloseWithEscape(true).pause(false)
                .afterAction(io.papermc.paper.registry.data.dialog.DialogBase.DialogAfterAction.CLOSE)
                .body(List.of(io.papermc.paper.registry.data.dialog.body.DialogBody
                                .plainMessage(Fx.mm(L.t("<gray>Только блоки, которые есть на арене «")
                                        + arenaName() + L.t("». Встань рядом с такими же и замри.")), 300)))
                .build();

        // Lays the buttons out in two columns.
        p.showDialog(io.papermc.paper.dialog.Dialog.create(f -> f.empty()
                .base(base)
                .type(io.papermc.paper.registry.data.dialog.type.DialogType
                        .multiAction(b, null, 2))));
    }

    // ---- interaction + snapping -----------------------------------------

    @Override
    protected void onInteract(org.bukkit.event.player.PlayerInteractEvent e) {
        Player p = e.getPlayer();
        org.bukkit.block.Block cb = e.getClickedBlock();
        // Clicks on air carry no block and are ignored.
        if (cb == null) return;

        if (!seekers.contains(p.getUniqueId())) {
            // right-click a matching block to copy it
            if (e.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK
                    && blocks.contains(cb.getType())) {
                // Cancelling the event keeps the click from also using the block, such as opening
                // a barrel or a furnace.
                e.setCancelled(true);
                becomeBlock(p, cb.getType());
            }
            return;
        }

        // A seeker bashing a real block scores nothing and earns a 2s stun
        // (slowness II) — misclicks cost time instead. Rate-limited so one
        // rapid double-click isn't punished twice.
        if (released && e.getAction() == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK
                && blocks.contains(cb.getType())) {
            long now = System.currentTimeMillis();
            Long last = missAt.get(p.getUniqueId());
            // Penalties must be at least 700 ms apart. For example, with a penalty at 1000 ms, a
            // click at 1500 ms is ignored and a click at 1800 ms is punished.
            if (last != null && now - last < 700) return;
            missAt.put(p.getUniqueId(), now);
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, false, false));
            Fx.actionBar(p, L.t("<red>Мимо! Это настоящий блок"));
            Fx.sound(p, Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
        }
    }

    @Override
    protected void tick() {
        // Only hiders with a valid display are tracked. Seekers and players without a display are
        // skipped.
        for (Player p : hiders()) {
            BlockDisplay d = disguise.get(p.getUniqueId());
            if (d == null || !d.isValid()) continue;
            UUID id = p.getUniqueId();
            Location l = p.getLocation();

            // Map.put returns the previous position. A clone is stored because Location objects
            // are mutable.
            Location prev = lastPos.put(id, l.clone());
            // distanceSquared ignores yaw and pitch, so turning the head does not count as moving,
            // but falling does.
            boolean moved = prev == null || prev.distanceSquared(l) > 0.0025; // > 0.05 blocks
            if (moved) {
                still.put(id, 0);
                if (snapped.remove(id))
                    Fx.actionBar(p, L.t("<yellow>Двигаешься — тебя видно!"));
                d.teleport(new Location(world, l.getX(), l.getY(), l.getZ())); // follow smoothly
                continue;
            }

            // The counter rises by 1 for each still tick. The equality check with SNAP_TICKS fires
            // once, and later ticks pass it without snapping again.
            int s = still.merge(id, 1, Integer::sum);
            if (s == SNAP_TICKS && !snapped.contains(id)) {
                // lock player to the block-grid center
                Location c = new Location(world, l.getBlockX() + 0.5, l.getBlockY(),
                        l.getBlockZ() + 0.5, l.getYaw(), l.getPitch());
                p.teleport(c);
                // Storing the snapped spot stops the teleport itself from counting as movement on
                // the next tick.
                lastPos.put(id, c.clone());
                // The duration is set to 0 so the display jumps straight to the grid, then set
                // back to 2 for normal following.
                d.setTeleportDuration(0);
                d.teleport(new Location(world, c.getX(), c.getY(), c.getZ()));
                d.setTeleportDuration(2);
                snapped.add(id);
                Fx.actionBar(p, L.t("<green>🔒 Замаскирован. Не двигайся!"));
                Fx.sound(p, Sound.BLOCK_STONE_PLACE, 0.6f, 1.4f);
            }
        }
    }

    @Override
    protected void onMove(org.bukkit.event.player.PlayerMoveEvent e) {
        // seekers are frozen for the hiding window — no peeking
        if (released || !seekers.contains(e.getPlayer().getUniqueId())) return;
        org.bukkit.Location f = e.getFrom(), t = e.getTo();
        // Horizontal moves and rising are undone, while falling is allowed because a lower y
        // passes this test.
        if (f.getX() != t.getX() || f.getZ() != t.getZ() || t.getY() > f.getY()) {
            org.bukkit.Location back = f.clone();
            back.setYaw(t.getYaw());            // allow looking around, not moving
            back.setPitch(t.getPitch());
            e.setTo(back);
        }
    }

    @Override
    protected void second() {
        keepInside(38.0);
        // t counts whole seconds since the game start.
        int t = ticks / 20;
        if (!released) {
            // For example, with 30 seconds to hide, at t = 25 there are 5 seconds left, so the hat
            // ticks play at 5, 4, 3, 2 and 1.
            int left = hideSec() - t;
            if (left <= 5 && left > 0) soundAll(Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
            actionAll(L.t("<yellow>Искатель выйдет через <white>") + left
                    + L.t(" <gray>• [F] — выбрать блок"));
            // The check uses <= so the release still happens if the exact zero second is skipped.
            if (left <= 0) {
                released = true;
                titleAll(L.t("<red><bold>Я ИДУ ИСКАТЬ!"),
                        L.t("<white>Кто не спрятался — я не виноват"), 2 * 20);
                soundAll(Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.5f);
            }
            // Returning here means no meow hint fires during the hiding window.
            return;
        }
        // every 40 seconds a random hider gives themselves away with a meow
        if (t % 40 == 0) {
            List<Player> h = hiders();
            if (!h.isEmpty()) {
                Player hint = h.get(rnd.nextInt(h.size()));
                // The volume is above 1 so the sound carries further than normal.
                world.playSound(hint.getLocation(), Sound.ENTITY_CAT_AMBIENT, 2.5f, 1f);
                world.spawnParticle(Particle.NOTE,
                        hint.getLocation().add(0, 1.4, 0), 5, 0.4, 0.3, 0.4, 1);
                send(L.t("<light_purple>Мяу! <gray>Кто-то из прячущихся выдал себя звуком…"));
            }
        }
    }

    // ---- score / catch ---------------------------------------------------

    private List<Player> hiders() {
        List<Player> list = new ArrayList<>();
        // Builds a new list on each call from alivePlayers, so players who have left are not
        // counted.
        for (Player p : alivePlayers()) if (!seekers.contains(p.getUniqueId())) list.add(p);
        return list;
    }

    /** Connected AND in the game — never quitters reported as caught. */
    private List<Player> seekerPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : alivePlayers()) if (seekers.contains(p.getUniqueId())) list.add(p);
        return list;
    }

    @Override
    protected void onPlayerHit(Player attacker, Player victim, org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        // A catch counts only after the release and only when a seeker hits a non-seeker. Hits
        // between hiders or between seekers are ignored.
        if (!released || !seekers.contains(attacker.getUniqueId())
                || seekers.contains(victim.getUniqueId())) return;

        // chosen and the location are read before makeSeeker, because removeDisguise inside it
        // clears chosen.
        Material was = chosen.get(victim.getUniqueId());
        Location at = victim.getLocation();
        makeSeeker(victim, false);
        addScore(attacker, 1);
        world.spawnParticle(Particle.BLOCK, at.clone().add(0, 0.5, 0), 30, 0.3, 0.3, 0.3,
                (was != null ? was : Material.STONE).createBlockData());
        Fx.title(victim, L.t("<red><bold>НАЙДЕН!"), L.t("<white>Теперь ищешь вместе с остальными"), 0, 40, 10);
        world.playSound(at, Sound.ENTITY_PLAYER_LEVELUP, 1f, 0.5f);
        send("<red>" + Fx.esc(attacker.getName()) + L.t(" <gray>нашёл <white>")
                + Fx.esc(victim.getName())
                + (was != null ? L.t(" <gray>(был <white><lang:") + was.getBlockTranslationKey() + L.t("></white>)") : "")
                + L.t("<gray>. Прячутся ещё: <white>") + hiders().size());

        // When the last hider is caught, the seekers still in the game are the winners.
        if (hiders().isEmpty()) {
            send(L.t("<red>Все найдены!"));
            finish(seekerPlayers());
        }
    }

    @Override
    protected String barText() {
        return "<gold><bold>" + name() + "</bold> <gray>• "
                + (!arenaName().isEmpty() ? Fx.esc(arenaName()) + " • " : "")
                + "<white>" + fmt(timeLeft()) + L.t(" <gray>• прячутся: <green>") + hiders().size()
                + L.t(" <gray>• ищут: <red>") + seekerPlayers().size();
    }

    @Override
    protected void timeUp() {
        // When time runs out, any remaining hiders win. If there are none, the seekers win.
        List<Player> h = hiders();
        if (h.isEmpty()) finish(seekerPlayers());
        else { send(L.t("<green>Прячущиеся победили!")); finish(h); }
    }

    /**
     * Removing the disguise on quit keeps a quitter's display from staying in the world.
     */
    @Override protected void onQuit(Player p) { removeDisguise(p); }

    @Override
    protected void cleanupGame() {
        // Clears the infinite invisibility from every online player.
        for (Player p : online()) p.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Removes any still-valid displays, then empties the map.
        for (BlockDisplay d : disguise.values()) if (d.isValid()) d.remove();
        disguise.clear();
        if (team != null) {
            // Unregistering a team that is already gone throws IllegalStateException, which is
            // caught and ignored here.
            try { team.unregister(); } catch (IllegalStateException ignored) {}
        }
    }
}
