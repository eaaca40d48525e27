// Stand-in for Paper's org.bukkit.GameRules (not Paper): holder of the newer game-rule constants.
package org.bukkit;

public final class GameRules {

    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage");

    private GameRules() {}
}
