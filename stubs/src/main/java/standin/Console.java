// The stand-in server's console program (not Paper): loads the FunPack jar as a server loads a
// plugin, enables it, then reads one host action per line from standard input and prints what
// every player and the console are shown. `help` lists the verbs.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.inventory.ItemStack;

public final class Console {

    /**
     * Printed as is by the help verb; nothing ties these lines to the cases in run, so a verb
     * added or renamed there needs its line changed here by hand.
     */
    private static final List<String> HELP = List.of(
            "join NAME [op] [LOCALE]    a player joins (LOCALE like ru_RU)",
            "quit NAME                  a player leaves",
            "NAME: /command             a player runs a command",
            "NAME: text                 a player chats",
            "/command                   the console runs a command",
            "tick [N]                   N server ticks pass (20 = one second)",
            "move NAME X Y Z [YAW PITCH]  walk there (~ for relative, e.g. move A ~ ~-5 ~)",
            "tp NAME|#ENTITY X Y Z [WORLD]  teleport (an entity too, e.g. a projectile on its way)",
            "jump|swing|swap NAME       jump, swing the arm, swap hands (key F)",
            "sneak|sprint|fly NAME [off]  toggle sneaking, sprinting, flight",
            "hold NAME SLOT             select hotbar slot 0-8",
            "attack NAME TARGET         melee hit (TARGET: player name or #entity)",
            "use NAME TARGET            right-click an entity (boards vehicles)",
            "rclick|lclick NAME [X Y Z [FACE]]  click the air or a block with the held item",
            "shoot NAME                 throw the held item / shoot the held bow",
            "fish NAME X Y Z            cast the held rod so the hook comes down there, then reel in",
            "hit #PROJ TARGET | hit #PROJ X Y Z [FACE]  a projectile hits",
            "break NAME X Y Z           break a block",
            "place NAME X Y Z           place the held block",
            "drop NAME                  drop the held stack",
            "pickup NAME [#ITEM|all]    pick up an item entity (nearest within 2 blocks; all: every one there)",
            "pick NAME MATERIAL [N]     creative mode: take a stack from the creative inventory into the hand",
            "click NAME SLOT [right]    click a slot of the open inventory (top first)",
            "close NAME                 close the open inventory",
            "chatclick NAME TEXT        click chat text (a button) the player was sent",
            "answer NAME N [key=value ...]  press button N of the shown dialog",
            "pack NAME STATUS...        resource-pack statuses (loaded = accepted, downloaded, successfully_loaded)",
            "mobhit #MOB TARGET [DAMAGE]  a mob hits",
            "target #MOB TARGET         a mob picks a target to chase",
            "damage NAME CAUSE AMOUNT   environmental damage (fall, lava, void, ...)",
            "regain NAME AMOUNT [REASON]  healing (satiated, regen, magic, ...)",
            "eat NAME                   eat or drink the held item",
            "land #BLOCK                a falling block lands",
            "respawn NAME               a dead player respawns",
            "papi NAME TEXT             resolve placeholders as PlaceholderAPI does",
            "entities [WORLD]           list entities; inventory NAME (also the open one); where NAME (place, mode, health, flight, velocity, hidden)",
            "find NAME MATERIAL [R]     the nearest blocks of a material within R (default 16) of the player",
            "stop                       disable the plugins and exit");

    private Console() {}

    /**
     * args[0] is the plugin jar and args[1] the server folder, defaulting to
     * plugin/target/FunPack.jar and run; plugins are loaded and enabled before any input is read.
     */
    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "plugin/target/FunPack.jar");
        File dir = new File(args.length > 1 ? args[1] : "run");
        StandInServer server = new StandInServer(dir);
        server.setOut(System.out);
        server.load(jar);
        server.enablePlugins();
        System.out.println("Stand-in server ready (" + dir + "). Type help for the verbs.");
        // Input is decoded as UTF-8 whatever the platform default, so names and chat text outside
        // ASCII arrive intact.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop ends on stop or at end of input; either way server.stop runs afterwards, so a
        // piped script without a stop line still disables the plugins.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            // Blank lines and lines starting with # are skipped, which lets a script file carry
            // its own comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            // Any RuntimeException from a line, such as a missing argument
            // (ArrayIndexOutOfBoundsException), a bad number or an unknown player, is printed
            // after "! " and the next line is read; other throwables end main.
            try {
                run(server, line);
            } catch (RuntimeException ex) {
                System.out.println("! " + ex);
            }
        }
        server.stop();
        System.out.println("Stopped.");
    }

    static void run(StandInServer s, String line) {
        // A line counts as a player's input only when ": " follows a word with no space in it:
        // "Alex: /spawn" runs /spawn as Alex, while "chatclick Alex Buy: now" falls through to the
        // verbs because "chatclick Alex Buy" contains spaces.
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            SPlayer p = player(s, line.substring(0, colon));
            String text = line.substring(colon + 2);
            if (text.startsWith("/")) Host.command(p, text); else Host.chat(p, text);
            return;
        }
        // The whole line, slash included, goes to the console sender.
        if (line.startsWith("/")) { s.dispatch(s.console(), line); return; }
        String[] a = line.split("\\s+");
        // Computed for every verb but read only by sneak, sprint and fly: "sneak Alex off" gives
        // off true and so Host.sneak(p, false); any other last token turns the state on.
        boolean off = a[a.length - 1].equals("off");
        switch (a[0]) {
            case "help" -> HELP.forEach(System.out::println);
            // op is set only when the third token is exactly op, and the last token is read as a
            // locale when it contains an underscore: "join Alex op ru_RU" and "join Alex ru_RU"
            // both give the tag ru-RU; otherwise Locale.US.
            case "join" -> Host.join(a[1], a.length > 2 && a[2].equals("op"),
                    a.length > 2 && a[a.length - 1].contains("_") ? Locale.forLanguageTag(a[a.length - 1].replace('_', '-')) : Locale.US);
            case "quit" -> Host.quit(player(s, a[1]));
            case "tick" -> s.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "move" -> {
                SPlayer p = player(s, a[1]);
                // Coordinates are relative to where the player stands; yaw and pitch change only
                // when both are given (more than six tokens), otherwise the clone in at keeps the
                // current ones.
                Location to = at(p.getLocation(), a, 2);
                if (a.length > 6) { to.setYaw(Float.parseFloat(a[5])); to.setPitch(Float.parseFloat(a[6])); }
                Host.move(p, to);
            }
            case "tp" -> {
                Entity e = entity(s, a[1]);
                // With a fifth argument the base is that world's spawn, so ~ offsets count from
                // the spawn and the result lies in that world; players go through Host.teleport,
                // other entities are moved directly.
                Location base = a.length > 5 ? s.world(a[5]).getSpawnLocation() : e.getLocation();
                if (e instanceof SPlayer p) Host.teleport(p, at(base, a, 2)); else e.teleport(at(base, a, 2));
            }
            case "fish" -> { SPlayer p = player(s, a[1]); if (!Host.fish(p, at(p.getLocation(), a, 2))) System.out.println("! no rod in hand, or the cast was cancelled"); }
            case "jump" -> Host.jump(player(s, a[1]));
            case "swing" -> Host.swing(player(s, a[1]));
            case "swap" -> Host.swapHands(player(s, a[1]));
            case "sneak" -> Host.sneak(player(s, a[1]), !off);
            case "sprint" -> Host.sprint(player(s, a[1]), !off);
            case "fly" -> Host.toggleFlight(player(s, a[1]), !off);
            case "hold" -> Host.hold(player(s, a[1]), Integer.parseInt(a[2]));
            case "attack" -> Host.attack(player(s, a[1]), entity(s, a[2]));
            case "use" -> Host.use(player(s, a[1]), entity(s, a[2]));
            case "rclick", "lclick" -> {
                SPlayer p = player(s, a[1]);
                // Fewer than five tokens means a click in the air, with block and face null; with
                // coordinates the face defaults to UP, and a named face is upper-cased for
                // BlockFace.valueOf, which throws on an unknown name.
                Block b = a.length > 4 ? at(p.getLocation(), a, 2).getBlock() : null;
                Host.interact(p, a[0].equals("rclick"), b, a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase()) : b == null ? null : BlockFace.UP);
            }
            case "shoot" -> {
                Projectile pr = Host.shoot(player(s, a[1]));
                // The printed #n is the reference the hit verb then takes for this projectile.
                System.out.println(pr == null ? "! nothing to shoot" : "launched #" + ((SEntity) pr).num);
            }
            case "hit" -> {
                // A #n that is not a projectile fails this cast with ClassCastException, reported
                // by main; more than four tokens selects the block form, otherwise a[2] names the
                // target.
                Projectile pr = (Projectile) entity(s, a[1]);
                if (a.length > 4) {
                    Block b = at(pr.getLocation(), a, 2).getBlock();
                    Host.hit(pr, null, b, a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase()) : BlockFace.UP);
                } else Host.hit(pr, entity(s, a[2]), null, null);
            }
            case "break" -> { SPlayer p = player(s, a[1]); Host.breakBlock(p, at(p.getLocation(), a, 2).getBlock()); }
            case "place" -> { SPlayer p = player(s, a[1]); Host.placeBlock(p, at(p.getLocation(), a, 2).getBlock()); }
            case "drop" -> Host.drop(player(s, a[1]));
            case "pickup" -> {
                SPlayer p = player(s, a[1]);
                // Candidates are item entities and arrows in the 2-block box around the player.
                List<Entity> near = p.getNearbyEntities(2, 2, 2).stream()
                        .filter(e -> e instanceof SThings.SItem || e instanceof org.bukkit.entity.Arrow).toList();
                // A named #ITEM is picked up whether or not it is near; all takes every candidate,
                // and no argument takes only the first one getNearbyEntities returned; the empty
                // check applies only to those last two forms.
                if (a.length > 2 && !a[2].equals("all")) Host.pickup(p, entity(s, a[2]));
                else if (near.isEmpty()) throw new IllegalArgumentException("no item within 2 blocks");
                else for (Entity it : a.length > 2 ? near : near.subList(0, 1)) Host.pickup(p, it);
            }
            case "click" -> Host.click(player(s, a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equals("right"));
            case "close" -> player(s, a[1]).closeInventory();
            // The button text is the rest of the raw line after the name, so its spaces survive:
            // "chatclick Alex [Buy now]" clicks "[Buy now]".
            case "chatclick" -> { if (!Host.clickChat(player(s, a[1]), line.substring(line.indexOf(a[1]) + a[1].length()).strip())) System.out.println("! no such chat button"); }
            case "answer" -> {
                Map<String, String> values = new LinkedHashMap<>();
                // Each key=value token splits only at the first '=', so "note=a=b" gives note →
                // "a=b", and a bare key maps to an empty string; the LinkedHashMap keeps the typed
                // order.
                for (String kv : Arrays.copyOfRange(a, 3, a.length)) {
                    String[] p = kv.split("=", 2);
                    values.put(p[0], p.length > 1 ? p[1] : "");
                }
                Host.answer(player(s, a[1]), Integer.parseInt(a[2]), values);
            }
            case "pack" -> {
                SPlayer p = player(s, a[1]);
                for (String st : Arrays.copyOfRange(a, 2, a.length)) {
                    // loaded expands to three statuses sent in that order; any other word must
                    // name a Status constant once upper-cased.
                    if (st.equals("loaded")) Host.packStatus(p, Status.ACCEPTED, Status.DOWNLOADED, Status.SUCCESSFULLY_LOADED);
                    else Host.packStatus(p, Status.valueOf(st.toUpperCase()));
                }
            }
            // A mob hit without DAMAGE deals 3.
            case "mobhit" -> Host.mobHit(entity(s, a[1]), (LivingEntity) entity(s, a[2]), a.length > 3 ? Double.parseDouble(a[3]) : 3);
            case "target" -> System.out.println(Host.target((org.bukkit.entity.Mob) entity(s, a[1]), (LivingEntity) entity(s, a[2])) ? "targets " + a[2] : "! target refused");
            case "damage" -> Host.damage((SLiving) entity(s, a[1]), DamageCause.valueOf(a[2].toUpperCase()), Double.parseDouble(a[3]));
            // REASON defaults to SATIATED; names are upper-cased to match the enum constants.
            case "regain" -> Host.regain((SLiving) entity(s, a[1]), Double.parseDouble(a[2]),
                    org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.valueOf(a.length > 3 ? a[3].toUpperCase() : "SATIATED"));
            case "eat" -> Host.eat(player(s, a[1]));
            case "land" -> Host.land((SThings.SFallingBlock) entity(s, a[1]));
            case "respawn" -> player(s, a[1]).respawn();
            // As with chatclick, the text is everything after the name on the raw line, spaces
            // kept.
            case "papi" -> System.out.println(s.placeholderApi().setPlaceholders(player(s, a[1]),
                    line.substring(line.indexOf(a[1]) + a[1].length()).strip()));
            case "entities" -> {
                // The type shown drops the first character of the class name, so SItem prints as
                // Item; health is rounded to one decimal, e.g. 17.46 → 174.6 → 175 → 17.5.
                for (World w : a.length > 1 ? List.of(s.world(a[1])) : s.worlds())
                    for (Entity e : w.getEntities()) System.out.println("#" + ((SEntity) e).num + " " + e.getClass().getSimpleName().substring(1)
                            + " " + (e instanceof SThings.SItem i ? item(i.getItemStack()) : e.getName()) + " " + w.getName() + " " + fmt(e.getLocation())
                            + (e instanceof LivingEntity l ? " hp " + Math.round(l.getHealth() * 10) / 10.0 : ""));
            }
            case "inventory" -> {
                SPlayer p = player(s, a[1]);
                ItemStack[] c = p.getInventory().getContents();
                for (int i = 0; i < c.length; i++) if (c[i] != null) System.out.println(i + ": " + item(c[i]));
                // The top inventory is listed slot by slot only when its type is not CRAFTING.
                org.bukkit.inventory.Inventory top = p.getOpenInventory().getTopInventory();
                System.out.println("held slot " + p.getInventory().getHeldItemSlot() + ", open: " + top.getSize() + " slots");
                if (top.getType() != org.bukkit.event.inventory.InventoryType.CRAFTING)
                    for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) System.out.println("  open " + i + ": " + item(top.getItem(i)));
            }
            case "pick" -> {
                // The count defaults to 64; matchMaterial yields null for an unknown name, and
                // that null is passed on to Host.creativePick as is.
                if (!Host.creativePick(player(s, a[1]), org.bukkit.Material.matchMaterial(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 64))
                    System.out.println("! only in creative mode, and only items");
            }
            case "find" -> {
                SPlayer p = player(s, a[1]);
                org.bukkit.Material m = org.bukkit.Material.matchMaterial(a[2]);
                if (m == null) throw new IllegalArgumentException("no material " + a[2]);
                int r = a.length > 3 ? Integer.parseInt(a[3]) : 16;
                Location at = p.getLocation();
                List<Block> found = new java.util.ArrayList<>();
                // Scans a cube of side 2r+1 around the player's block, so the default r of 16
                // checks 33³ = 35937 blocks.
                for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                    Block b = at.getBlock().getRelative(dx, dy, dz);
                    if (b.getType() == m) found.add(b);
                }
                // Distance runs from the centre of each block's bottom face to the player's
                // location, and only the 8 nearest are printed.
                found.sort(java.util.Comparator.comparingDouble(b -> b.getLocation().add(0.5, 0, 0.5).distanceSquared(at)));
                for (Block b : found.subList(0, Math.min(8, found.size()))) System.out.println(m + " at " + b.getX() + " " + b.getY() + " " + b.getZ());
                if (found.isEmpty()) System.out.println("! no " + m + " within " + r);
            }
            case "where" -> {
                SPlayer p = player(s, a[1]);
                // Velocity is shown only when nonzero, and hidden-from names each online player
                // whose hidden set holds this player's UUID.
                System.out.println(p.getName() + " " + p.getWorld().getName() + " " + fmt(p.getLocation()) + " " + p.getGameMode()
                        + " hp " + p.getHealth() + " food " + p.getFoodLevel() + (p.isDead() ? " DEAD" : "") + (p.isFlying() ? " flying" : "")
                        + (p.getVelocity().lengthSquared() > 0 ? " velocity " + fmt(p.getVelocity().toLocation(p.getWorld())) : "")
                        + s.onlinePlayers().stream().filter(o -> o.hidden.contains(p.getUniqueId())).map(o -> " hidden-from " + o.getName()).reduce("", String::concat));
            }
            default -> System.out.println("! unknown verb: " + a[0] + " (help lists them)");
        }
    }

    /** TYPE xN and the display name of a stack. */
    private static String item(ItemStack it) {
        var name = it.getItemMeta() instanceof SItemMeta m ? m.name() : null;
        return it.getType() + " x" + it.getAmount() + (name == null ? "" : " \"" + SPlayer.plain(name) + "\"");
    }

    private static String fmt(Location l) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, giving
        // e.g. 12.0 64.5 -3.2.
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    /** X Y Z from a[i..i+2]; "~" and "~n" are relative to base. */
    private static Location at(Location base, String[] a, int i) {
        double[] v = {base.getX(), base.getY(), base.getZ()};
        for (int k = 0; k < 3; k++) {
            String t = a[i + k];
            // "~" alone adds 0 and "~-5" adds -5 to the base value, so a base y of 64 gives 59;
            // any other token is an absolute coordinate.
            v[k] = t.startsWith("~") ? v[k] + (t.length() > 1 ? Double.parseDouble(t.substring(1)) : 0) : Double.parseDouble(t);
        }
        // Cloning the base keeps its world, yaw and pitch; only X, Y and Z are replaced.
        Location l = base.clone();
        l.setX(v[0]); l.setY(v[1]); l.setZ(v[2]);
        return l;
    }

    static SPlayer player(StandInServer s, String name) {
        // Exact-name lookup; an offline or misspelled name throws IllegalArgumentException, which
        // main prints.
        SPlayer p = s.playerExact(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    /** A player name or #n from the entities list. */
    static Entity entity(StandInServer s, String ref) {
        if (!ref.startsWith("#")) return player(s, ref);
        // The text after # must parse as an int; every world is searched for the entity whose num
        // matches, the same num the entities verb prints.
        int n = Integer.parseInt(ref.substring(1));
        for (World w : s.worlds()) for (Entity e : w.getEntities()) if (((SEntity) e).num == n) return e;
        throw new IllegalArgumentException("no entity " + ref);
    }
}
