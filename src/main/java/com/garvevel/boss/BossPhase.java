package com.garvevel.boss;

import java.util.List;

import org.bukkit.boss.BarColor;

/**
 * One phase of a boss. A phase is reached when the boss's health fraction falls to or below
 * {@code healthThreshold}.
 *
 * <p>Abilities are skill IDs the boss may cast while the phase is active.</p>
 *
 * @param index                 ordinal position of the phase
 * @param name                  shown in placeholders
 * @param healthThreshold       health fraction at or below which this phase is reached
 * @param abilities             skill IDs cast while this phase is active
 * @param abilityIntervalSeconds seconds between casts
 * @param damageMultiplier      multiplies the boss's damage
 * @param defenseMultiplier     multiplies the boss's defence
 * @param speedMultiplier       multiplies the boss's movement speed
 * @param summons               entities spawned on entering this phase, encoded {@code TYPE:count}
 * @param onEnterBroadcast      message block broadcast to nearby players on entry
 * @param onEnterSound          sound played around the boss on entry
 * @param barColor              boss bar colour while this phase is active
 * @param enrage                whether entering this phase enrages the boss
 */
public record BossPhase(int index, String name, double healthThreshold, List<String> abilities,
                        double abilityIntervalSeconds, double damageMultiplier, double defenseMultiplier,
                        double speedMultiplier, List<String> summons, List<String> onEnterBroadcast,
                        String onEnterSound, BarColor barColor, boolean enrage) {

    /** Whether the boss's current health fraction reaches this phase's entry threshold. */
    public boolean isReachedAt(double healthFraction) {
        // The comparison is inclusive, so a phase with threshold 0.5 is reached at exactly half
        // health. A threshold of 1.0 is reached at full health.
        return healthFraction <= healthThreshold;
    }

    /** Whether this phase has anything to cast. */
    public boolean hasAbilities() {
        // This is false for an empty list. The service then skips casting for this phase instead
        // of picking from nothing.
        return !abilities.isEmpty();
    }

    /** Whether this phase spawns reinforcements. */
    public boolean hasSummons() {
        return !summons.isEmpty();
    }
}
