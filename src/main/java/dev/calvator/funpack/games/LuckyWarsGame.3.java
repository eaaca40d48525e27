package dev.calvator.funpack.games;

import dev.calvator.funpack.Fx;
import dev.calvator.funpack.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class LuckyWarsGame extends SkyWarsGame {

    /**
     * A drop pairs a display name with the action that hands its reward to the player in the
     * context.
     */
    private record Drop(String name, Consumer<Ctx> run) {}

    /**
     * This holds the UUIDs of players who took the fist upgrade. As a set, a second fist drop for
     * the same player changes nothing.
     */
    private final Set<UUID> fist = new HashSet<>();

    // Weapon drops of the Lucky Wars game; each drop gives the player its items.
    private List<Drop> weaponry() {
        // A new list is built on every call, so callers may change it without affecting later
        // draws.
        List<Drop> d = new ArrayList<>();
        d.add(new Drop(L.t("Дробовик"), c -> give(c.p(),
                tagged(Material.COMPARATOR, 6, "shotgun", L.t("<gray>Дробовик"),
                        L.t("ПКМ — выстрел дробью вблизи")))));
        d.add(new Drop(L.t("Морковный порчер"), c -> give(c.p(),
                tagged(Material.CARROT_ON_A_STICK, 1, "corrupter", L.t("<gold>Морковный порчер"),
                        L.t("ПКМ — у случайного врага предмет станет морковкой")))));
        d.add(new Drop(L.t("Палка правды"), c -> give(c.p(),
                ench(tagged(Material.STICK, 1, "truth", L.t("<white>Палка правды")), Enchantment.SHARPNESS, 1))));
        d.add(new Drop(L.t("Та самая палка"), c -> give(c.p(),
                ench(tagged(Material.STICK, 1, "thestick", L.t("<white>Та самая палка")), Enchantment.KNOCKBACK, 4))));
        d.add(new Drop(L.t("Экскалибур"), c -> {
            ItemStack s = tagged(Material.DIAMOND_SWORD, 1, "excalibur",
                    L.t("<gold><bold>Экскалибур"), L.t("+7 к урону"));
            ItemMeta m = s.getItemMeta();
            // Adding any attack modifier to the meta drops the item's default modifiers, so 13.0
            // is the whole weapon bonus. The hit is 1 base + 13 = 14, which is 7 more than a plain
            // diamond sword's 7.
            m.addAttributeModifier(Attribute.ATTACK_DAMAGE, new AttributeModifier(new NamespacedKey(plugin, "excalibur_dmg"), 13.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
            // This is needed because the default speed modifier is gone too. Without it the sword
            // would swing at the player's base 4.0; 4.0 - 2.4 = 1.6 matches a normal sword.
            m.addAttributeModifier(Attribute.ATTACK_SPEED, new AttributeModifier(new NamespacedKey(plugin, "excalibur_spd"), -2.4, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
            s.setItemMeta(m);
            give(c.p(), s);
        }));
        d.add(new Drop(L.t("Лук и стрелы"), c -> give(c.p(), new ItemStack(Material.BOW), new ItemStack(Material.ARROW, 21))));
        d.add(new Drop(L.t("Лук с Откидыванием"), c -> give(c.p(),
                ench(new ItemStack(Material.BOW), Enchantment.PUNCH, 2, Enchantment.POWER, 2), new ItemStack(Material.ARROW, 21))));
        // These are four separate stacks of 16, so 64 snowballs in total.
        d.add(new Drop(L.t("Снежки-пейнтболы"), c -> { for (int i = 0; i < 4; i++) give(c.p(),
                tagged(Material.SNOWBALL, 16, "paint", L.t("<light_purple>Пейнтбол"), L.t("Красит блоки и отбрасывает"))); }));
        d.add(new Drop(L.t("Железный меч"), c -> give(c.p(), new ItemStack(Material.IRON_SWORD))));
        d.add(new Drop(L.t("Слизь Отбрасывания X"), c -> give(c.p(),
                ench(tagged(Material.SLIME_BALL, 1, "kbslime", L.t("<green>Слизь Отбрасывания X")), Enchantment.KNOCKBACK, 10))));
        d.add(new Drop(L.t("Деревянный меч"), c -> give(c.p(),
                ench(new ItemStack(Material.WOODEN_SWORD), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Взрывной лук"), c -> {
            ItemStack b = tagged(Material.BOW, 1, "expbow", L.t("<red>Взрывной лук"), L.t("Стрелы взрываются и подбрасывают"));
            // Leave the bow with only 6 uses
            Damageable dm = (Damageable) b.getItemMeta();
            // Damage counts used durability, so the uses left are max minus damage. For a bow that
            // is 384 - 378 = 6.
            dm.setDamage(Material.BOW.getMaxDurability() - 6);
            b.setItemMeta(dm);
            // The six arrows match the six remaining uses.
            give(c.p(), b, new ItemStack(Material.ARROW, 6));
        }));
        d.add(new Drop(L.t("Ложка"), c -> give(c.p(),
                ench(tagged(Material.WOODEN_SHOVEL, 1, "spoon", L.t("<white>Ложка")), Enchantment.SHARPNESS, 5))));
        d.add(new Drop(L.t("Меч Эльдорадо"), c -> give(c.p(),
                ench(tagged(Material.GOLDEN_SWORD, 1, "eldsword", L.t("<gold>Меч Эльдорадо")), Enchantment.SHARPNESS, 4, Enchantment.FIRE_ASPECT, 1))));
        d.add(new Drop(L.t("Тошнотный бублик"), c -> give(c.p(),
                ench(tagged(Material.PUMPKIN_PIE, 1, "bagel", L.t("<green>Тошнотный бублик"), L.t("Удар — тошнота на 8 сек")), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Счастливое деревце"), c -> give(c.p(),
                ench(tagged(Material.OAK_SAPLING, 1, "tree", L.t("<green>Счастливое деревце")), Enchantment.SHARPNESS, 3))));
        d.add(new Drop(L.t("Рыба на фунт"), c -> give(c.p(),
                ench(tagged(Material.COD, 1, "fish", L.t("<aqua>Рыба на фунт")), Enchantment.SHARPNESS, 1, Enchantment.KNOCKBACK, 3))));
        d.add(new Drop(L.t("Меч-самобой"), c -> give(c.p(),
                tagged(Material.IRON_SWORD, 1, "selfsword", L.t("<red>Меч-самобой"), L.t("Ранит и того, кто им бьёт")))));
        d.add(new Drop(L.t("Волшебная палочка"), c -> give(c.p(),
                tagged(Material.BREEZE_ROD, 3, "toystick", L.t("<light_purple>Волшебная палочка"), L.t("ПКМ — снаряд без гравитации подбрасывает всех рядом")))));
        d.add(new Drop(L.t("Топор Перуна"), c -> give(c.p(),
                tagged(Material.DIAMOND_AXE, 1, "perun", L.t("<yellow><bold>Топор Перуна"), L.t("Удар молнией: +5 чистого урона")))));
        d.add(new Drop(L.t("Лук-невидимка"), c -> give(c.p(),
                ench(tagged(Material.BOW, 1, "invisibow", L.t("<gray>Лук-невидимка"), L.t("Попавшие становятся невидимыми")),
                        Enchantment.POWER, 1, Enchantment.INFINITY, 1), new ItemStack(Material.ARROW, 1))));
        // This drop gives no item. It only marks the player and sends a message.
        d.add(new Drop(L.t("Улучшение кулаков"), c -> { fist.add(c.p().getUniqueId());
                c.p().sendMessage(Fx.mm(L.t("<green>Удар голой рукой теперь отравляет и замедляет!"))); }));
        d.add(new Drop(L.t("Поросячья базука"), c -> give(c.p(),
                tagged(Material.WHEAT, 3, "bazooka", L.t("<light_purple>Поросячья базука"), L.t("ПКМ — запустить свинью-снаряд")))));
        d.add(new Drop(L.t("Меч правосудия"), c -> give(c.p(),
                ench(tagged(Material.IRON_SWORD, 1, "justice", L.t("<aqua>Меч правосудия"), L.t("Каждый удар лечит 1 сердце")), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Андурил"), c -> give(c.p(),
                ench(tagged(Material.IRON_SWORD, 1, "anduril", L.t("<aqua><bold>Андурил"), L.t("В руке — Скорость и Сопротивление")), Enchantment.SHARPNESS, 2))));
        d.add(new Drop(L.t("Меч ангела смерти"), c -> give(c.p(),
                tagged(Material.STONE_SWORD, 1, "death", L.t("<dark_gray><bold>Меч ангела смерти"), L.t("Каждый удар — +2 чистого урона")))));
        d.add(new Drop(L.t("Рельсотрон"), c -> give(c.p(),
                tagged(Material.DIAMOND_HOE, 1, "railgun", L.t("<aqua><bold>Рельсотрон"), L.t("Один выстрел: 12 чистого урона по цели")))));
        return d;
    }
}
