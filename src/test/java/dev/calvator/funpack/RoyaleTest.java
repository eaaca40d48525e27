/*
 * Exercises the chaos-royale mode on a simulated server: whole rounds, per-round rule counting,
 * switching rules off, custom rules read from the data folder, rules registered through the public
 * API, and a sweep that plays every rule and checks what it leaves behind. Most tests follow one
 * path: players() joins three players and sets the arena, startRound() starts a round and waits
 * out its countdown, and kill() hits until the elimination message appears. Console output
 * collects in one shared buffer that log() drains, so each read sees only what was printed since
 * the last. Plugin classes and events are reached by reflection through the plugin's own class
 * loader.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.SLiving;
import standin.SPlayer;
import standin.SThings;

class RoyaleTest extends Harness {

    /**
     * Key of the persistent-data tag that marks items handed out by a rule; leftovers() reports
     * any tagged item still in an inventory after its rule ended.
     */
    static final NamespacedKey ROUND_ITEM = new NamespacedKey("funpack", "royale_item");
    /**
     * Receives the server console; log() reads and empties it, while kill() only reads it, so a
     * stale message here would end a kill loop early.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    SPlayer alice, bob, cara;
    List<SPlayer> all;

    @Override
    void configure(File data) throws Exception {
        // Console messages must land in the buffer before the plugin prints anything, or the
        // load-time warning checked by the custom-rule test would be missed.
        server.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        data.mkdirs();
        // Only the four modules named here are switched off; the royale module keeps whatever
        // default the plugin gives it.
        Files.writeString(new File(data, "config.yml").toPath(),
                "modules: {souls: false, ghost: false, drama: false, ads: false}\n");
        // Three rules: lowgrav sets every supported key and is checked value by value, broken
        // names an unknown effect and must be rejected with a console warning, and off is disabled
        // and must not exist at all.
        Files.writeString(new File(data, "custom-rules.yml").toPath(), """
                rules:
                  lowgrav:
                    enabled: true
                    name: "НИЗКАЯ ГРАВИТАЦИЯ"
                    description: "Прыгай выше"
                    category: "Свои"
                    effects: ["speed:2", "minecraft:night_vision"]
                    attributes: {gravity: 0.04, max_health: 30}
                    items: ["golden_apple:3", "minecraft:bow"]
                    pvp-damage-multiplier: 2.0
                    damage-multiplier: 0.5
                    no-fall-damage: true
                    no-jump: true
                    launch-every-seconds: 2
                    launch-power: 0.5
                    heal-every-seconds: 1
                    commands:
                      start: ["fun top royale"]
                      each-player: ["/fun stats {player}"]
                      end: ["fun royale rules 99"]
                  broken: {effects: ["nosuch"]}
                  off: {enabled: false}
                """);
    }

    /** Three players in the main world, the royale arena at the spawn. */
    void players() {
        alice = join("Alice", true);
        bob = join("Bob", false);
        cara = join("Cara", false);
        all = List.of(alice, bob, cara);
        // Saves the royale arena at the first player's position, the spawn, which is the block
        // area world() fingerprints.
        run(alice, "/fun arena set royale");
    }

    String log() {
        String s = out.toString(StandardCharsets.UTF_8);
        // Emptying the buffer here is what lets a later log() or kill() see only newer output.
        out.reset();
        return s;
    }

    List<SPlayer> alive() {
        // Eliminated players are switched to spectator, so survival mode plus not dead is what
        // counts as still in the round.
        return all.stream().filter(p -> !p.isDead() && p.getGameMode() == GameMode.SURVIVAL).toList();
    }

    /** Starts a round of everyone and waits out the countdown. */
    void startRound() {
        // A successful start sends no chat lines to the sender, so any chat line here is an error
        // message and fails with its text shown.
        assertEquals(List.of(), run(alice, "/fun royale start 40 5").stream().filter(l -> l.startsWith("chat")).toList());
        // 101 ticks is just over five seconds at 20 ticks a second, enough for the countdown given
        // as the last start argument.
        server.tick(101);
        calm();
    }

    /** Takes off the short effects a randomly drawn rule may have given at its start (weakness would stop the kills). */
    void calm() {
        // Infinite effects are kept, since those belong to the running rule and leftovers() checks
        // that they go when it ends.
        for (SPlayer p : all)
            for (PotionEffect e : p.getActivePotionEffects()) if (!e.isInfinite()) p.removePotionEffect(e.getType());
    }

    /** The killer hits until the victim is out of the round. */
    void kill(SPlayer killer, SPlayer victim) {
        // At most 100 hits, so an unkillable victim cannot hang the test; the buffer must have
        // been drained first, or an earlier elimination of the same player would stop the loop at
        // once.
        for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains(victim.getName() + " выбыл"); i++)
            Host.attack(killer, victim);
    }

    // ---- rounds ----

    @Test
    void roundOfThreeWithAKillAndAWin() {
        players();
        // The diamonds and level 7 are checked to vanish at the start and come back after the
        // round.
        bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        bob.setLevel(7);
        // The original border size is kept to check that the round restores it.
        double border = alice.getWorld().getWorldBorder().getSize();
        startRound();
        assertFalse(bob.getInventory().contains(Material.DIAMOND));
        assertEquals(0, bob.getLevel());
        assertEquals(40, alice.getWorld().getWorldBorder().getSize());
        String giants = text(run(alice, "/fun royale rule giants"));
        // #2 because the rule drawn at the countdown's end is rule #1 of this round; 223 is the
        // deck of 222 built-in rules plus lowgrav.
        assertTrue(giants.contains("title: ВЕЛИКАНЫ / Все в два раза больше") && giants.contains("[Тело • #2/223] ВЕЛИКАНЫ"), giants);
        assertEquals(2.0, bob.getAttribute(Attribute.SCALE).getBaseValue());
        server.tick(20);
        // After one second the border has begun shrinking from the start size of 40.
        assertTrue(alice.getWorld().getWorldBorder().getSize() < 40);
        // Drained so that kill() reacts only to eliminations from now on.
        log();
        kill(cara, bob);
        kill(cara, alice);
        String log = log();
        // Two rules played: the one drawn at the start and the forced giants.
        assertTrue(log.contains("☠ Bob выбыл! Осталось: 2") && log.contains("[Cara] title: ПОБЕДА! / Cara — последний выживший")
                && log.contains("Cara побеждает в Хаос-рояле! Правил сыграно: 2"), log);
        // The winner's scale is back to 1.0 at once, so giants ended together with the round.
        assertEquals(1.0, cara.getAttribute(Attribute.SCALE).getBaseValue());
        server.tick(1);
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        assertFalse(alice.getWorld().getEntitiesByClass(Firework.class).isEmpty());
        // After 120 more ticks the round is cleaned up: stashed items and level return, everyone
        // is in survival and the border has its old size.
        server.tick(120);
        assertEquals(5, bob.getInventory().getItem(bob.getInventory().first(Material.DIAMOND)).getAmount());
        assertEquals(7, bob.getLevel());
        for (SPlayer p : all) assertEquals(GameMode.SURVIVAL, p.getGameMode());
        assertEquals(border, alice.getWorld().getWorldBorder().getSize());
        // Cara took part once, won once and eliminated both others.
        assertTrue(text(run(cara, "/fun stats Cara")).contains("Хаос-рояль: 1 побед из 1 • убийств: 2"));
        assertTrue(text(run(cara, "/fun stats Bob")).contains("Хаос-рояль: 0 побед из 1 • убийств: 0"));
    }

    @Test
    void twoRoundsCountTheirOwnRules() throws Exception {
        players();
        List<Object> played = new ArrayList<>();
        // The end event reports how many rules its round played, collected in order of rounds.
        listen("RoyaleEndEvent", e -> played.add(get(e, "getRulesPlayed")));
        startRound();
        // Advancing pushes giants from #2 to #3 of the same round.
        run(alice, "/fun royale next");
        calm();
        assertTrue(text(run(alice, "/fun royale rule giants")).contains("[Тело • #3/"));
        kill(cara, bob);
        kill(cara, alice);
        assertTrue(log().contains("Правил сыграно: 3"));
        // Waits out the cleanup before a second round can start.
        server.tick(120);
        startRound();
        String giants = text(run(alice, "/fun royale rule giants"));
        // #2 again, so the count restarts with each round rather than carrying on from 3.
        assertTrue(giants.contains("[Тело • #2/"), giants);
        server.tick(20);
        // The boss bar shows the rule name and its number in the round.
        assertTrue(alice.bossBars.stream().anyMatch(b -> SPlayer.plain(b.name()).matches("ВЕЛИКАНЫ .* #2")));
        kill(cara, bob);
        kill(cara, alice);
        assertTrue(log().contains("Правил сыграно: 2"));
        assertEquals(List.of(3, 2), played);
    }

    @Test
    void toggleTakesARuleOutOfTheDeck() throws Exception {
        players();
        // The id is matched case-insensitively; switching giants off shrinks the deck from 223 to
        // 222.
        assertTrue(text(run(alice, "/fun royale toggle GIANTS")).contains("giants (ВЕЛИКАНЫ): выключено • в колоде: 222"));
        // The switch is written to config.yml, so it survives the reload below.
        assertTrue(Files.readString(dir.resolve("plugins/FunPack/config.yml")).contains("giants"));
        assertTrue(text(run(alice, "/fun royale rules 3")).contains("31. giants — ВЕЛИКАНЫ Все в два раза больше [выкл]"));
        run(alice, "/fun reload");
        startRound();
        // The start title counts only enabled rules.
        assertTrue(text(alice.takeShown()).contains("title: 1 / Хаос-рояль • 222 правил в колоде"));
        assertTrue(text(run(alice, "/fun royale toggle giants")).contains("включено • в колоде: 223"));
    }

    @Test
    void withEveryRuleOffTheDeckOfAllRulesStillCycles() throws Exception {
        players();
        // Each id is toggled once, which switches every rule off because all start enabled.
        for (String id : ruleIds()) run(alice, "/fun royale toggle " + id);
        List<Object> started = new ArrayList<>();
        listen("RoyaleRuleStartEvent", e -> started.add(get(get(e, "getRule"), "id")));
        startRound();
        // The starting rule plus 222 advances give 223 start events; a set of 223 ids proves no
        // rule repeated before all had played.
        for (int i = 1; i < 223; i++) run(alice, "/fun royale next");
        assertEquals(223, new HashSet<>(started).size());
    }

    @Test
    void airHitsPassWhileRising() {
        players();
        startRound();
        run(alice, "/fun royale rule airhits");
        // On the ground the hit is refused.
        assertFalse(Host.attack(alice, bob));
        // An upward velocity of 0.42 counts as rising, so the same hit now passes.
        alice.setVelocity(new Vector(0, 0.42, 0));
        assertTrue(Host.attack(alice, bob));
    }

    // ---- custom and API rules ----

    @Test
    void customRulesFromTheDataFolder() throws Exception {
        players();
        // The broken rule is reported at load and then left out.
        assertTrue(log().contains("custom-rules.yml → broken: unknown effect nosuch"));
        startRound();
        assertTrue(text(run(alice, "/fun royale rule broken")).contains("Нет правила с id «broken»"));
        assertTrue(text(run(alice, "/fun royale rule off")).contains("Нет правила с id «off»"));
        // lowgrav is rule #2 and counted in the 223.
        assertTrue(text(run(alice, "/fun royale rule lowgrav")).contains("[Свои • #2/223] НИЗКАЯ ГРАВИТАЦИЯ — Прыгай выше"));
        bob.setHealth(20);
        // The start commands have run: the stats command once per player, each answering there are
        // no stats yet, and the royale top list.
        String console = log();
        for (SPlayer p : all) assertTrue(console.contains("[Console] [FunPack] Пока нет статистики для " + p.getName()), console);
        assertTrue(console.contains("[Console] Топ • Победы в Хаос-рояле"), console);
        // speed:2 is level 2, which the potion API stores as amplifier 1.
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertTrue(bob.getPotionEffect(PotionEffectType.NIGHT_VISION).isInfinite());
        assertEquals(0.04, bob.getAttribute(Attribute.GRAVITY).getBaseValue());
        assertEquals(30, bob.maxHealth());
        assertTrue(bob.getInventory().contains(Material.BOW));
        assertEquals(3, bob.getInventory().getItem(bob.getInventory().first(Material.GOLDEN_APPLE)).getAmount());
        Host.attack(cara, bob);
        // Under a pvp multiplier of 2.0 one hit takes 2 health, from 20 to 18.
        assertEquals(18, bob.getHealth());
        Host.damage(bob, DamageCause.LAVA, 4);
        // Lava damage of 4 is halved by the 0.5 multiplier: 18 minus 2 is 16.
        assertEquals(16, bob.getHealth());
        // Fall damage and jumping are cancelled by no-fall-damage and no-jump.
        assertFalse(Host.damage(bob, DamageCause.FALL, 5));
        assertFalse(Host.jump(bob));
        bob.setHealth(10);
        // Velocity and health are reset so that the periodic heal and launch can be measured over
        // the next 40 ticks.
        bob.setVelocity(new Vector());
        server.tick(40);
        assertEquals(14, bob.getHealth());
        // The launch sets the vertical velocity to the launch power of 0.5.
        assertEquals(0.5, bob.getVelocity().getY(), 1e-9);
        run(alice, "/fun royale rule giants");
        // Switching rules ends lowgrav and runs its end command; page 99 is clamped to the last
        // page, 15 of 15.
        assertTrue(log().contains("[Console] Правила Хаос-рояля (223 шт.) • стр. 15/15"));
        assertFalse(bob.hasPotionEffect(PotionEffectType.SPEED) || bob.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        // Attributes return to their defaults, gravity 0.08 and max health 20, and the rule's
        // effects and items are taken away.
        assertEquals(0.08, bob.getAttribute(Attribute.GRAVITY).getBaseValue());
        assertEquals(20, bob.maxHealth());
        assertFalse(bob.getInventory().contains(Material.BOW) || bob.getInventory().contains(Material.GOLDEN_APPLE));

        // Reload replaces the custom rules rather than adding to them; a rule with only a name is
        // accepted.
        Files.writeString(dir.resolve("plugins/FunPack/custom-rules.yml"), "rules:\n  fresh: {name: СВЕЖЕЕ}\n");
        run(alice, "/fun reload");
        assertTrue(text(run(alice, "/fun royale rule lowgrav")).contains("Нет правила с id «lowgrav»"));
        // #4 in this round after the start rule, lowgrav and giants; the deck stays at 223 as
        // fresh takes lowgrav's place.
        assertTrue(text(run(alice, "/fun royale rule fresh")).contains("[Свои • #4/223] СВЕЖЕЕ"));
    }

    @Test
    void apiRulePlaysLikeABuiltInOne() throws Throwable {
        players();
        List<Object> started = new ArrayList<>(), ctxs = new ArrayList<>();
        listen("RoyaleRuleStartEvent", e -> started.add(get(get(e, "getRule"), "id")));
        // Each hook name is matched to a one-argument method of the rule; start and second both
        // add their context, and jump cancels the jump event.
        register(rule("apirule", "start", (Consumer<Object>) ctxs::add, "second", (Consumer<Object>) ctxs::add,
                "jump", (BiConsumer<Object, PlayerJumpEvent>) (c, e) -> e.setCancelled(true)));
        // An id differing only in case clashes with apirule, and giants clashes with a built-in
        // rule; both are refused.
        assertThrows(IllegalArgumentException.class, () -> register(rule("APIRULE")));
        assertThrows(IllegalArgumentException.class, () -> register(rule("giants")));
        // The API rule is listed as the 224th, after every built-in and custom rule.
        assertTrue(text(run(alice, "/fun royale rules 15")).contains("224. apirule — APIRULE desc"));
        startRound();
        // Clears the title shown at the round's start so the next check sees only the new one.
        bob.takeShown();
        assertTrue(text(run(alice, "/fun royale rule apirule")).contains("[Тест • #2/224] APIRULE — desc"));
        assertTrue(text(bob.takeShown()).contains("title: APIRULE / desc"));
        // Two start events: the round's first rule and apirule.
        assertEquals(2, started.size());
        assertEquals("apirule", started.get(1));
        assertFalse(Host.jump(bob));
        server.tick(40);
        // One call from start plus two from the second hook during the 40 ticks makes three
        // contexts.
        assertEquals(3, ctxs.size());
    }

    // ---- the catalogue ----

    @Test
    void everyRuleStartsRunsAndEndsClean() throws Throwable {
        players();
        // A rule with no hooks, forced between the others so each tested rule ends into a neutral
        // state.
        register(rule("idle"));
        List<String> ids = ruleIds();
        ids.remove("idle");
        assertEquals(223, ids.size()); // 222 built-in, lowgrav from custom-rules.yml
        World w = alice.getWorld();
        // Fingerprint of the untouched world, compared after every rule.
        String world = world(w);
        List<String> faults = new ArrayList<>();
        log();
        for (String id : ids) {
            // A new round is needed before the first rule and whenever the last rule ended the
            // round or left fewer than two players in it.
            if (!(Boolean) get(api(), "isRoyaleRunning") || alive().size() < 2) {
                run(alice, "/fun royale stop");
                all.forEach(SPlayer::respawn);
                startRound();
                run(alice, "/fun royale rule idle");
                // The randomly drawn start rule is ended by forcing idle and checked like the
                // others.
                faults.addAll(leftovers("(first rule)", w, world));
            }
            // Full health at the start keeps a damaging rule from ending the round early.
            all.forEach(p -> p.setHealth(p.maxHealth()));
            log();
            String said = text(run(alice, "/fun royale rule " + id));
            // A successful switch reply carries the rule's category and number; anything else
            // means the rule failed to start.
            if (!said.contains(" • #")) faults.add(id + ": " + said);
            server.tick(60);
            act();
            server.tick(260); // 16 s: every periodic branch of a rule has come round once
            act();
            List<SPlayer> a = alive();
            if (a.size() >= 2) {
                // The last alive player dies so that the rule's death and elimination hooks run;
                // if the hit did not kill, health is set to zero.
                SPlayer victim = a.get(a.size() - 1);
                Host.attack(a.get(0), victim);
                if (!victim.isDead()) victim.setHealth(0);
                victim.respawn();
                server.tick(1);
            }
            // Forcing idle ends the tested rule while the round goes on.
            if (alive().size() >= 2) run(alice, "/fun royale rule idle");
            else server.tick(60); // the winner's fireworks fly
            faults.addAll(leftovers(id, w, world));
        }
        faults.forEach(System.out::println);
        // Every fault is printed above, but only the first 20 go into the assertion message.
        assertEquals(List.of(), faults.subList(0, Math.min(20, faults.size())), faults.size() + " faults");
        server.tick(1000);
        // After 1000 ticks even finite effects have run out; none may remain.
        for (SPlayer p : all) assertEquals(List.of(), List.copyOf(p.getActivePotionEffects()), p.getName());
    }

    /** The ids of all rules, as /fun royale rules lists them. */
    List<String> ruleIds() {
        // Scans 16 pages; a page past the end shows the last page again, so the contains check
        // drops repeated ids.
        List<String> ids = new ArrayList<>();
        Pattern line = Pattern.compile("^chat:  \\d+\\. (\\S+) — ");
        for (int page = 1; page <= 16; page++)
            for (String l : run(alice, "/fun royale rules " + page)) {
                Matcher m = line.matcher(l);
                if (m.find() && !ids.contains(m.group(1))) ids.add(m.group(1));
            }
        return ids;
    }

    /** Every generic thing players do, so that each event hook of the rule runs. */
    void act() {
        // Dead players respawn first so every participant acts.
        for (SPlayer p : all) if (p.isDead()) p.respawn();
        List<SPlayer> a = alive();
        for (SPlayer p : a) {
            // Each player's opponent is the next alive player, wrapping round: with three, the
            // third targets the first.
            SPlayer o = a.get((a.indexOf(p) + 1) % a.size());
            Host.jump(p);
            Host.sneak(p, true);
            Host.sneak(p, false);
            Host.sprint(p, true);
            Host.sprint(p, false);
            Host.toggleFlight(p, true);
            Host.toggleFlight(p, false);
            Host.attack(p, o);
            Host.damage(p, DamageCause.FALL, 1);
            Host.damage(p, DamageCause.LAVA, 1);
            Host.regain(p, 1, RegainReason.SATIATED);
            // Slots 0 to 3 are held, used and eaten from, so hooks on items a rule handed out run.
            for (int slot = 0; slot < 4; slot++) {
                Host.hold(p, slot);
                Host.interact(p, true, null, null);
                Host.eat(p);
            }
            Host.hold(p, 0);
            // A snowball from each player, hitting the opponent, covers the projectile-hit hook.
            Projectile pr = p.launchProjectile(Snowball.class);
            Host.hit(pr, o, null, null);
            for (Entity e : p.getWorld().getEntities()) {
                // Entities removed earlier in this same pass are skipped.
                if (!e.isValid()) continue;
                if (e instanceof Projectile x && x.getShooter() instanceof Player) Host.hit(x, o, null, null);
                else if (e instanceof SThings.SFallingBlock fb) Host.land(fb);
                else if (e instanceof LivingEntity mob && !(e instanceof Player)) {
                    Host.attack(p, mob);
                    if (mob.isValid()) Host.mobHit(mob, p, 1);
                }
            }
            if (p.isDead()) p.respawn();
        }
        for (Entity e : alice.getWorld().getEntities())
            if (e instanceof SLiving mob && !(e instanceof Player) && e.isValid() && !a.isEmpty()) {
                // Kills a single rule mob with a player as the damager, so a mob-death hook runs
                // once.
                mob.damage(1000, a.get(0)); // one of the rule's mobs dies
                break;
            }
        for (SPlayer p : all) if (p.isDead()) p.respawn();
    }

    /** What a rule left behind once it ended: effects, items, attributes, flight, glow, entities, world state, blocks. */
    List<String> leftovers(String id, World w, String world) {
        List<String> f = new ArrayList<>();
        // Any warning or severe console line logged since the last drain counts as a fault.
        for (String l : log().split("\n"))
            if (l.contains("] WARNING ") || l.contains("] SEVERE ")) f.add(id + ": " + l);
        for (SPlayer p : all) {
            String who = id + " " + p.getName() + ": ";
            // Only infinite effects count; finite ones run out on their own.
            for (PotionEffect e : p.getActivePotionEffects()) if (e.isInfinite()) f.add(who + "effect " + e.getType());
            for (ItemStack it : p.getInventory().getContents())
                if (it != null && it.hasItemMeta() && it.getItemMeta().getPersistentDataContainer().has(ROUND_ITEM))
                    f.add(who + "item " + it.getType());
            // Each attribute's base value must be back at its default.
            for (Attribute at : Attribute.values())
                if (p.getAttribute(at).getBaseValue() != at.defaultValue()) f.add(who + "attribute " + at + " " + p.getAttribute(at).getBaseValue());
            if (p.getGameMode() == GameMode.SURVIVAL && p.getAllowFlight()) f.add(who + "flight");
            if (p.isGlowing()) f.add(who + "glowing");
        }
        // Any entity other than a player is something the rule spawned and did not remove.
        for (Entity e : w.getEntities()) if (!(e instanceof Player)) f.add(id + ": entity " + e);
        if (!world(w).equals(world)) f.add(id + ": world " + world(w) + " was " + world);
        return f;
    }

    /** The world's time, weather, difficulty and a fingerprint of the blocks around the arena. */
    static String world(World w) {
        long h = 0;
        // 53 by 53 columns of 25 blocks around the arena are hashed with multiplier 31; the long
        // may overflow, which only scrambles the fingerprint further.
        for (int x = -26; x <= 26; x++) for (int z = -26; z <= 26; z++) for (int y = 56; y <= 80; y++)
            h = h * 31 + w.getBlockAt(x, y, z).getType().ordinal();
        return w.getTime() + " " + w.hasStorm() + " " + w.isThundering() + " " + w.getDifficulty() + " " + h;
    }

    // ---- plugin API through the plugin's own class loader ----

    Plugin plugin() { return server.getPluginManager().getPlugin("FunPack"); }

    Class<?> cls(String name) throws ReflectiveOperationException {
        // Resolved and initialized through the plugin's loader, so the classes are the same ones
        // the plugin uses; the test's own loader would yield different Class objects.
        return Class.forName("dev.calvator.funpack." + name, true, plugin().getClass().getClassLoader());
    }

    /** RoyaleRule.create("Тест", id, ID, "desc") with the given hooks (name, function, ...). */
    Object rule(String id, Object... hooks) throws Exception {
        // The static factory takes a category, id, display name and description; the name is the
        // id upper-cased.
        Object rule = cls("royale.RoyaleRule").getMethod("create", String.class, String.class, String.class, String.class)
                .invoke(null, "Тест", id, id.toUpperCase(), "desc");
        // Hooks come in name and value pairs; each value goes to every public one-argument method
        // of that name.
        for (int i = 0; i < hooks.length; i += 2)
            for (Method m : rule.getClass().getMethods())
                if (m.getName().equals(hooks[i]) && m.getParameterCount() == 1) m.invoke(rule, hooks[i + 1]);
        return rule;
    }

    Object api() throws ReflectiveOperationException {
        return cls("api.FunPackAPI").getMethod("get").invoke(null);
    }

    /** FunPackAPI.get().registerRule(another plugin, rule); what it throws is thrown. */
    void register(Object rule) throws Throwable {
        Object api = api();
        try {
            // The placeholder plugin acts as the owning plugin; an exception thrown inside is
            // unwrapped so assertThrows sees its real type.
            api.getClass().getMethod("registerRule", Plugin.class, rule.getClass()).invoke(api, server.placeholderApi(), rule);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    /** A handler for one of the plugin's events, found by its class name. */
    void listen(String event, Consumer<Object> handler) throws Exception {
        Class<?> c = cls("api." + event);
        Listener l = new Catcher(handler);
        ((HandlerList) c.getMethod("getHandlerList").invoke(null)).register(plugin(), l, Catcher.class.getMethod("on", Event.class), c);
    }

    static final class Catcher implements Listener {
        final Consumer<Object> handler;
        Catcher(Consumer<Object> handler) { this.handler = handler; }
        @EventHandler public void on(Event e) { handler.accept(e); }
    }

    /** A public getter (get.., is..) or field of a plugin object. */
    static Object get(Object o, String member) {
        try {
            // Names of get or is followed by a capital call the method; any other name reads a
            // public field, such as a rule's id.
            return member.matches("(get|is)[A-Z].*") ? o.getClass().getMethod(member).invoke(o) : o.getClass().getField(member).get(o);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
