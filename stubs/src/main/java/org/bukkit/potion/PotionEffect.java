// Stand-in for the Paper server API, written from the plugin's callers.
package org.bukkit.potion;

/** An applied status effect: type, duration in ticks, amplifier and display flags (nothing reads them back). */
public final class PotionEffect {

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
    }
}
