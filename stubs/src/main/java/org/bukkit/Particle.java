// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

import java.util.Locale;

/** Particle types. */
public enum Particle implements Keyed {
    PORTAL, FLAME, SMOKE, LARGE_SMOKE, HEART, CRIT, ENCHANTED_HIT, ENCHANT, WITCH, END_ROD, CLOUD, EXPLOSION,
    EXPLOSION_EMITTER, FIREWORK, HAPPY_VILLAGER, ANGRY_VILLAGER, SOUL, SOUL_FIRE_FLAME, SNOWFLAKE, DRIPPING_LAVA,
    LAVA, TOTEM_OF_UNDYING, DRAGON_BREATH, SWEEP_ATTACK, DAMAGE_INDICATOR, NOTE, ELECTRIC_SPARK, GLOW, ASH,
    REVERSE_PORTAL, SCULK_SOUL, SONIC_BOOM, CHERRY_LEAVES, EFFECT, INSTANT_EFFECT, ITEM_SLIME, DUST;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
