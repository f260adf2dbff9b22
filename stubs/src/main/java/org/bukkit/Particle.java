// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit;

/** Particle types. */
public enum Particle {
    PORTAL, FLAME, CRIT, ENCHANT, WITCH,
    SOUL,
    LAVA, TOTEM_OF_UNDYING, DRAGON_BREATH, NOTE, GLOW, ASH,
    SONIC_BOOM, EFFECT, DUST;
}
