package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SItemMeta;
import standin.SPlayer;

/** SkyWars, Lucky Wars, Build Battle, BedWars and hide-and-seek, each mode started from the menu and played to its winner. */
class BigGamesTest extends Harness {

    /** Hide-and-seek pool maps: a 5×5 hay floor declared medium, and one declared large. */
    @Override
    void configure(File data) throws Exception {
        File dir = new File(data, "maps/hide");
        dir.mkdirs();
        for (String size : new String[]{"medium", "large"}) {
            try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(new File(dir, size + ".schem"))))) {
                o.writeByte(10); o.writeUTF("");
                for (String k : new String[]{"Width", "Height", "Length"}) { o.writeByte(2); o.writeUTF(k); o.writeShort(k.equals("Height") ? 1 : 5); }
                o.writeByte(10); o.writeUTF("Palette"); o.writeByte(3); o.writeUTF("minecraft:hay_block"); o.writeInt(0); o.writeByte(0);
                o.writeByte(7); o.writeUTF("BlockData"); o.writeInt(25); o.write(new byte[25]);
                o.writeByte(0);
            }
            Files.writeString(new File(dir, size + ".yml").toPath(), "size: " + size + "\nblocks: [hay_block]\n");
        }
    }

    /** Opens the game menu, clicks the game and, for a game with modes, the mode in the picker. */
    void menu(SPlayer p, int game, int mode) {
        server.onlinePlayers().forEach(SPlayer::takeShown);
        Host.command(p, "/fun game");
        Host.click(p, game, false);
        server.tick(1);
        if (mode >= 0) {
            Host.click(p, mode, false);
            server.tick(1);
        }
    }

    /** Ticks (at most max) until one of the players was shown the text; all they were shown, as "Name> kind: text" lines. */
    String until(String text, int max, SPlayer... ps) {
        StringBuilder all = new StringBuilder();
        for (int t = 0; ; t++) {
            int from = all.length();
            for (SPlayer p : ps) for (String l : p.takeShown()) all.append(p.getName()).append("> ").append(l).append('\n');
            if (all.indexOf(text, from) >= 0) return all.toString();
            assertTrue(t < max, text + " not shown in " + max + " ticks:\n" + all.substring(Math.max(0, all.length() - 1500)));
            server.tick(1);
        }
    }

    /** The round ends naming the winner (within max ticks) after it was shown the other texts; cleanup follows 100 ticks later. */
    void won(String line, int max, SPlayer p, String... before) {
        String s = until(line, max, p);
        for (String b : before) assertTrue(s.contains(b), s);
        server.tick(101);
    }

    /** The nearest block within r of the material (a name starting with _ : any material ending so). */
    static Block near(Location l, String name, int r) {
        Block best = null;
        for (int dx = -r; dx <= r; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -r; dz <= r; dz++) {
            Block b = l.getBlock().getRelative(dx, dy, dz);
            String n = b.getType().name();
            if ((name.startsWith("_") ? n.endsWith(name) : n.equals(name)) && (best == null
                    || b.getLocation().distanceSquared(l) < best.getLocation().distanceSquared(l))) best = b;
        }
        assertNotNull(best, name + " near " + l);
        return best;
    }

    /** Steps down out of the opened cage onto the island and opens the chest beside it. */
    static Inventory openChest(SPlayer p) {
        Host.move(p, p.getLocation().subtract(0, 4, 0));
        Host.interact(p, true, near(p.getLocation(), "CHEST", 3), org.bukkit.block.BlockFace.UP);
        Inventory top = p.getOpenInventory().getTopInventory();
        assertEquals(27, top.getSize());
        return top;
    }

    static int count(ItemStack[] items, String suffix) {
        return Arrays.stream(items).filter(i -> i != null && i.getType().name().endsWith(suffix)).mapToInt(ItemStack::getAmount).sum();
    }

    static void hits(SPlayer a, SPlayer victim, int n) {
        for (int i = 0; i < n; i++) Host.attack(a, victim);
    }

    void stats(SPlayer p, String... expected) {
        String s = text(run(p, "/fun stats"));
        for (String e : expected) assertTrue(s.contains(e), s);
    }

    @Test
    void skyWars() {
        SPlayer a = join("Alice", true), b = join("Bob", false), c = join("Carol", false);
        // normal: the knight kit picked in the cage, a chest looted and refilled at 3:00, broken blocks
        // go to the inventory (chests stay), a void fall, then a kill
        menu(a, 25, 21);
        Host.hold(a, 4);
        Host.interact(a, true, null, null);
        Host.click(a, 11, false);
        until("Набор выбран: Рыцарь", 0, a);
        until("СТАРТ!", 220, a);
        assertEquals(Material.GOLDEN_HELMET, a.getInventory().getHelmet().getType());
        Inventory chest = openChest(a);
        assertTrue(count(chest.getContents(), "COOKED_BEEF") > 0);
        for (int i = 0; i < 27; i++) Host.click(a, i, false);
        assertTrue(chest.isEmpty() && a.getInventory().contains(Material.COOKED_BEEF));
        Block top = a.getLocation().getBlock().getRelative(1, -1, 0);
        Material got = top.getType() == Material.GRASS_BLOCK ? Material.DIRT : top.getType();
        assertTrue(Host.breakBlock(a, top) && a.getInventory().contains(got));
        assertFalse(Host.breakBlock(a, near(a.getLocation(), "CHEST", 3)));
        Host.move(b, b.getLocation().subtract(0, 50, 0));
        until("Bob выбыл (упал в пустоту)", 5, a);
        until("Все сундуки пополнены", 3700, a);
        assertFalse(chest.isEmpty());
        Host.hold(a, 0);
        hits(a, c, 4);
        won("SkyWars: победитель — Alice\n", 0, a, "Carol выбыл (убит игроком Alice)");
        // op: enchanted-apple loot in every chest; both others fall
        menu(a, 25, 22);
        until("СТАРТ!", 220, a);
        assertTrue(count(openChest(a).getContents(), "GOLDEN_APPLE") >= 2);
        Host.move(b, b.getLocation().subtract(0, 50, 0));
        Host.move(c, c.getLocation().subtract(0, 50, 0));
        won("SkyWars: победитель — Alice\n", 5, a);
        // duel: two of the three play, the leader among them; the duel kit's sword decides it
        menu(a, 25, 23);
        String s = until("СТАРТ!", 220, a, b, c);
        SPlayer out = s.contains("Bob> chat: [FunPack] В режиме") ? b : c, foe = out == b ? c : b;
        assertTrue(s.contains(out.getName() + "> chat: [FunPack] В режиме «Дуэль» играют только 2"), s);
        assertEquals(Material.STONE_SWORD, a.getInventory().getItem(0).getType());
        hits(a, foe, 4);
        won("SkyWars: победитель — Alice\n", 5, a);
        stats(a, "Мини-игры: 3 побед из 3", "SkyWars 3");
    }

    @Test
    void luckyWars() {
        SPlayer a = join("Alice", true), b = join("Bob", false);
        // duel: both start with a weaponry and a guardian lucky block; placed and broken, it drops its loot
        menu(a, 26, 23);
        until("СТАРТ!", 220, a);
        int slot = a.getInventory().first(Material.RED_STAINED_GLASS);
        assertTrue(slot >= 0 && a.getInventory().contains(Material.BLUE_STAINED_GLASS));
        Host.hold(a, slot);
        Host.move(a, a.getLocation().subtract(0, 4, 0));
        Block spot = a.getLocation().getBlock().getRelative(1, 0, 0);
        assertTrue(Host.placeBlock(a, spot) && Host.breakBlock(a, spot));
        assertTrue(spot.getType().isAir());
        until("title:  / Оружейник: ", 2, a);
        Host.move(b, b.getLocation().subtract(0, 50, 0));
        won("Лаки варс: победитель — Alice\n", 5, a);
        // normal and op: the chests hold lucky blocks, twice as many in op
        for (int mode : new int[]{21, 22}) {
            menu(a, 26, mode);
            until("СТАРТ!", 220, a);
            ItemStack[] loot = openChest(a).getContents();
            long lucky = Arrays.stream(loot).filter(i -> i != null && i.getType().name().endsWith("STAINED_GLASS")
                    && SPlayer.plain(((SItemMeta) i.getItemMeta()).name()).startsWith("Лаки-блок")).count();
            assertTrue(lucky >= (mode == 22 ? 2 : 1), Arrays.toString(loot));
            Host.move(b, b.getLocation().subtract(0, 50, 0));
            won("Лаки варс: победитель — Alice\n", 5, a);
        }
        stats(a, "Лаки варс 3");
    }

    @Test
    void buildBattle() {
        SPlayer a = join("Alice", true), b = join("Bob", false);
        for (int mode : new int[]{21, 22, 23}) { // solo, teams, pro
            menu(a, 27, mode);
            String t = until("Какую тему строим", 120, a);
            Host.click(a, 11, false);
            Host.click(b, 11, false);
            String s = until("стройте", 320, a, b);
            assertTrue(s.contains(mode == 23 ? "У тебя 10 мин" : "У тебя 5 мин"), s);
            assertEquals(GameMode.CREATIVE, a.getGameMode());
            if (mode == 23) assertEquals(Material.WOODEN_AXE, a.getInventory().getItem(0).getType());
            assertTrue(Host.creativePick(a, Material.STONE, 64));
            Block in = a.getLocation().getBlock().getRelative(2, 0, 0), out = in.getRelative(40, 0, 0);
            assertTrue(Host.placeBlock(a, in) && in.getType() == Material.STONE);
            assertFalse(Host.placeBlock(a, out));
            // rating: Bob gives Alice's build the top mark, Alice gives Bob's the lowest
            for (int plot = 0; plot < (mode == 22 ? 1 : 2); plot++) {
                String v = until("Это твоя постройка", 12100, a, b);
                if (mode == 22) continue;
                SPlayer voter = v.contains("Alice> title: Это твоя постройка") ? b : a;
                Host.hold(voter, voter == b ? 5 : 0);
                Host.interact(voter, true, null, null);
            }
            String end = until("Build Battle: победитель — ", 700, a);
            if (mode == 22) assertTrue(t.contains("Твоя команда: ") && end.matches("(?s).*победитель — (Alice, Bob|Bob, Alice)\n.*"), end);
            else assertTrue(end.contains("1. Alice — 6 очк.") && end.contains("победитель — Alice\n"), end);
            server.tick(101);
        }
        stats(a, "Build Battle 3");
    }

    @Test
    void bedWars() {
        SPlayer a = join("Alice", true), b = join("Bob", false);
        menu(a, 28, -1);
        until("СТАРТ!", 120, a);
        Location home = a.getLocation(), bobHome = b.getLocation();
        // iron from the base generator pays for wool at the item shop (right click); the upgrades open on a left click
        server.tick(90);
        Host.move(a, home.clone().add(-Math.signum(home.getX()) * 3, 0, 0));
        for (Entity e : a.getNearbyEntities(2, 2, 2)) if (e instanceof Item) Host.pickup(a, e);
        assertTrue(count(a.getInventory().getContents(), "IRON_INGOT") >= 4);
        Host.use(a, villager(home, "МАГАЗИН"));
        Host.click(a, 19, false);
        until("Ты купил Шерсть", 1, a);
        assertEquals(16, count(a.getInventory().getContents(), "_WOOL"));
        Host.attack(b, villager(bobHome, "УЛУЧШЕНИЯ"));
        assertEquals(45, b.getOpenInventory().getTopInventory().getSize());
        // a kill with the bed standing: Bob watches for 5 s and comes back
        Host.hold(a, 0);
        hits(a, b, 5);
        until("Bob был убит Alice.", 1, a);
        assertEquals(GameMode.SPECTATOR, b.getGameMode());
        until("ВОЗРОЖДЕНИЕ!", 110, b);
        assertEquals(GameMode.SURVIVAL, b.getGameMode());
        assertEquals(bobHome.getX(), b.getLocation().getX());
        // one's own bed holds, the enemy bed breaks; the next death is final and the last team wins
        assertFalse(Host.breakBlock(a, near(home, "_BED", 6)));
        assertTrue(Host.breakBlock(a, near(bobHome, "_BED", 6)));
        until("КРОВАТЬ СЛОМАНА", 1, b);
        hits(a, b, 5);
        won("BedWars: победитель — Alice\n", 0, a, "ФИНАЛЬНОЕ УБИЙСТВО");
        stats(a, "BedWars 1");
    }

    @Test
    void hide() {
        SPlayer a = join("Alice", true), b = join("Bob", false);
        int aliceWins = 2;
        // small: a vote among the five built-in arenas; medium and large: the pool maps of those sizes
        menu(a, 11, 21);
        Host.click(a, 20, false);
        Host.click(b, 20, false);
        for (int mode : new int[]{21, 22, 23}) {
            if (mode > 21) menu(a, 11, mode);
            String s = until("ТЫ ИЩЕШЬ", 300, a, b);
            SPlayer seeker = s.contains("Alice> title: ТЫ ИЩЕШЬ") ? a : b, hider = seeker == a ? b : a;
            assertTrue(s.contains("Жди " + (mode == 21 ? 30 : mode == 22 ? 45 : 60) + " сек")
                    && (mode == 21 ? s.contains("(голосов: 2)") : s.contains("Карта: " + (mode == 22 ? "medium" : "large"))), s);
            assertTrue(seeker.hasPotionEffect(PotionEffectType.BLINDNESS) && hider.hasPotionEffect(PotionEffectType.INVISIBILITY));
            // the hider picks a block in the F dialog, then copies a block of the arena with a right click
            Host.swapHands(hider);
            String[] opts = hider.shown.stream().filter(l -> l.startsWith("dialog:   ")).map(l -> l.substring(l.lastIndexOf('.') + 1)).toArray(String[]::new);
            Host.answer(hider, 1, Map.of());
            until("actionbar: Ты — block.minecraft." + opts[0], 2, hider);
            Material copy = Material.matchMaterial(opts[opts.length - 1]);
            Host.interact(hider, true, near(hider.getLocation(), copy.name(), mode == 21 ? 33 : 2), org.bukkit.block.BlockFace.UP);
            until("actionbar: Ты — block.minecraft." + opts[opts.length - 1], 0, hider);
            // the seeker stays put until released
            Location at = seeker.getLocation();
            Host.move(seeker, at.clone().add(3, 0, 0));
            assertEquals(at.getX(), seeker.getLocation().getX());
            if (mode == 21) {
                // nobody is found: the hider wins at time-up
                if (hider == a) aliceWins++;
                won("Прятки: победитель — " + hider.getName() + "\n", 6100, a);
                continue;
            }
            // released, the seeker finds the hider, who turns seeker: the seekers win
            until("Я ИДУ ИСКАТЬ", 1300, a);
            Host.attack(seeker, hider);
            won("Прятки: победитель — ", 0, a, seeker.getName() + " нашёл " + hider.getName());
        }
        stats(a, "Прятки " + aliceWins);
    }

    static Villager villager(Location l, String name) {
        return l.getWorld().getEntities().stream().filter(e -> e instanceof Villager && SPlayer.plain(e.customName()).contains(name))
                .map(e -> (Villager) e).min(java.util.Comparator.comparingDouble(v -> v.getLocation().distanceSquared(l))).orElseThrow();
    }
}
