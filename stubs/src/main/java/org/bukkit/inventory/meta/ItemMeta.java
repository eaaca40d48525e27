// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (not Paper): name, lore, enchantments and other item data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Paper's ItemMeta also extends ConfigurationSerializable; this stub does not, so it has no
 * serialize().
 */
public interface ItemMeta extends Cloneable, PersistentDataHolder {
    void displayName(Component name);
    void lore(List<? extends Component> lore);
    void addItemFlags(ItemFlag... flags);
    void setUnbreakable(boolean unbreakable);
    boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction);
    void setEnchantmentGlintOverride(Boolean glint);
    void setItemModel(NamespacedKey model);
    void setHideTooltip(boolean hide);
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
    ItemMeta clone();
}
