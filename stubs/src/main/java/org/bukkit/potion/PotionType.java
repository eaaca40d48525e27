// Stand-in for Paper's org.bukkit.potion.PotionType (not Paper): base potion kinds the plugin names.
package org.bukkit.potion;

public enum PotionType {
    HARMING, HEALING, POISON, STRONG_HEALING, STRONG_POISON, STRONG_STRENGTH, STRONG_SWIFTNESS
}
