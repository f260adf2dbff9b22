// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Entity attributes, keyed by their modern names ({@code minecraft:max_health}). */
public enum Attribute implements Keyed {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.7), ATTACK_DAMAGE(2), ATTACK_SPEED(4),
    KNOCKBACK_RESISTANCE(0), ARMOR(0), LUCK(0),
    SCALE(1), GRAVITY(0.08);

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
