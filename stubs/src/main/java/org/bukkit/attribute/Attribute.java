// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Entity attributes, keyed by their modern names ({@code minecraft:max_health}). */
public enum Attribute implements Keyed {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.7), ATTACK_DAMAGE(2), ATTACK_SPEED(4), ATTACK_KNOCKBACK(0),
    KNOCKBACK_RESISTANCE(0), ARMOR(0), ARMOR_TOUGHNESS(0), FOLLOW_RANGE(32), FLYING_SPEED(0.4), LUCK(0),
    MAX_ABSORPTION(0), SCALE(1), STEP_HEIGHT(0.6), GRAVITY(0.08), JUMP_STRENGTH(0.42), SAFE_FALL_DISTANCE(3),
    FALL_DAMAGE_MULTIPLIER(1), BLOCK_INTERACTION_RANGE(4.5), ENTITY_INTERACTION_RANGE(3);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The vanilla base value an entity starts with. */
    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
