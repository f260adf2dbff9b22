// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment type, keyed like {@code minecraft:sharpness}. */
public final class Enchantment implements Keyed {

    /**
     * Holds only the seven constants below, so values() lists just these, while the server lists
     * every registered enchantment.
     */
    private static final List<Enchantment> VALUES = new ArrayList<>();

    public static final Enchantment THORNS = of("thorns", 3);
    public static final Enchantment SHARPNESS = of("sharpness", 5);
    public static final Enchantment KNOCKBACK = of("knockback", 2);
    public static final Enchantment UNBREAKING = of("unbreaking", 3);
    public static final Enchantment POWER = of("power", 5);
    public static final Enchantment FLAME = of("flame", 1);
    public static final Enchantment INFINITY = of("infinity", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment of(String key, int maxLevel) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key), maxLevel);
        VALUES.add(enchantment);
        return enchantment;
    }

    public static Enchantment[] values() {
        return VALUES.toArray(new Enchantment[0]);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
