/*
 * Checks the game framework around the games themselves. It covers starting from the menu and
 * stopping it, with inventory, level, location, snapshot file and arena blocks all restored. It
 * also covers the minimum player count, toggling a game off in config and back on from the menu,
 * the SkyWars mode picker, a player quitting mid-game, play without the arena world, and a map
 * vote that pastes the winning schematic. Finally, it checks that snapshots left on disk are
 * restored at enable and on join. configure writes the maps, the config and the old snapshots
 * before the plugin starts.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SPlayer;
import standin.StandInServer;

/** The game menu, map votes, stopping, the disabled list and crash recovery. */
class GamesFrameworkTest extends GameHarness {

    /**
     * The plugin data folder, kept from configure so the tests can check the snapshot and config
     * files.
     */
    File data;

    @Override
    void configure(File dataFolder) throws IOException {
        data = dataFolder;
        File maps = new File(dataFolder, "maps/tag");
        maps.mkdirs();
        // Two tag maps are written: alpha of stone, and beta of gold blocks with a name and
        // credit. Mixing with the built-in maps is turned off, so the vote offers only these.
        Files.write(new File(maps, "alpha.schem").toPath(), schem("minecraft:stone"));
        Files.write(new File(maps, "beta.schem").toPath(), schem("minecraft:gold_block"));
        Files.writeString(new File(maps, "beta.yml").toPath(), "name: Beta\ncredit: Carol\n");
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "maps: {mix-with-built-in: false}\n");
        File snaps = new File(dataFolder, "snapshots");
        snaps.mkdirs();
        // Creative level-7 snapshots are left on disk for Dave and Carol. Dave joins during
        // configure, so his recovery can be checked as happening at enable.
        for (String name : List.of("Dave", "Carol"))
            Files.writeString(new File(snaps, StandInServer.uuidOf(name) + ".yml").toPath(), "mode: CREATIVE\nlevel: 7\n");
        Host.join("Dave", false);
    }

    /** A 3×1×3 schematic of one block (gzip NBT, version 2 layout). */
    static byte[] schem(String block) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(bytes))) {
            o.writeByte(10);
            o.writeUTF("");
            // Width 3, Height 1 and Length 3 give 3 × 1 × 3 = 9 cells.
            for (String k : List.of("Width", "Height", "Length")) {
                o.writeByte(2);
                o.writeUTF(k);
                o.writeShort(k.equals("Height") ? 1 : 3);
            }
            o.writeByte(10);
            o.writeUTF("Palette");
            // The single palette entry maps the given block to index 0.
            o.writeByte(3);
            o.writeUTF(block);
            o.writeInt(0);
            o.writeByte(0);
            o.writeByte(7);
            o.writeUTF("BlockData");
            // Nine zero bytes make every cell use palette index 0, so the whole area is filled
            // with the block.
            o.writeInt(9);
            o.write(new byte[9]);
            o.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * The top inventory of the player's open view, which is the game menu after /fun game.
     */
    Inventory menu(SPlayer p) { return p.getOpenInventory().getTopInventory(); }

    @Test
    void menuStartsAndStopPutsEverythingBack() {
        alice = join("Alice", true);
        bob = join("Bob", false);
        server.tick(2);
        // The diamonds in slot 3, level 4 and the current location are set before the game, and
        // each must come back after the stop.
        alice.getInventory().setItem(3, new ItemStack(Material.DIAMOND, 5));
        alice.setLevel(4);
        Location before = alice.getLocation();
        run(alice, "/fun game");
        // Slot 0 of the menu is spleef. Clicking it starts the countdown, shows the boss bar,
        // moves Alice to funpack_arenas and writes her snapshot file.
        assertTrue(menu(alice).getItem(0).toString().contains("Сплиф"));
        Host.click(alice, 0, false);
        server.tick(1);
        assertTrue(alice.bossBars.stream().anyMatch(b -> SPlayer.plain(b.name()).contains("Сплиф")));
        assertEquals("funpack_arenas", alice.getWorld().getName());
        assertTrue(new File(data, "snapshots/" + alice.getUniqueId() + ".yml").exists());
        Location at = alice.getLocation();
        Host.move(alice, at.clone().add(3, 0, 0));
        assertEquals(at, alice.getLocation(), "frozen during the countdown");
        // By now the countdown has ended, and Alice stands on the snow floor.
        server.tick(120);
        assertEquals(Material.SNOW_BLOCK, alice.getLocation().subtract(0, 1, 0).getBlock().getType());

        run(alice, "/fun game");
        // Slot 49 of the reopened menu stops the game. The stop restores Alice's items, level and
        // location, deletes her snapshot and clears the arena block at 0, 89, 0.
        Host.click(alice, 49, false);
        server.tick(1);
        assertTrue(saw(alice, "Игра остановлена."));
        assertEquals(5, alice.getInventory().getItem(3).getAmount());
        assertEquals(4, alice.getLevel());
        assertEquals("world", bob.getWorld().getName());
        assertEquals(before, alice.getLocation());
        assertFalse(new File(data, "snapshots/" + alice.getUniqueId() + ".yml").exists());
        assertTrue(arenas().getBlockAt(0, 89, 0).getType().isAir(), "arena rolled back");
        assertTrue(text(run(alice, "/fun game stop")).contains("Сейчас мини-игра не идёт."));
    }

    @Test
    void theDisabledListAndTheModePicker() throws IOException {
        // Dave leaves so Alice is alone. Sumo then fails the two-player minimum before any
        // snapshot is written.
        Host.quit(server.playerExact("Dave"));
        alice = join("Alice", true);
        assertTrue(text(run(alice, "/fun game sumo")).contains("Нужно минимум 2 игрок(а)"));
        assertFalse(new File(data, "snapshots/" + alice.getUniqueId() + ".yml").exists());
        // Turning tntrun off writes it into the list in config.yml and refuses to start it. The
        // menu then shows gray dye in slot 1.
        assertTrue(text(run(alice, "/fun game toggle TNTRUN")).contains("tntrun: выключена"));
        assertTrue(Files.readString(new File(data, "config.yml").toPath()).contains("- tntrun"));
        assertTrue(text(run(alice, "/fun game tntrun")).contains("Игра выключена в конфиге"));
        run(alice, "/fun game");
        assertTrue(menu(alice).getItem(1).getType() == Material.GRAY_DYE);
        // Clicking slot 1 with the flag set turns the game back on, and a tick later the slot
        // shows TNT again.
        Host.click(alice, 1, true);
        assertTrue(saw(alice, "TNT-забег: включена"));
        server.tick(1);
        assertTrue(menu(alice).getItem(1).getType() == Material.TNT);
        // Slot 25 is SkyWars, which opens a mode picker with a grass block in slot 21.
        Host.click(alice, 25, false);
        server.tick(1);
        assertEquals(Material.GRASS_BLOCK, menu(alice).getItem(21).getType(), "SkyWars opens its mode picker");
    }

    @Test
    void aQuitterIsRestoredAndTheLastOneStandingWins() {
        Host.quit(server.playerExact("Dave"));
        play("sumo");
        // A quitter is returned to the main world and his snapshot is removed. With only Alice
        // left, she is named winner within a tick.
        Host.quit(bob);
        assertEquals("world", bob.getWorld().getName());
        assertFalse(new File(data, "snapshots/" + bob.getUniqueId() + ".yml").exists());
        until(() -> saw(alice, "Сумо: победитель — Alice"), 1);
    }

    @Test
    void withoutTheArenaWorldGamesPlayWhereTheyStart() throws IOException {
        // With the arena world disabled and the config reloaded, spleef is expected to lay its
        // snow floor under the players in the main world.
        Files.writeString(new File(data, "config.yml").toPath(), "arena-world: {enabled: false}\n");
        server.dispatch(server.console(), "/fun reload");
        play("spleef");
        assertEquals("world", alice.getWorld().getName());
        assertEquals(Material.SNOW_BLOCK, alice.getLocation().subtract(0, 1, 0).getBlock().getType());
    }

    @Test
    void mapVoteChoosesThePastedMap() {
        Host.quit(server.playerExact("Dave"));
        alice = join("Alice", true);
        bob = join("Bob", false);
        server.tick(2);
        run(alice, "/fun game");
        // Slot 9 opens the map vote for tag, and Bob is told of it too.
        Host.click(alice, 9, false);
        server.tick(1);
        assertTrue(saw(bob, "Голосование за карту: Салки"));
        // The Beta entry may sit in slot 21 or slot 23, so its slot is read from Alice's menu and
        // both players vote for it.
        int beta = menu(alice).getItem(21).toString().contains("Beta") ? 21 : 23;
        Host.click(alice, beta, false);
        bob.closeInventory();
        // After closing his menu, Bob reopens the vote through the clickable chat line.
        assertTrue(Host.clickChat(bob, "Открыть голосование"));
        Host.click(bob, beta, false);
        // After 100 ticks the vote closes. Beta, with 2 votes and Carol's credit, is pasted with
        // its gold at 0, 64, 0, and stopping the game clears it again.
        server.tick(5 * 20);
        assertTrue(saw(alice, "Карта: Beta (голосов: 2)"));
        assertTrue(saw(alice, "Карта: Beta (Carol)"));
        assertEquals(Material.GOLD_BLOCK, arenas().getBlockAt(0, 64, 0).getType());
        run(alice, "/fun game stop");
        assertTrue(arenas().getBlockAt(0, 64, 0).getType().isAir(), "map cleared");
    }

    @Test
    void snapshotsLeftOnDiskAreRecovered() {
        // Dave joined during configure, so his creative level-7 snapshot has already been restored
        // when the plugin was enabled.
        SPlayer dave = server.playerExact("Dave");
        server.tick(1);
        assertEquals(7, dave.getLevel(), "restored at enable");
        assertEquals(GameMode.CREATIVE, dave.getGameMode());
        SPlayer carol = join("Carol", false);
        bob = join("Bob", false);
        // Bob has no snapshot but carries an endless hidden night vision effect. After two ticks
        // it is gone, and he is told that leftovers of a past game were removed.
        bob.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0, false, false, false));
        server.tick(2);
        assertEquals(7, carol.getLevel());
        assertTrue(saw(carol, "Прошлая игра прервалась"));
        assertFalse(bob.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        assertTrue(saw(bob, "Убраны остатки прошлой игры"));
        // By the end, every snapshot file has been consumed and the folder is empty.
        assertFalse(new File(data, "snapshots").list().length > 0);
    }
}
